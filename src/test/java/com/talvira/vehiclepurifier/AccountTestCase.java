package com.talvira.vehiclepurifier;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.talvira.vehiclepurifier.activity.LoginActivity;
import com.talvira.vehiclepurifier.activity.MainActivity;
import com.talvira.vehiclepurifier.manager.PreferenceManager;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * What the account and home tests share: the app started to its login screen, members made on the
 * stand-in backend and signed in, and typing and tapping on a screen.
 */
public abstract class AccountTestCase extends AppTestCase {
	static final String PHONE = "13800138000";
	static final String PASSWORD = "abc123";
	/** The member signIn signed up. */
	protected int memberId;

	protected static PreferenceManager prefs() {
		return PreferenceManager.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Starts the app as a returning user (no saved session) and opens the login screen it goes to. */
	protected ActivityController<LoginActivity> loginScreen() throws Exception {
		prefs().setFirst(false);
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		return Robolectric.buildActivity(LoginActivity.class, nextStarted(welcome)).setup();
	}

	protected LoginActivity openLogin() throws Exception {
		return loginScreen().get();
	}

	/**
	 * Signs up PHONE with PASSWORD and signs in through the login screen, as the app keeps a
	 * session: the main screen it goes to.
	 */
	protected Intent signIn() throws Exception {
		memberId = member(PHONE, PASSWORD);
		LoginActivity login = openLogin();
		type(login, R.id.etUsername, PHONE);
		type(login, R.id.etUserPassword, PASSWORD);
		tap(login, R.id.login_in);
		Intent main = nextStarted(login);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		return main;
	}

	/** The stand-in takes this phone and password for a sign-in. */
	protected void assertSignsIn(String phone, String password) throws Exception {
		assertEquals(200, api("user/login", "username", phone, "password", password).getInt("code"));
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the screen a tap started, checking it is the expected one. */
	protected static <T extends Activity> T openNext(Activity from, Class<T> type) throws Exception {
		Intent next = nextStarted(from);
		assertEquals(type.getName(), next.getComponent().getClassName());
		return open(type, next);
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Waits for the reply that shows this toast. */
	protected static void awaitToast(String text) throws Exception {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits until the screen closes itself. */
	protected static void awaitFinish(Activity activity) throws Exception {
		waitUntil(() -> activity.isFinishing());
	}
}
