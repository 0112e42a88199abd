/*
 * Exercises the purifier's details screen against the backend. Each test writes device fields
 * through member API calls, opens the screen from the purifier's row, and reads what the views
 * show. No purifier is linked over Bluetooth here, so the screen starts disconnected. Links to
 * other screens are checked through the intent Robolectric holds as the next one started. After
 * server data changes, the screen is reopened to show the new values.
 */
package com.talvira.vehiclepurifier.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.talvira.lib.CDApplication;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.activity.CarBrand;
import com.talvira.vehiclepurifier.activity.CarCat;
import com.talvira.vehiclepurifier.activity.DeviceDetailActivity;
import com.talvira.vehiclepurifier.activity.ReplaceScreenActivity;
import com.talvira.vehiclepurifier.wxapi.WXPayEntryActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.server.Orders;

/**
 * The purifier's details screen, opened from its row in my purifiers.
 */
public class DeviceDetailTest extends DeviceDataTestCase {

	/**
	 * Returns the drawable resource id that the view's background was created from, so a picture
	 * such as the battery icon can be compared with an R.drawable id.
	 */
	private static int background(DeviceDetailActivity detail, int id) {
		return shadowOf(detail.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void detailsComeFromTheServerAndTheNameIsSaved() throws Exception {
		// Fills the device's record on the server before the screen opens, so every view below can
		// be checked against these values.
		memberApi("device/info", "device_id", "" + deviceId, "version", "1.0", "hard_version", "1.0", "power", "50",
				"run_time", "1234.5", "quantity", "3", "pressure", "4", "sync_time", "2026-03-05 10:20:30");
		DeviceDetailActivity detail = openDetail();
		// With no nickname set, the name is a fixed prefix plus the last four hex digits of the
		// MAC: C4:7F:51:0A:3B:21 gives 3B21.
		assertEquals("车载净化器3B21", text(detail, R.id.etCarsOwner));
		// A run_time of 1234.5 is shown with three decimals and a g suffix.
		assertEquals("1234.500g", text(detail, R.id.DevicedetailFenchen));
		assertEquals("差", text(detail, R.id.DevicedetailQualitytype));
		assertEquals("更换滤网", text(detail, R.id.devicedetail_genghuanluwang_tv));
		assertEquals("1.0", text(detail, R.id.devicedetailVersionCode));
		// A power of 50 maps to the battery60 picture.
		assertEquals(R.drawable.battery60, background(detail, R.id.devicedetailbatterystate));
		assertEquals("2026-03-05", text(detail, R.id.devicedetail_updata_time));
		assertEquals("请选择品牌/车型", text(detail, R.id.devicedatail_carbrand_tv));
		// A purifier that was never renewed shows a renewal date 60 days from today: 60 ×
		// 86,400,000 ms is added to now and formatted as yyyy-MM-dd.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 60 * 86400000L)),
				text(detail, R.id.devicedetail_xuyue_tv));
		assertEquals("未连接", text(detail, R.id.DevicedetailConnectState));
		assertEquals("连接", text(detail, R.id.Devicedetail_state));

		// A name made only of spaces counts as empty, so the save is refused with a toast and the
		// screen stays open.
		type(detail, R.id.etCarsOwner, "  ");
		tap(detail, R.id.btDevicesavemodify);
		assertEquals("设备昵称不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(detail.isFinishing());

		// A real name is saved, the screen finishes, and device/index then lists it as the first
		// device's bluetooth_name.
		type(detail, R.id.etCarsOwner, "我的车");
		tap(detail, R.id.btDevicesavemodify);
		awaitFinish(detail);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("我的车", memberApi("device/index").getJSONArray("data").getJSONObject(0).getString("bluetooth_name"));
	}

	@Test
	public void renewalAndFilterLinksOpenTheirScreensWhenOffered() throws Exception {
		DeviceDetailActivity detail = openDetail();
		assertEquals("未知", text(detail, R.id.devicedetail_genghuanluwang_tv));

		// While the purifier is unrenewed, tapping the renewal date opens the payment screen for
		// this device id.
		tap(detail, R.id.devicedetail_xuyue_tv);
		Intent renewal = nextStarted(detail);
		assertEquals(WXPayEntryActivity.class.getName(), renewal.getComponent().getClassName());
		assertEquals("" + deviceId, renewal.getStringExtra("device_id"));

		// The filter row opens the replacement screen with detail "2" and also stores the device
		// id in the shared CDApplication field.
		tap(detail, R.id.devicedetail_genghuanluwang_rl);
		Intent filter = nextStarted(detail);
		assertEquals(ReplaceScreenActivity.class.getName(), filter.getComponent().getClassName());
		assertEquals("2", filter.getStringExtra("detail"));
		assertEquals(deviceId, CDApplication.xuyuedevideid);

		// renewed for a year and with a good filter, neither is offered
		Orders.markRenewalPaid(server, memberApi("device/renewal", "device_id", "" + deviceId).getJSONObject("data")
				.getString("order_id"));
		// A quantity of 1 shows as a good filter on the reopened screen.
		memberApi("device/info", "device_id", "" + deviceId, "quantity", "1");
		detail = openDetail();
		assertEquals("优", text(detail, R.id.devicedetail_genghuanluwang_tv));
		tap(detail, R.id.devicedetail_xuyue_tv);
		tap(detail, R.id.devicedetail_genghuanluwang_rl);
		// Neither tap above started a screen.
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void theUpdateShowsWhileTheServersVersionIsNewer() throws Exception {
		// the stand-in offers firmware 1.1
		String[][] cases = { { "1.0", "visible" }, { "1.1", "invisible" }, { "1.2", "invisible" } };
		// Each case writes only hard_version and reopens the screen. The version string is used as
		// the assertion message so that a failure names its case.
		for (String[] c : cases) {
			memberApi("device/info", "device_id", "" + deviceId, "hard_version", c[0]);
			DeviceDetailActivity detail = openDetail();
			assertEquals(c[0], c[1].equals("visible") ? View.VISIBLE : View.INVISIBLE,
					detail.findViewById(R.id.detail_tongbu_layout).getVisibility());
		}
		// When the update is offered but no purifier is linked, tapping it asks for a connection
		// by toast.
		memberApi("device/info", "device_id", "" + deviceId, "hard_version", "1.0");
		DeviceDetailActivity detail = openDetail();
		tap(detail, R.id.detail_tongbu_layout);
		assertEquals("请连接设备", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theCarModelIsChosenAndSaved() throws Exception {
		// The controller is kept so that the model choice can later be delivered to this same
		// activity as a new intent.
		ActivityController<DeviceDetailActivity> screen = detailScreen();
		DeviceDetailActivity detail = screen.get();
		awaitText(detail, R.id.etCarsOwner);
		tap(detail, R.id.devicedetail_selectbrand_edt);
		CarBrand brands = openNext(detail, CarBrand.class);
		row((ListView) brands.findViewById(R.id.carbrand_listview), 3, 1)
				.findViewById(R.id.catbrand_content_layout).performClick();
		CarCat models = openNext(brands, CarCat.class);
		View model = row((ListView) models.findViewById(R.id.carcat_listview), 2, 0);
		assertEquals("凯美瑞", text(model, R.id.catbrand_tv));
		model.findViewById(R.id.catbrand_content_layout).performClick();
		screen.newIntent(nextStarted(models)); // the screen is singleTask: the choice comes back to it
		assertTrue(models.isFinishing() && brands.isFinishing());
		assertEquals("丰田/凯美瑞", text(detail, R.id.devicedatail_carbrand_tv));

		// Saving stores the model on the server, and a newly opened screen reads it back.
		tap(detail, R.id.btDevicesavemodify);
		awaitFinish(detail);
		assertEquals("丰田/凯美瑞", text(openDetail(), R.id.devicedatail_carbrand_tv));
	}
}
