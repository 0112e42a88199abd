package com.talvira.vehiclepurifier.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.talvira.lib.util.db.DBTool;
import com.talvira.vehiclepurifier.PurifierTestCase;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.activity.AddDeviceActivity;
import com.talvira.vehiclepurifier.entity.AirData;
import com.talvira.vehiclepurifier.service.BluetoothService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.device.Purifier;

/**
 * The frame and advert rules the purifier jobs rest on.
 */
public class FrameRulesTest extends PurifierTestCase {

	private static byte[] reading(int pm) {
		return Purifier.frame(0xbc, 0x42, 80, pm >> 8, pm, 4, 3, 0x66, 0, 0, 0, 0);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<Intent> sent(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				found.add(i);
			}
		}
		return found;
	}

	@Test
	public void framesWithBadChecksumOtherLengthOrNoReadingAreDropped() throws Exception {
		int id = bind(MAC);
		startService();
		advertiseUntilLinked();
		byte[] badSum = reading(42);
		badSum[19]++;
		purifier.push(badSum);
		purifier.push(Arrays.copyOf(reading(42), 21));
		purifier.push(reading(0));
		purifier.push(reading(0xffff));
		idle();
		assertNull(purifier.lastReceived(0x42)); // none acknowledged
		assertEquals(0, DBTool.getInstance().SearchAirData(id).size());
		purifier.push(reading(42));
		idle();
		assertEquals(0xac, purifier.lastReceived(0x42)[0] & 0xff);
		assertEquals(1, DBTool.getInstance().SearchAirData(id).size());

		purifier.pm25 = 0; // a current reading (0x21) of 0 is dropped too
		BluetoothService.state = 62;
		waitUntil(() -> purifier.lastReceived(0x21) != null);
		idle();
		assertEquals(0, sent(BluetoothService.CurrentDataAction).size());

		// Frames are taken to be 20 bytes long: a shorter one fails in the app's receiver.
		purifier.push(Arrays.copyOf(reading(42), 19));
		assertThrows(ArrayIndexOutOfBoundsException.class, FrameRulesTest::idle);
	}

	@Test
	public void advertsCountOnlyByTheFirstMakersDataStarting0143() throws Exception {
		startServiceNothingNear(); // its scan now follows purifiers nearby
		purifier.advertise(new byte[] { 2, 1, 6, 5, (byte) 0xff, 1, 0x43, 80, 3 }); // too short to read
		idle();
		assertEquals(0, sent(BluetoothService.GuanZhuDeviceAction).size());
		purifier.advertise();
		idle();
		AirData followed = (AirData) sent(BluetoothService.GuanZhuDeviceAction).get(0).getSerializableExtra("FocusData");
		assertEquals(MAC, followed.getMac());
		assertEquals(purifier.pm25, followed.getPM25in());
		assertEquals(purifier.wind, followed.getWinSpeed());

		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		ListView found = (ListView) add.findViewById(R.id.listView_result);
		purifier.advertise(new byte[] { 2, 1, 6, 5, (byte) 0xff, 0x4c, 0x00, 1, 0x43 });
		purifier.advertise(new byte[] { 3, (byte) 0xff, 0x4c, 0x00, 3, (byte) 0xff, 1, 0x43 });
		assertEquals(0, found.getAdapter().getCount());
		purifier.advertise(new byte[] { 2, 1, 6, 3, (byte) 0xff, 1, 0x43 });
		assertEquals(1, found.getAdapter().getCount());
	}
}
