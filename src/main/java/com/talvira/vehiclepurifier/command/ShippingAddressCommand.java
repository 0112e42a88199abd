/*
 * Reads the member id from the ShippingBeanCommand on the request and sends it as the only field,
 * member_id, of a GET to the address index route. The JSON reply is relayed as a success message,
 * or null as a failure message.
 */
package com.talvira.vehiclepurifier.command;

import com.talvira.lib.mvc.command.CDCommand;
import com.talvira.lib.util.CDLogger;
import com.talvira.lib.util.http.AsyncHttpClient;
import com.talvira.lib.util.http.JsonHttpResponseHandler;
import com.talvira.lib.util.http.RequestParams;
import com.talvira.vehiclepurifier.entity.ShippingBeanCommand;

import org.json.JSONObject;

public class ShippingAddressCommand extends CDCommand {

    private AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

    private JsonHttpResponseHandler jsonResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONObject jsonObject) {
            CDLogger.i(ShippingAddressCommand.this, "http success: jsonObject=" + jsonObject.toString());
            sendSuccessMessage(jsonObject);
        }

        @Override
        public void onFailure(Throwable throwable) {
            CDLogger.i(ShippingAddressCommand.this, "http failure.");
            sendFailureMessage(null);
        }
    };

    @Override
    protected void executeCommand() {

        // The request data must be a ShippingBeanCommand; null data throws NullPointerException at
        // the getter call below.
        ShippingBeanCommand shippingBean = (ShippingBeanCommand) getRequest().getData();
        // A new RequestParams is built on each execution, so member_id is the only field sent. For
        // example, a member id of 7 yields member_id set to "7".
        RequestParams param = new RequestParams();
        param.put("member_id", shippingBean.getMemberID() + "");
        CDLogger.i(this, "execute command: param.username=" + shippingBean.getMemberID());
        asyncHttpClient.get("https://203.0.113.10/api.php?r=api/address/index", param, jsonResponseHandler);
    }
}
