/*
 * Tests ordering a replacement filter, starting from ReplaceScreenActivity with the device id and
 * car choice set in CDApplication's static fields, as open does. In the main path the car is
 * picked through CarBrand and CarCat, and the choice goes back to the screen already open via
 * newIntent. The order is then confirmed in ConformReplaceActivity and checked on the server. The
 * other tests cover the order of next's refusals (address before car), the server refusing an
 * order for device 0, and the screen opening while the server is stopped.
 */
package com.talvira.vehiclepurifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.talvira.lib.CDApplication;
import com.talvira.vehiclepurifier.activity.CarBrand;
import com.talvira.vehiclepurifier.activity.CarCat;
import com.talvira.vehiclepurifier.activity.ConformReplaceActivity;
import com.talvira.vehiclepurifier.activity.DeviceDetailActivity;
import com.talvira.vehiclepurifier.activity.MyOrderActivity;
import com.talvira.vehiclepurifier.activity.ReplaceScreenActivity;
import com.talvira.vehiclepurifier.activity.ShippingAddressActivity;
import com.talvira.vehiclepurifier.entity.CarbrandBean;
import com.talvira.vehiclepurifier.entity.ShippingBean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Ordering a replacement filter: the default address, the car model, "next" and its refusals, and
 * the confirmation.
 */
public class ReplaceScreenTest extends SignedInTestCase {

	/** Opens the screen the way the device details do: that device and its car, none chosen yet. */
	private ActivityController<ReplaceScreenActivity> open(int deviceId) throws Exception {
		// These statics carry state between screens, so open resets them each time. A new, empty
		// CarbrandBean means no car is chosen, which gives the prompt text.
		CDApplication.xuyuedevideid = deviceId;
		CDApplication.carbrandBean = new CarbrandBean();
		ActivityController<ReplaceScreenActivity> screen = Robolectric.buildActivity(
				ReplaceScreenActivity.class, new Intent().putExtra("detail", "2")).setup();
		// Asks for the address list's first row before returning, so each test starts with that
		// row present.
		row(list(screen.get(), R.id.replacescreen_listAddress), 1, 0);
		return screen;
	}

	private static ListView list(Activity screen, int id) {
		return (ListView) screen.findViewById(id);
	}

