/*
 * Shows the help and feedback web page in an in-app WebView, with a loading spinner and a reload
 * panel. The WebClient callbacks swap the visible layouts. A page start shows the spinner and
 * hides the WebView, a load error swaps in the reload panel, and a finished load reveals the
 * WebView only if no error was flagged. The iserror field carries that flag between callbacks;
 * onPageStarted resets it, so tapping reload starts clean. Both the header back button and the
 * hardware back key step back through web history before closing the screen.
 */
package com.talvira.vehiclepurifier.activity;

import android.annotation.SuppressLint;
import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvira.lib.annotation.CDInjectView;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.manager.BaseActivity;

public class HelpMeActivity extends BaseActivity {
	@CDInjectView(id = R.id.vpheadview_leftlayout)
	private LinearLayout vpheadview_leftlayout;
	@CDInjectView(id = R.id.vpheadview_imgleft)
	private ImageView vpheadview_imgleft;
	@CDInjectView(id = R.id.vpheadview_txtcent)
	private TextView vpheadview_txtcent;
	@CDInjectView(id = R.id.helpme_webview)
	private WebView helpme_webview;
	@CDInjectView(id = R.id.helpme_progressBar)
	private ProgressBar helpme_progressBar;
	@CDInjectView(id = R.id.helpme_content_layout)
	private RelativeLayout helpme_content_layout;
	@CDInjectView(id = R.id.helpme_reloadcontent_layout)
	private LinearLayout helpme_reloadcontent_layout;
	@CDInjectView(id = R.id.helpme_reloadcontent_layoutbottom)
	private Button helpme_reloadcontent_layoutbottom;
	private Context context=this;
	/**
	 * Set by onReceivedError and read by onPageFinished, so that the WebView stays hidden after a
	 * failed load.
	 */
	private boolean iserror=false;
	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		WebSet();
		initView();
		listener();
	}
	private void initView() {
		vpheadview_txtcent.setText("帮助与反馈");
		vpheadview_txtcent.setTextSize(20);
		vpheadview_imgleft.setImageResource(R.drawable.btn_back);
	}

	/*
	 * load url */
	@SuppressLint("SetJavaScriptEnabled")
	private void WebSet() {
		// JavaScript and DOM storage are enabled so the page's scripts and local storage work, and
		// the wide-viewport settings fit the page to the screen width.
		helpme_webview.setBackgroundColor(Color.parseColor("#FFFFFF"));
		WebSettings webSettings = helpme_webview.getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		loadurl();
	}
	private void loadurl() {
		helpme_webview.loadUrl("https://203.0.113.10/wap/feedback/index.html");
		helpme_webview.setWebViewClient(new WebClient());
	}
	private void listener() {
		helpme_reloadcontent_layoutbottom
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						helpme_webview.reload();// 刷新页面
					}
				});
		vpheadview_leftlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same history rule as onKeyDown, so the header arrow and the back key behave
				// alike.
				if (helpme_webview.canGoBack()) {
					helpme_webview.goBack();
				} else {
					finish();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHasResult=false;
		// Returns true only when the key was used to go back in web history; after finish, and for
		// every other key, it returns false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK && helpme_webview.canGoBack()) {
			helpme_webview.goBack();
			isHasResult=true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && !helpme_webview.canGoBack()) {
			finish();
		}
		return isHasResult;
	}

	private class WebClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			iserror=false;
			helpme_progressBar.setVisibility(View.VISIBLE);
			helpme_content_layout.setVisibility(View.VISIBLE);
			helpme_reloadcontent_layout.setVisibility(View.GONE);
			// The WebView stays hidden until onPageFinished, so a half-loaded page is not shown.
			view.setVisibility(View.GONE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			helpme_progressBar.setVisibility(View.GONE);
			if(!iserror){
				view.setVisibility(View.VISIBLE);	
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			// The content layout is hidden and the reload panel shown; the panel's button calls
			// reload, which runs onPageStarted again and clears the flag.
			iserror=true;
			helpme_content_layout.setVisibility(View.GONE);
			helpme_reloadcontent_layout.setVisibility(View.VISIBLE);
		}
	}
}
