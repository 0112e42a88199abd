/*
 * Confirms a filter replacement order: it shows the shipping address passed in the Intent, loads
 * the product details for the car model held in shared application state, and sends the
 * replacement request when the user confirms. Both network calls go through doCommand with a
 * listener; each reply is parsed as JSON, and only a "code" of 200 counts as success. After a
 * successful request a dialog offers to open the order list or the device detail screen, and
 * either choice closes this screen. The request needs shared state to be set beforehand: userInfo
 * for the member id and token, carbrandBean for the brand and car ids, and xuyuedevideid for the
 * device.
 */
package com.talvira.vehiclepurifier.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.lib.mvc.common.CDIResponseListener;
import com.talvira.lib.mvc.common.CDRequest;
import com.talvira.lib.mvc.common.CDResponse;
import com.talvira.lib.util.http.RequestParams;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.entity.ShippingBean;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.tool.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ConformReplaceActivity extends BaseActivity {
	@CDInjectView(id=R.id.conformreplace_username_tv)
	private TextView conformreplace_username_tv;
	
	@CDInjectView(id=R.id.conformreplace_phone_tv)
	private TextView conformreplace_phone_tv;
	
	@CDInjectView(id=R.id.conformreplace_province_tv)
	private TextView conformreplace_province_tv;
	
	@CDInjectView(id=R.id.conformreplace_address_tv)
	private TextView conformreplace_address_tv;
	
	@CDInjectView(id=R.id.conformreplace_zip_tv)
	private TextView conformreplace_zip_tv;
	
	
	@CDInjectView(id=R.id.conformreplace_carbrand_tv)
	private TextView conformreplace_carbrand_tv;
	
	@CDInjectView(id=R.id.conformreplace_product_type)
	private TextView conformreplace_product_type;
	
	@CDInjectView(id=R.id.conformreplace_price_tv)
	private TextView conformreplace_price_tv;
	
	
	@CDInjectView(id=R.id.conformreplace_account_tv)
	private TextView conformreplace_account_tv;
	
	
	@CDInjectView(id=R.id.conformreplace_sendtype_tv)
	private TextView conformreplace_sendtype_tv;
	
	@CDInjectView(id=R.id.conformreplace_alarm_tv)
	private TextView conformreplace_alarm_tv;
	
	@CDInjectView(id=R.id.conformreplace_conform_btn)
	private Button conformreplace_conform_btn;
	
	/**
	 * Address chosen by the caller; its id is sent as addr_id in requestfilter.
	 */
	private ShippingBean shippingBean;
	

	/**
	 * Activity context used by the dialog and toasts; onDestroy clears it to null.
	 */
	private Context context = this;
	
		
	@Override
	protected void onAfterOnCreate(Bundle savedInstanceState) {
		super.onAfterOnCreate(savedInstanceState);
		initdata();
		inithttpdata();
		String str = "重要提示：为保证数据准确无误，提交成功后申请按钮将被同步关闭，同时我们将在48小时内给您寄出滤芯，请耐心等待。";
		SpannableStringBuilder style=new SpannableStringBuilder(str);
		// Paints characters 0 to 3 red; the end index 4 is exclusive, so exactly the first four
		// characters of the notice are coloured.
		style.setSpan(new ForegroundColorSpan(Color.RED),0,4,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		conformreplace_alarm_tv.setText(style);
	}
	
	@Override
	protected void onDestroy() {
		shippingBean = null;
		context = null;
		super.onDestroy();
	}
	
	private void initdata()
	{
		Intent intent = getIntent();
		// Caller must pass a Serializable ShippingBean under the key "adressbean"; a missing extra
		// yields null and the setText calls below would throw.
		shippingBean = (ShippingBean)intent.getSerializableExtra("adressbean");
		conformreplace_username_tv.setText("姓       名："+shippingBean.getShippingName());
		conformreplace_phone_tv.setText("电      话："+shippingBean.getShippingPhone());
		conformreplace_province_tv.setText("省       市："+shippingBean.getShippingCity());
		conformreplace_address_tv.setText("地      址："+shippingBean.getShippingAddress());
		conformreplace_zip_tv.setText("邮      编："+shippingBean.getShippingPostal());
		// The replacement request is sent only from this button; the product details are fetched
		// separately on create.
		conformreplace_conform_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestfilter();
			}
		});
		
	}
	
	private void inithttpdata()
	{
		CDRequest request = new CDRequest();
		RequestParams rp = new RequestParams();
		// Brand and car ids come from the shared carbrandBean, so it must be set before this
		// screen starts.
		rp.put("brand_id", CDApplication.carbrandBean.getBrand_id());
		rp.put("cat_id", CDApplication.carbrandBean.getCar_id());
		rp.put("member_id",String.valueOf(CDApplication.userInfo.getUserId()));
		rp.put("token", CDApplication.userInfo.getToken());
		request.setData(rp);
		doCommand(R.string.conformreplacecommand, request, new CDIResponseListener() {
			@Override
				public void onStart() {
				}
			@Override
				public void onSuccess(CDResponse response) {
				try {
					// Progress is hidden before parsing, so it is cleared even if the JSON below
					// throws.
					hideProgress();
					JSONObject json = new JSONObject(response.getData().toString());
					int code = json.optInt("code");

					// A missing "code" reads as 0 through optInt, so a malformed reply leaves the
					// product fields empty instead of throwing.
					if (code == 200) {
						json = json.optJSONObject("data");
						String carname = json.optString("brand_name");
						// Builds a "brand/model" label, e.g. brand "X" and model "Y" give "X/Y";
						// optString turns a missing field into an empty string.
						carname+="/"+json.optString("cat_name");
						// optInt returns 0 when "num" is absent, so the quantity then shows as 0.
						String num = String.valueOf(json.optInt("num"));
						String price = json.optString("price");
						String ship = json.optString("ship");
						String type = json.optString("bn");
						conformreplace_carbrand_tv.setText(carname);
						conformreplace_product_type.setText("产品型号："+type);
						conformreplace_price_tv.setText("单       价："+price);
						conformreplace_account_tv.setText("数       量："+num);
						conformreplace_sendtype_tv.setText("配送方式："+ship);
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
				public void onRuning(CDResponse response) {
				}
			@Override
				public void onFailure(CDResponse response) {
				hideProgress();
			}
			@Override
				public void onFinish() {
				}
		});
	}
	
	@Override
	public void finish(View view) {
		finish();
	}
	
	/**
	 * The type argument is not read; both buttons pass the extra "yes" = true, start the chosen
	 * screen, dismiss the dialog and then close this activity.
	 */
	private void showdialog(final int type)
	{
		// A Dialog needs an Activity context to show its window, which is why the stored context
		// (this activity) is used.
		final Dialog myDialog = new Dialog(context);
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.getWindow().setContentView(R.layout.goorder_dialog);
		myDialog.show();
		// Buttons are looked up only after show(), once the content view has been set on the
		// dialog window.
		Button btnOK = (Button)myDialog.findViewById(R.id.buttonsure);
		Button btnCancel = (Button)myDialog.findViewById(R.id.buttoncancel);
		TextView title = (TextView)myDialog.findViewById(R.id.gooder_title);
		title.setText("滤网更换成功,是否去查看订单?");
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ConformReplaceActivity.this.context, MyOrderActivity.class);
				intent.putExtra("yes", true);
				startActivity(intent);
				myDialog.dismiss();
				finish();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ConformReplaceActivity.this.context, DeviceDetailActivity.class);
				intent.putExtra("yes", true);
				startActivity(intent);
				myDialog.dismiss();
				finish();
			}
		});
	}
	
	private void requestfilter()
	{
		CDRequest request = new CDRequest();
		RequestParams rp = new RequestParams();
		rp.put("member_id", String.valueOf(CDApplication.userInfo.getUserId()));
		rp.put("token", CDApplication.userInfo.getToken());
		rp.put("brand_id", CDApplication.carbrandBean.getBrand_id());
		rp.put("cat_id", CDApplication.carbrandBean.getCar_id());
		// The device id comes from shared application state rather than from this screen's Intent.
		rp.put("device_id", String.valueOf(CDApplication.xuyuedevideid));
		// addr_id links the order to the address shown on this screen.
		rp.put("addr_id", String.valueOf(shippingBean.getAddId()));
		request.setData(rp);
		doCommand(R.string.requestfiltercommand, request, new CDIResponseListener() {
			@Override
				public void onStart() {
				}
			@Override
				public void onSuccess(CDResponse response) {
				hideProgress();
				try {
					JSONObject json = new JSONObject(response.getData().toString());
					int code = json.optInt("code");
					String msg = json.optString("msg");
					// Success shows the follow-up dialog plus a toast; any other code shows the
					// server's "msg" text as a toast instead.
					if (code == 200) {
						showdialog(2);
						ToastUtil.showShort(ConformReplaceActivity.this.context, "更换滤网成功,请等待发货中..");
					}else{
						ToastUtil.showShort(ConformReplaceActivity.this.context, msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
				public void onRuning(CDResponse response) {
				}
			@Override
				public void onFailure(CDResponse response) {
				hideProgress();
			}
			@Override
				public void onFinish() {
				}
		});
	}
	
}
