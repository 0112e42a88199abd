/*
 * Posts the request's RequestParams to the user tel route and relays the answer through the
 * command framework: the parsed JSONObject on success, null on failure. It has the same structure
 * as the telsave command in this package and differs only in the route.
 */
package com.talvira.vehiclepurifier.command;

import com.talvira.lib.mvc.command.CDCommand;
import com.talvira.lib.util.CDLogger;
import com.talvira.lib.util.http.AsyncHttpClient;
import com.talvira.lib.util.http.JsonHttpResponseHandler;
import com.talvira.lib.util.http.RequestParams;

import org.json.JSONObject;

public class ModitifyPhoneIdentifyCommand extends CDCommand {

    /**
     * Each command instance has one client, and every execution of that instance posts through it.
     */
    private AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

    private JsonHttpResponseHandler jsonResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONObject jsonObject) {
            CDLogger.i(ModitifyPhoneIdentifyCommand.this, "http success: jsonObject=" + jsonObject.toString());
            sendSuccessMessage(jsonObject);
        }

        @Override
        public void onFailure(Throwable throwable) {
            CDLogger.i(ModitifyPhoneIdentifyCommand.this, "http failure.");
            sendFailureMessage(null);
        }
    };

    @Override
    protected void executeCommand() {

        CDLogger.e(this, getRequest().getData().toString());
        // The data must be a RequestParams; null data has already thrown on the line above.
        RequestParams params = (RequestParams) getRequest().getData();
        asyncHttpClient.post("https://203.0.113.10/api.php?r=api/user/tel", params, jsonResponseHandler);
        CDLogger.e(this, "https://203.0.113.10/api.php?r=api/user/tel" + params.toString());
    }
}
