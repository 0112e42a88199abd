/*
 * Robolectric tests of the app's WebView screens, run by calling their WebViewClient callbacks
 * directly, since no page really loads. Each test checks the URL a screen loads and the swaps
 * between progress bar, content and reload panel. Two helpers cover back handling: back sends a
 * full key press, and backWalksHistory checks that with two history entries the first back goes
 * back in the WebView and the second closes the screen. The official-account screen is checked for
 * its clipboard copy instead.
 */
package com.talvira.vehiclepurifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.talvira.vehiclepurifier.activity.CommunityActivity;
import com.talvira.vehiclepurifier.activity.HelpMeActivity;
import com.talvira.vehiclepurifier.activity.MainActivity;
import com.talvira.vehiclepurifier.activity.WechatFocusActivity;
import com.talvira.vehiclepurifier.pullrefresh.widget.PullToRefreshWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web pages: the community (from the menu), help and feedback, the official account.
 */
public class WebScreensTest extends HomeTestCase {

	private static void back(Activity screen) {
		// A full key press is sent, down then up, so the screen's back handling runs whichever of
		// the two events it reacts to.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * With a second page open, the first back (the key, or the header's) returns to the first
	 * page and the next one leaves the screen.
	 */
	private static void backWalksHistory(Activity page, ShadowWebView shadow, boolean header) {
		// header picks the header's left area as the first back in place of the key. The second
		// back is always the key.
		if (header) {
			page.findViewById(R.id.vpheadview_leftlayout).performClick();
		} else {
			back(page);
		}
		// With two history entries, the first back calls goBack once and leaves the screen open.
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(page.isFinishing());
		back(page);
		assertTrue(page.isFinishing());
	}

	@Test
	public void communityPageLoadsForTheMemberAndRefreshes() throws Exception {
		MainActivity main = openHome(signIn());
		view(main, R.id.fragment_menu, R.id.fragment_menu_forum).performClick();
		// The community screen is built from the very intent the menu item started.
		CommunityActivity page = Robolectric.buildActivity(CommunityActivity.class,
				nextStarted(main)).setup().get();
		assertEquals("净风圈", text(page.findViewById(R.id.vpheadview_txtcent)));
		PullToRefreshWebView pull = (PullToRefreshWebView) page
				.findViewById(R.id.fragment_main_pulltowebview);
		WebView web = pull.getRefreshableView();
		ShadowWebView shadow = shadowOf(web);
		String url = "http://carshop.example/article/default/index?member_id=" + memberId;
		assertEquals(url, shadow.getLastLoadedUrl());

		// Calling the client's callbacks stands for the page load that Robolectric never performs.
		WebViewClient client = shadow.getWebViewClient();
		client.onPageStarted(web, url, null);
		// While a page loads, the progress bar shows and the pull-to-refresh view is hidden. A
		// finished load swaps them back.
		assertEquals(View.VISIBLE, page.findViewById(R.id.progressBarwebview).getVisibility());
		assertEquals(View.GONE, pull.getVisibility());
		client.onPageFinished(web, url);
		assertEquals(View.VISIBLE, pull.getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.progressBarwebview).getVisibility());
		// A pull-down refresh reloads the page once.
		pullDown(pull);
		assertEquals(1, shadow.getReloadInvocations());

		// A load error shows the reload panel, and its button reloads again, bringing the count to
		// two.
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "down", url);
		assertEquals(View.VISIBLE, page.findViewById(R.id.shopping_reloadcontent_layout).getVisibility());
		page.findViewById(R.id.shopping_reloadcontent_layoutbottom).performClick();
		assertEquals(2, shadow.getReloadInvocations());

		shadow.pushEntryToHistory(url);
		shadow.pushEntryToHistory(url + "&article=1"); // the user opened an article
		// With a second history entry finished, the header's left icon switches to the finish
		// drawable.
		client.onPageFinished(web, url + "&article=1");
		ImageView left = (ImageView) page.findViewById(R.id.vpheadview_imgleft);
		assertEquals(R.drawable.finish, shadowOf(left.getDrawable()).getCreatedFromResId());
		backWalksHistory(page, shadow, false);
	}

	@Test
	public void helpPageLoadsReloadsAndGoesBack() throws Exception {
		HelpMeActivity page = Robolectric.buildActivity(HelpMeActivity.class).setup().get();
		assertEquals("帮助与反馈", text(page.findViewById(R.id.vpheadview_txtcent)));
		WebView web = (WebView) page.findViewById(R.id.helpme_webview);
		ShadowWebView shadow = shadowOf(web);
		String url = "https://203.0.113.10/wap/feedback/index.html";
		assertEquals(url, shadow.getLastLoadedUrl());

		WebViewClient client = shadow.getWebViewClient();
		client.onPageStarted(web, url, null);
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.helpme_progressBar).getVisibility());
		// The error arrives before the page finishes, so the finish shows the reload panel and not
		// the content. The order of these two callbacks matters.
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "down", url);
		client.onPageFinished(web, url);
		assertEquals(View.GONE, page.findViewById(R.id.helpme_content_layout).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.helpme_reloadcontent_layout).getVisibility());
		page.findViewById(R.id.helpme_reloadcontent_layoutbottom).performClick();
		assertEquals(1, shadow.getReloadInvocations());
		// A clean start and finish after the reload brings back the content and the WebView.
		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);
		assertEquals(View.VISIBLE, page.findViewById(R.id.helpme_content_layout).getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());

		shadow.pushEntryToHistory(url);
		shadow.pushEntryToHistory(url + "?q=1");
		backWalksHistory(page, shadow, true);
	}

	@Test
	public void officialAccountIsCopied() throws Exception {
		WechatFocusActivity page = Robolectric.buildActivity(WechatFocusActivity.class).setup().get();
		assertEquals("关注微信公众号", text(page.findViewById(R.id.vpheadview_txtcent)));
		// Tapping copies the account name to the clipboard and confirms it with a toast.
		page.findViewById(R.id.wechatfocus_focused_tv).performClick();
		ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("example_official", clipboard.getText().toString());
		assertEquals("已经复制到剪切板", ShadowToast.getTextOfLatestToast());
		page.findViewById(R.id.vpheadview_leftlayout).performClick();
		assertTrue(page.isFinishing());
	}
}
