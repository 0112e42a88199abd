/*
 * Checks which incoming reading frames the app acknowledges and stores, and which adverts make a
 * purifier count as nearby or bindable. Each test drives the simulated purifier, then idles the
 * main looper so posted work runs before asserting on acknowledgements, stored readings, labels or
 * list rows.
 */
package com.talvira.vehiclepurifier.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.talvira.lib.CDApplication;
import com.talvira.lib.util.db.DBTool;
import com.talvira.vehiclepurifier.PurifierTestCase;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.activity.AddDeviceActivity;
import com.talvira.vehiclepurifier.activity.MainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import stub.device.Purifier;

/**
 * The frame and advert rules the purifier jobs rest on.
 */
public class FrameRulesTest extends PurifierTestCase {

	/**
	 * Builds a reading frame with the PM value split into its high part (pm >> 8) and pm itself,
	 * so 42 gives 0 and 42; every other field is fixed.
	 */
	private static byte[] reading(int pm) {
		return Purifier.frame(0xbc, 0x42, 80, pm >> 8, pm, 4, 3, 0x66, 0, 0, 0, 0);
	}

	/**
	 * Runs the tasks queued on the main looper, so frame handling posted there finishes before the
	 * asserts.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void framesWithBadChecksumOtherLengthOrNoReadingAreDropped() throws Exception {
		MainActivity main = home(MAC);
		advertiseUntilLinked();
		int id = CDApplication.userInfo.getMyDevice().getDeviceId();
		byte[] badSum = reading(42);
		// Byte 19 of an otherwise valid frame is altered. This frame, the 21-byte copy and the
		// zero reading must all be dropped.
		badSum[19]++;
		purifier.push(badSum);
		purifier.push(Arrays.copyOf(reading(42), 21));
		purifier.push(reading(0));
		idle();
		assertNull(purifier.lastReceived(0x42)); // none acknowledged
		assertEquals(0, DBTool.getInstance().SearchAirData(id).size());
		purifier.push(reading(42));
		idle();
		// Only the intact reading gets an acknowledgement (first byte 0xac) and a stored row.
		assertEquals(0xac, purifier.lastReceived(0x42)[0] & 0xff);
		assertEquals(1, DBTool.getInstance().SearchAirData(id).size());

		purifier.pm25 = 0; // a current reading of 0 is dropped too: the refresh never ends
		View pull = view(main, R.id.framelayout, R.id.fragment_main_pulltoscrollview);
		pullDown(pull);
		waitUntil(() -> purifier.lastReceived(0x21) != null);
		// Five simulated seconds after the 0x21 request was sent, the pull view is still scrolled
		// above its top, so the refresh has not ended.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		assertEquals(true, pull.getScrollY() < 0);
	}

	@Test
	public void advertsCountOnlyByTheFirstMakersDataStarting0143() throws Exception {
		MainActivity main = home();
		awaitServiceIdle(); // nothing near: the service's scan now follows purifiers that show up
		View name = view(main, R.id.framelayout, R.id.fragment_main_deviceName);
		purifier.advertise(new byte[] { 2, 1, 6, 5, (byte) 0xff, 1, 0x43, 80, 3 }); // too short to read
		idle();
		assertEquals("附近没有您的设备", text(name));
		purifier.advertise();
		idle();
		assertEquals(MAC + "已关注", text(name));

		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, new Intent()).setup().get();
		ListView found = (ListView) add.findViewById(R.id.listView_result);
		// Adverts are length, type, data blocks. The 0xff block here starts 4c 00, and in the next
		// advert the 01 43 block comes second, so neither advert adds a row.
		purifier.advertise(new byte[] { 2, 1, 6, 5, (byte) 0xff, 0x4c, 0x00, 1, 0x43 });
		purifier.advertise(new byte[] { 3, (byte) 0xff, 0x4c, 0x00, 3, (byte) 0xff, 1, 0x43 });
		assertEquals(0, found.getAdapter().getCount());
		purifier.advertise(new byte[] { 2, 1, 6, 3, (byte) 0xff, 1, 0x43 }); // enough to bind
		assertEquals(1, found.getAdapter().getCount());
	}
}
