// Stand-in for the WeChat SDK (com.tencent.mm.sdk): makes the IWXAPI handle. Billing stand-in:
// a PayReq is answered UNPAID, with the errCode the system property "stub.wechat.errCode" gives:
// -2, cancelled (the default), or -1, failed; any other value answers -2. As WeChat does, a
// request from an IWXAPI with no app id (none given here nor to registerApp) answers -1, failed,
// whatever that property says. The reply comes back the
// way WeChat answers: it starts <package>.wxapi.WXPayEntryActivity (package of the Context given
// here) with FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_SINGLE_TOP and the reply in the extras named
// below; handleIntent reads them back. Nothing here can make a payment succeed; a test that
// wants a paid reply builds such an intent itself with EXTRA_ERR_CODE = 0.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

public final class WXAPIFactory {
    /** int extra: the reply's errCode. Its presence marks an intent as a WeChat reply. */
    public static final String EXTRA_ERR_CODE = "com.tencent.mm.sdk.standin.errCode";

    private static final int ERR_COMM = -1;
    private static final int ERR_USER_CANCEL = -2;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api(context, appId);
    }

    private static final class Api implements IWXAPI {
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return !TextUtils.isEmpty(appId);
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            BaseResp resp = new BaseResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, ERR_USER_CANCEL);
            handler.onResp(resp);
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!(req instanceof PayReq) || context == null) {
                return false;
            }
            String pkg = context.getPackageName();
            Intent reply = new Intent();
            reply.setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity");
            reply.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int code = Integer.getInteger("stub.wechat.errCode", ERR_USER_CANCEL);
            boolean failed = code == ERR_COMM || TextUtils.isEmpty(appId);
            reply.putExtra(EXTRA_ERR_CODE, failed ? ERR_COMM : ERR_USER_CANCEL);
            context.startActivity(reply);
            return true;
        }
    }
}
