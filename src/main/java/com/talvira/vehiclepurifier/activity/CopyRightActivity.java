/*
 * Shows one of two web pages inside a pull-to-refresh WebView, choosing the title and the page
 * from an int "type" extra on the launching Intent. Setup looks up the views, attaches listeners
 * and settings, then loads the page. A WebViewClient switches between a progress bar, the web
 * content and a reload layout through the shared iserror flag. onPageStarted clears the flag and
 * hides both content views, onReceivedError sets it and shows the reload layout, and
 * onPageFinished reveals the content only while the flag is still false. Pulling down or tapping
 * the reload button reloads the same page.
 */
package com.talvira.vehiclepurifier.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvira.lib.annotation.CDInjectView;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.pullrefresh.widget.PullToRefreshBase;
import com.talvira.vehiclepurifier.pullrefresh.widget.PullToRefreshWebView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 版权
 * 
 * */
public class CopyRightActivity extends BaseActivity {
// 标题
	@CDInjectView(id = R.id.vpheadview_leftlayout)
	private LinearLayout vpheadview_leftlayout;
	@CDInjectView(id = R.id.vpheadview_imgleft)
	private ImageView vpheadview_imgleft;
	@CDInjectView(id = R.id.vpheadview_txtcent)
	private TextView vpheadview_txtcent;
	private String toptitle = "";
	
	// 区分是用户协议，还是隐私政策 type==1 用户协议 其他 隐私政策
	private int type;
	// 中间内容展示
	private WebView shopping_webview;
	private ProgressBar progressBar;
	private RelativeLayout shopping_content_layout;
	// 展示错误
	private LinearLayout shopping_reloadcontent_layout;
	private Button shopping_reloadcontent_layoutbottom;

	private PullToRefreshWebView pullToRefreshWebView;
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat mDateFormat = new SimpleDateFormat(
			"MM-dd HH:mm");

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();

		// Bundle.getInt returns 0 for a missing key, so an absent extra falls to the
		// privacy-policy branch; only 1 selects the user agreement.
		type = this.getIntent().getExtras().getInt("type");

		// initview needs type, and initwebview must run before listener, WebSet and loadurl
		// because they use the WebView and reload button it looks up.
		initview();
		initwebview();
		listener();
		WebSet();
		loadurl();
	}

	private void initwebview() {
		progressBar = (ProgressBar) this
				.findViewById(R.id.progressBarwebview);
		pullToRefreshWebView = (PullToRefreshWebView) this
				.findViewById(R.id.fragment_main_pulltowebview);
		// The WebView is the pull container's inner view, so settings, loads and reloads all act
		// on the view inside the refresh container.
		shopping_webview = pullToRefreshWebView.getRefreshableView();

		shopping_reloadcontent_layout = (LinearLayout) this
				.findViewById(R.id.shopping_reloadcontent_layout);

		shopping_reloadcontent_layoutbottom = (Button) this
				.findViewById(R.id.shopping_reloadcontent_layoutbottom);

		pullToRefreshWebView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<WebView> refreshView) {
						// The pull spinner is closed later by onPullDownRefreshComplete in
						// onPageFinished, not here.
						shopping_webview.reload();
						setLastUpdateTime();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<WebView> refreshView) {

					}

				});
		// Setting the label at setup means the first pull shows the time the screen opened.
		setLastUpdateTime();
	}

	/**
	 * Written by onPageStarted and onReceivedError and read by onPageFinished to decide whether
	 * the content may be shown.
	 */
	private boolean iserror = false;

	private void setLastUpdateTime() {
		// The label uses month-day and hour:minute only, with no year or seconds.
		String text = formatDateTime(System.currentTimeMillis());
		pullToRefreshWebView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A zero time yields an empty label instead of a formatted epoch.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));

	}

	private void initview() {
		vpheadview_imgleft.setImageResource(R.drawable.back);
		if (type == 1) {
			toptitle = "用户注册协议";
		} else {
			toptitle = "隐私政策";
		}
		vpheadview_txtcent.setText(toptitle);
	}

	private void listener() {
		vpheadview_leftlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				CopyRightActivity.this.finish();
			}
		});

		shopping_reloadcontent_layoutbottom
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						shopping_webview.reload();

					}
				});
	}

	// 加载url
	private void loadurl() {
		String url;
		if (type == 1) {
			url = "http://www.vendor.example/faq/reg.html";
		} else {
			url = "http://www.vendor.example/wap/page/privacy";
		}
		/**
		 * 地址
		 */
		shopping_webview.loadUrl(url);
		shopping_webview.setWebViewClient(new WebClient());
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void WebSet() {
		shopping_webview.setBackgroundColor(Color.parseColor("#FFFFFF"));

		WebSettings webSettings = shopping_webview.getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// A wide viewport together with overview mode scales the page to fit the screen width.
		webSettings.setUseWideViewPort(true);

		webSettings.setLoadWithOverviewMode(true);

		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
	}

	private class WebClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// While a page loads only the progress bar is visible; both the content and the reload
			// layout are hidden.
			progressBar.setVisibility(View.VISIBLE);
			iserror = false;
			pullToRefreshWebView.setVisibility(View.GONE);
			shopping_reloadcontent_layout.setVisibility(View.GONE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
			// The refresh indicator is closed whether or not the load failed.
			pullToRefreshWebView.onPullDownRefreshComplete();
			// Keeps the content hidden when onReceivedError ran during this load, leaving the
			// reload layout in front.
			if (!iserror) {
				pullToRefreshWebView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			iserror = true;
			pullToRefreshWebView.setVisibility(View.GONE);
			shopping_reloadcontent_layout.setVisibility(View.VISIBLE);
		}
	}

}
