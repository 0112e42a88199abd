/*
 * Fetches the car brand list from the backend with a GET that carries no parameters, and forwards
 * the JSON reply to the command's listeners. The handler field maps the asynchronous outcome onto
 * sendSuccessMessage or sendFailureMessage.
 */
package com.talvira.vehiclepurifier.command;

import com.talvira.lib.mvc.command.CDCommand;
import com.talvira.lib.util.CDLogger;
import com.talvira.lib.util.http.AsyncHttpClient;
import com.talvira.lib.util.http.JsonHttpResponseHandler;

import org.json.JSONObject;

public class CarBrandCommand extends CDCommand {

    private AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

    @Override
    protected void executeCommand() {
        // Request data is never read, so callers need not attach any; null is passed where the
        // other commands pass their parameters.
        asyncHttpClient.get("https://203.0.113.10/api.php?r=api/car/brand", null, jsonResponseHandler);
    }

    private JsonHttpResponseHandler jsonResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONObject jsonObject) {
            CDLogger.i(CarBrandCommand.this, "http success: jsonObject=" + jsonObject.toString());
            sendSuccessMessage(jsonObject);
        }

        @Override
        public void onFailure(Throwable error) {
            CDLogger.i(CarBrandCommand.this, "http failure.");
            sendFailureMessage(null);
        }
    };
}
