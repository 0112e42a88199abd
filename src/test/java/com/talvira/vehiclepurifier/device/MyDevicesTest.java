/*
 * Checks the my-devices list opened from the home screen's circle. It covers rows from the backend
 * or the local copy, connecting and disconnecting from a row, opening the detail screen,
 * unbinding, and binding a purifier found nearby. The helper open fills the list and opened
 * fields, which row and rowText then read, so open must run first. Screens are built from the
 * intents the previous activity started, so the order of taps matters.
 */
package com.talvira.vehiclepurifier.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.talvira.lib.CDApplication;
import com.talvira.lib.util.db.DBTool;
import com.talvira.vehiclepurifier.PurifierTestCase;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.activity.AddDeviceActivity;
import com.talvira.vehiclepurifier.activity.DataStatisticActivity;
import com.talvira.vehiclepurifier.activity.DeviceDetailActivity;
import com.talvira.vehiclepurifier.activity.MainActivity;
import com.talvira.vehiclepurifier.activity.MyDeviceListActivity;
import com.talvira.vehiclepurifier.entity.DeviceBlue;
import com.talvira.vehiclepurifier.entity.DeviceState;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendServer;

/**
 * My purifiers, opened from the home screen's circle: the list from the backend (or the local
 * copy), connect and disconnect by swipe, the detail screen by a tap, binding a new one and
 * unbinding.
 */
public class MyDevicesTest extends PurifierTestCase {

	/**
	 * The list of the screen last opened by open. row reads its first child.
	 */
	private ListView list;
	private ActivityController<MyDeviceListActivity> opened;

	/**
	 * Taps the circle and builds the list screen from the intent it started. It waits until the
	 * adapter holds the expected number of rows and the latest dialog has closed, then lays out
	 * the rows.
	 */
	private MyDeviceListActivity open(MainActivity main, int rows) throws Exception {
		view(main, R.id.framelayout, R.id.iv_circle).performClick();
		opened = Robolectric.buildActivity(MyDeviceListActivity.class, nextStarted(main)).setup();
		MyDeviceListActivity screen = opened.get();
		list = (ListView) screen.findViewById(R.id.mydevice_listview);
		waitUntil(() -> list.getAdapter().getCount() == rows && !ShadowDialog.getLatestDialog().isShowing());
		shadowOf(list).populateItems();
		return screen;
	}

	/**
	 * Finds a view in the first laid-out row, so it needs a non-empty list after open.
	 */
	private View row(int id) {
		return list.getChildAt(0).findViewById(id);
	}

	private String rowText(int id) {
		return text(row(id));
	}

