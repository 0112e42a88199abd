/*
 * Posts the request's RequestParams to the device renewal route and hands the JSON reply to
 * listeners as a success message. On failure it sends a null failure message and then logs the
 * throwable. It is the only command here that records the error cause.
 */
package com.talvira.vehiclepurifier.command;

import com.talvira.lib.mvc.command.CDCommand;
import com.talvira.lib.util.CDLogger;
import com.talvira.lib.util.http.AsyncHttpClient;
import com.talvira.lib.util.http.JsonHttpResponseHandler;
import com.talvira.lib.util.http.RequestParams;

import org.json.JSONObject;

public class RequestxuyueCommand extends CDCommand {

    private AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

    private JsonHttpResponseHandler jsonResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONObject jsonObject) {
            CDLogger.i(RequestxuyueCommand.this, "http success: jsonObject=" + jsonObject.toString());
            sendSuccessMessage(jsonObject);
        }

        @Override
        public void onFailure(Throwable throwable) {
            CDLogger.i(RequestxuyueCommand.this, "http failure.");
            sendFailureMessage(null);
            CDLogger.e(RequestxuyueCommand.this, throwable.toString());
        }
    };

    @Override
    protected void executeCommand() {

        RequestParams params = (RequestParams) getRequest().getData();
        asyncHttpClient.post("https://203.0.113.10/api.php?r=api/device/renewal", params, jsonResponseHandler);
        // This logs under the plain string tag "executeCommand" rather than the instance. Null
        // params throw NullPointerException here, after the post has already been started.
        CDLogger.e("executeCommand", "https://203.0.113.10/api.php?r=api/device/renewal/" + params.toString());
    }
}
