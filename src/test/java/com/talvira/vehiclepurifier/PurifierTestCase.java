package com.talvira.vehiclepurifier;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.talvira.lib.CDApplication;
import com.talvira.vehiclepurifier.command.AddDeviceCommand;
import com.talvira.vehiclepurifier.command.DeleteDeviceCommand;
import com.talvira.vehiclepurifier.command.MyDeviceListCommand;
import com.talvira.vehiclepurifier.service.BluetoothService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stub.device.Purifier;

/**
 * A phone with Bluetooth LE on, a signed-in member and the stand-in purifier nearby.
 */
public abstract class PurifierTestCase extends AppTestCase {
	protected static final String MAC = "C4:7F:51:0A:3B:21";
	protected Purifier purifier;
	private final List<ServiceController<BluetoothService>> services = new ArrayList<ServiceController<BluetoothService>>();

	@Before
	public void bluetoothOn() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(500, 0);
			}
		});
		purifier = new Purifier(MAC);
		signIn();
		CDApplication app = CDApplication.getApplication(); // as WelcomeActivity registers them
		app.registerCommand(R.string.mydevicelistcommand, MyDeviceListCommand.class);
		app.registerCommand(R.string.adddevicecommand, AddDeviceCommand.class);
		app.registerCommand(R.string.deldevicecommand, DeleteDeviceCommand.class);
	}

	@After
	public void stopServices() {
		for (ServiceController<BluetoothService> service : services) {
			service.destroy(); // ends its polling thread
		}
	}

	/** A member registered and signed in on the stand-in backend, as login leaves the session. */
	private void signIn() throws Exception {
		String phone = "13800138000";
		api("user/sms", "to", phone);
		api("user/register", "mobile", phone, "password", "abc123", "verify", server.smsCode(phone));
		JSONObject data = api("user/login", "username", phone, "password", "abc123").getJSONObject("data");
		CDApplication.userInfo.setUserId(data.getInt("member_id"));
		CDApplication.userInfo.setToken(data.getString("token"));
	}

	/** Binds a purifier to the member on the backend; returns its device id. */
	protected int bind(String mac) throws Exception {
		return api("device/create", "member_id", "" + CDApplication.userInfo.getUserId(), "token",
				CDApplication.userInfo.getToken(), "bluetooth", mac).getJSONObject("data").getInt("device_id");
	}

	protected JSONObject api(String route, String... keysAndValues) throws Exception {
		StringBuilder form = new StringBuilder("r=api/" + route);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			form.append('&').append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api.php").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		in.close();
		return new JSONObject(body.toString("UTF-8"));
	}

	/** The app's Bluetooth service, created as the home screen starts it. */
	protected BluetoothService startService() {
		ServiceController<BluetoothService> service = Robolectric.buildService(BluetoothService.class).create();
		services.add(service);
		return service.get();
	}

	/**
	 * The service started and its first auto-link over with no purifier heard; the home screen
	 * answers that (com.cd.NONearDeviceAction) by setting the service's state to 0.
	 */
	protected void startServiceNothingNear() throws Exception {
		startService();
		waitUntil(() -> CDApplication.isConnectFailed && BluetoothService.isCan);
		BluetoothService.state = 0;
	}

	/** The purifier advertising until the app has connected to it and shaken hands (0x11). */
	protected void advertiseUntilLinked() throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				purifier.advertise();
				return purifier.lastReceived(0x11) != null && BluetoothService.isCan;
			}
		});
	}
}
