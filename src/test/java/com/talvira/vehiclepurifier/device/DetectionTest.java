package com.talvira.vehiclepurifier.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.talvira.lib.CDApplication;
import com.talvira.vehiclepurifier.PurifierTestCase;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.activity.DetectionActivity;
import com.talvira.vehiclepurifier.service.BluetoothService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * One-key filter test: the guide pages, the start, and the purifier's result.
 */
public class DetectionTest extends PurifierTestCase {

	private static void swipeUp(View pager) {
		long t = SystemClock.uptimeMillis();
		float x = pager.getWidth() / 2f, from = pager.getHeight() * 0.8f, to = pager.getHeight() * 0.2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 5; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 5, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, to, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The test screen, turned to its last page. */
	private DetectionActivity lastPage() {
		DetectionActivity screen = Robolectric.buildActivity(DetectionActivity.class).setup().get();
		View pager = screen.findViewById(R.id.verticalviewpager);
		assertNull(screen.findViewById(R.id.start_Test));
		for (int page = 0; page < 3; page++) {
			swipeUp(pager);
		}
		return screen;
	}

	@Test
	public void startAsksThePurifierForItsFilterResult() throws Exception {
		bind(MAC);
		startService();
		advertiseUntilLinked();
		purifier.quality = 1;
		DetectionActivity screen = lastPage();
		screen.findViewById(R.id.start_Test).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		waitUntil(() -> purifier.lastReceived(0x61) != null);
		waitUntil(() -> CDApplication.userInfo.getMyDevice().isResult());
		assertEquals(1, CDApplication.userInfo.getMyDevice().getsQuality());
	}

	@Test
	public void startIsRefusedWhenNotConnectedOrBusy() throws Exception {
		lastPage().findViewById(R.id.start_Test).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请链接已绑定设备", ShadowToast.getTextOfLatestToast());

		bind(MAC);
		startService();
		advertiseUntilLinked();
		BluetoothService.isCan = false; // another operation under way
		lastPage().findViewById(R.id.start_Test).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("设备正忙！请稍后再试", ShadowToast.getTextOfLatestToast());
	}
}
