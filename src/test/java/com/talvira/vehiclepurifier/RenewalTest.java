/*
 * Drives the renewal screen against the test server: each test adds a device, opens
 * WXPayEntryActivity for it and waits for the fee, then follows one payment path. On the Alipay
 * path the test reads the intent for the pay page and calls PayResultsActivity's WebViewClient
 * with page URLs by hand. On the WeChat paths, WeChat's reply goes back through
 * ActivityController.newIntent, because the open screen receives it as a new intent. renewalOrder
 * reads the order back from the server to check what each path left there.
 */
package com.talvira.vehiclepurifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvira.lib.CDApplication;
import com.talvira.vehiclepurifier.activity.AlipayFailActivity;
import com.talvira.vehiclepurifier.activity.AlipaySuccessActivity;
import com.talvira.vehiclepurifier.activity.DeviceDetailActivity;
import com.talvira.vehiclepurifier.activity.PayResultsActivity;
import com.talvira.vehiclepurifier.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.server.Orders;

/**
 * Renewing the service from the device details: the order and price, Alipay through the pay page,
 * WeChat Pay through the WeChat stand-in (unpaid unless a test pays), and each reply code's path.
 */
public class RenewalTest extends SignedInTestCase {

	/** Opens the renewal screen as the device details do, once it shows the price. */
	private ActivityController<WXPayEntryActivity> open(int deviceId) throws Exception {
		// The device id travels as a string extra, hence the + "". setup() takes the screen
		// through create, start and resume, so it begins loading its order at once.
		ActivityController<WXPayEntryActivity> pay = Robolectric.buildActivity(WXPayEntryActivity.class,
				new Intent().putExtra("device_id", deviceId + "")).setup();
		// Waiting for the fee text means the server's reply has arrived, and with it the renewal
		// order the tests read back.
		awaitText(pay.get(), R.id.xuyue_fee_tv);
		return pay;
	}

	/** Chooses WeChat Pay and pays: WeChat's reply, which the stand-in sends back unpaid. */
	private static Intent payByWeChat(WXPayEntryActivity pay) throws Exception {
		// Tapping the WeChat icon first moves the choice off Alipay, the default, so the pay
		// button goes through WeChat.
		pay.findViewById(R.id.xuyue_weixin_img).performClick();
		pay.findViewById(R.id.xuyue_pay_btn).performClick();
		// The next started activity is WeChat's reply, aimed back at WXPayEntryActivity. Callers
		// deliver it with newIntent instead of opening a second screen.
		Intent reply = nextStarted(pay);
		assertEquals(WXPayEntryActivity.class.getName(), reply.getComponent().getClassName());
		return reply;
	}

	/** The user's one renewal order, as the server lists it. */
	private JSONObject renewalOrder() throws Exception {
		// Takes entry 0 of order_list, so it reads the test's own order only while that order is
		// listed first.
		return memberApi("order/xuyue").getJSONObject("data").getJSONArray("order_list").getJSONObject(0);
	}

