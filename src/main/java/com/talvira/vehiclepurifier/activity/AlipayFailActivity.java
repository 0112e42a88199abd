/*
 * Shows a payment-failed screen that can resend the payment request or open AlipaySuccessActivity
 * with this screen's order_id. onAfterSetContentView reads the pending payment parameters from
 * CDApplication.wRequestEntity. The retry button builds a PayReq from them and sends it through an
 * IWXAPI registered with the entity's appid. onDestroy clears both the local reference and the
 * shared CDApplication field.
 */
package com.talvira.vehiclepurifier.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.lib.util.CDLogger;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.entity.WXRequestEntity;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AlipayFailActivity extends BaseActivity {

	@CDInjectView(id = R.id.vpheadview_imgleft)
	private ImageView vpheadview_imgleft;

	@CDInjectView(id = R.id.vpheadview_txtcent)
	private TextView vpheadview_txtcent;

	@CDInjectView(id = R.id.payfail_refresh_btn)
	private Button payfail_refresh_btn;

	@CDInjectView(id = R.id.payfail_repay_btn)
	private Button payfail_repay_btn;

	private IWXAPI api;

	private String appid;

	WXRequestEntity requestEntity;

	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		initView();
		listener();

		requestEntity = new WXRequestEntity();
		// The appid saved on the next lines comes from whatever CDApplication.wRequestEntity holds
		// when the screen opens.
		requestEntity = CDApplication.wRequestEntity;
		CDLogger.e("微信支付异常，支付的信息：", requestEntity.toString());
		appid = requestEntity.getAppid();

	}

	private void initView() {
		vpheadview_txtcent.setText("支付异常");
		vpheadview_txtcent.setTextSize(20);

		vpheadview_imgleft.setImageResource(R.drawable.btn_back);
		vpheadview_imgleft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 监听
	 */
	private void listener() {

		payfail_repay_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The API object is created and registered with the stored appid on every tap,
				// before weixnpay sends the request.
				api = WXAPIFactory.createWXAPI(AlipayFailActivity.this, null);
				api.registerApp(appid);
				weixnpay(api);
			}

		});

		payfail_refresh_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The order_id extra this screen received is passed on unchanged.
				startActivity(new Intent(AlipayFailActivity.this,AlipaySuccessActivity.class).putExtra("order_id", getIntent().getStringExtra("order_id")));
			}
		});

	}

	// 微信
	private void weixnpay(IWXAPI api) {

		// Each PayReq field is copied one-for-one from the entity; for example, mch_id goes to
		// partnerId and packages goes to packageValue.
		PayReq request = new PayReq();
		request.appId = requestEntity.getAppid();
		request.partnerId = requestEntity.getMch_id();
		request.prepayId = requestEntity.getPrepay_id();
		request.packageValue = requestEntity.getPackages();
		request.nonceStr = requestEntity.getNonce_str();
		request.timeStamp = requestEntity.getTimeStamp();
		request.sign = requestEntity.getSign();
		CDLogger.e(AlipayFailActivity.this, request.toString());
		api.sendReq(request);

	}

	@Override
	protected void onDestroy() {
		// Clearing the shared field means a later read of CDApplication.wRequestEntity returns
		// null instead of these parameters.
		super.onDestroy();
		requestEntity = null;
		CDApplication.wRequestEntity = null;
	}

}
