package com.talvira.vehiclepurifier.data;

import android.content.Intent;
import android.widget.TextView;

import com.talvira.lib.CDApplication;
import com.talvira.vehiclepurifier.AccountTestCase;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.activity.DeviceDetailActivity;
import com.talvira.vehiclepurifier.command.CarBrandCommand;
import com.talvira.vehiclepurifier.command.CarCatCommand;
import com.talvira.vehiclepurifier.command.GetDeviceSyncInfoCommand;
import com.talvira.vehiclepurifier.command.GetPmInfoCommand;
import com.talvira.vehiclepurifier.command.ModifyDeviceCommand;
import com.talvira.vehiclepurifier.command.MyDeviceListCommand;
import com.talvira.vehiclepurifier.entity.DeviceBlue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * A signed-in member with one purifier bound on the stand-in backend, and the commands the
 * purifier-data screens send registered as WelcomeActivity registers them.
 */
public abstract class DeviceDataTestCase extends AccountTestCase {
	protected static final String MAC = "C4:7F:51:0A:3B:21";
	protected int deviceId;

	@Before
	public void memberWithPurifier() throws Exception {
		member("13800138000", "abc123");
		JSONObject login = api("user/login", "username", "13800138000", "password", "abc123").getJSONObject("data");
		CDApplication.userInfo.setUserId(login.getInt("member_id"));
		CDApplication.userInfo.setToken(login.getString("token"));
		deviceId = bind(MAC);
		CDApplication app = CDApplication.getApplication();
		app.registerCommand(R.string.mydevicelistcommand, MyDeviceListCommand.class);
		app.registerCommand(R.string.getdevicesyncinfocommand, GetDeviceSyncInfoCommand.class);
		app.registerCommand(R.string.modifydevicecommand, ModifyDeviceCommand.class);
		app.registerCommand(R.string.getpminfocommand, GetPmInfoCommand.class);
		app.registerCommand(R.string.carbrandcommand, CarBrandCommand.class);
		app.registerCommand(R.string.carcatcommand, CarCatCommand.class);
	}

	/** Binds a purifier to the member on the backend; returns its device id. */
	protected int bind(String mac) throws Exception {
		return session("device/create", "bluetooth", mac).getJSONObject("data").getInt("device_id");
	}

	/** A route called with the member's id and token, as the app sends them. */
	protected JSONObject session(String route, String... form) throws Exception {
		String[] all = Arrays.copyOf(new String[] { "member_id", "" + CDApplication.userInfo.getUserId(),
				"token", CDApplication.userInfo.getToken() }, 4 + form.length);
		System.arraycopy(form, 0, all, 4, form.length);
		return api(route, all);
	}

	/** A purifier row as MyDeviceListActivity lists it from device/index. */
	protected DeviceBlue listed(int id, String mac, String name) {
		DeviceBlue device = new DeviceBlue();
		device.setDeviceId(id);
		device.setdeviceMac(mac);
		device.setDeviceAlias(name);
		device.setBone(true);
		return device;
	}

	/** The details screen opened with the intent a tap on the purifier's row builds. */
	protected DeviceDetailActivity openDetail() throws Exception {
		final DeviceDetailActivity detail = open(DeviceDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DeviceDetailActivity.class).putExtra("device",
						listed(deviceId, MAC, "车载净化器3B21")));
		waitUntil(() -> text(detail, R.id.etCarsOwner).length() > 0);
		return detail;
	}

	protected static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
