package com.talvira.vehiclepurifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.talvira.lib.CDApplication;
import com.talvira.vehiclepurifier.activity.MainActivity;
import com.talvira.vehiclepurifier.service.BluetoothService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stub.device.Purifier;

/**
 * A phone with Bluetooth LE on (and sound), the stand-in purifier nearby, and the home screen of a
 * signed-in member with the app's Bluetooth service running.
 */
public abstract class PurifierTestCase extends HomeTestCase {
	protected static final String MAC = "C4:7F:51:0A:3B:4C"; // its bootloader, one lower, at ...:4B
	protected Purifier purifier;
	protected ServiceController<BluetoothService> service;

	@Before
	public void bluetoothOn() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		purifier = new Purifier(MAC);
	}

	@After
	public void stopService() {
		if (service != null) {
			service.destroy(); // ends its polling thread
		}
	}

	/**
	 * Signs in with these purifiers bound to the member, and lets the home screen turn Bluetooth on,
	 * which starts the Bluetooth service.
	 */
	protected MainActivity home(String... bound) throws Exception {
		MainActivity main = openHome(signIn());
		for (String mac : bound) {
			post("device/create", member() + "&bluetooth=" + mac);
		}
		shadowOf(main).receiveResult(bluetoothRequest.intent, Activity.RESULT_OK, null);
		Intent started;
		do {
			started = shadowOf(main).getNextStartedService();
		} while (!BluetoothService.class.getName().equals(started.getComponent().getClassName()));
		service = Robolectric.buildService(BluetoothService.class, started).create();
		return main;
	}

	protected String member() {
		return "member_id=" + memberId + "&token=" + CDApplication.userInfo.getToken();
	}

	/** The member's purifiers on the backend. */
	protected JSONArray devices() throws Exception {
		return post("device/index", member()).getJSONArray("data");
	}

	/** Waits until the service is free and idle, as after its auto-link. */
	protected static void awaitServiceIdle() throws Exception {
		waitUntil(() -> BluetoothService.isCan && BluetoothService.state == 0);
	}

	/** The purifier advertising until the app has connected to it and shaken hands (0x11). */
	protected void advertiseUntilLinked() throws Exception {
		waitUntil(() -> {
			purifier.advertise();
			return purifier.lastReceived(0x11) != null && BluetoothService.isCan;
		});
	}
}
