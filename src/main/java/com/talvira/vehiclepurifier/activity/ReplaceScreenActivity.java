/*
 * Screen for ordering a filter replacement. It shows one shipping address and the chosen car brand
 * or model, and moves on to ConformReplaceActivity once both are set. After layout it binds the
 * adapter, wires listeners, fills default texts and requests the member's default address, which
 * parseDefaultAddress turns into the single list entry. A picked address or car model comes back
 * through onNewIntent as an addressBean or carbean extra. Both the Back key and the back button
 * finish this screen and open DeviceDetailActivity.
 */
package com.talvira.vehiclepurifier.activity;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.lib.mvc.common.CDIResponseListener;
import com.talvira.lib.mvc.common.CDRequest;
import com.talvira.lib.mvc.common.CDResponse;
import com.talvira.lib.util.CDLogger;
import com.talvira.lib.util.http.RequestParams;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.adapter.ReplaceScreenListViewAdapter;
import com.talvira.vehiclepurifier.entity.CarbrandBean;
import com.talvira.vehiclepurifier.entity.ShippingBean;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.tool.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplaceScreenActivity extends BaseActivity implements
		View.OnClickListener {

	
	private static final int RESULT_ON = 100;
	@CDInjectView(id = R.id.replacescreen_textShipping)
	private TextView replacescreen_textShipping;
	@CDInjectView(id = R.id.replacescreen_textTime)
	private TextView textTime;
	@CDInjectView(id = R.id.replacescreen_listAddress)
	private ListView listAddress;
	@CDInjectView(id = R.id.replacescreen_btnConfirm)
	private Button btnConfirm;
	@CDInjectView(id = R.id.replacescreen_btnBack)
	private RelativeLayout btnBack;
	@CDInjectView(id = R.id.replacescreen_brand_ly)
	private LinearLayout replacescreen_brand_ly;
	@CDInjectView(id = R.id.replacescreen_cat_ly)
	private LinearLayout replacescreen_cat_ly;
	@CDInjectView(id = R.id.replacescreen_addrcontent_ly)
	private LinearLayout replacescreen_addrcontent_ly;
	@CDInjectView(id = R.id.replacescreen_brand_car_tv)
	private TextView replacescreen_brand_car_tv;
	@CDInjectView(id = R.id.replacescreen_textTime)
	private TextView replacescreen_textTime;
	private ReplaceScreenListViewAdapter adapter;
	// 地址集合
	private List<ShippingBean> list = new ArrayList<ShippingBean>();
	private Context context = ReplaceScreenActivity.this;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press is handled (repeat count 0), replacing normal back navigation;
		// repeats while the key is held go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			this.finish();
			Intent intent = new Intent(context, DeviceDetailActivity.class);
			startActivity(intent);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		// addlist must run before getDefaultAdress, because parseDefaultAddress calls
		// adapter.notifyDataSetChanged.
		addlist();
		listener();
		initviewdata();
		getDefaultAdress();// 获取当前用户的默认地址
	}

	/**
	 * 初始化控件的默认值
	 */
	private void initviewdata() {
		replacescreen_textShipping.setText("更换滤网");
		replacescreen_textTime.setVisibility(View.VISIBLE);
		btnConfirm.setText("下一步");
		// An empty cat_name shows the prompt text; carbrandBean lives in CDApplication, so an
		// earlier choice is still shown when this screen reopens.
		replacescreen_brand_car_tv.setText(CDApplication.carbrandBean.getCat_name().equals("")?"请选择品牌/车型":CDApplication.carbrandBean.getCat_name());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 初始化list
	 */
	private void addlist() {
		// The adapter gets the same list object, so edits to list appear after
		// notifyDataSetChanged.
		adapter = new ReplaceScreenListViewAdapter(this, list);
		listAddress.setAdapter(adapter);
	}
	/**
	 * functionname 初始监听器的方法 void
	 */
	private void listener() {
		replacescreen_addrcontent_ly.setOnClickListener(this);
		replacescreen_brand_ly.setOnClickListener(this);
		replacescreen_cat_ly.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
		listAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long arg3) {
				Intent i = new Intent();
				i.setClass(ReplaceScreenActivity.this,
						ShippingAddressActivity.class);
				i.putExtra("ischose", true);
				// Request code 100 is used; inside this class a chosen address is read back in
				// onNewIntent.
				startActivityForResult(i, 100);
			}
		});
	}
	@Override
	protected void onNewIntent(Intent intent) {
		CDLogger.e("ReplaceScreenActivity", "onNewIntent" + intent);
		
		// addressBean is checked first, so if both extras arrive only the address is applied.
		if (intent.getExtras() != null) {
			if (intent.getExtras().containsKey("addressBean")) {
				ShippingBean shippingBean = (ShippingBean) intent.getExtras().getSerializable(
						"addressBean");
				list.clear();
				list.add(shippingBean);
				adapter.notifyDataSetChanged();
			}else
				if (intent.getExtras().containsKey("carbean")) {
					// Replaces the shared brand or model object that the Next check and the label
					// both read.
					CDApplication.carbrandBean = (CarbrandBean) intent.getExtras().getSerializable("carbean");
					replacescreen_brand_car_tv.setText(CDApplication.carbrandBean.getCat_name().equals("")?"请选择品牌/车型":CDApplication.carbrandBean.getCat_name());
				}
		}
		super.onNewIntent(intent);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.replacescreen_btnBack:
			finish();
			Intent intent = new Intent(context, DeviceDetailActivity.class);
			startActivity(intent);
			break;
		case R.id.replacescreen_brand_ly:
			// Opens CarBrand with resulttype 1 and request code 200.
			startActivityForResult(new Intent(context, CarBrand.class).putExtra("resulttype", 1), 200);
			break;
		case R.id.replacescreen_addrcontent_ly://设置地址
			startActivity(new Intent(context, CreatingAddressActivity.class));
			break;
		case R.id.replacescreen_btnConfirm:// 下一步
			// An id of 0 means no real address; e.g. a non-200 reply without addr_id builds an
			// entry with id 0 because optInt returns 0, so Next is blocked.
			if (list.isEmpty() || list.get(0).getAddId() == 0) {
				ToastUtil.showShort(context, "快去设置一个默认收获地址吧~");
			}else {
				// A brand id of "0" is treated as no car model chosen.
				if (!CDApplication.carbrandBean.getBrand_id().equals("0")) {
					Intent intent2 = new Intent(context, ConformReplaceActivity.class).putExtra("adressbean", list.get(0));
					
					startActivity(intent2);
				}else {
					ToastUtil.showShort(context, "快去选择一个车型吧~");
				}
			}
			break;

		default:
			break;
		}
	}
	/**
	 * 获取当前用户默认地址
	 */
	void getDefaultAdress() {
		CDRequest request = new CDRequest();
		RequestParams params = new RequestParams();
		// The member id is turned into a string by appending "".
		params.put("member_id", CDApplication.userInfo.getUserId() + "");
		request.setData(params);
		doCommand(R.string.getdefaultaddresscommand, request,
				new CDIResponseListener() {
			
			@Override
			public void onSuccess(CDResponse response) {
				parseDefaultAddress(response.getData().toString());
				hideProgress();
				CDLogger.e(ReplaceScreenActivity.this, response.getData().toString());
			}
			
			@Override
			public void onStart() {
				CDLogger.e(ReplaceScreenActivity.this, "//////onStart");
			}
			
			@Override
			public void onRuning(CDResponse response) {
				CDLogger.e(ReplaceScreenActivity.this, "/////onRuning" + response.getData().toString());
			}
			
			@Override
			public void onFinish() {
				CDLogger.e(ReplaceScreenActivity.this, "////finish");
			}
			
			@Override
			public void onFailure(CDResponse response) {
				CDLogger.e(ReplaceScreenActivity.this, "////onFailure" + response.getData());
				ToastUtil.showShort(context, FailureToast);
						hideProgress();
			}
		});
	}
	/**
	 * 用户默认地址 解析
	 * 
	 * @param data
	 */
	void parseDefaultAddress(String data) {
		try {
			JSONObject jSONObject = new JSONObject(data);
			int code = jSONObject.optInt("code");
			// Code 200 reads the fields from the nested "date" object and blanks missing values;
			// any other code builds a placeholder from top-level keys, filling gaps with the
			// unknown text.
			if (code == 200) {// 有默认地址
				list.clear();
				listAddress.setVisibility(View.VISIBLE);
				// Both branches make the address-creation row non-clickable and show the list.
				replacescreen_addrcontent_ly.setClickable(false);
				JSONObject dataobj = jSONObject.optJSONObject("date");
				
				ShippingBean sbean = new ShippingBean();
				sbean.setAddId(dataobj.optInt("addr_id"));// 收货地址Id
				sbean.setShippingName(emptyIfNull(dataobj.optString("name")));// 收货地址人
				sbean.setShippingPhone(emptyIfNull(dataobj.optString("mobile")));// 收货电话
				sbean.setShippingCity(emptyIfNull(dataobj.optString("area")));// 收货城市
				sbean.setShippingAddress(emptyIfNull(dataobj.optString("addr")));// 详细地址
				sbean.setShippingPostal(emptyIfNull(dataobj.optString("zip")));// 收货邮编
				sbean.setDef_addr(dataobj.optInt("def_addr"));//是否是默认地址
				list.add(sbean);
				adapter.notifyDataSetChanged();
			} else {// 没有默认地址
				list.clear();
				listAddress.setVisibility(View.VISIBLE);
				replacescreen_addrcontent_ly.setClickable(false);
				ShippingBean sbean = new ShippingBean();
				sbean.setAddId(jSONObject.optInt("addr_id"));// 收货地址Id
				sbean.setShippingName(unknownIfNull(jSONObject.optString("name")));// 收货地址人
				sbean.setShippingPhone(unknownIfNull(jSONObject.optString("mobile")));// 收货电话
				sbean.setShippingCity(unknownIfNull(jSONObject.optString("addr")));// 收货城市
				sbean.setShippingAddress(unknownIfNull(jSONObject.optString("area")));// 详细地址
				sbean.setShippingPostal(unknownIfNull(jSONObject.optString("zip")));// 收货邮编
				list.add(sbean);
				adapter.notifyDataSetChanged();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * optString turns a JSON null into the text "null", so that text and "" both become an empty
	 * string. unknownIfNull maps them to "未知" instead.
	 */
	private static String emptyIfNull(String string) {
		if (string.equals("") || string.equals("null")) {
			return "";
		} else {
			return string;
		}
	}
	/**
	 * Same test as emptyIfNull but fills gaps with the unknown text instead of blank.
	 */
	private static String unknownIfNull(String string) {
		if (string.equals("") || string.equals("null")) {
			return "未知";
		} else {
			return string;
		}
	}
}
