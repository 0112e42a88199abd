// Stand-in for the WeChat SDK (com.tencent.mm.sdk): the base type of a request the app sends to
// WeChat. Here it only gives PayReq a common type for IWXAPI.sendReq.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
