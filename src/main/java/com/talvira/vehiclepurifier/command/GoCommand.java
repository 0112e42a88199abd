/*
 * Sends the RequestParams carried by the command's request as a POST to the user sms route and
 * passes the JSON reply on through the command framework. executeCommand only starts the call. The
 * outcome reaches listeners solely through jsonResponseHandler, which sends the parsed object on
 * success and null on failure.
 */
package com.talvira.vehiclepurifier.command;

import com.talvira.lib.mvc.command.CDCommand;
import com.talvira.lib.util.CDLogger;
import com.talvira.lib.util.http.AsyncHttpClient;
import com.talvira.lib.util.http.JsonHttpResponseHandler;
import com.talvira.lib.util.http.RequestParams;

import org.json.JSONObject;

/**
 * 获取验证码
 */
public class GoCommand extends CDCommand {

    private AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

    private JsonHttpResponseHandler jsonResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONObject jsonObject) {
            CDLogger.i(GoCommand.this, "http success: jsonObject=" + jsonObject.toString());
            sendSuccessMessage(jsonObject);
        }

        @Override
        public void onFailure(Throwable throwable) {
            CDLogger.i(GoCommand.this, "http failure.");
            sendFailureMessage(null);
        }
    };

    public GoCommand() {
    }

    @Override
    protected void executeCommand() {
        // The data must be a RequestParams, or the cast throws ClassCastException. Null data
        // passes the cast but throws NullPointerException on the next line.
        RequestParams params = (RequestParams) getRequest().getData();
        CDLogger.i(this, "数据参数。。。" + getRequest().getData().toString());
        asyncHttpClient.post("https://203.0.113.10/api.php?r=api/user/sms", params, jsonResponseHandler);
        CDLogger.e(GoCommand.class, "https://203.0.113.10/api.php?r=api/user/sms" + params.toString());
    }
}
