// Stand-in for the WeChat SDK (com.tencent.mm.sdk): what the app implements to receive WeChat's
// requests and replies; IWXAPI.handleIntent calls onResp with a reply read from an intent.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
