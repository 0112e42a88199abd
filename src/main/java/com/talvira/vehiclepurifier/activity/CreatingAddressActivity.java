/*
 * Form screen that creates a shipping address: the user enters name, phone, zip and street, picks
 * province, city and district on three linked wheels in a bottom popup, then saves through
 * doCommand. Region names and codes live in static AppTool tables. If those are not yet filled,
 * initPopWindow fetches region JSON, caches it in preferences, fills the tables on a worker
 * thread, then posts message 17 so the main-thread handler fills the wheels. Each wheel change
 * resets the wheels below it to their first item and recomputes names and the region code.
 * Confirming the popup copies that code into number, which the save request parses as the area.
 */
package com.talvira.vehiclepurifier.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.lib.mvc.common.CDIResponseListener;
import com.talvira.lib.mvc.common.CDRequest;
import com.talvira.lib.mvc.common.CDResponse;
import com.talvira.lib.util.CDLogger;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.entity.CreateShippingBean;
import com.talvira.vehiclepurifier.entity.ProvinceModel;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.manager.HttpRequest;
import com.talvira.vehiclepurifier.manager.PreferenceManager;
import com.talvira.vehiclepurifier.tool.AppTool;
import com.talvira.vehiclepurifier.tool.InputMethodUtils;
import com.talvira.vehiclepurifier.tool.ToastUtil;
import com.talvira.vehiclepurifier.view.wheel.ArrayWheelAdapter;
import com.talvira.vehiclepurifier.view.wheel.OnWheelChangedListener;
import com.talvira.vehiclepurifier.view.wheel.WheelView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatingAddressActivity extends BaseActivity implements
		View.OnClickListener, OnWheelChangedListener {

	@CDInjectView(id = R.id.creatingaddress_btnBack)
	private RelativeLayout btnBack;
	@CDInjectView(id = R.id.creating_editName)
	private EditText editName;
	@CDInjectView(id = R.id.creatingaddress_editPhone)
	private EditText editPhone;
	@CDInjectView(id = R.id.creatingaddress_editCity)
	private TextView editCity;
	@CDInjectView(id = R.id.creatingaddress_editCode)
	private EditText editCode;
	@CDInjectView(id = R.id.creatingaddress_editAddress)
	private EditText editAddress;
	@CDInjectView(id = R.id.creatingaddress_imagecheck)
	private ImageView imagecheck;
	@CDInjectView(id = R.id.textSaveAddress)
	private Button textSaveAddress;
	@CDInjectView(id = R.id.createaddresscontent)
	private LinearLayout bodyContent;

	// 区域选择
	private WheelView mViewProvince;
	private WheelView mViewCity;
	private WheelView mViewDistrict;
	private TextView mAreaOK;
	private TextView mAreaNo;
	// 保存省、市、区
	protected String mCurrentProviceName;
	protected String mCurrentCityName;
	/**
	 * The district name and region code are recomputed by updatedistrict on every wheel change.
	 */
	protected String mCurrentDistrictName = "";
	protected String mCurrentZipCode = "";
	/**
	 * Stays null until the popup's OK button is pressed; cancelling keeps the previous value.
	 */
	private String number; // 用于获得地区编号

	private HttpRequest request;
	private List<ProvinceModel> mlist;
	/**
	 * Created on the activity's thread, so message 17 sent from the worker thread makes setUpData
	 * run on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 17) {
				setUpData(); // 开启加载城市列表
			}
		};
	};

	private PopupWindow windows; // 弹出框
	private int width;
	private int height;

	/**
	 * flag false pairs with defaultNum 1 and flag true with defaultNum 2; onClick toggles both
	 * together.
	 */
	private boolean flag = false;
	private int defaultNum = 1;

	private Context context = this;

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		// The screen size sizes the popup to full width and a third of the height.
		DisplayMetrics met = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(met);
		width = met.widthPixels;
		height = met.heightPixels;

		initPopWindow();

		listener();

	}

	private void listener() {
		bodyContent.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		imagecheck.setOnClickListener(this); // 选择按钮
		textSaveAddress.setOnClickListener(this);
		editCity.setOnClickListener(this);
	}

	// 发送收货地址
		private void sendShippingAddress() {
			// This local CDRequest hides the HttpRequest field of the same name inside this
			// method.
			CDRequest request = new CDRequest();
			CreateShippingBean createShippingBeanCommand = new CreateShippingBean();
			createShippingBeanCommand.setMemberID(
					CDApplication.userInfo.getUserId());
			CDLogger.i(this, CDApplication.userInfo.getUserId() +"");
			createShippingBeanCommand
					.setName(editName.getText().toString().trim());
			// Area 0 is sent when number is null or not numeric, because Integer.parseInt throws
			// NumberFormatException in both cases and the catch leaves the default.
			int areacode = 0;
			try {
				areacode = Integer.parseInt(number);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			createShippingBeanCommand.setArea(areacode);
			createShippingBeanCommand.setAddr(editAddress.getText().toString()
					.trim());
			createShippingBeanCommand.setMobile(editPhone.getText().toString()
					.trim());
			createShippingBeanCommand.setZip(editCode.getText().toString()
					.trim());
			createShippingBeanCommand.setToken(CDApplication.userInfo.getToken());
			createShippingBeanCommand.setDefaultAddress(defaultNum);

			request.setData(createShippingBeanCommand);
			doCommand(R.string.createshippingaddresscommand, request,
					new CDIResponseListener() {

						@Override
						public void onStart() {

						}

						@Override
						public void onSuccess(CDResponse response) {
							JSONObject json_data;
							try {
								json_data = new JSONObject(response.getData()
										.toString());
								// optInt yields 0 for a missing code and optString yields an empty
								// message, so neither branch runs and the screen stays open.
								int code = json_data.optInt("code");
								String msg = json_data.optString("msg");
								// Code 200 closes the screen. Code 400 shows the server's message;
								// every code then falls through to hideProgress.
								if (code == 400) {
									ToastUtil.showShort(context, msg);
								}
								if (code == 200) {
									CreatingAddressActivity.this.finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// Runs after any JSON parse error as well, so the progress display is
							// always cleared on success.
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
							ToastUtil.showShort(context,
									FailureToast);
							hideProgress();
						}
					}, true);
		}

	// 显示窗口
	private void initPopWindow() {

		View view = LayoutInflater.from(context).inflate(
				R.layout.cities_layout, null);
		// The fourth argument makes the popup focusable, and with outside touch enabled a tap
		// outside closes it.
		windows = new PopupWindow(view, width, height / 3, true);
		windows.setTouchable(true);
		windows.setOutsideTouchable(true);
		setUpViews(view);
		setUpListener();
		// Tables with more than two provinces count as already loaded and are reused; anything
		// else triggers a fetch.
		if (AppTool.mProvinceDatas != null
				&& AppTool.mProvinceDatas.length > 2) { // 加载过
			setUpData();
		} else {
			request = HttpRequest.getInstance(context,
					"Welcome");
			request.Get("https://203.0.113.10/api.php?r=api/address/region", null,
					new HttpRequest.Http_Get() {

						@Override
						public void onResponse(String response) {
							try {
								// If parsing throws, nothing is cached and mlist keeps its
								// previous value, which the worker thread still passes to
								// initdata.
								mlist = AppTool.ParserCityJson(response);
								PreferenceManager.getInstance(CreatingAddressActivity.this.context).setAddressJSON(response);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Table building runs off the main thread; the handler message brings
							// the wheel setup back to the UI thread.
							new Thread(new Runnable() {

								@Override
								public void run() {
									AppTool.initdata(mlist);
									handler.sendEmptyMessage(17);
								}
							}).start();

						}

						@Override
						public void onErrorResponse(VolleyError error) {

						}// 网络请求中，不提醒错误

					}, false);
		}

	}

	/**
	 * 获取控件
	 * 
	 * @param view
	 */
	private void setUpViews(View view) {
		mViewProvince = (WheelView) view.findViewById(R.id.id_province);
		mViewCity = (WheelView) view.findViewById(R.id.id_city);
		mViewDistrict = (WheelView) view.findViewById(R.id.id_district);
		mAreaOK = (TextView) view.findViewById(R.id.tv_ok);
		mAreaNo = (TextView) view.findViewById(R.id.tv_quxiao);

	}

	/**
	 * 设置监听器
	 */
	private void setUpListener() {
		// 添加change事件
		mViewProvince.addChangingListener(this);
		// 添加change事件
		mViewCity.addChangingListener(this);
		// 添加change事件
		mViewDistrict.addChangingListener(this);
		mAreaOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The field shows city and district joined by a dash, e.g. city "A" and district
				// "B" give "A-B"; a city without districts gives "A-".
				editCity.setText(mCurrentCityName + "-" + mCurrentDistrictName); // 刷新地址
				number = mCurrentZipCode;
				windows.dismiss();
			}
		});

		mAreaNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (windows != null) {
					windows.dismiss(); // 关闭面板
				}
			}
		});
	}

	/**
	 * 根据当前的区，更新区名和邮编
	 */
	private void updatedistrict() {
		// pCurrent indexes the array that updateAreas gave the district wheel's adapter for this
		// city.
		int pCurrent = mViewDistrict.getCurrentItem();
		// A city without districts, or without an entry, clears the district name and takes the
		// city's own code.
		String[] districts = AppTool.mDistrictDatasMap.get(mCurrentCityName);
		if (districts != null && districts.length != 0) { // 排除西藏那些个没有区的地区
			mCurrentDistrictName = districts[pCurrent];
			// The code key is the city name directly followed by the district name, e.g. "X" and
			// "Y" look up "XY".
			mCurrentZipCode = AppTool.mZipcodeDatasMap.get(mCurrentCityName
					+ mCurrentDistrictName);
		} else {
			mCurrentDistrictName = "";
			mCurrentZipCode = AppTool.mZipcodeDatasMap.get(mCurrentCityName);
		}
	}

	/**
	 * 根据当前的市，更新区WheelView的信息
	 */
	private void updateAreas() {
		int pCurrent = mViewCity.getCurrentItem();
		// A province without cities shows the blank placeholder and has no city name.
		String[] cities = AppTool.mCitisDatasMap.get(mCurrentProviceName);
		// An index past the end of the list, or a province with no entry, yields an empty city
		// name.
		mCurrentCityName = cities != null && pCurrent < cities.length ? cities[pCurrent] : "";
		String[] areas = AppTool.mDistrictDatasMap.get(mCurrentCityName);

		if (areas == null) {
			// A one-row blank list keeps the wheel usable; updatedistrict then takes the else
			// branch unless the map holds an entry for the city name.
			areas = new String[] { "" };
		}
		mViewDistrict.setViewAdapter(new ArrayWheelAdapter<String>(this, areas));
		mViewDistrict.setCurrentItem(0);
		updatedistrict();
	}

	/**
	 * 根据当前的省，更新市WheelView的信息
	 */
	private void updateCities() {
		int pCurrent = mViewProvince.getCurrentItem();
		// The province wheel's position indexes mProvinceDatas directly, matching the adapter
		// built in setUpData.
		mCurrentProviceName = AppTool.mProvinceDatas[pCurrent];
		String[] cities = AppTool.mCitisDatasMap.get(mCurrentProviceName);
		if (cities == null) {
			cities = new String[] { "" };
		}
		mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
		// The city wheel is reset to its first item before updateAreas reads its position, so a
		// province change always selects the first city.
		mViewCity.setCurrentItem(0);
		updateAreas();
	}

	/**
	 * 加载数据
	 */
	private void setUpData() {

		mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(context,
				AppTool.mProvinceDatas));
		// 设置可见条目数量
		mViewProvince.setVisibleItems(7);
		mViewCity.setVisibleItems(7);
		mViewDistrict.setVisibleItems(7);
		updateCities();
		updateAreas();

	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// The wheel is matched by identity, so each wheel refreshes only the levels below it.
		if (wheel == mViewProvince) {
			updateCities();
		} else if (wheel == mViewCity) {
			updateAreas();
		} else if (wheel == mViewDistrict) {
			updatedistrict();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.createaddresscontent:
			InputMethodUtils.hide(CreatingAddressActivity.this);
			break;
		case R.id.creatingaddress_btnBack:
			CreatingAddressActivity.this.finish();
			break;
		case R.id.creatingaddress_imagecheck:
			// The first tap clears the check and sends 2 as the default flag; the next tap
			// restores 1.
			if (!flag) {
				imagecheck.setImageResource(R.drawable.check_no);
				defaultNum = 2;
				flag = true;
			} else {
				defaultNum = 1;
				imagecheck.setImageResource(R.drawable.ischecked);
				flag = false;
			}
			break;
		case R.id.textSaveAddress: // 保存地址
		{
			// Checks run in order and stop at the first failure; lengths include spaces, while
			// sendShippingAddress sends trimmed text.
			if (editName.getText().toString().length() < 2) {
				ToastUtil.showLong(context, "姓名最少输入2位");
				return;
			}

			if (editCode.getText().toString().length() != 6) {
				ToastUtil.showLong(context, "请输入6位邮编");
				return;
			}

			if (editPhone.getText().toString().length() < 7) {
				ToastUtil.showLong(context, "请输入7位以上电话号");
				return;
			}

			if (editAddress.getText().toString().length() < 5) {
				ToastUtil.showLong(context, "地址不得少于5个字");
				return;
			}
			// The result is set before the request, so it is returned whenever the screen later
			// closes, including by the back button after a failed save.
			Intent intent = new Intent();
			intent.putExtra("is_create", true);
			setResult(RESULT_OK, intent);
			sendShippingAddress();
		}
			break;
		case R.id.creatingaddress_editCity: // 下拉
			// Any exception from hiding the keyboard is caught so the popup still opens.
			try {
				InputMethodUtils.hide(context);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// The tapped view only supplies the window; the popup is placed at the bottom of the
			// screen.
			windows.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			break;
		default:
			break;
		}
	}
}
