/*
 * Renewal-payment screen that fetches a renewal order from the server, shows its price under a
 * styled agreement text, and lets the user pay by the default option (selecttype 1) or by WeChat
 * (selecttype 2). On create it requests the order with pay type "1" only to fill the fee and
 * enable the pay button. Choosing WeChat requests again with pay type "2", keeps the returned
 * signing fields in this activity's fields and sends a PayReq through IWXAPI. WeChat returns the
 * outcome through handleIntent into onResp, which routes by errCode and by the shared
 * CDApplication.iswebPay flag to success, failure or cancel screens.
 */
package com.talvira.vehiclepurifier.wxapi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.lib.mvc.common.CDIResponseListener;
import com.talvira.lib.mvc.common.CDRequest;
import com.talvira.lib.mvc.common.CDResponse;
import com.talvira.lib.util.CDLogger;
import com.talvira.lib.util.http.RequestParams;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.activity.AlipayFailActivity;
import com.talvira.vehiclepurifier.activity.AlipaySuccessActivity;
import com.talvira.vehiclepurifier.activity.PayResultsActivity;
import com.talvira.vehiclepurifier.activity.WebAlipayFailActivity;
import com.talvira.vehiclepurifier.activity.WebpaySuccessActivity;
import com.talvira.vehiclepurifier.entity.WXRequestEntity;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.tool.ToastUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends BaseActivity implements
		IWXAPIEventHandler {

	@CDInjectView(id = R.id.vpheadview_imgleft)
	private ImageView vpheadview_imgleft;
	@CDInjectView(id = R.id.vpheadview_txtcent)
	private TextView vpheadview_txtcent;
	private Context context = this;
	@CDInjectView(id = R.id.xuyue_pay_btn)
	private Button xuyue_pay_btn;
	@CDInjectView(id = R.id.xuyue_weixin_img)
	private ImageView xuyue_weixin_img;
	@CDInjectView(id = R.id.xuyue_alipay_img)
	private ImageView xuyue_alipay_img;
	@CDInjectView(id = R.id.xuyue_fee_tv)
	private TextView xuyue_fee_tv;
	@CDInjectView(id = R.id.wxpayentry_alert_tv)
	private TextView wxpayentry_alert_tv;
	// 是否点击微信支付 默认是支付宝
	private int selecttype = 1;
	/**
	 * These order fields are overwritten by each code-200 response in xuyue, then read by
	 * weixnpay, the pay button and inters.
	 */
	private String appid;
	private String mch_id;
	private String prepay_id;
	private String nonce_str;
	private String sign;
	private String order_id;
	private String price;
	private String packages;
	private String timeStamp;
	private String trade_type;
	// 绑定的设备id
	private String device_id;
	/**
	 * Set to "success" only when onResp receives errCode 0, after which the WeChat branch of the
	 * pay button shows a toast instead of paying again.
	 */
	private String payresult = "";

	/**
	 * Points at the live instance; onCreate and onResp set it, and onDestroy clears it only when
	 * it still points at this instance.
	 */
	public static WXPayEntryActivity intanse = null;

	@Override
	protected void onAfterOnCreate(Bundle savedInstanceState) {
		super.onAfterOnCreate(savedInstanceState);
		// The API must exist before handleIntent, so that an intent carrying a WeChat result is
		// passed to onResp straight away.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.handleIntent(getIntent(), this);
		// The device id comes from the launching intent's extras and is sent with every order
		// request.
		device_id = (String) getIntent().getExtras().get("device_id");
		initview();
		// Starts disabled; a code-200 order response in xuyue turns it back on.
		xuyue_pay_btn.setClickable(false);
		registlistener();
		// Pay type "1" only loads the order and price; no WeChat request follows for this type.
		xuyue("1");
		initalerttext();
		intanse = this;
	}

	private void initalerttext() {
		String alerttitle = "汽车净风产品365无忧服务续费协议：\n";
		String first = "    为明确双方的权利和义务，规范双方业务行为，用户与示例科创集团（以下简称“示例科创”）本着平等互利的原则，就汽车净风产品365无忧服务续费相关事宜达成如下协议：\n";
		String firstpart = "第一条：汽车净风产品365无忧服务续费服务由示例科创集团销售并提供。续约期费用：299元／年\n";
		String secondpart = "第二条：服务包含：\n";
		String server1 = "（1）服务期内滤芯净化效率不满足要求时，用户可通过汽车净风APP自行申请免费更换滤芯。对于未及时申请的用户，示例科创客服也将第一时间联系并提供滤芯免费更换；\n";
		String server2 = "（2）产品套件中所有硬件消耗品在服务期内，非用户自身使用不当导致老化或损坏，示例科创均提供免费换新服务；\n";
		String server3 = "（3）服务期内用户可免费享受产品升级迭代。\n";
		String thirdpart = "第三条：您已阅读并接受业务办理协议";
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append(alerttitle);
		stringbuffer.append(first);
		stringbuffer.append(firstpart);
		stringbuffer.append(secondpart);
		stringbuffer.append(server1);
		stringbuffer.append(server2);
		stringbuffer.append(server3);
		stringbuffer.append(thirdpart);
		// The title is appended first, so its start is 0 and its span covers its full length,
		// newline included.
		int alertstart = stringbuffer.indexOf(alerttitle);
		int alertend = alertstart + alerttitle.length();
		

		// Each heading span runs from indexOf to indexOf plus the heading length; for example, a
		// heading found at index 80 with 3 characters is styled over 80 to 83.
		int starfirst = stringbuffer.indexOf("第一条");
		int firstend = starfirst + "第一条".length();
		int startsecond = stringbuffer.indexOf("第二条");
		int secondend = startsecond + "第二条".length();
		int startthird = stringbuffer.indexOf("第三条");
		int thirdend = startthird + "第三条".length();
		// 标题和条款编号放大并设为黑色
		SpannableStringBuilder styledText = new SpannableStringBuilder(stringbuffer);
		// The true flag makes 18 a size in dip rather than in pixels.
		styledText.setSpan(new AbsoluteSizeSpan(18, true), alertstart,
				alertend, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		styledText.setSpan(new ForegroundColorSpan(Color.BLACK),
				alertstart, alertend, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		styledText.setSpan(new AbsoluteSizeSpan(18, true), starfirst,
				firstend, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		styledText.setSpan(new ForegroundColorSpan(Color.BLACK), starfirst,
				firstend, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		styledText.setSpan(new AbsoluteSizeSpan(18, true), startsecond,
				secondend, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		styledText.setSpan(new ForegroundColorSpan(Color.BLACK),
				startsecond, secondend, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		styledText.setSpan(new AbsoluteSizeSpan(18, true), startthird,
				thirdend, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		styledText.setSpan(new ForegroundColorSpan(Color.BLACK),
				startthird, thirdend, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		wxpayentry_alert_tv.setText(styledText);
	}

	private void initview() {
		xuyue_alipay_img
				.setBackgroundResource(R.drawable.shoppingmallchecked);
		xuyue_weixin_img
				.setBackgroundResource(R.drawable.shoppingmallunchecked);
		vpheadview_imgleft.setImageResource(R.drawable.back);
		vpheadview_txtcent.setText("续约服务");
	}

	private void registlistener() {
		xuyue_alipay_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				selecttype = 1;
				xuyue_alipay_img
						.setBackgroundResource(R.drawable.shoppingmallchecked);
				xuyue_weixin_img
						.setBackgroundResource(R.drawable.shoppingmallunchecked);
			}
		});

		xuyue_weixin_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				selecttype = 2;
				xuyue_alipay_img
						.setBackgroundResource(R.drawable.shoppingmallunchecked);
				xuyue_weixin_img
						.setBackgroundResource(R.drawable.shoppingmallchecked);
			}
		});

		vpheadview_imgleft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		xuyue_pay_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The default path contacts neither WeChat nor the server; it passes the last
				// received order_id to PayResultsActivity and closes this screen.
				if (selecttype == 1) {
					Intent intent = new Intent(context,
							PayResultsActivity.class);
					intent.putExtra("order_id", order_id);
					CDLogger.e(
							WXPayEntryActivity.this,
							"传递的订单编号"
									+ intent.getExtras().getString("order_id"));
					startActivity(intent);
					finish();
				} else if (selecttype == 2) {
					if (payresult.equals("success")) {
						ToastUtil.showShort(context, "请不要重复支付");
					} else {
						// 调用微信支付
						xuyue("2");
					}

				}
			}
		});

	}

	// IWXAPI 是第三方app和微信通信的openapi接口
	private IWXAPI api;

	// 向服务器请求续约订单信息
	private void xuyue(final String type) {
		// Posts member_id, token, device_id and pay_type, and sends them as the command whose name
		// is in R.string.requestxuyuecommand.
		CDRequest request = new CDRequest();
		RequestParams params = new RequestParams();
		params.put("member_id",
				CDApplication.userInfo.getUserId() + "");
		params.put("token", CDApplication.userInfo.getToken());
		params.put("device_id", device_id);
		params.put("pay_type", type);
		request.setData(params);
		doCommand(R.string.requestxuyuecommand, request,
				new CDIResponseListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onFinish() {
					}

					@Override
					public void onSuccess(CDResponse response) {
						hideProgress();
						try {
							JSONObject jsonobject = new JSONObject(response
									.getData().toString());
							// optInt yields 0 when "code" is absent, so such a reply falls through
							// with no change to the fields or the button.
							int code = jsonobject.optInt("code");
							jsonobject.optString("msg");
							if (code == 200) {
								jsonobject = jsonobject.optJSONObject("data");
								xuyue_pay_btn.setClickable(true);
								sign = jsonobject.optString("sign");
								mch_id = jsonobject.optString("mch_id");
								prepay_id = jsonobject.optString("prepay_id");
								appid = jsonobject.optString("appid");
								nonce_str = jsonobject.optString("nonce_str");
								trade_type = jsonobject.optString("trade_type");
								price = jsonobject.optString("price");
								packages = jsonobject.optString("package");
								order_id = jsonobject.optString("order_id");
								timeStamp = jsonobject.optString("timeStamp");
								// Shows the server's price after a yuan sign, so "299" becomes
								// "￥299".
								xuyue_fee_tv.setText("￥" + price);
								if (type.equals("2")) {
									// Replaces the API created in onCreate with one registered to
									// the server's appid; onNewIntent later uses this new
									// instance.
									api = WXAPIFactory.createWXAPI(context,
											null);
									api.registerApp(appid);
									weixnpay(api);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onRuning(CDResponse response) {

					}

					@Override
					public void onFailure(CDResponse response) {
						hideProgress();
					}
				});
	}

	// 调用微信支付
	private void weixnpay(IWXAPI api) {
		// Clearing the shared flag makes onResp and inters pick the renewal screens rather than
		// the web-pay ones.
		CDApplication.iswebPay = false;
		// The server's mch_id becomes partnerId and its "package" value becomes packageValue; the
		// other fields copy over by name.
		PayReq req = new PayReq();
		req.appId = appid;
		req.partnerId = mch_id;
		req.prepayId = prepay_id;
		req.packageValue = packages;
		req.nonceStr = nonce_str;
		req.timeStamp = timeStamp;
		req.sign = sign;
		CDLogger.e(this, req.toString());
		api.sendReq(req);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest intent, and handleIntent passes any
		// WeChat result on to onResp.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	// 微信发送请求到第三方应用时返回当前的方法
	@Override
	public void onReq(BaseReq arg0) {

	}

	// 第三方应用向微信发送请求时的应答结果
	@Override
	public void onResp(BaseResp resp) {
		// errCode 0 is success, -1 goes to the failure screens, and any other code is handled as a
		// cancel.
		int code = resp.errCode;

		// Re-points the static reference at this instance, since it may have been cleared by an
		// earlier instance's onDestroy.
		intanse = WXPayEntryActivity.this;

		CDLogger.e(this, "续约支付结果：" + code);

		if (code == 0) {
			payresult = "success";
			// webview 支付成功
			if (CDApplication.iswebPay) {
				// In web-pay mode the success screen gets no order id; the renewal branch below
				// passes order_id on.
				Intent intent = new Intent(context,
						WebpaySuccessActivity.class);
				startActivity(intent);
				finish();
			} else {
				Intent intent2 = new Intent(context, AlipaySuccessActivity.class);
				intent2.putExtra("order_id", order_id);
				startActivity(intent2);
				finish();
			}
		} else if (code == -1) {
			inters();
		} else {
			// webview 支付取消
			if (CDApplication.iswebPay) {
				finish();
			}
			ToastUtil.showShort(context, "取消支付");
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The check stops a closing older instance from clearing a reference that a newer instance
		// has already taken.
		if (intanse == this) {
			intanse = null;
		}
	}

	/**
	 * Routes a failed payment. Unlike the success path, neither branch finishes this activity.
	 */
	private void inters() {
		if (CDApplication.iswebPay) {
			Intent intent = new Intent(context, WebAlipayFailActivity.class);
			startActivity(intent);
			CDLogger.e(context, "shoppingActivity支付失败");
		} else {
			CDLogger.e(context, "续约支付失败");
			// 支付失败界面
			Intent intent = new Intent(context, AlipayFailActivity.class);
			intent.putExtra("order_id", order_id);
			// 续约支付
			CDApplication.wRequestEntity = new WXRequestEntity(sign, packages,
					mch_id, prepay_id, appid, nonce_str, timeStamp);
			startActivity(intent);
		}
	}

}
