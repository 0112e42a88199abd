// Stand-in for the WeChat SDK (com.tencent.mm.sdk): the reply WeChat hands back to the app.
// Here it carries only the result code the app reads (0 paid, -1 error, -2 cancelled).
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;
}
