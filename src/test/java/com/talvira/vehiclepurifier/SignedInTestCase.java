package com.talvira.vehiclepurifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvira.lib.CDApplication;
import com.talvira.lib.util.http.RequestParams;
import com.talvira.vehiclepurifier.activity.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * A user who already has an account signs in: the launcher registers the app's commands, then the
 * login screen takes the phone and password. Tests set up the server's side of what the user
 * already owns (devices, addresses) through its routes, as another client would.
 */
public abstract class SignedInTestCase extends AppTestCase {
	protected static final String PHONE = "13800138000";
	protected static final String PASSWORD = "abc12345";

	@Before
	public void signIn() throws Exception {
		api("user/sms", "to", PHONE);
		api("user/register", "mobile", PHONE, "password", PASSWORD, "verify", server.smsCode(PHONE));
		Robolectric.buildActivity(WelcomeActivity.class).create();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etUsername)).setText(PHONE);
		((EditText) login.findViewById(R.id.etUserPassword)).setText(PASSWORD);
		login.findViewById(R.id.login_in).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return CDApplication.userInfo.getToken() != null;
			}
		});
		while (shadowOf(login).getNextStartedActivity() != null) {
			// the screens signing in opened are not the test's
		}
	}

	/** Posts to a server route (ctrl/action) with the signed-in member and token added. */
	protected JSONObject api(String route, String... keysAndValues) throws Exception {
		RequestParams params = new RequestParams();
		params.put("member_id", String.valueOf(CDApplication.userInfo.getUserId()));
		params.put("token", CDApplication.userInfo.getToken());
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "api.php?r=api/" + route)
				.openConnection();
		http.setDoOutput(true);
		OutputStream out = http.getOutputStream();
		out.write(params.encode().getBytes("UTF-8"));
		out.close();
		InputStream in = http.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			body.write(b);
		}
		return new JSONObject(body.toString("UTF-8"));
	}

	/** Binds a purifier to the user; its device id. */
	protected int addDevice(String mac) throws Exception {
		return api("device/create", "bluetooth", mac).getJSONObject("data").getInt("device_id");
	}

	/** Stores an address for the user, the default one when isDefault; its id. */
	protected int addAddress(String name, String addr, boolean isDefault) throws Exception {
		return api("address/create", "name", name, "mobile", "13912345678", "area", "440305", "addr", addr,
				"zip", "518000", "default", isDefault ? "1" : "2").getJSONObject("data").getInt("addr_id");
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** Waits until the screen's view shows some text, such as a server's answer. */
	protected static void waitForText(final Activity screen, final int id) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(screen, id).length() > 0;
			}
		});
	}

	protected static void waitForToast(final String toast) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return toast.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The row at position of a list, once the list holds that many rows. */
	protected static View row(final ListView list, final int rows, int position) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == rows;
			}
		});
		return list.getAdapter().getView(position, null, list);
	}
}
