/*
 * Shows a payment-failure screen that can resend a WeChat payment request built from the shared
 * CDApplication.wRequestEntity. After the content view is set, it fills the header, wires the
 * buttons, then takes the shared entity and its appid. The resubmit button creates and registers
 * an IWXAPI, and weixnpay fills a PayReq from the entity and sends it. The back icon opens
 * ShoppingActivity and closes this screen. onDestroy clears both the local and the shared entity,
 * so the entity must be set again before this screen is next opened.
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
import com.talvira.vehiclepurifier.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Calendar;

/**
 * 
 * @Description 微信支付失败界面
 */
public class WebAlipayFailActivity extends BaseActivity
{
	@CDInjectView(id = R.id.payfail_repay_btn)
	private Button payfail_repay_btn;// 重新提交按钮
	@CDInjectView(id = R.id.payfail_refresh_btn)
	private Button payfail_refresh_btn;// 刷新订单按钮
	@CDInjectView(id = R.id.vpheadview_txtcent)
	private TextView vpheadview_txtcent;// 标题名称
	@CDInjectView(id = R.id.vpheadview_imgleft)
	private ImageView vpheadview_imgleft;// 返回键
	/**
	 * Replaced by a newly created and registered instance on every resubmit tap.
	 */
	private IWXAPI api;
	private String appid;
	WXRequestEntity requestEntity;

	@Override
	protected void onAfterSetContentView()
	{
		super.onAfterSetContentView();
		initView();
		listener();
		requestEntity = new WXRequestEntity();
		// The screen now holds the shared object itself; toString on the next line requires it to
		// be non-null.
		requestEntity = CDApplication.wRequestEntity;
		CDLogger.e("微信支付异常，支付的信息：" , requestEntity.toString());
		appid = requestEntity.getAppid();
	}

	/** 初始化界面 */
	private void initView()
	{
		vpheadview_txtcent.setText("支付异常");
		vpheadview_txtcent.setTextSize(20);
		vpheadview_imgleft.setImageResource(R.drawable.btn_back);
		vpheadview_imgleft.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{

				// Only a tap more than 2 s after the last accepted one also finishes
				// WXPayEntryActivity; opening ShoppingActivity and finishing this screen happen on
				// every tap.
				if (doubclick())
				{

					if (WXPayEntryActivity.intanse != null)
					{
						WXPayEntryActivity.intanse.finish();
					}

				}
				startActivity(new Intent(WebAlipayFailActivity.this,
						ShoppingActivity.class));
				finish();
			}
		});
	}

	private long lastClickTime = 0;

	/**
	 * 距上次点击超过2s时返回true
	 * 
	 * @return
	 */
	private boolean doubclick()
	{
		// The first call always passes because lastClickTime starts at 0; e.g. accepted at 10000
		// ms, a tap at 11500 gives 1500, not over 2000, so it returns false and keeps 10000.
		long time = Calendar.getInstance().getTimeInMillis();
		boolean flag = false;
		if (time - lastClickTime > 2000)
		{
			lastClickTime = time;
			flag = true;
		}
		return flag;
	}

	/** 响应事件集合 */
	private void listener()
	{
		payfail_repay_btn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
					// Registration with the stored appid has to happen before weixnpay sends
					// through this api.
					api= WXAPIFactory.createWXAPI(WebAlipayFailActivity.this, null);
					api.registerApp(appid);
				weixnpay(api);
			}
		});
		payfail_refresh_btn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
			}
		});

	}
	
	private void weixnpay(IWXAPI api)
    {
           // Every PayReq field is copied from the entity; appId is read from the entity again
           // rather than from the stored appid field.
           PayReq req = new PayReq();
           req.appId =requestEntity.getAppid();
           req.partnerId = requestEntity.getMch_id();
           req.prepayId = requestEntity.getPrepay_id();
           req.packageValue = requestEntity.getPackages();
           req.nonceStr = requestEntity.getNonce_str();
           req.timeStamp = requestEntity.getTimeStamp();
           req.sign = requestEntity.getSign();
           CDLogger.e(this, req.toString());
           api.sendReq(req);
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		requestEntity = null;
		// Clearing the shared field as well means any later screen needing the entity finds null
		// until it is set again.
		CDApplication.wRequestEntity = null;
	}

}
