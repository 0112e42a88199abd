/*
 * Posts the request's RequestParams to the order xuyue path and reports the outcome only through
 * the asynchronous handler, which sends the JSON reply as a success message or null as a failure
 * message.
 */
package com.talvira.vehiclepurifier.command;

import com.talvira.lib.mvc.command.CDCommand;
import com.talvira.lib.util.CDLogger;
import com.talvira.lib.util.http.AsyncHttpClient;
import com.talvira.lib.util.http.JsonHttpResponseHandler;
import com.talvira.lib.util.http.RequestParams;

import org.json.JSONObject;

public class XuYueOrderCommand extends CDCommand
{

    private AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

    private JsonHttpResponseHandler jsonResponseHandler = new JsonHttpResponseHandler()
    {

        @Override
        public void onSuccess(JSONObject jsonObject)
        {
            CDLogger.i(XuYueOrderCommand.this, "http success: jsonObject=" + jsonObject.toString());
            XuYueOrderCommand.this.sendSuccessMessage(jsonObject);
        }

        @Override
        public void onFailure(Throwable error)
        {
            CDLogger.i(XuYueOrderCommand.this, "http failure.");
            XuYueOrderCommand.this.sendFailureMessage(null);
        }
    };

    @Override
    protected void executeCommand()
    {
    	// Logs the raw data before the cast, so null data fails here with NullPointerException and
    	// a wrong type fails on the next line.
    	CDLogger.e(this, getRequest().getData().toString());
        RequestParams params = (RequestParams) getRequest().getData();
        asyncHttpClient.post("https://203.0.113.1/api.php?r=api/order/xuyue", params, jsonResponseHandler);
        // Runs after post has been issued and only logs the URL and the parameters joined with
        // "&".
        CDLogger.e(this, "https://203.0.113.1/api.php?r=api/order/xuyue"+"&"+params.toString());
    }

}
