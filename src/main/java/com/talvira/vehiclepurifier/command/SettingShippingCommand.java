/*
 * Turns a SettingAddressBean carried on the request into the form fields member_id, token and
 * addr_id, and posts them to the address setting route. The JSON reply is forwarded as a success
 * message, or null as a failure message.
 */
package com.talvira.vehiclepurifier.command;

import com.talvira.lib.mvc.command.CDCommand;
import com.talvira.lib.util.CDLogger;
import com.talvira.lib.util.http.AsyncHttpClient;
import com.talvira.lib.util.http.JsonHttpResponseHandler;
import com.talvira.lib.util.http.RequestParams;
import com.talvira.vehiclepurifier.entity.SettingAddressBean;

import org.json.JSONObject;

public class SettingShippingCommand extends CDCommand {

    private AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

    private JsonHttpResponseHandler jsonResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONObject jsonObject) {
            CDLogger.i(SettingShippingCommand.this, "http success: jsonObject=" + jsonObject.toString());
            sendSuccessMessage(jsonObject);
        }

        @Override
        public void onFailure(Throwable throwable) {
            CDLogger.i(SettingShippingCommand.this, "http failure.");
            sendFailureMessage(null);
        }
    };

    @Override
    protected void executeCommand() {

        // Unlike most commands here, this one needs a SettingAddressBean as its data, not a
        // ready-made RequestParams. Null data throws NullPointerException at the first getter
        // below.
        SettingAddressBean settingAddressBean = (SettingAddressBean) getRequest().getData();
        RequestParams param = new RequestParams();
        // Appending "" turns each value into a string: a member id of 42 becomes "42", and a null
        // value becomes the text "null" instead of throwing.
        param.put("member_id", settingAddressBean.getMemberId() + "");
        param.put("token", settingAddressBean.getToken() + "");
        param.put("addr_id", settingAddressBean.getAddr_id() + "");
        asyncHttpClient.post("https://203.0.113.10/api.php?r=api/address/setting", param, jsonResponseHandler);
    }
}
