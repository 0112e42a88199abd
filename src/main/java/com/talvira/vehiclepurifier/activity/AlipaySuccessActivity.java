/*
 * Shows the details of a completed payment. After the layout is set, it reads the order id from
 * the launching intent, sets up the header with a back button, then sends that id with the
 * logged-in user's member id and token to the payment-detail command. When the reply carries code
 * 200, the fields of its "data" object replace the stored strings and are written into the text
 * views. Any other code, a parse error or a failure only hides the progress indicator, so the
 * views stay unfilled.
 */
package com.talvira.vehiclepurifier.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.lib.mvc.common.CDIResponseListener;
import com.talvira.lib.mvc.common.CDRequest;
import com.talvira.lib.mvc.common.CDResponse;
import com.talvira.lib.util.http.RequestParams;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.manager.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipaySuccessActivity extends BaseActivity {
	@CDInjectView(id = R.id.vpheadview_imgleft)
	private ImageView vpheadview_imgleft;
	@CDInjectView(id = R.id.vpheadview_txtcent)
	private TextView vpheadview_txtcent;
	@CDInjectView(id = R.id.alipaysuccess_orderid_tv)
	private TextView alipaysuccess_orderid_tv;
	@CDInjectView(id = R.id.alipaysuccess_userNick_tv)
	private TextView alipaysuccess_userNick_tv;
	@CDInjectView(id = R.id.alipaysuccess_deviceNick_tv)
	private TextView alipaysuccess_deviceNick_tv;
	@CDInjectView(id = R.id.alipaysuccess_deadtime_tv)
	private TextView alipaysuccess_deadtime_tv;
	@CDInjectView(id = R.id.alipaysuccess_fee_tv)
	private TextView alipaysuccess_fee_tv;

	/**
	 * These strings carry the reply values from the request callback to showSuccessInfo; they stay
	 * empty until a code-200 reply overwrites them, and order_id is first taken from the intent,
	 * then replaced by the server's copy.
	 */
	private String order_id = "";
	private String user_nick = "";
	private String devide_nick = "";
	private String expiration_time = "";
	private String fee = "";

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		// Needs an "order_id" String extra; an intent without extras makes getExtras() null and
		// this line throws.
		order_id = (String) this.getIntent().getExtras().get("order_id");

		initView();
		GetpayInfo();
	}

	/**
	 * The literal text "null" and "" (no expiration time) map to "未知". Any other value is read as
	 * seconds and scaled to milliseconds, e.g. "86400" becomes 86400000 ms. Other non-numeric text
	 * makes parseLong throw NumberFormatException.
	 */
	private String Formattime(String tim) {
		if (tim == null || tim.equals("null") || tim.length() == 0) {
			return "未知";
		}
		// Only the date part is shown, formatted in the device's default time zone; e.g. "86400"
		// gives 1970-01-02 in a UTC zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(new Date(Long.parseLong(tim) * 1000));

	}

	private void showSuccessInfo() {
		alipaysuccess_orderid_tv.setText(order_id);
		alipaysuccess_userNick_tv.setText(user_nick);
		alipaysuccess_deviceNick_tv.setText(devide_nick);
		alipaysuccess_deadtime_tv.setText(Formattime(expiration_time));
		// The price is prefixed with the yuan sign, so an empty price shows the sign alone.
		alipaysuccess_fee_tv.setText("￥" + fee);
	}

	private void initView() {
		vpheadview_txtcent.setText("支付成功");
		vpheadview_txtcent.setTextSize(20);
		vpheadview_imgleft.setImageResource(R.drawable.btn_back);
		vpheadview_imgleft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlipaySuccessActivity.this.finish();
			}
		});
	}

	private void GetpayInfo() {
		CDRequest request = new CDRequest();
		RequestParams params = new RequestParams();
		params.put("member_id",
				String.valueOf(CDApplication.userInfo.getUserId()));
		params.put("token", CDApplication.userInfo.getToken());
		params.put("order_id", order_id);
        request.setData(params);

		doCommand(R.string.wxpaydetailcommand, request, new CDIResponseListener() {

			@Override
			public void onSuccess(CDResponse response) {
				hideProgress();
				try {
					JSONObject jsonObject = new JSONObject(response.getData()
							.toString());
					// optInt gives 0 when "code" is missing, so a reply without a code is treated
					// like any non-200 reply and shows nothing.
					if (jsonObject.optInt("code") == 200) {
						// A missing "data" object makes getJSONObject throw JSONException, which
						// the catch below only logs.
						jsonObject = jsonObject.getJSONObject("data");
						// optString returns "" for absent keys, so a missing expiration_time
						// reaches Formattime as "" and is shown as "未知".
						order_id = jsonObject.optString("order_id");
						user_nick = jsonObject.optString("name");
						expiration_time = jsonObject
								.optString("expiration_time");
						devide_nick = jsonObject.optString("bluetooth_name");
						fee = jsonObject.optString("price");

						showSuccessInfo();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onStart() {

			}

			@Override
			public void onRuning(CDResponse response) {

			}

			@Override
			public void onFinish() {

			}

			@Override
			public void onFailure(CDResponse response) {
				hideProgress();
			}
		});
	}
}
