/*
 * Shows an in-app shop inside a pull-to-refresh WebView. On start it asks the server for mall
 * links, and initurl stores two of them and opens a dialog where the user picks one of three
 * malls. The confirm button then loads the chosen page through loadurl. WebClient switches between
 * the web view, a progress bar and a reload panel. When a payment page starts loading, it steps
 * back and passes the order id to createpayinfo, which fetches payment parameters and hands them
 * to the WeChat SDK in weixinpay. The fields httperror and iserror, plus flags on CDApplication,
 * carry state between these callbacks and onResume.
 */
package com.talvira.vehiclepurifier.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.lib.mvc.common.CDIResponseListener;
import com.talvira.lib.mvc.common.CDResponse;
import com.talvira.lib.util.CDLogger;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.entity.WXRequestEntity;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.manager.HttpRequest;
import com.talvira.vehiclepurifier.pullrefresh.widget.PullToRefreshBase;
import com.talvira.vehiclepurifier.pullrefresh.widget.PullToRefreshWebView;
import com.talvira.vehiclepurifier.tool.ToastUtil;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商城
 */
public class ShoppingActivity extends BaseActivity {
	@CDInjectView(id = R.id.vpheadview_imgleft) private ImageView vpheadview_imgleft;
	@CDInjectView(id = R.id.vpheadview_leftlayout) private LinearLayout vpheadview_leftlayout;
	@CDInjectView(id = R.id.vpheadview_txtcent) private TextView vpheadview_txtcent;
	/**
	 * Set only by the confirm button from selcettype; stays null until the user confirms a mall.
	 */
	private String linkUrl = null;
	private Dialog dialog;
	private WebView shopping_webview;// 交互的webview
	private ImageView localshoppingmall, taobaoshoppingmall, jingdongshoppingmall;
	private Button buttonsure, buttoncancel;
	/**
	 * 1 picks the own-mall page, 2 Tmalllinkurl, 3 Jingdonglinkurl; the default of 1 matches the
	 * image that initdialog pre-checks.
	 */
	private int selcettype = 1;
	private ProgressBar progressBar;
	/**
	 * Filled from element 0 of the server's "url" array in initurl.
	 */
	private String Tmalllinkurl;
	/**
	 * Filled from element 1 of the same array.
	 */
	private String Jingdonglinkurl;
	private PullToRefreshWebView pullToRefreshWebView;
	private LinearLayout shopping_reloadcontent_layout;// 断网／超时加载UI
	private Button shopping_reloadcontent_layoutbottom;// 断网／超时重新加载UI
	/**
	 * Formats as month-day and 24-hour time with no year, for the pull-to-refresh label.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * 1 after the link request fails and 0 after it succeeds; the reload button reads it to choose
	 * between re-requesting links and reloading the page.
	 */
	private int httperror = 0;
	private Context context = this;
	/**
	 * Set by onReceivedError and cleared at each onPageStarted; onPageFinished shows the web view
	 * only while it is false.
	 */
	private boolean iserror = false;
	private String firsturls = "";

	@Override
	protected void onAfterSetContentView() {
		// Listener must run after initwebview and initdialog, because it attaches handlers to the
		// views those methods look up; calling it earlier would dereference null fields.
		super.onAfterSetContentView();
		initViewdata();
		initheadview();
		initwebview();
		WebSet();
		initdialog();
		Listener();
		ScrollView mScrollView = (ScrollView) findViewById(R.id.scrollContent);
		mScrollView.setVerticalScrollBarEnabled(false); // 垂直不显示
		mScrollView.setHorizontalScrollBarEnabled(false); // 水平不显示
	}

