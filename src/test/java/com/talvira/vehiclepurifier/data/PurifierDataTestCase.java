package com.talvira.vehiclepurifier.data;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.talvira.lib.CDApplication;
import com.talvira.vehiclepurifier.PurifierTestCase;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.activity.DeviceDetailActivity;
import com.talvira.vehiclepurifier.activity.MainActivity;
import com.talvira.vehiclepurifier.activity.MyDeviceListActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The purifier-data jobs that need the purifier: my purifiers opened from the home screen, the
 * phone's network, and what the backend keeps of the purifier.
 */
public abstract class PurifierDataTestCase extends PurifierTestCase {
	protected ListView rows;
	/** The bound purifier's device id, once linked. */
	protected int deviceId;

	/** The home screen with the purifier bound, once the app has linked to it on its own. */
	protected MainActivity linkedHome() throws Exception {
		MainActivity main = home(purifier.mac);
		advertiseUntilLinked();
		deviceId = CDApplication.userInfo.getMyDevice().getDeviceId();
		return main;
	}

	/** My purifiers, opened by the home screen's circle, once it lists this many. */
	protected MyDeviceListActivity myDevices(MainActivity main, int count) throws Exception {
		view(main, R.id.framelayout, R.id.iv_circle).performClick();
		MyDeviceListActivity screen = Robolectric.buildActivity(MyDeviceListActivity.class, nextStarted(main))
				.setup().get();
		rows = (ListView) screen.findViewById(R.id.mydevice_listview);
		waitUntil(() -> rows.getAdapter().getCount() == count && !ShadowDialog.getLatestDialog().isShowing());
		shadowOf(rows).populateItems();
		return screen;
	}

	/** The purifier's details screen, opened from its row in my purifiers, once filled in. */
	protected DeviceDetailActivity openDetail(MainActivity main) throws Exception {
		MyDeviceListActivity list = myDevices(main, 1);
		shadowOf(rows).performItemClick(0);
		DeviceDetailActivity detail = Robolectric.buildActivity(DeviceDetailActivity.class, nextStarted(list))
				.setup().get();
		waitUntil(() -> text(detail.findViewById(R.id.DevicedetailConnectState)).length() > 0);
		return detail;
	}

	/** The phone on Wi-Fi, or on the mobile network only. */
	protected static void wifi(boolean on) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	/** What device/intro tells of the member's purifier. */
	protected JSONObject intro(int deviceId) throws Exception {
		return post("device/intro", member() + "&device_id=" + deviceId).getJSONObject("data");
	}
}
