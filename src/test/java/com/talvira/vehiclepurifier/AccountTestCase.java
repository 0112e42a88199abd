package com.talvira.vehiclepurifier;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.talvira.vehiclepurifier.activity.LoginActivity;
import com.talvira.vehiclepurifier.activity.MainActivity;
import com.talvira.vehiclepurifier.manager.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * What the account tests share: the app started to its login screen, members made on the stand-in
 * backend, and typing and tapping on a screen.
 */
public abstract class AccountTestCase extends AppTestCase {
	static final String PHONE = "13800138000";
	static final String PASSWORD = "abc123";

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

	/** Signs up PHONE with PASSWORD and signs in through the login screen, as the app keeps a session. */
	protected void signIn() throws Exception {
		member(PHONE, PASSWORD);
		LoginActivity login = openLogin();
		type(login, R.id.etUsername, PHONE);
		type(login, R.id.etUserPassword, PASSWORD);
		tap(login, R.id.login_in);
		assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	/** A member with this phone and password, signed up on the stand-in with an SMS code. */
	protected void member(String phone, String password) throws Exception {
		api("user/sms", "to", phone);
		assertEquals(200, api("user/register", "mobile", phone, "password", password, "verify",
				server.smsCode(phone)).getInt("code"));
	}

	/** The stand-in takes this phone and password for a sign-in. */
	protected void assertSignsIn(String phone, String password) throws Exception {
		assertEquals(200, api("user/login", "username", phone, "password", password).getInt("code"));
	}

	/** A route of the stand-in called directly, as another client would: its JSON reply. */
	protected JSONObject api(String route, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=')
					.append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api.php?r=api/" + route)
				.openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				reply.write(buffer, 0, n);
			}
		}
		return new JSONObject(reply.toString("UTF-8"));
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