	// 初始化
	private void initwebview() {
		// shopping_webview is the inner view of the pull-to-refresh wrapper, so every load and
		// reload goes through the same WebView.
		progressBar = (ProgressBar) findViewById(R.id.progressBarwebview);
		pullToRefreshWebView = (PullToRefreshWebView) findViewById(R.id.fragment_main_pulltowebview);
		shopping_webview = pullToRefreshWebView.getRefreshableView();
		shopping_reloadcontent_layout = (LinearLayout) findViewById(R.id.shopping_reloadcontent_layout);
		shopping_reloadcontent_layoutbottom = (Button) findViewById(R.id.shopping_reloadcontent_layoutbottom);
		// Pulling down reloads the current page and stamps the label; pull-up is left empty.
		pullToRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
				shopping_webview.reload();
				setLastUpdateTime();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {
			}
		});
		setLastUpdateTime();
	}
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		pullToRefreshWebView.setLastUpdatedLabel(text);
	}
	/**
	 * A time of 0 gives an empty string; otherwise the value is formatted, so the current time
	 * gives a "MM-dd HH:mm" label.
	 */
	private String formatDateTime(long time) {
		return (0 == time) ? "" : mDateFormat.format(new Date(time));
	}
	/**
	 * Sends the shoppingmall command with no parameters. Success hides the reload panel and passes
	 * the response data as JSON text to initurl. Failure toasts, sets httperror to 1 and shows the
	 * reload panel. The reload button calls this again.
	 */
	private void initViewdata() {
		doCommand(R.string.shoppingmall, null, new CDIResponseListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(CDResponse response) {
				hideProgress();

				httperror = 0;
				pullToRefreshWebView.setVisibility(View.VISIBLE);
				shopping_reloadcontent_layout.setVisibility(View.GONE);// 加载失败显示UI
				initurl(response.getData().toString());
			}

			@Override
			public void onRuning(CDResponse response) {
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onFailure(CDResponse response) {
				ToastUtil.showShort(context, FailureToast);
				hideProgress();

				httperror = 1;
				pullToRefreshWebView.setVisibility(View.GONE);
				shopping_reloadcontent_layout.setVisibility(View.VISIBLE);// 加载失败显示UI
			}
		});
	}

	private void initheadview() {
		vpheadview_imgleft.setImageResource(R.drawable.back);
		vpheadview_txtcent.setText("商城");
	}

	private void Listener() {
		// 重新加载
		shopping_reloadcontent_layoutbottom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// httperror 1 means the mall links never arrived, so the server request is
				// retried; otherwise only the current page is reloaded.
				if (httperror == 1) {
					initViewdata();
				} else {
					shopping_webview.reload();
				}
			}
		});

		vpheadview_leftlayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// The three images act as a radio group: each one checks itself, unchecks the other two
		// and sets selcettype.
		localshoppingmall.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				localshoppingmall.setImageResource(R.drawable.shoppingmallchecked);
				taobaoshoppingmall.setImageResource(R.drawable.shoppingmallunchecked);
				jingdongshoppingmall.setImageResource(R.drawable.shoppingmallunchecked);
				selcettype = 1;
			}
		});
		taobaoshoppingmall.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				taobaoshoppingmall.setImageResource(R.drawable.shoppingmallchecked);
				localshoppingmall.setImageResource(R.drawable.shoppingmallunchecked);
				jingdongshoppingmall.setImageResource(R.drawable.shoppingmallunchecked);
				selcettype = 2;
			}
		});
		jingdongshoppingmall.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				jingdongshoppingmall.setImageResource(R.drawable.shoppingmallchecked);
				localshoppingmall.setImageResource(R.drawable.shoppingmallunchecked);
				taobaoshoppingmall.setImageResource(R.drawable.shoppingmallunchecked);
				selcettype = 3;
			}
		});
		// The dialog cannot be dismissed by back or outside taps, so cancel is the only way out
		// and it closes the whole activity.
		buttoncancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		buttonsure.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The own-mall address gets the user id from CDApplication.userInfo appended; the
				// other two choices use the links stored by initurl.
				if (selcettype == 1) {
					linkUrl = "https://203.0.113.10/wap/default/index.html?member_id=" + CDApplication.userInfo.getUserId();
				} else if (selcettype == 2) {
					linkUrl = Tmalllinkurl;
				} else if (selcettype == 3) {
					linkUrl = Jingdonglinkurl;
				}
				loadurl();
				dialog.dismiss();
			}
		});
	}
	/**
	 * Loads linkUrl and installs a fresh WebClient on each call.
	 */
	private void loadurl() {
		shopping_webview.loadUrl(linkUrl);
		shopping_webview.setWebViewClient(new WebClient());// 拦截页面跳转
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void WebSet() {
		shopping_webview.setBackgroundColor(Color.parseColor("#FFFFFF"));
		WebSettings settings = shopping_webview.getSettings();
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setUseWideViewPort(true);// 增加这两个属性使的webview被放进webview
		settings.setLoadWithOverviewMode(true);// 增加这两个属性使的webview被放进webview
		settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false);
	}
	/**
	 * Back steps through web history while there is any and finishes the activity when there is
	 * none; false is returned for every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && shopping_webview.canGoBack()) {
			shopping_webview.goBack();
		} else if (keyCode == KeyEvent.KEYCODE_BACK && !shopping_webview.canGoBack()) {
			finish();
		}
		return false;
	}
	private void initdialog() {
		// The dialog's views are looked up on the dialog, not the activity; the dialog is shown
		// later by initurl once both links are parsed.
		dialog = new Dialog(this);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.shoppingselectmalldialog);
		localshoppingmall = (ImageView) dialog.findViewById(R.id.shpppingchecklocal_img);
		taobaoshoppingmall = (ImageView) dialog.findViewById(R.id.shpppingchecktaobao_img);
		jingdongshoppingmall = (ImageView) dialog.findViewById(R.id.shpppingcheckjingdong_img);
		buttoncancel = (Button) dialog.findViewById(R.id.shopping_cancel_btn);
		buttonsure = (Button) dialog.findViewById(R.id.shopping_sure_btn);
		localshoppingmall.setImageResource(R.drawable.shoppingmallchecked);
	}
	/**
	 * Expects code 200 with data.url holding at least two objects, each with a "link". Any other
	 * code leaves the dialog hidden. A missing "data" or "url", or fewer than two elements, throws
	 * JSONException, which is printed, and the dialog never appears.
	 */
	private void initurl(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			// optInt gives 0 when "code" is absent, which falls through without showing the
			// dialog.
			int code = jsonObject.optInt("code");
			if (code == 200) {
				jsonObject = jsonObject.getJSONObject("data");
				JSONArray arrays = jsonObject.getJSONArray("url");
				jsonObject = arrays.getJSONObject(0);
				Tmalllinkurl = jsonObject.optString("link");
				jsonObject = arrays.getJSONObject(1);
				Jingdonglinkurl = jsonObject.optString("link");
				dialog.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private class WebClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Product-detail and own-mall index pages turn pull-to-refresh back on after a payment
			// page turned it off.
			if (url.contains("https://203.0.113.10/wap/product/detail.html?brand_id")) {
				pullToRefreshWebView.setPullRefreshEnabled(true);
			} else if (url.contains("https://203.0.113.10/pay/weixin/wpay?order_id")) {
				// Steps back so the payment URL is not left on screen, disables pull refresh and
				// requests payment parameters for the order.
				shopping_webview.goBack();
				firsturls = url;
				pullToRefreshWebView.setPullRefreshEnabled(false);
				createpayinfo(url);
			} else if (url.contains("https://203.0.113.10/wap/default/index.html?member_id")) {
				pullToRefreshWebView.setPullRefreshEnabled(true);
			}

			// Each page start shows the progress bar, resets iserror and hides both the web view
			// and the reload panel until the page finishes or fails.
			progressBar.setVisibility(View.VISIBLE);
			iserror = false;

			pullToRefreshWebView.setVisibility(View.GONE);
			shopping_reloadcontent_layout.setVisibility(View.GONE);// 加载失败显示UI
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// 监听当前页面是不是能返回
			if (shopping_webview.canGoBack()) {
				vpheadview_imgleft.setImageResource(R.drawable.finish);
			} else {
				vpheadview_imgleft.setImageResource(R.drawable.back);
			}

			progressBar.setVisibility(View.GONE);
			// Ends any running pull-down animation, whether the load was user-triggered or not.
			pullToRefreshWebView.onPullDownRefreshComplete();
			if (!iserror) {
				pullToRefreshWebView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			iserror = true;

			pullToRefreshWebView.setVisibility(View.GONE);
			shopping_reloadcontent_layout.setVisibility(View.VISIBLE);// 加载失败显示UI
		}
	}
	// 按订单号请求微信支付参数
	private void createpayinfo(String url) {
		// Splits the URL at the first '?' and the first '='. For example, "x/wpay?order_id=42"
		// gives the base "x/wpay?" and the order id "42".
		String urls = url.substring(0, url.indexOf("?") + 1);
		String orderid = url.substring(url.indexOf("=") + 1, url.length());
		CDLogger.e(context, "支付请求的地址" + urls);
		CDLogger.e(context, "支付请求的参数" + orderid);
		Map<String, String> rps = new HashMap<String, String>();
		rps.put("order_id", orderid);
		HttpRequest.getInstance(context, "bluetoothService").Get(urls, rps, new HttpRequest.Http_Get() {
			private IWXAPI api;
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.optInt("code");

					// On code 200 the data fields fill a WXRequestEntity; the API is created
					// without an app id and then registered with the id from the server before the
					// request is sent.
					if (code == 200) {
						WXRequestEntity wRequestEntity = new WXRequestEntity();
						jsonObject = jsonObject.getJSONObject("data");
						wRequestEntity.setSign(jsonObject.optString("sign"));
						wRequestEntity.setMch_id(jsonObject.optString("mch_id"));
						wRequestEntity.setAppid(jsonObject.optString("appid"));
						wRequestEntity.setNonce_str(jsonObject.optString("nonce_str"));
						wRequestEntity.setPackages(jsonObject.optString("package"));
						wRequestEntity.setPrepay_id(jsonObject.optString("prepay_id"));
						wRequestEntity.setTimeStamp(jsonObject.optString("timeStamp"));
						api = WXAPIFactory.createWXAPI(context, null);
						api.registerApp(wRequestEntity.getAppid());
						weixinpay(wRequestEntity, api);
						CDApplication.wRequestEntity=wRequestEntity;
						CDLogger.e(context,"支付参数"+wRequestEntity.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onErrorResponse(VolleyError error) {
				CDLogger.e(context, "错误信息" + error.getMessage());
			}
		}, true);
	}
	private void weixinpay(WXRequestEntity wRequestEntity, IWXAPI api) {
		// Copies the entity onto a PayReq, with mch_id becoming partnerId, sends it through the
		// SDK and then sets CDApplication.iswebPay.
		PayReq request = new PayReq();
		request.appId = wRequestEntity.getAppid();
		request.partnerId = wRequestEntity.getMch_id();
		request.prepayId = wRequestEntity.getPrepay_id();
		request.packageValue = wRequestEntity.getPackages();
		request.nonceStr = wRequestEntity.getNonce_str();
		request.timeStamp = wRequestEntity.getTimeStamp();
		request.sign = wRequestEntity.getSign();
		api.sendReq(request);
		CDApplication.iswebPay = true;
	}
	protected void onResume() {
		super.onResume();
		// The flag is cleared before acting, so a single payment success triggers only one step
		// back in web history.
		if (CDApplication.ispaysuccess) {
			CDApplication.ispaysuccess = false;
			if (shopping_webview.canGoBack()) {
				shopping_webview.goBack();
			}
			
		}
	};
	@Override
	protected void onDestroy() {
		CDLogger.e(context,"购物Activity+onDestroy()");
		// Clears web history before the activity is torn down.
		shopping_webview.clearHistory();
		super.onDestroy();
	}

}
