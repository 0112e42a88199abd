package com.talvira.vehiclepurifier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvira.vehiclepurifier.activity.LoginActivity;
import com.talvira.vehiclepurifier.activity.MainActivity;
import com.talvira.vehiclepurifier.manager.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Tests that start on the home screen of a member who has just signed in.
 */
public abstract class HomeTestCase extends AppTestCase {
	protected static final String PHONE = "13800138000";
	protected int memberId;
	/** What the home screen asked for at start: to turn Bluetooth on. */
	protected IntentForResult bluetoothRequest;
	private final List<ActivityController<MainActivity>> homes = new ArrayList<>();

	/** Closes the home screens, which ends their label threads (they spin while no reading comes). */
	@After
	public void closeHome() {
		for (ActivityController<MainActivity> home : homes) {
			home.pause().stop().destroy();
		}
	}

	protected MainActivity openHome(Intent intent) {
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, intent);
		homes.add(home);
		return home.setup().get();
	}

	/** A route of the stand-in called directly with a ready form; it must answer 200. */
	protected JSONObject post(String route, String form) throws Exception {
		JSONObject reply = call(route, form);
		assertEquals(reply.toString(), 200, reply.getInt("code"));
		return reply;
	}

	/** Starts the app, signs in on the login screen and opens the main screen it goes to. */
	protected MainActivity signIn() throws Exception {
		memberId = member(PHONE, "abc123");
		PreferenceManager.getInstance(RuntimeEnvironment.getApplication()).setFirst(false);
		Intent start = nextStarted(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
		((EditText) login.findViewById(R.id.etUsername)).setText(PHONE);
		((EditText) login.findViewById(R.id.etUserPassword)).setText("abc123");
		login.findViewById(R.id.login_in).performClick();
		Intent main = nextStarted(login);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		MainActivity home = openHome(main);
		bluetoothRequest = shadowOf(home).getNextStartedActivityForResult();
		shadowOf(home).clearNextStartedActivities();
		return home;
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
