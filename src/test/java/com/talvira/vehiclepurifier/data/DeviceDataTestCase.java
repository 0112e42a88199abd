package com.talvira.vehiclepurifier.data;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.SignedInTestCase;
import com.talvira.vehiclepurifier.activity.DeviceDetailActivity;
import com.talvira.vehiclepurifier.activity.MyDeviceListActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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

	/** The details screen that a tap on the purifier's row in my purifiers starts. */
	protected ActivityController<DeviceDetailActivity> detailScreen() throws Exception {
		MyDeviceListActivity list = open(MyDeviceListActivity.class, new Intent());
		ListView rows = (ListView) list.findViewById(R.id.mydevice_listview);
		waitUntil(() -> rows.getAdapter().getCount() == 1 && !ShadowDialog.getLatestDialog().isShowing());
		shadowOf(rows).populateItems();
		shadowOf(rows).performItemClick(0);
		Intent detail = nextStarted(list);
		shadowOf(list).clearNextStartedActivities(); // the list's request to turn Bluetooth on
		return Robolectric.buildActivity(DeviceDetailActivity.class, detail).setup();
	}

	/** The details screen opened from the purifier's row, once filled in. */
	protected DeviceDetailActivity openDetail() throws Exception {
		DeviceDetailActivity detail = detailScreen().get();
		awaitText(detail, R.id.etCarsOwner);
		return detail;
	}
}
