/*
 * Runs the device xypay request: executeCommand posts the request's RequestParams asynchronously
 * over HTTPS. The handler field then forwards a parsed JSON reply to sendSuccessMessage, or
 * reports any failure through sendFailureMessage with null. Callers wait on those messages,
 * because executeCommand returns before the reply.
 */
package com.talvira.vehiclepurifier.command;

import com.talvira.lib.mvc.command.CDCommand;
import com.talvira.lib.util.CDLogger;
import com.talvira.lib.util.http.AsyncHttpClient;
import com.talvira.lib.util.http.JsonHttpResponseHandler;
import com.talvira.lib.util.http.RequestParams;

import org.json.JSONObject;

public class WXPaydetailCommand extends CDCommand
{

    private AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
    
    private JsonHttpResponseHandler jsonResponseHandler = new JsonHttpResponseHandler()
    {

        @Override
        public void onSuccess(JSONObject jsonObject)
        {
            CDLogger.i(WXPaydetailCommand.this, "http success: jsonObject=" + jsonObject.toString());
            WXPaydetailCommand.this.sendSuccessMessage(jsonObject);
        }

        @Override
        public void onFailure(Throwable error)
        {
            CDLogger.i(WXPaydetailCommand.this, "http failure.");
            WXPaydetailCommand.this.sendFailureMessage(null);
        }
    };

    @Override
    protected void executeCommand()
    {
        // Data must be a RequestParams: any other type fails the cast, and null fails at toString
        // on the next line, before any request is sent.
        RequestParams params = (RequestParams) getRequest().getData();
        CDLogger.e(this,params.toString());
        asyncHttpClient.post("https://203.0.113.1/api.php?r=api/device/xypay" , params, jsonResponseHandler);
    }

}
