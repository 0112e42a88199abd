// Stand-in for the WeChat SDK (com.tencent.mm.sdk): a payment request. Here it holds the fields
// the app copies from its server's prepay answer; the stand-in IWXAPI reads none of them and
// answers every request unpaid.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;

    @Override
    public String toString() {
        return "PayReq{appId=" + appId + ", partnerId=" + partnerId + ", prepayId=" + prepayId
                + ", packageValue=" + packageValue + ", nonceStr=" + nonceStr
                + ", timeStamp=" + timeStamp + ", sign=" + sign + "}";
    }
}