	/**
	 * Clicks next and checks only the latest toast, which is how each refusal is told apart.
	 */
	private static void next(Activity screen, String toast) {
		screen.findViewById(R.id.replacescreen_btnConfirm).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void orderFilterForDefaultAddressAndChosenCar() throws Exception {
		int device = addDevice("C4:7F:51:00:00:01");
		// The last argument makes this the default address, the one the screen lists and the order
		// uses.
		int address = addAddress("李四", "南山大道1号", true);
		ActivityController<ReplaceScreenActivity> screen = open(device);
		ReplaceScreenActivity replace = screen.get();
		assertEquals("更换滤网", text(replace, R.id.replacescreen_textShipping));
		assertEquals("请选择品牌/车型", text(replace, R.id.replacescreen_brand_car_tv));
		// The default label is shown only for a default address. The second test checks that it is
		// INVISIBLE otherwise.
		View shown = row(list(replace, R.id.replacescreen_listAddress), 1, 0);
		assertEquals("李四", text(shown, R.id.textshippingName));
		assertEquals(View.VISIBLE, shown.findViewById(R.id.screen_item_default_tv).getVisibility());

		replace.findViewById(R.id.replacescreen_brand_ly).performClick();
		CarBrand brands = openNext(replace, CarBrand.class);
		// The first brand row and then the fourth model row lead to the car checked below.
		row(list(brands, R.id.carbrand_listview), 3, 0).findViewById(R.id.catbrand_content_layout).performClick();
		CarCat models = openNext(brands, CarCat.class);
		View model = row(list(models, R.id.carcat_listview), 3, 0);
		assertEquals("帕萨特", text(model, R.id.catbrand_tv));
		model.findViewById(R.id.catbrand_content_layout).performClick();
		screen.newIntent(nextStarted(models)); // the screen is singleTask: the choice comes back to it
		// Both pick screens finish once the choice is handed back, so back navigation lands on the
		// replace screen.
		assertTrue(models.isFinishing() && brands.isFinishing());
		assertEquals("大众/帕萨特", text(replace, R.id.replacescreen_brand_car_tv));

		// With both an address and a car set, next raises no toast and opens the confirmation.
		replace.findViewById(R.id.replacescreen_btnConfirm).performClick();
		ConformReplaceActivity confirm = openNext(replace, ConformReplaceActivity.class);
		awaitText(confirm, R.id.conformreplace_product_type);
		assertEquals("大众/帕萨特", text(confirm, R.id.conformreplace_carbrand_tv));
		assertEquals("产品型号：LW-200", text(confirm, R.id.conformreplace_product_type));
		// The spaces inside the labels are part of the displayed text, so the asserts keep them
		// exactly.
		assertEquals("单       价：129.00", text(confirm, R.id.conformreplace_price_tv));
		assertEquals("姓       名：李四", text(confirm, R.id.conformreplace_username_tv));
		assertEquals("省       市：深圳市-南山区", text(confirm, R.id.conformreplace_province_tv));
		assertEquals("地      址：南山大道1号", text(confirm, R.id.conformreplace_address_tv));

		// Confirming places the order. A toast and then an offer dialog follow, and awaitToast
		// waits out the server call.
		confirm.findViewById(R.id.conformreplace_conform_btn).performClick();
		awaitToast("更换滤网成功,请等待发货中..");
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals("滤网更换成功,是否去查看订单?", text(offer.getWindow().getDecorView(), R.id.gooder_title));
		offer.findViewById(R.id.buttonsure).performClick();
		Intent orders = nextStarted(confirm);
		assertEquals(MyOrderActivity.class.getName(), orders.getComponent().getClassName());
		assertTrue(orders.getBooleanExtra("yes", false)); // opens on the filter orders tab
		assertTrue(confirm.isFinishing());

		// The stored order ties back to the default address id and the chosen model name.
		JSONObject order = memberApi("order/filter").getJSONObject("data").getJSONArray("order_list")
				.getJSONObject(0);
		assertEquals(address, order.getInt("addr_id"));
		assertEquals("帕萨特", order.getString("cat_name"));
	}

	@Test
	public void nextRefusesWithoutAddressOrCar() throws Exception {
		int device = addDevice("C4:7F:51:00:00:02");
		// A non-default address leaves the screen with a placeholder row and no default label.
		addAddress("王五", "科技园2栋", false);
		ActivityController<ReplaceScreenActivity> screen = open(device);
		ReplaceScreenActivity replace = screen.get();
		View placeholder = row(list(replace, R.id.replacescreen_listAddress), 1, 0);
		assertEquals("未知", text(placeholder, R.id.textshippingName));
		assertEquals(View.INVISIBLE, placeholder.findViewById(R.id.screen_item_default_tv).getVisibility());
		// The address check comes before the car check: with neither set, only the address toast
		// shows.
		next(replace, "快去设置一个默认收获地址吧~");

		// the address row opens the list in choose mode; a row there comes back to this screen
		list(replace, R.id.replacescreen_listAddress).performItemClick(null, 0, 0);
		// The ischose extra opens the address list in choose mode instead of plain editing.
		Intent choose = nextStarted(replace);
		assertTrue(choose.getBooleanExtra("ischose", false));
		ShippingAddressActivity addresses = open(ShippingAddressActivity.class, choose);
		row(list(addresses, R.id.shipping_listAddress), 1, 0);
		list(addresses, R.id.shipping_listAddress).performItemClick(null, 0, 0);
		// The chosen address comes back as an intent delivered to the same screen, which then
		// lists that address.
		screen.newIntent(nextStarted(addresses));
		assertTrue(addresses.isFinishing());
		assertEquals("王五", text(row(list(replace, R.id.replacescreen_listAddress), 1, 0), R.id.textshippingName));
		// With an address now set, next moves on to the car refusal.
		next(replace, "快去选择一个车型吧~");

		// Back opens the device details and finishes this screen.
		replace.findViewById(R.id.replacescreen_btnBack).performClick();
		assertEquals(DeviceDetailActivity.class.getName(), nextStarted(replace).getComponent().getClassName());
		assertTrue(replace.isFinishing());
	}

	@Test
	public void confirmShowsServerRefusalAndScreenSurvivesNoServer() throws Exception {
		// From the detection popup no device was picked: the order is refused by the server.
		CDApplication.xuyuedevideid = 0;
		// A car is preset so the confirm screen has one. Device id 0, as from the detection popup,
		// is the part the server refuses.
		CDApplication.carbrandBean = new CarbrandBean("202", "丰田/卡罗拉", "2");
		// The address is passed whole as the adressbean extra, carrying the id of a real saved
		// address.
		ShippingBean address = new ShippingBean("李四", "13912345678", "深圳市-南山区", "南山大道1号", "518000",
				addAddress("李四", "南山大道1号", true), 1);
		ConformReplaceActivity confirm = open(ConformReplaceActivity.class,
				new Intent().putExtra("adressbean", address));
		confirm.findViewById(R.id.conformreplace_conform_btn).performClick();
		awaitToast("设备不存在");
		// On refusal the confirm screen stays open and no filter order is created.
		assertFalse(confirm.isFinishing());
		assertEquals(0, memberApi("order/filter").getJSONObject("data").getJSONArray("order_list").length());

		// Stopping the server makes the screen's request fail. Resetting ShadowDialog means the
		// dialog checked below is the one this screen opened, which must be dismissed after the
		// failure.
		server.stop();
		ShadowDialog.reset();
		ReplaceScreenActivity replace = open(ReplaceScreenActivity.class, new Intent().putExtra("detail", "2"));
		awaitToast("网络请求失败，请检查网络后重试");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The car text comes from the static bean set above, not from the server, so it still
		// shows offline.
		assertEquals("丰田/卡罗拉", text(replace, R.id.replacescreen_brand_car_tv));
	}
}
