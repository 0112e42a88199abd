/*
 * Runs the one-key filter test from the menu against a linked purifier and checks the result popup
 * on the home screen. startFromMenu opens the detection screen, swipes through its guide pages
 * until the start button appears, and starts. The purifier's testCode, quality and answersTest
 * fields then decide whether the popup shows success, a worn filter or failure. Before each new
 * run, purifier.received is cleared so that lastReceived sees only that run's frames.
 */
package com.talvira.vehiclepurifier.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.talvira.lib.CDApplication;
import com.talvira.vehiclepurifier.PurifierTestCase;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.activity.DetectionActivity;
import com.talvira.vehiclepurifier.activity.MainActivity;
import com.talvira.vehiclepurifier.activity.ReplaceScreenActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * One-key filter test from the menu: the guide pages, the start, the purifier's result in the
 * home screen's popup, a failed or unanswered test, and testing again.
 */
public class DetectionTest extends PurifierTestCase {

	/**
	 * Sends a vertical drag to the pager: down at 80% of its height, five moves 20 ms apart, and
	 * up at 20% after 200 ms. For a 1000-pixel pager the moves land at 680, 560, 440, 320 and 200.
	 * The main looper then idles one second so the page change can settle.
	 */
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

	/** Menu, detection, through the pages to the start button, and start. */
	private static void startFromMenu(MainActivity main) throws Exception {
		view(main, R.id.fragment_menu, R.id.fragment_menu_detection).performClick();
		DetectionActivity screen = Robolectric.buildActivity(DetectionActivity.class, nextStarted(main)).setup().get();
		View pager = screen.findViewById(R.id.verticalviewpager);
		// The start button does not exist on the first page; it appears only after the three
		// swipes.
		assertNull(screen.findViewById(R.id.start_Test));
		for (int page = 0; page < 3; page++) {
			swipeUp(pager);
		}
		// Starting closes the detection screen, and the looper must idle for that finish to run.
		screen.findViewById(R.id.start_Test).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	/** The result popup once it shows. */
	private static View result() throws Exception {
		waitUntil(() -> popup() != null && popup().isShowing());
		return popup().getContentView();
	}

	private static PopupWindow popup() {
		// The application shadow keeps the latest popup shown anywhere, which is where the result
		// appears.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static int picture(View result) {
		return shadowOf(((ImageView) result.findViewById(R.id.poplayout_imgbg)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void goodFilterResultOffersSharing() throws Exception {
		MainActivity main = home(MAC);
		advertiseUntilLinked();
		startFromMenu(main);
		// The popup is awaited only after the purifier has received a 0x61 frame from this run.
		waitUntil(() -> purifier.lastReceived(0x61) != null);
		View result = result();
		assertEquals(View.VISIBLE, result.findViewById(R.id.poplayout_chenggong).getVisibility());
		assertEquals(R.drawable.jiancechenggongyou, picture(result));
		assertEquals("分享", text(result.findViewById(R.id.poplayout_hlvw)));
		result.findViewById(R.id.poplayout_hlvw).performClick();
		Intent share = nextStarted(main);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains("汽车净风"));
	}

	@Test
	public void failedOrUnansweredTestShowsFailureAndCanBeTestedAgain() throws Exception {
		MainActivity main = home(MAC);
		advertiseUntilLinked();
		// A testCode of 0 makes the purifier report a failed test.
		purifier.testCode = 0;
		startFromMenu(main);
		View result = result();
		assertEquals(View.VISIBLE, result.findViewById(R.id.poplayout_shibai).getVisibility());
		assertEquals(R.drawable.jianceshibai, picture(result));

		purifier.testCode = 1; // again, now with a worn filter: 更换滤网
		purifier.quality = 0;
		purifier.received.clear();
		result.findViewById(R.id.poplayout_cxjc).performClick();
		waitUntil(() -> purifier.lastReceived(0x61) != null);
		result = result();
		assertEquals(R.drawable.jiancechenggongcha, picture(result));
		result.findViewById(R.id.poplayout_hlvw).performClick();
		Intent replace = nextStarted(main);
		assertEquals(ReplaceScreenActivity.class.getName(), replace.getComponent().getClassName());
		// Opening the replacement screen stores the first bound device's id in the shared
		// CDApplication field.
		Robolectric.buildActivity(ReplaceScreenActivity.class, replace).setup(); // opens for this purifier
		assertEquals(devices().getJSONObject(0).getInt("device_id"), CDApplication.xuyuedevideid);

		purifier.answersTest = false; // no answer within 480 s
		purifier.received.clear();
		startFromMenu(main);
		waitUntil(() -> purifier.lastReceived(0x61) != null);
		// A second start is refused while the unanswered test still waits. Idling 350 ms lets the
		// busy toast appear.
		view(main, R.id.fragment_menu, R.id.fragment_menu_detection).performClick(); // still waiting: busy
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
		assertEquals("设备正忙！请稍后再试", ShadowToast.getTextOfLatestToast());
		// After 480 s with no answer, the test gives up and shows the failure popup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(480));
		result = result();
		assertEquals(View.VISIBLE, result.findViewById(R.id.poplayout_shibai).getVisibility());
	}
}
