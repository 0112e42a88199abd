/*
 * Broadcast receiver that, for each intent it receives, creates an IWXAPI through WXAPIFactory,
 * registers this app's id with it and logs the registration.
 */
package com.talvira.vehiclepurifier.wxtools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvira.lib.util.CDLogger;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 向微信注册app
 */
public class AppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, null);
		api.registerApp("YOUR_WX_APP_ID");
		CDLogger.e(this, "将app注册到微信");
	}

}
