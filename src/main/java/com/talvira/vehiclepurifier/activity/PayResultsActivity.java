/*
 * Loads the renewal payment page for an order into a WebView, with order_id taken from the intent
 * extras. WebClient checks each page as it starts loading. The shop's home page closes the screen.
 * A return page whose address carries is_success=T sets CDApplication.ispaysuccess, then opens
 * DeviceDetailActivity and closes this screen. The progress bar shows from page start to page
 * finish, and the back key steps through the web history before leaving.
 */
package com.talvira.vehiclepurifier.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.manager.BaseActivity;

public class PayResultsActivity extends BaseActivity {

	@CDInjectView(id = R.id.vpheadview_leftlayout)
	private LinearLayout vpheadview_leftlayout;
	@CDInjectView(id = R.id.vpheadview_imgleft)
	private ImageView vpheadview_imgleft;
	@CDInjectView(id = R.id.vpheadview_txtcent)
	private TextView vpheadview_txtcent;
	@CDInjectView(id = R.id.payresults_progressBar)
	private ProgressBar payresults_progressBar;

	@CDInjectView(id = R.id.payresults_webview)
	private WebView payresults_webview;
	private String order_id;

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		// getExtras() must not be null here, so the starter must put order_id in the extras.
		order_id = getIntent().getExtras().getString("order_id");
		initheadview();
		WebSet();
		Listener();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the web history while there is any, and closes the screen when there
		// is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& payresults_webview.canGoBack()) {
			payresults_webview.goBack();
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& !payresults_webview.canGoBack()) {
			finish();
		}
		return false;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void WebSet() {
		payresults_webview.setBackgroundColor(Color.parseColor("#FFFFFF"));
		WebSettings settings = payresults_webview.getSettings();
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// Together with overview mode, the page is laid out at its own width and then scaled to
		// fit the screen.
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false);
		loadurl();
	}

	private void initheadview() {
		vpheadview_imgleft.setImageResource(R.drawable.back);
		vpheadview_txtcent.setText("续约详情");
	}

	private void loadurl() {
		payresults_webview
				.loadUrl("https://203.0.113.10/pay/aliwap/xuyue?order_id="
						+ order_id);
		payresults_webview.setWebViewClient(new WebClient());
	}

	private void Listener() {
		vpheadview_leftlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private class WebClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The home page must match exactly, but the success address only needs to appear
			// within the URL, so extra query parameters after is_success=T still count.
			if (url.equals("http://www.shop.example/wap/default/index")) {
				finish();
			} else if (url
					.contains("http://www.shop.example/pay/aliwap/returnxy?is_success=T")) {
				CDApplication.ispaysuccess = true;
				startActivity(new Intent(PayResultsActivity.this,
						DeviceDetailActivity.class));
				finish();
			}
			payresults_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			payresults_progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

}
