/*
 * Creates a shipping address on the backend from a CreateShippingBean carried as request data.
 * executeCommand copies eight bean fields into a fresh RequestParams under the keys the server
 * expects, logs the name and posts them. The handler field then reports the parsed JSON reply, or
 * a null failure, to the command's listeners.
 */
package com.talvira.vehiclepurifier.command;

import com.talvira.lib.mvc.command.CDCommand;
import com.talvira.lib.util.CDLogger;
import com.talvira.lib.util.http.AsyncHttpClient;
import com.talvira.lib.util.http.JsonHttpResponseHandler;
import com.talvira.lib.util.http.RequestParams;
import com.talvira.vehiclepurifier.entity.CreateShippingBean;

import org.json.JSONObject;

public class CreateShippingAddressCommand extends CDCommand {

    private AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

    @Override
    protected void executeCommand() {
        // The payload must be a CreateShippingBean rather than ready-made RequestParams; any other
        // type fails this cast before a request is built.
        CreateShippingBean createShippingBean = (CreateShippingBean)this.getRequest().getData();
        RequestParams params = new RequestParams();
        // Appending "" turns every value into a String: a member ID of 42 becomes "42", and a
        // getter returning null yields the text "null" rather than leaving the key out.
        params.put("member_id", createShippingBean.getMemberID() + "");
        params.put("name", createShippingBean.getName() + "");
        params.put("area", createShippingBean.getArea() + "");
        params.put("addr", createShippingBean.getAddr() + "");
        params.put("mobile", createShippingBean.getMobile() + "");
        params.put("zip", createShippingBean.getZip() + "");
        params.put("default", createShippingBean.getDefaultAddress() + "");
        params.put("token", createShippingBean.getToken() + "");

        CDLogger.i(this, "execute command: param.username=" + createShippingBean.getName());

        asyncHttpClient.post("https://203.0.113.10/api.php?r=api/address/create", params, jsonResponseHandler);
    }

    private JsonHttpResponseHandler jsonResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONObject jsonObject) {
            CDLogger.i(CreateShippingAddressCommand.this, "http success: jsonObject=" + jsonObject.toString());
            sendSuccessMessage(jsonObject);
        }

        @Override
        public void onFailure(Throwable error) {
            CDLogger.i(CreateShippingAddressCommand.this, "http failure.");
            sendFailureMessage(null);
        }
    };
}
