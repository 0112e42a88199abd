/*
 * Shows a community web page inside a pull-to-refresh WebView, with a header whose back icon
 * tracks the page history. Setup in onAfterSetContentView runs in a fixed order: views are looked
 * up first, then the WebView is configured and the page is loaded, then click listeners are
 * attached. The inner WebClient and the error flag it sets decide which of three things is visible
 * at a time: the progress bar, the page, or a reload panel. Pulling down or tapping the reload
 * button reloads the same page, and each pull also stamps the last-updated label with the current
 * time.
 */
package com.talvira.vehiclepurifier.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.pullrefresh.widget.PullToRefreshBase;
import com.talvira.vehiclepurifier.pullrefresh.widget.PullToRefreshWebView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CommunityActivity extends BaseActivity {

	@CDInjectView(id = R.id.vpheadview_leftlayout)
	private LinearLayout vpheadview_leftlayout;

	@CDInjectView(id = R.id.vpheadview_imgleft)
	private ImageView vpheadview_imgleft;

	@CDInjectView(id = R.id.vpheadview_txtcent)
	private TextView vpheadview_txtcent;

	/**
	 * Panel shown only after a load error; its button reloads the page.
	 */
	private  LinearLayout shopping_reloadcontent_layout;
	private  Button shopping_reloadcontent_layoutbottom;
	
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	private WebView shopping_webview;
	private PullToRefreshWebView pullToRefreshWebView;
	private ProgressBar progressBar;

	/**
	 * Set by onReceivedError and cleared on each onPageStarted, so onPageFinished shows the page
	 * only if no error happened since the last load began.
	 */
	private boolean iserror = false;

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		initheadview();
		// Must run before WebSet and Listener, because it assigns the WebView and the reload views
		// that those two methods use.
		initwebview();
		WebSet();
		Listener();
		ScrollView mScrollView = (ScrollView) findViewById(R.id.scrollContent);
		mScrollView.setVerticalScrollBarEnabled(false);
		mScrollView.setHorizontalScrollBarEnabled(false);
	}

	private void initwebview() {
		progressBar = (ProgressBar) findViewById(R.id.progressBarwebview);
		pullToRefreshWebView = (PullToRefreshWebView) findViewById(R.id.fragment_main_pulltowebview);
		// The WebView is owned by the pull-to-refresh wrapper; reloads and settings go through
		// this inner view, while visibility is switched on the wrapper.
		shopping_webview = pullToRefreshWebView.getRefreshableView();
		
		shopping_reloadcontent_layout = (LinearLayout)findViewById(R.id.shopping_reloadcontent_layout);
		shopping_reloadcontent_layoutbottom = (Button)findViewById(R.id.shopping_reloadcontent_layoutbottom);
		
		// 下拉刷新
		pullToRefreshWebView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<WebView> refreshView) {
						// Reloads the current page; onPageFinished later calls
						// onPullDownRefreshComplete to close the refresh header.
						shopping_webview.reload();
						setLastUpdateTime();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<WebView> refreshView) {

					}
				});
		// Sets an initial label so the refresh header shows a time before the first pull.
		setLastUpdateTime();
	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		pullToRefreshWebView.setLastUpdatedLabel(text);
	}

	/**
	 * Formats epoch milliseconds with the "MM-dd HH:mm" pattern, e.g. a time on 5 March at 14:07
	 * becomes "03-05 14:07"; a zero time gives an empty label instead.
	 */
	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}

	// 初始化WebView
	@SuppressLint("SetJavaScriptEnabled")
	private void WebSet() {
		shopping_webview.setBackgroundColor(Color.parseColor("#FFFFFF"));
		WebSettings webSettings = shopping_webview.getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// Wide viewport together with overview mode lets a page laid out for desktop width be
		// zoomed out to fit the screen.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		loadurl();
	}

	private void initheadview() {
		vpheadview_imgleft.setImageResource(R.drawable.back);
		vpheadview_txtcent.setText("净风圈");
	}

	private void loadurl() {
		shopping_webview
				.loadUrl("http://carshop.example/article/default/index?member_id=" + CDApplication.userInfo.getUserId());
		shopping_webview.setWebViewClient(new WebClient());
	}

	private void Listener() {
		shopping_reloadcontent_layoutbottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shopping_webview.reload();
				pullToRefreshWebView.setLastUpdatedLabel("");
			}
		});
		
		vpheadview_leftlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					CommunityActivity.this.finish();
			}
		});
	}

	private class WebClient extends WebViewClient {

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
			iserror = false;
			// Hides the page and the reload panel while loading, so only the progress bar shows.
			pullToRefreshWebView.setVisibility(View.GONE);
			shopping_reloadcontent_layout.setVisibility(View.GONE);
		};

		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
			pullToRefreshWebView.onPullDownRefreshComplete();
			
			if(iserror)
			{
				
			}else{
				// Shown only when no error arrived during this load; after an error the reload
				// panel set by onReceivedError stays visible.
				pullToRefreshWebView.setVisibility(View.VISIBLE);
			}
			
			// When there is page history the header icon changes, and onKeyDown uses the same
			// canGoBack check to step back through pages instead of closing.
			if (shopping_webview.canGoBack()) {
				vpheadview_imgleft.setImageResource(R.drawable.finish);
				
			} else {
				vpheadview_imgleft.setImageResource(R.drawable.back);
			}
		};

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			iserror = true;
			pullToRefreshWebView.setVisibility(View.GONE);
			shopping_reloadcontent_layout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps back through the WebView history while there is any, and closes the activity
		// once there is none; false is returned for every key.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& shopping_webview.canGoBack()) {
			shopping_webview.goBack();
		}else if((keyCode == KeyEvent.KEYCODE_BACK)
				&& !shopping_webview.canGoBack())
		{
			finish();
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