	@Test
	public void alipayPageReturnsToDeviceOnSuccessAndClosesOnBack() throws Exception {
		WXPayEntryActivity pay = open(addDevice("C4:7F:51:00:00:11")).get();
		assertEquals("续约服务", text(pay, R.id.vpheadview_txtcent));
		assertEquals("￥199.00", text(pay, R.id.xuyue_fee_tv));
		// The order id is read before paying so it can be matched against the pay page's extra and
		// URL.
		String orderId = renewalOrder().getString("order_id");

		pay.findViewById(R.id.xuyue_pay_btn).performClick(); // Alipay is the default
		Intent page = nextStarted(pay);
		assertEquals(orderId, page.getStringExtra("order_id"));
		// The renewal screen finishes as soon as it hands the order to the pay page.
		assertTrue(pay.isFinishing());

		PayResultsActivity results = open(PayResultsActivity.class, page);
		WebView web = (WebView) results.findViewById(R.id.payresults_webview);
		assertEquals("https://203.0.113.10/pay/aliwap/xuyue?order_id=" + orderId, shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Calling onPageStarted directly acts as the page moving to the return URL. An
		// is_success=T return sets the static success flag and opens the device details.
		client.onPageStarted(web, "http://www.shop.example/pay/aliwap/returnxy?is_success=T&out_trade_no=" + orderId,
				null);
		assertTrue(CDApplication.ispaysuccess);
		assertEquals(DeviceDetailActivity.class.getName(), nextStarted(results).getComponent().getClassName());
		assertTrue(results.isFinishing());

		// The flag is static on CDApplication, so it is cleared first to show that the second URL
		// does not set it.
		CDApplication.ispaysuccess = false;
		PayResultsActivity again = open(PayResultsActivity.class, page);
		web = (WebView) again.findViewById(R.id.payresults_webview);
		// Any other shop page just closes the pay page: no success flag and no next activity.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://www.shop.example/wap/default/index", null);
		assertTrue(again.isFinishing());
		assertFalse(CDApplication.ispaysuccess);
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void weChatPayCancelledThenPaidShowsThePaidOrder() throws Exception {
		ActivityController<WXPayEntryActivity> controller = open(addDevice("C4:7F:51:00:00:12"));
		WXPayEntryActivity pay = controller.get();
		Intent reply = payByWeChat(pay);
		controller.newIntent(reply); // the screen is singleTop and on top: WeChat's reply comes to it
		// The unpaid reply shows a toast and leaves the screen open. The server still has no pay
		// time, which JSONObject.getString returns as the text "null".
		assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
		assertFalse(pay.isFinishing());
		assertEquals("null", renewalOrder().getString("pay_time"));

		String orderId = renewalOrder().getString("order_id");
		// The order is paid on the server before the reply is re-sent with errCode 0. This matters
		// because the success path reads the paid order back.
		assertTrue(Orders.markRenewalPaid(server, orderId));
		controller.newIntent(new Intent(reply).putExtra(WXAPIFactory.EXTRA_ERR_CODE, 0));
		Intent paid = nextStarted(pay);
		assertEquals(AlipaySuccessActivity.class.getName(), paid.getComponent().getClassName());
		assertTrue(pay.isFinishing());
		// The finishing screen still answers its pay button, and it refuses a second payment with
		// a toast.
		pay.findViewById(R.id.xuyue_pay_btn).performClick();
		assertEquals("请不要重复支付", ShadowToast.getTextOfLatestToast());

		AlipaySuccessActivity success = open(AlipaySuccessActivity.class, paid);
		awaitText(success, R.id.alipaysuccess_fee_tv);
		assertEquals(orderId, text(success, R.id.alipaysuccess_orderid_tv));
		assertEquals(PHONE, text(success, R.id.alipaysuccess_userNick_tv));
		assertEquals("￥199.00", text(success, R.id.alipaysuccess_fee_tv));
		// expiration_time is in seconds, so it is multiplied by 1000 before formatting and
		// comparing.
		long expiration = renewalOrder().getLong("expiration_time");
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(expiration * 1000)),
				text(success, R.id.alipaysuccess_deadtime_tv));
		// 400L keeps the product in long: 400 × 86,400,000 = 34,560,000,000 ms, past int range.
		// 400 days sits under the 425 the comment expects, which leaves slack.
		assertTrue(expiration * 1000 > System.currentTimeMillis() + 400L * 86400000); // 60 days left + 365
	}

	@Test
	public void failedWeChatPayOffersRetryAndOrderRefresh() throws Exception {
		ActivityController<WXPayEntryActivity> controller = open(addDevice("C4:7F:51:00:00:13"));
		// The property is cleared in finally, so a failing call cannot leak the error code into
		// later tests.
		System.setProperty("stub.wechat.errCode", "-1"); // WeChat answers that the payment failed
		try {
			controller.newIntent(payByWeChat(controller.get()));
		} finally {
			System.clearProperty("stub.wechat.errCode");
		}
		// A failed payment opens AlipayFailActivity. The WeChat request is kept in CDApplication,
		// with its prepay id built as "prepay" plus the order id.
		Intent failed = nextStarted(controller.get());
		assertEquals(AlipayFailActivity.class.getName(), failed.getComponent().getClassName());
		String orderId = renewalOrder().getString("order_id");
		assertEquals("prepay" + orderId, CDApplication.wRequestEntity.getPrepay_id());

		AlipayFailActivity fail = open(AlipayFailActivity.class, failed);
		fail.findViewById(R.id.payfail_repay_btn).performClick(); // the kept request goes to WeChat again
		Intent retried = nextStarted(fail);
		assertEquals(WXPayEntryActivity.class.getName(), retried.getComponent().getClassName());
		// With the property cleared, the resent request comes back with errCode -2, the same
		// unpaid reply as in the cancel test.
		assertEquals(-2, retried.getIntExtra(WXAPIFactory.EXTRA_ERR_CODE, 0));

		// Refresh opens the order view again for the same order id.
		fail.findViewById(R.id.payfail_refresh_btn).performClick();
		AlipaySuccessActivity order = openNext(fail, AlipaySuccessActivity.class);
		awaitText(order, R.id.alipaysuccess_orderid_tv);
		assertEquals(orderId, text(order, R.id.alipaysuccess_orderid_tv));
	}
}
