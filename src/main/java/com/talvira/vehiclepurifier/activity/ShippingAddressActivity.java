/*
 * Shipping-address manager that fetches the member's addresses from the server into a list shared
 * with ShippingListViewAdapter and shows them in a ListView with swipeable rows. Deleting goes
 * from the adapter's callback to a server delete command, while the add button and row taps open
 * create or modify screens. Their RESULT_OK replies carry an is_create or is_new flag, and a true
 * flag reloads everything through addlist. When the launching intent has the "ischose" extra set,
 * tapping a row instead hands the chosen address to ReplaceScreenActivity and returns it as this
 * activity's result.
 */
package com.talvira.vehiclepurifier.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.lib.mvc.common.CDIResponseListener;
import com.talvira.lib.mvc.common.CDRequest;
import com.talvira.lib.mvc.common.CDResponse;
import com.talvira.lib.util.CDLogger;
import com.talvira.lib.util.http.RequestParams;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.adapter.ShippingListViewAdapter;
import com.talvira.vehiclepurifier.entity.ShippingBean;
import com.talvira.vehiclepurifier.entity.ShippingBeanCommand;
import com.talvira.vehiclepurifier.fragment.SwipeLayout;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.tool.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收货地址的管理
 * 
 */

public class ShippingAddressActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Rebuilt on every addlist call over the same list object; the server success handlers call
	 * notifyDataSetChanged on it.
	 */
	private ShippingListViewAdapter adapter;

	// 返回按钮
	@CDInjectView(id = R.id.shipping_btnBack)
	private RelativeLayout shipping_btnBack;

	// 显示的列表对象
	@CDInjectView(id = R.id.shipping_listAddress)
	private ListView listAddress;

	// 添加地址的按钮
	@CDInjectView(id = R.id.relativeAddress)
	private RelativeLayout relativeAddress;
	/**
	 * Last swipe row reported by the adapter's CloseSwipe callback; the list's touch listener
	 * closes it.
	 */
	private SwipeLayout slayout = null;

	// 存储所有的收货地址列表
	private List<ShippingBean> list = new ArrayList<ShippingBean>();

	// 修改地址页面的请求码
	private final int REQUEST_MODIFY = 100;
	
	// 新增地址页面的请求码
	private final int REQUEST_CREATE = 101;

	private Context context = this;

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		listener();
		addlist();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Called once at start and again whenever a child screen reports a change; each call clears
	 * the list, starts the fetch, makes a new adapter and registers the swipe, touch and delete
	 * listeners again.
	 */
	private void addlist() {
		list.clear();
		sendShippingAddress();

		adapter = new ShippingListViewAdapter(this, list);
		adapter.setSwipeCloses(new ShippingListViewAdapter.CloseSwipe() {

			@Override
			public void closeswipe(SwipeLayout layout) {
				slayout = layout;
			}
		});
		// 点击时关闭开关
		listAddress.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// If a swiped row is known it is closed and true is returned, which consumes the
				// touch; otherwise false lets the list scroll and handle item clicks.
				boolean isconfirm = false;
				if (slayout != null) {
					slayout.close();
					isconfirm = true;
				}
				return isconfirm;
			}
		});

		// 删除
		adapter.setdeleteListener(new ShippingListViewAdapter.deleteListener() {

			@Override
			public void delete(final String address_id) {
				// 删除地址操作
				DeleteShippingAddress(address_id);
			}
		});
		listAddress.setAdapter(adapter);
	}

	/**
	 * 给列表中添加元素
	 */
	private void sendShippingAddress() {
		list.clear();
		CDRequest request = new CDRequest();
		ShippingBeanCommand shippingBeanCommand = new ShippingBeanCommand();
		// The fetch request carries only the member ID taken from CDApplication.userInfo.
		shippingBeanCommand.setMemberID(CDApplication.userInfo.getUserId());
		request.setData(shippingBeanCommand);
		doCommand(R.string.shippingaddresscommand, request,
				new CDIResponseListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(CDResponse response) {
						try {
							JSONObject jsonobject = new JSONObject(response
									.getData().toString());
							// optInt gives 0 for a missing code, and msg is toasted for every
							// reply that parses; only code 200 fills the list, while 400 and any
							// other code do nothing more.
							int code = jsonobject.optInt("code");
							String msg = jsonobject.optString("msg");
							ToastUtil.showShort(context, msg);
							if (code == 400) {
							} else if (code == 200) {
								// The address array is read from the key "date"; text fields pass
								// through isnull and the ids default to 0 when absent.
								JSONArray date = jsonobject.getJSONArray("date");
								int arraycount = date.length();
								int i;
								for (i = 0; i < arraycount; i++) {
									JSONObject jsonob = date.getJSONObject(i);
									ShippingBean shb = new ShippingBean(
											isnull(jsonob.optString("name")),
											isnull(jsonob.optString("mobile")),
											isnull(jsonob.optString("area")),
											isnull(jsonob.optString("addr")),
											isnull(jsonob.optString("zip")),
											jsonob.optInt("addr_id"),
											jsonob.optInt("def_addr"));
									shb.setArea_id(jsonob.optInt("area_id"));
									CDLogger.i(ShippingAddressActivity.this, "是否是默认的地址："+shb.getDef_addr());
									list.add(shb);
								}
								// The adapter is refreshed once, after all rows have been added.
								adapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Reached after a JSON error too, because the catch only prints the trace,
						// so the progress indicator is always hidden.
						hideProgress();
					}

					@Override
					public void onRuning(CDResponse response) {
					}

					@Override
					public void onFinish() {
					}

					@Override
					public void onFailure(CDResponse response) {
						ToastUtil.showShort(context, FailureToast);
						hideProgress();
					}
				}, true);
	}

	/**
	 * Maps both "" and the literal "null" to ""; optString yields "null" for a JSON null, so such
	 * a field becomes an empty string.
	 */
	private static String isnull(String st) {
		return (st.equals("") || st.equals("null")) ? "" : st;
	}

	/***
	 * 删除地址
	 * 
	 * @param address_id
	 */
	public void DeleteShippingAddress(final String address_id) {
		CDRequest request = new CDRequest();
		RequestParams params = new RequestParams();
		// Concatenating with "" turns the id and token into strings, so a null token is sent as
		// "null".
		params.put("member_id", "" + CDApplication.userInfo.getUserId());
		params.put("token", "" + CDApplication.userInfo.getToken());
		params.put("addr_id", address_id);
		request.setData(params);

		doCommand(R.string.deleteshippingaddresscommand, request,
				new CDIResponseListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(CDResponse response) {
						CDLogger.e(context, response.getData().toString());
						try {
							JSONObject jsonobject = new JSONObject(response
									.getData().toString());
							int code = jsonobject.optInt("code");
							String msg = jsonobject.optString("msg");
							// On code 200 the adapter is refreshed and msg is shown; any other
							// code just shows msg.
							if (code == 200) {
								adapter.notifyDataSetChanged();
								ToastUtil.showShort(context, msg);
							} else {
								ToastUtil.showShort(context, msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						hideProgress();
					}

					@Override
					public void onRuning(CDResponse response) {
					}

					@Override
					public void onFinish() {
					}

					@Override
					public void onFailure(CDResponse response) {
						ToastUtil.showShort(context, FailureToast);
						hideProgress();
					}

				}, true);
	}

	private void listener() {
		shipping_btnBack.setOnClickListener(this);
		relativeAddress.setOnClickListener(this);

		// 设置点击事件
		listAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {


			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (getIntent() != null) {
					Bundle bundle = getIntent().getExtras();
					// Chooser mode needs extras with "ischose" true; a missing bundle or key
					// counts as false.
					boolean ischese = bundle != null && bundle.getBoolean("ischose");
					if (ischese) {
						// The same intent carries the selected bean as "addressBean" both to start
						// ReplaceScreenActivity and as this activity's result before it finishes.
						Intent intent = new Intent(context,ReplaceScreenActivity.class);
						intent.putExtra("addressBean", list.get(position));
						startActivity(intent);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						Intent intent = new Intent();
						intent.setClass(ShippingAddressActivity.this,
								ModificationAddressActivity.class);
						intent.putExtra("userInfo",list.get(position));
						// The reply comes back under REQUEST_MODIFY and is read in onActivityResult as
						// "is_new".
						startActivityForResult(intent, REQUEST_MODIFY);
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK replies are acted on, and super is called only in that branch; for
		// example, the modify screen returning is_new=true leads to addlist fetching the list
		// again.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_MODIFY) {
				CDLogger.i(this, "121100");
				boolean isup = data.getBooleanExtra("is_new", false);
				if (isup) {
					addlist();
				}
			}else if(requestCode == REQUEST_CREATE){
				CDLogger.i(this, "121234");
				boolean isup = data.getBooleanExtra("is_create",false);
				if (isup) {
					addlist();
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}  else{
			CDLogger.i(this, "1212sf");
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// One handler serves both the back and add buttons and dispatches on the view id; any
		// other id is ignored.
		switch (v.getId()) {
			// 返回按钮
			case R.id.shipping_btnBack :
				finish();
				break;
			// 增加地址按钮
			case R.id.relativeAddress :
				intent = new Intent();
				intent.setClass(getApplicationContext(),CreatingAddressActivity.class);
				// The reply comes back under REQUEST_CREATE and is read as "is_create".
				startActivityForResult(intent, REQUEST_CREATE);
				break;
			default :
				break;
		}
	}

}
