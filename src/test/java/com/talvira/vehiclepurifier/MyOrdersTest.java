/*
 * Exercises the order screens against the test server: MyOrderActivity's tab host and the three
 * list screens for bought, renewal and filter orders. Orders are created through server helpers or
 * member API calls, then a list screen is opened. Its PullToRefreshListView is dragged with
 * synthetic touch events: down at the top reloads the first page, up at the bottom loads the next.
 * pull, settled and pullUpTo take the list's id and expect each load to show a dialog that closes
 * when the answer arrives. Offline runs point the HTTP client at an unreachable address through a
 * system property.
 */
package com.talvira.vehiclepurifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.talvira.lib.CDApplication;
import com.talvira.lib.util.http.AsyncHttpClient;
import com.talvira.vehiclepurifier.activity.GenghuanlvwangOrderActivity;
import com.talvira.vehiclepurifier.activity.HadbuyOrderActivity;
import com.talvira.vehiclepurifier.activity.MainActivity;
import com.talvira.vehiclepurifier.activity.MyOrderActivity;
import com.talvira.vehiclepurifier.activity.PersonalCenterActivity;
import com.talvira.vehiclepurifier.activity.XuYueOrderActivity;
import com.talvira.vehiclepurifier.pullrefresh.widget.PullToRefreshListView;
import com.talvira.vehiclepurifier.tool.AppTool;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stub.server.Orders;

/**
 * My orders: the tab host with its three lists, each listing its orders five at a time with pull
 * down to refresh and pull up for more.
 */
public class MyOrdersTest extends SignedInTestCase {

