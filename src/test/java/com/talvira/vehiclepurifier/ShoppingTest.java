/*
 * Robolectric tests of the shop screen and of the WeChat pay result screens that follow a web
 * payment. Opening the shop shows a mall-choice dialog, and confirming it loads the chosen mall
 * into the pull-to-refresh WebView. The test drives the WebViewClient by hand with a pay link,
 * which leads to a WXPayEntryActivity intent and leaves the request in CDApplication's static
 * fields. The result screens read those statics and an error code, then route to success, retry or
 * back to the shop.
 */
package com.talvira.vehiclepurifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.talvira.lib.CDApplication;
import com.talvira.vehiclepurifier.activity.ShoppingActivity;
import com.talvira.vehiclepurifier.activity.WebAlipayFailActivity;
import com.talvira.vehiclepurifier.activity.WebpaySuccessActivity;
import com.talvira.vehiclepurifier.entity.WXRequestEntity;
import com.talvira.vehiclepurifier.pullrefresh.widget.PullToRefreshWebView;
import com.talvira.vehiclepurifier.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The shop: the mall choice from home/tj, the local shop page, its WeChat pay link turned into a
 * pay request, and the web payment's result screens.
 */
public class ShoppingTest extends SignedInTestCase {

	/** Opens the shop once the mall choice shows. */
	private ShoppingActivity open() throws Exception {
		ShoppingActivity shop = open(ShoppingActivity.class, new Intent());
		// The mall choice appears after the shop opens. Its confirm button is what tells this
		// dialog apart from any loading dialog.
		waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.shopping_sure_btn) != null;
		});
		return shop;
	}

	private static int shown(Dialog dialog, int id) {
		// Returns the resource id the ImageView's drawable was created from, which tells the
		// checked image from the unchecked one.
		return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static WebView webOf(ShoppingActivity shop) {
		// Robolectric records loads on the inner WebView that the pull-to-refresh wrapper holds.
		return ((PullToRefreshWebView) shop.findViewById(R.id.fragment_main_pulltowebview)).getRefreshableView();
	}

	@Test
	public void mallChoiceThenTheShopsWeChatPayLinkBecomesAPayRequest() throws Exception {
		ShoppingActivity other = open();
		Dialog malls = ShadowDialog.getLatestDialog();
		// The local mall starts checked. Picking the other mall swaps the two images.
		assertEquals(R.drawable.shoppingmallchecked, shown(malls, R.id.shpppingchecklocal_img));
		malls.findViewById(R.id.shpppingcheckjingdong_img).performClick();
		assertEquals(R.drawable.shoppingmallunchecked, shown(malls, R.id.shpppingchecklocal_img));
		assertEquals(R.drawable.shoppingmallchecked, shown(malls, R.id.shpppingcheckjingdong_img));
		malls.findViewById(R.id.shopping_sure_btn).performClick();
		assertFalse(malls.isShowing());
		assertEquals("http://mall-b.example/store/purifier", shadowOf(webOf(other)).getLastLoadedUrl());

		ShoppingActivity shop = open();
		// Confirming without changing the choice keeps the local shop, whose address carries the
		// member id.
		ShadowDialog.getLatestDialog().findViewById(R.id.shopping_sure_btn).performClick(); // the local shop
		WebView web = webOf(shop);
		int member = CDApplication.userInfo.getUserId();
		assertEquals("https://203.0.113.10/wap/default/index.html?member_id=" + member,
				shadowOf(web).getLastLoadedUrl());

		// Creates an order on the server for this member and returns its id, to be put in the pay
		// link.
		String order = server.addShopOrder(member, 201, 1);
		// Robolectric's WebView loads nothing, so the test calls onPageStarted itself, as a
		// navigation to the pay link would.
		shadowOf(web).getWebViewClient().onPageStarted(web, "https://203.0.113.10/pay/weixin/wpay?order_id=" + order,
				null);
		Intent reply = nextStarted(shop); // WeChat's answer, unpaid
		assertEquals(WXPayEntryActivity.class.getName(), reply.getComponent().getClassName());
		// The shop leaves web pay marked, and keeps the request whose prepay id the server built
		// from the order.
		assertTrue(CDApplication.iswebPay);
		assertEquals("prepay" + order, CDApplication.wRequestEntity.getPrepay_id());

		WXPayEntryActivity answer = open(WXPayEntryActivity.class, reply);
		// With no error code in the intent, the entry screen finishes at once and shows the cancel
		// toast.
		assertTrue(answer.isFinishing());
		assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
	}

	/** WeChat's reply to the shop's pay request, with this result code. */
	private static Intent reply(int errCode) {
		// The entry screen reads its result from EXTRA_ERR_CODE. These tests send 0 for paid and
		// -1 for failed.
		return new Intent().putExtra(WXAPIFactory.EXTRA_ERR_CODE, errCode);
	}

	@Test
	public void webPayPaidShowsSuccessAndFailedOffersRetryOrBackToShop() throws Exception {
		// Both statics must be set, because the entry screen reads them and does not rebuild the
		// request.
		CDApplication.iswebPay = true; // as the shop leaves it after sending the pay request
		CDApplication.wRequestEntity = new WXRequestEntity("sign", "Sign=WXPay", "1900000001", "prepay100001",
				"wx-stand-in-appid", "nonce", "1700000000");

		WXPayEntryActivity paid = open(WXPayEntryActivity.class, reply(0));
		Intent success = nextStarted(paid);
		assertEquals(WebpaySuccessActivity.class.getName(), success.getComponent().getClassName());
		assertTrue(paid.isFinishing());
		WebpaySuccessActivity done = open(WebpaySuccessActivity.class, success);
		done.findViewById(R.id.vpheadview_imgleft).performClick();
		// This also checks that leaving the success screen sets the ispaysuccess static.
		assertTrue(done.isFinishing() && CDApplication.ispaysuccess); // the shop goes back from its pay page

		WXPayEntryActivity failed = open(WXPayEntryActivity.class, reply(-1));
		Intent retry = nextStarted(failed);
		assertEquals(WebAlipayFailActivity.class.getName(), retry.getComponent().getClassName());
		// Unlike a paid answer, a failed one keeps the entry screen open behind the retry screen.
		assertFalse(failed.isFinishing());
		WebAlipayFailActivity fail = open(WebAlipayFailActivity.class, retry);
		fail.findViewById(R.id.payfail_repay_btn).performClick();
		// The 0 default in the lookup makes a missing extra fail this check.
		assertEquals(-2, nextStarted(fail).getIntExtra(WXAPIFactory.EXTRA_ERR_CODE, 0));
		fail.findViewById(R.id.vpheadview_imgleft).performClick();
		assertEquals(ShoppingActivity.class.getName(), nextStarted(fail).getComponent().getClassName());
		// Going back to the shop also finishes the entry screen that was left open.
		assertTrue(fail.isFinishing() && failed.isFinishing());
	}

	@Test
	public void noServerShowsTheReloadPanelWhichAsksAgain() throws Exception {
		server.stop();
		ShoppingActivity shop = open(ShoppingActivity.class, new Intent());
		awaitToast("网络请求失败，请检查网络后重试");
		assertEquals(View.GONE, shop.findViewById(R.id.fragment_main_pulltowebview).getVisibility());
		assertEquals(View.VISIBLE, shop.findViewById(R.id.shopping_reloadcontent_layout).getVisibility());
		// Clearing the toasts stops the retry's await from matching the first failure's toast.
		ShadowToast.reset();
		shop.findViewById(R.id.shopping_reloadcontent_layoutbottom).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // asking again
		awaitToast("网络请求失败，请检查网络后重试");
	}
}
