/*
 * Runs every test under Robolectric against a BackendServer started before it and stopped after
 * it, its base URL handed to the app through a system property. Before each test the app's static
 * state is set back to a known start, private singletons by reflection and public fields directly.
 * Helpers call the server as a separate client, sign members up, and advance the main looper until
 * a condition holds.
 */
package com.talvira.vehiclepurifier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.talvira.lib.CDAppManager;
import com.talvira.lib.CDApplication;
import com.talvira.lib.util.http.AsyncHttpClient;
import com.talvira.vehiclepurifier.activity.MainActivity;
import com.talvira.vehiclepurifier.entity.HistoryData;
import com.talvira.vehiclepurifier.entity.UserEntity;
import com.talvira.vehiclepurifier.entity.UserInfo;
import com.talvira.vehiclepurifier.manager.HttpRequest;
import com.talvira.vehiclepurifier.manager.PreferenceManager;
import com.talvira.vehiclepurifier.service.BluetoothService;
import com.ty.bluetoothlibrary.hxl.BluetoothConstants;
import com.ty.bluetoothlibrary.hxl.BluetoothController;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.BackendServer;

/**
 * Runs each test against a fresh stand-in backend, with the app's static state reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected BackendServer server;

	@Before
	public void startServer() throws Exception {
		server = new BackendServer(0);
		server.start();
		// The property named by AsyncHttpClient carries the server's base URL; it is set before
		// any screen of the test is built.
		System.setProperty(AsyncHttpClient.SERVER_PROPERTY, server.baseUrl());
		// Singletons held in private static fields are nulled through setStatic; DBTool is looked
		// up by name.
		setStatic(PreferenceManager.class, "preferenceManager", null);
		setStatic(HttpRequest.class, "queue", null);
		setStatic(CDAppManager.class, "instance", null);
		setStatic(Class.forName("com.talvira.lib.util.db.DBTool"), "dbTool", null);
		// Session, Bluetooth, payment and screen statics are reset so that nothing from one test
		// carries into the next.
		CDApplication.isWelcome = true;
		CDApplication.userInfo = new UserInfo();
		CDApplication.listcopy.clear();
		UserEntity.getInstance().setUsername(null);
		UserEntity.getInstance().setUserpassword(null);
		setStatic(BluetoothController.class, "bluetoothController", null);
		BluetoothService.state = 0;
		BluetoothService.isCan = true;
		BluetoothService.destate = 0;
		setStatic(BluetoothService.class, "canSendinfo", true);
		BluetoothConstants.CState = BluetoothConstants.ConnectState.DisConnect;
		CDApplication.isConnectFailed = CDApplication.isDetec = CDApplication.isConnecting = false;
		setStatic(HistoryData.class, "historyData", null);
		MainActivity.instance = null;
		CDApplication.iswebPay = false;
		CDApplication.ispaysuccess = false;
		CDApplication.wRequestEntity = null;
		CDApplication.carbrandBean = null;
		CDApplication.xuyuedevideid = 0;
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty(AsyncHttpClient.SERVER_PROPERTY);
	}

	/** A route of the stand-in called directly, as another client would, with a ready form. */
	protected JSONObject call(String route, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api.php?r=api/" + route)
				.openConnection();
		// Turning on output and writing the body makes HttpURLConnection send a POST.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The same with the form given as name, value pairs. */
	protected JSONObject api(String route, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		// Names are appended as given and only values are URL-encoded; an odd count of arguments
		// throws. For example (user/login, username, 13800138000, password, abc123) becomes
		// username=13800138000&password=abc123.
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=')
					.append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		return call(route, body.toString());
	}

	/** Signs up a member with this phone and password on the stand-in with an SMS code: its id. */
	protected int member(String phone, String password) throws Exception {
		// Asking for an SMS code first makes the server hold one for this phone, which register
		// then needs as verify.
		api("user/sms", "to", phone);
		JSONObject reply = api("user/register", "mobile", phone, "password", password, "verify",
				server.smsCode(phone));
		assertEquals(200, reply.getInt("code"));
		return reply.getJSONObject("data").getInt("member_id");
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Runs the main looper, its clock moving on 50 ms a round, until the condition holds; at most
	 * 10 s of real time.
	 */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each round advances the main looper's clock by 50 ms and runs what falls due; the
			// condition is checked only afterwards, so at least one round always runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// The real sleep gives background work, such as an HTTP reply, time to finish; at 20
			// ms or more a round, the 10 s limit allows at most about 500 rounds, about 25 s of
			// looper time.
			Thread.sleep(20);
		}
	}

	/** The next activity the screen started, waiting for it if need be. */
	protected static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Each call takes the started intent off the queue, so a second call waits for the
				// activity started after it.
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}
}