	@Test
	public void tabHostHoldsTheThreeListsAndOpensOnFilterOrdersAfterAnOrder() throws Exception {
		PersonalCenterActivity center = open(PersonalCenterActivity.class, new Intent());
		center.findViewById(R.id.personalcenter_myorder_btn).performClick();
		MyOrderActivity orders = openNext(center, MyOrderActivity.class);
		// Opened without extras, the tab host starts on the first tab.
		assertEquals(0, orders.getTabHost().getCurrentTab());
		String[] tags = { "购买订单", "续约订单", "更换滤网订单" };
		Class<?>[] lists = { HadbuyOrderActivity.class, XuYueOrderActivity.class, GenghuanlvwangOrderActivity.class };
		for (int i = 0; i < 3; i++) {
			// Each tag is both the tab's spec key and its label, and each tab's content is an
			// intent for the matching list screen.
			TabHost.TabSpec tab = shadowOf(orders.getTabHost()).getSpecByTag(tags[i]);
			assertEquals(tags[i], shadowOf(tab).getIndicatorLabel());
			assertEquals(lists[i].getName(), shadowOf(tab).getContentAsIntent().getComponent().getClassName());
		}
		assertEquals("返回", shadowOf((View) orders.findViewById(R.id.myorder_Back_rely)).innerText()); // the back button's word
		orders.findViewById(R.id.myorder_Back_rely).performClick();
		assertTrue(orders.isFinishing());
		// The plain back only finishes; it starts no screen.
		assertNull(shadowOf(orders).getNextStartedActivity());

		// With the yes extra the tab host opens on the third tab, and back then starts the home
		// screen instead of only finishing.
		MyOrderActivity afterOrder = open(MyOrderActivity.class, new Intent().putExtra("yes", true));
		assertEquals(2, afterOrder.getTabHost().getCurrentTab());
		afterOrder.findViewById(R.id.myorder_Back_rely).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted(afterOrder).getComponent().getClassName());
	}

	private static ListView rows(Activity tab, int id) {
		// The pull-to-refresh widget wraps a ListView; rows are read from that inner view.
		return ((PullToRefreshListView) tab.findViewById(id)).getRefreshableView();
	}

	/** Drags the list down at its top (refresh) or up at its bottom (more), as a finger does. */
	private static void pull(Activity tab, int id, boolean down) {
		PullToRefreshListView list = (PullToRefreshListView) tab.findViewById(id);
		// Scrolls the inner list to the end about to be pulled, then idles 500 ms so the scroll
		// settles before the touch begins.
		rows(tab, id).setSelection(down ? 0 : rows(tab, id).getCount() - 1); // scrolled to that end
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		// The finger starts 10 px inside the edge and moves 30 px per step over 20 steps, 600 px
		// in all: downward for refresh, upward for more.
		float y = down ? 10 : list.getHeight() - 10;
		int step = down ? 30 : -30;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 20; i++) {
			// Move times rise 10 ms per step and the up comes at 300 ms, giving the gesture
			// increasing times.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + step * i, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + step * 20, 0));
	}

	/** Waits until the screen's request is answered and the list's header or footer is out of sight again. */
	private static void settled(Activity tab, int id) throws Exception {
		// Both must hold: the latest dialog is closed, so the request was answered, and the
		// widget's scrollY is 0, so its header or footer is hidden again. getLatestDialog is
		// dereferenced, so the screen must have shown a dialog.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && tab.findViewById(id).getScrollY() == 0);
	}

	/** Pulls up for more until the list holds the rows, then once more: no more come. */
	private static void pullUpTo(Activity tab, int id, int... counts) throws Exception {
		// One pull up per count, then row waits for the list to reach that count; the extra pull
		// afterwards must add nothing.
		for (int count : counts) {
			pull(tab, id, false);
			row(rows(tab, id), count, 0);
		}
		pull(tab, id, false);
		settled(tab, id);
		// Example: counts 5, 6 pull twice, reaching 5 and then 6 rows, and a third pull must leave
		// 6.
		assertEquals(counts[counts.length - 1], rows(tab, id).getAdapter().getCount());
	}

	@Test
	public void boughtOrdersComeFiveAtATimeWithPullUpForMoreAndPullDownToRefresh() throws Exception {
		// Six orders at five per page: the first page shows five and the sixth needs one pull up.
		for (int i = 0; i < 6; i++) {
			server.addShopOrder(CDApplication.userInfo.getUserId(), 101, i + 1);
		}
		HadbuyOrderActivity bought = open(HadbuyOrderActivity.class, new Intent());
		// The row checked shows x6, matching the last order added, whose third argument is 6.
		View newest = row(rows(bought, R.id.hadbuy_listview), 5, 0);
		assertEquals("车载净化器滤网 加强型", text(newest, R.id.hadbuyitem_goodsname));
		assertEquals("大众/帕萨特", text(newest, R.id.hadbuyitem_carbrand));
		assertEquals("x6", text(newest, R.id.hadbuyitem_goodstoatle));
		assertEquals("￥774.00", text(newest, R.id.hadbuyitem_goodstoatleprice));

		pullUpTo(bought, R.id.hadbuy_listview, 6); // the short last page is not added again
		pull(bought, R.id.hadbuy_listview, true);
		row(rows(bought, R.id.hadbuy_listview), 5, 0); // the first page again
		// With the server stopped the pull up fails, and settled checks the failure still closes
		// the dialog and hides the footer.
		server.stop();
		pull(bought, R.id.hadbuy_listview, false); // the failed load ends the pull
		settled(bought, R.id.hadbuy_listview);
	}

	@Test
	public void listsOpenedEmptyOrOfflineEndTheirPullDownAndPullUpForTheOrdersPlacedSince() throws Exception {
		HadbuyOrderActivity bought = open(HadbuyOrderActivity.class, new Intent());
		// An empty list still ends its first load with the dialog closed and the list at rest.
		settled(bought, R.id.hadbuy_listview);
		pull(bought, R.id.hadbuy_listview, true); // nothing to refresh: the pull just ends
		settled(bought, R.id.hadbuy_listview);
		server.addShopOrder(CDApplication.userInfo.getUserId(), 101, 1);
		pullUpTo(bought, R.id.hadbuy_listview, 1);

		// Nothing listens on port 1 of localhost, so the renewal screen's first load fails.
		System.setProperty(AsyncHttpClient.SERVER_PROPERTY, "http://127.0.0.1:1/"); // no network
		XuYueOrderActivity renewals = open(XuYueOrderActivity.class, new Intent());
		settled(renewals, R.id.xuyueorder_listview);
		// Restoring the server address before the pull lets the refresh reach the server, which
		// has no renewals yet.
		System.setProperty(AsyncHttpClient.SERVER_PROPERTY, server.baseUrl()); // the network is back
		pull(renewals, R.id.xuyueorder_listview, true);
		settled(renewals, R.id.xuyueorder_listview);
		int device = 0;
		// Each renewal needs its own device; device keeps the last id for the filter orders below.
		// Six renewals give a page of five and a page of one.
		for (int i = 0; i < 6; i++) {
			device = addDevice("C4:7F:51:00:00:3" + i);
			memberApi("device/renewal", "device_id", device + "", "pay_type", "1");
		}
		pullUpTo(renewals, R.id.xuyueorder_listview, 5, 6);

		GenghuanlvwangOrderActivity filters = open(GenghuanlvwangOrderActivity.class, new Intent());
		// An empty filter list toasts that there are no orders.
		awaitToast("没有订单数据");
		pull(filters, R.id.genghuanlvwang_listview, true);
		settled(filters, R.id.genghuanlvwang_listview);
		int address = addAddress("李四", "南山大道1号", true);
		for (int i = 0; i < 6; i++) {
			// Six filter orders on the same device and address, again five plus one.
			memberApi("device/filter", "device_id", device + "", "brand_id", "2", "cat_id", "201", "addr_id",
					address + "");
		}
		pullUpTo(filters, R.id.genghuanlvwang_listview, 5, 6);
	}

	@Test
	public void renewalAndFilterOrdersListedAndNoFilterOrderSaysSo() throws Exception {
		int device = addDevice("C4:7F:51:00:00:21");
		// The price set here is the one the renewal row shows after the currency sign.
		Orders.setRenewalPrice(server, "249.00");
		String renewal = memberApi("device/renewal", "device_id", device + "", "pay_type", "2").getJSONObject("data")
				.getString("order_id");
		Orders.markRenewalPaid(server, renewal);
		XuYueOrderActivity renewals = open(XuYueOrderActivity.class, new Intent());
		View row = row(rows(renewals, R.id.xuyueorder_listview), 1, 0);
		// Reads the same order through the API so the expected expiry text is formatted by
		// AppTool.Formattime from the server's own value.
		JSONObject order = memberApi("order/xuyue").getJSONObject("data").getJSONArray("order_list").getJSONObject(0);
		assertEquals("订单号:" + renewal, text(row, R.id.xuyueorderitem_orderno));
		assertEquals("设备mac:C4:7F:51:00:00:21", text(row, R.id.xuyueorderitem_device_mac));
		assertEquals("服务截止时间:" + AppTool.Formattime(order.getLong("expiration_time")),
				text(row, R.id.xuyueorderitem_cuttime));
		assertEquals("用户昵称：" + PHONE, text(row, R.id.xuyueorderitem_nick_name));
		assertEquals("￥249.00", text(row, R.id.xuyueorderitem_price));

		// With no filter orders yet, opening the filter list toasts.
		open(GenghuanlvwangOrderActivity.class, new Intent());
		awaitToast("没有订单数据");

		memberApi("device/filter", "device_id", device + "", "brand_id", "2", "cat_id", "201", "addr_id",
				addAddress("李四", "南山大道1号", true) + "");
		GenghuanlvwangOrderActivity filters = open(GenghuanlvwangOrderActivity.class, new Intent());
		row = row(rows(filters, R.id.genghuanlvwang_listview), 1, 0);
		assertEquals("车载净化器滤网 高效型", text(row, R.id.genghuanlvwangitem_goodsname));
		assertEquals("丰田/凯美瑞", text(row, R.id.genghuanlvwangitem_carbrand));
		assertEquals("￥159.00", text(row, R.id.genghuanlvwangitem_price));
		assertEquals("x2", text(row, R.id.genghuanlvwangitem_goodstoatle));
		// The row's time starts with today's date in yyyy-MM-dd form.
		assertTrue(text(row, R.id.genghuanlvwangitem_time)
				.startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
	}
}
