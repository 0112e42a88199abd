package com.talvira.vehiclepurifier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talvira.vehiclepurifier.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Tests that start on the home screen of a member who has just signed in.
 */
public abstract class HomeTestCase extends AccountTestCase {
	/** What the home screen asked for at start: to turn Bluetooth on. */
	protected IntentForResult bluetoothRequest;
	protected final List<ActivityController<MainActivity>> homes = new ArrayList<>();

	/** Closes the home screens, which ends their label threads (they spin while no reading comes). */
	@After
	public void closeHome() {
		for (ActivityController<MainActivity> home : homes) {
			home.pause().stop().destroy();
		}
	}

	/** Opens the home screen, keeping what it asks for at start. */
	protected MainActivity openHome(Intent intent) {
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, intent);
		homes.add(home);
		MainActivity main = home.setup().get();
		bluetoothRequest = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).clearNextStartedActivities();
		return main;
	}

	/** A route of the stand-in called directly with a ready form; it must answer 200. */
	protected JSONObject post(String route, String form) throws Exception {
		JSONObject reply = call(route, form);
		assertEquals(reply.toString(), 200, reply.getInt("code"));
		return reply;
	}

	/** A view of the fragment showing in the container (MainFragment's or MenuFragment's copy). */
	protected static View view(MainActivity main, int containerId, int id) {
		return main.getSupportFragmentManager().findFragmentById(containerId).getView()
				.findViewById(id);
	}

	protected static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The screen the view's click started. */
	protected static Intent opened(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		return nextStarted(screen);
	}

	/** A finger pulling the view down by 600 px, then letting go. */
	protected static void pullDown(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 100; y <= 650; y += 50) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 650, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