	@Test
	public void listConnectDisconnectAndOpenDetail() throws Exception {
		MainActivity main = home(MAC);
		MyDeviceListActivity screen = open(main, 1);
		// The row shows the MAC in the version_code view.
		assertEquals(MAC, rowText(R.id.version_code));
		assertEquals("未连接", rowText(R.id.connect_state));

		row(R.id.listview_item_connect).performClick(); // swiped open: 连接
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // 正在连接蓝牙...
		// Connecting completes asynchronously. The state label and button text change only once
		// the link is up.
		waitUntil(() -> "已连接".equals(rowText(R.id.connect_state)));
		assertTrue(purifier.isConnected());
		assertEquals("断开", rowText(R.id.listview_item_connect));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The same button now disconnects.
		row(R.id.listview_item_connect).performClick(); // 断开
		waitUntil(() -> "未连接".equals(rowText(R.id.connect_state)));
		assertFalse(purifier.isConnected());

		shadowOf(list).performItemClick(0);
		// A row tap starts the detail screen with the row's DeviceBlue as the "device" extra.
		Intent detail = nextStarted(screen);
		assertEquals(DeviceDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(MAC, ((DeviceBlue) detail.getSerializableExtra("device")).getdeviceMac());
		opened.pause().stop().destroy(); // back on the home screen, the statistics still know the purifier
		view(main, R.id.framelayout, R.id.iv_see).performClick();
		assertEquals(new ComponentName(main, DataStatisticActivity.class), nextStarted(main).getComponent());
		// Reads BackendServer's private api field by reflection. Orders also locks this object
		// around its changes.
		Field api = BackendServer.class.getDeclaredField("api");
		api.setAccessible(true);
		// While the monitor is held, the test expects the list request to wait, so this screen is
		// destroyed before any reply arrives.
		synchronized (api.get(server)) { // the backend busy: the screen is left before its list comes
			view(main, R.id.framelayout, R.id.iv_circle).performClick();
			Robolectric.buildActivity(MyDeviceListActivity.class, nextStarted(main)).setup().pause().stop().destroy();
		}

		// Opening again afterwards still gives the one row.
		open(main, 1);
		server.stop(); // the list then comes from the local copy
		open(main, 1);
		assertEquals(MAC, rowText(R.id.version_code));
		row(R.id.listview_item_connect).performClick();
		waitUntil(() -> "已连接".equals(rowText(R.id.connect_state)));
		row(R.id.delete).performClick(); // the unbind fails: the purifier stays connected
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定解除绑定？", shadowOf(confirm).getTitle());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The toast shows that the backend stub is stopped, so the unbind request failed.
		waitUntil(() -> "网络请求失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(purifier.isConnected());
		// The row stays, since the unbind never completed.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void unbindDeletesDeviceAndItsReadingsAndDisconnects() throws Exception {
		MainActivity main = home(MAC);
		advertiseUntilLinked();
		// The device id is taken before unbinding, because unbinding clears the current device.
		int id = CDApplication.userInfo.getMyDevice().getDeviceId();
		purifier.pushReading();
		// One stored reading is needed first, to show that unbinding deletes it.
		waitUntil(() -> DBTool.getInstance().SearchAirData(id).size() == 1);
		open(main, 1);

		row(R.id.delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定解除绑定？", shadowOf(confirm).getTitle());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The row goes once the unbind completes. The asserts below check the link, the backend,
		// the device table, the readings and the current device.
		waitUntil(() -> list.getAdapter().getCount() == 0);

		assertFalse(purifier.isConnected());
		assertEquals(0, devices().length());
		assertTrue(DBTool.getInstance().searchDevices(CDApplication.userInfo.getUserId()).isEmpty());
		assertTrue(DBTool.getInstance().SearchAirData(id).isEmpty());
		assertEquals("", CDApplication.userInfo.getMyDevice().getdeviceMac());
	}

	@Test
	public void bindANewPurifierFoundNearby() throws Exception {
		MainActivity main = home();
		awaitServiceIdle();
		// Opens the empty list, then taps its add button.
		tapAdd(open(main, 0));
		ActivityController<AddDeviceActivity> adding = Robolectric.buildActivity(AddDeviceActivity.class, nextStarted(main))
				.setup();
		AddDeviceActivity add = adding.get();
		ListView found = (ListView) add.findViewById(R.id.listView_result);
		View results = add.findViewById(R.id.bottm_result);
		// Advertises on each poll until the result panel shows.
		waitUntil(() -> purifier.advertise() && results.getVisibility() == View.VISIBLE);
		assertEquals(1, found.getAdapter().getCount());
		shadowOf(found).populateItems();
		adding.pause().resume(); // back to the screen: it searches anew, the earlier row gone
		shadowOf(found).populateItems();
		// After the screen resumes, the laid-out list has no rows.
		assertEquals(0, found.getChildCount());
		waitUntil(() -> purifier.advertise() && found.getAdapter().getCount() == 1);
		shadowOf(found).populateItems();
		View row = found.getChildAt(0);
		assertEquals(MAC, text(row.findViewById(R.id.tv_version_name)));

		row.findViewById(R.id.imageView_add).performClick();
		// Adding finishes the screen, and the link to the purifier follows with a 0x11 write.
		waitUntil(() -> add.isFinishing() && purifier.lastReceived(0x11) != null);
		assertEquals("添加设备成功", ShadowToast.getTextOfLatestToast());
		// The current device reaches DS_United only after that link. The MAC is then checked in
		// memory, on the backend and in the local table.
		waitUntil(() -> CDApplication.userInfo.getMyDevice().getDeviceState() == DeviceState.DS_United);
		assertEquals(MAC, CDApplication.userInfo.getMyDevice().getdeviceMac());
		assertEquals(MAC, devices().getJSONObject(0).getString("bluetooth"));
		assertEquals(MAC, DBTool.getInstance().searchDevices(CDApplication.userInfo.getUserId()).get(0).getdeviceMac());
	}

	@Test
	public void addScreenClosesWhenBluetoothStaysOffOrNothingIsFound() throws Exception {
		MainActivity main = home();
		awaitServiceIdle();
		MyDeviceListActivity screen = open(main, 0);
		// Bluetooth is off before the add screen opens.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		tapAdd(screen);
		// Pausing and resuming stands in for coming back from the request to turn Bluetooth on,
		// with the adapter still off.
		AddDeviceActivity off = Robolectric.buildActivity(AddDeviceActivity.class, nextStarted(main)).setup()
				.pause().resume().get(); // back from the request to turn Bluetooth on, still off
		assertEquals("没有打开蓝牙", ShadowToast.getTextOfLatestToast());
		assertTrue(off.isFinishing());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		tapAdd(screen);
		AddDeviceActivity silent = Robolectric.buildActivity(AddDeviceActivity.class, nextStarted(main)).setup().get();
		// With nothing advertising, the add screen closes by itself after its search.
		waitUntil(() -> silent.isFinishing());
		assertEquals("未搜索到滤芯传感器信号", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Taps the list screen's add button. The caller builds the add screen from the intent that the
	 * main activity started.
	 */
	private static void tapAdd(MyDeviceListActivity screen) {
		screen.findViewById(R.id.devicelist_adds).performClick();
	}
}
