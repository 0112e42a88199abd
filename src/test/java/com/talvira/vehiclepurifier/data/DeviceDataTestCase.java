package com.talvira.vehiclepurifier.data;

import android.content.Intent;

import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.SignedInTestCase;
import com.talvira.vehiclepurifier.activity.DeviceDetailActivity;
import com.talvira.vehiclepurifier.entity.DeviceBlue;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * A signed-in member with one purifier bound on the stand-in backend.
 */
public abstract class DeviceDataTestCase extends SignedInTestCase {
	protected static final String MAC = "C4:7F:51:0A:3B:21";
	protected int deviceId;

	@Before
	public void purifierBound() throws Exception {
		deviceId = addDevice(MAC);
	}

	/** A purifier row as MyDeviceListActivity lists it from device/index. */
	protected static DeviceBlue listed(int id, String mac, String name) {
		DeviceBlue device = new DeviceBlue();
		device.setDeviceId(id);
		device.setdeviceMac(mac);
		device.setDeviceAlias(name);
		device.setBone(true);
		return device;
	}

	/** The details screen opened with the intent a tap on the purifier's row builds. */
	protected DeviceDetailActivity openDetail() throws Exception {
		DeviceDetailActivity detail = open(DeviceDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DeviceDetailActivity.class).putExtra("device",
						listed(deviceId, MAC, "车载净化器3B21")));
		awaitText(detail, R.id.etCarsOwner);
		return detail;
	}
}
