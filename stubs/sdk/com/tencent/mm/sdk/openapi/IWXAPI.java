// Stand-in for the WeChat SDK (com.tencent.mm.sdk): the app's handle on WeChat. Here payments are
// never made: see WXAPIFactory for how a request is answered.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    boolean sendReq(BaseReq req);
}
