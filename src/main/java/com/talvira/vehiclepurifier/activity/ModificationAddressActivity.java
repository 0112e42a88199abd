/*
 * Edits an existing shipping address, received as the ShippingBean extra "userInfo". It fills the
 * form, lets the user pick a region from three linked wheels in a bottom popup, and posts the
 * changes with the update-address command. Region data comes from static arrays and maps in
 * AppTool. When those are not loaded, the region list is fetched, parsed and saved to preferences,
 * then turned into the maps on a worker thread, and handler builds the wheels on the main thread.
 * Choosing a province refills the city wheel, choosing a city refills the district wheel, and each
 * step updates the current names and the code that becomes the "area" parameter.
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
import com.talvira.lib.util.http.RequestParams;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.entity.ProvinceModel;
import com.talvira.vehiclepurifier.entity.ShippingBean;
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

/**
 * 
 * @Description: <收获地址修改页面，新增页面不放在一块放>
 */

public class ModificationAddressActivity extends BaseActivity implements
		View.OnClickListener, OnWheelChangedListener {

	/** 返回按钮 **/
	@CDInjectView(id = R.id.modifation_btnBack)
	private RelativeLayout btnBack;
	/** 保存按钮 **/
	@CDInjectView(id = R.id.modification_textSave)
	private Button textSave;
	/** 姓名 **/
	@CDInjectView(id = R.id.modification_editName)
	private EditText editName;
	/** 写入地区 **/
	@CDInjectView(id = R.id.modification_editCity)
	private TextView editCity;
	/** 邮编 **/
	@CDInjectView(id = R.id.modification_editCode)
	private EditText editCode;
	/** 手机 **/
	@CDInjectView(id = R.id.modification_editPhone)
	private EditText editPhone;
	/** 填写收货地址 **/
	@CDInjectView(id = R.id.modification_editAddress)
	private EditText editAddress;
	/** 默认选择 **/
	@CDInjectView(id = R.id.modification_imagecheck)
	private ImageView imagecheck;
	/** 父控件 **/
	@CDInjectView(id = R.id.modificationcontent)
	private LinearLayout layoutcontent;

	/** 选中标志 默认没选中 **/

	private boolean flag = false;
	/** 标志变量 **/
	private int defaultNum;

	/**
	 * Used only for fetching the region list when AppTool has no province data.
	 */
	private HttpRequest request;

	private Context context = ModificationAddressActivity.this;

	/**
	 * Province models parsed from the region response, then handed to AppTool.initdata on a worker
	 * thread.
	 */
	private List<ProvinceModel> mlist;

	/**
	 * Region picker, created once in initPopWindow and shown each time the city field is tapped.
	 */
	private PopupWindow windows;

	protected String mCurrentProviceName;

	protected String mCurrentCityName;

	protected String mCurrentDistrictName = "";

	/**
	 * Parsed into number when the picker is confirmed.
	 */
	protected String mCurrentZipCode = "";

	private WheelView mViewCity;

	private WheelView mViewDistrict;

	/** 提交的地址保存 **/
	private int number;

	private WheelView mViewProvince;

	private TextView mAreaNo;

	private TextView mAreaOK;

	/**
	 * Screen size in pixels. The popup spans the full width and a third of the height; for
	 * example, a 1080×1920 screen gives a 1080×640 popup.
	 */
	private int width;

	private int height;

	private ShippingBean shippingAddress;

	/**
	 * Message 0x11 comes from the worker thread after AppTool.initdata. setUpData touches views,
	 * so it has to run here on the main thread rather than on the worker.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0x11) {
				// 设置地址
				setUpData();
			}
		};
	};

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();

		// Screen metrics must be read before initPopWindow, which sizes the popup from them.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels; // 屏幕宽度（像素）
		height = metric.heightPixels; // 屏幕高度（像素）

		shippingAddress = (ShippingBean) getIntent().getSerializableExtra("userInfo");
		// shippingAddress is used at once, so starting this activity without the "userInfo" extra
		// throws NullPointerException here.
		CDLogger.e(this, "" + shippingAddress.getDef_addr());
		setDate();

		initPopWindow();

		listener();

	}

	private void listener() {
		btnBack.setOnClickListener(this);
		imagecheck.setOnClickListener(this);
		textSave.setOnClickListener(this);
		editCity.setOnClickListener(this);
		layoutcontent.setOnClickListener(this);
	}

	private void setDate() {
		editName.setText(shippingAddress.getShippingName());
		editPhone.setText(shippingAddress.getShippingPhone());
		editCity.setText(shippingAddress.getShippingCity());
		editAddress.setText(shippingAddress.getShippingAddress());
		editCode.setText(shippingAddress.getShippingPostal());
		// number is sent as the "area" parameter. Until a region is confirmed in the picker it
		// holds the address's own area code.
		number = shippingAddress.getArea_id();

		// A def_addr of 1 marks the address as default and starts the check image as checked.
		if (shippingAddress.getDef_addr() == 1) {
			imagecheck.setImageResource(R.drawable.ischecked);
			flag = true;
		} else {
			flag = false;
			imagecheck.setImageResource(R.drawable.check_no);
		}
	}

	/**
	 * Sends the user's id and token, the address id, the trimmed form text, number and defaultNum.
	 * A reply code of 200 shows its message and finishes; 400 shows its message and stays. Any
	 * other code only hides the progress. A JSON parse error is printed and progress is still
	 * hidden. A failed request shows FailureToast.
	 */
	private void UpdateAddress() {
		CDRequest request = new CDRequest();
		RequestParams params = new RequestParams();
		params.put("member_id", "" + CDApplication.userInfo.getUserId());
		params.put("token", "" + CDApplication.userInfo.getToken());
		params.put("addr_id", "" + shippingAddress.getAddId());
		params.put("name", "" + editName.getText().toString().trim());
		params.put("area", "" + number);
		params.put("addr", "" + editAddress.getText().toString().trim());
		params.put("mobile", "" + editPhone.getText().toString().trim());
		params.put("zip", "" + editCode.getText().toString().trim());
		params.put("default", "" + defaultNum);
		// defaultNum is 1 after the check is tapped on and 2 after it is tapped off.
		request.setData(params);
		CDLogger.e(this, "修改地址" + shippingAddress.getAddId());
		doCommand(R.string.updateshippingaddresscommand, request,
				new CDIResponseListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(CDResponse response) {
						try {
							JSONObject object = new JSONObject(response
									.getData().toString());
							int code = object.optInt("code");
							String msg = object.optString("msg");
							if (code == 400) {
								ToastUtil.showLong(context, msg);
							} else if (code == 200) {
								ToastUtil.showLong(context, msg);
								finish();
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

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// Tapping the blank background hides the keyboard. Any error from that is ignored.
		case R.id.modificationcontent:
			try {
				InputMethodUtils.hide(this);
			} catch (Exception e) {

			}
			break;
		case R.id.modifation_btnBack:
			finish();
			break;
		// Checks run in order and stop at the first failure, so one toast shows at a time. The
		// name needs at least 2 characters, the zip exactly 6, the phone at least 7 and the
		// address at least 5. Lengths are measured on untrimmed text.
		case R.id.modification_textSave:
			if (editName.getText().toString().length() < 2) {
				ToastUtil.showLong(context, "姓名最少输入2位");
			} else if (editCode.getText().toString().length() != 6) {
				ToastUtil.showLong(context, "请输入6位邮编");
			} else if (editPhone.getText().toString().length() < 7) {
				ToastUtil.showLong(context, "请输入7位以上电话号");
			} else if (editAddress.getText().toString().length() < 5) {
				ToastUtil.showLong(context, "地址不得少于5个字");
			} else {
				// The result, with is_new set to true, is set before the request is sent. The
				// caller receives it whenever this activity finishes.
				intent = new Intent();
				intent.putExtra("is_new", true);
				setResult(RESULT_OK, intent);
				CDLogger.i(this, "12121-1");
				UpdateAddress();
			}
			break;
		case R.id.modification_editCity:
			try {
				InputMethodUtils.hide(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The popup is anchored to the bottom of the window, and the keyboard is hidden both
			// before and after it is shown.
			windows.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			try {
				InputMethodUtils.hide(this);
			} catch (Exception e) {

			}
			break;
		case R.id.modification_imagecheck:
			// Each tap flips flag, the image and defaultNum together.
			if (!flag) {
				imagecheck.setImageResource(R.drawable.ischecked);
				flag = true;
				defaultNum = 1;
			} else {
				imagecheck.setImageResource(R.drawable.check_no);
				flag = false;
				defaultNum = 2;
			}
			break;
		default:
			break;
		}
	}

	private void initPopWindow() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.cities_layout, null);
		// The fourth argument makes the popup focusable, so it takes key and touch focus while
		// shown.
		windows = new PopupWindow(view, width, height / 3, true);
		// 设置 PopupWindow 可触摸
		windows.setTouchable(true);
		// 设置 允许外触摸
		windows.setOutsideTouchable(true);

		setUpViews(view);
		setUpListener();

		// 解析省市区urls
		if (AppTool.mProvinceDatas != null && AppTool.mProvinceDatas.length > 2) {
			setUpData();
		} else {
			request = HttpRequest.getInstance(context, "Welcome");
			request.Get("https://203.0.113.10/api.php?r=api/address/region", null, new HttpRequest.Http_Get() {

				@Override
				public void onResponse(String response) {
					try {
						// If parsing throws, the error is printed and the thread below still
						// starts with whatever mlist already holds.
						mlist = AppTool.ParserCityJson(response);
						PreferenceManager.getInstance(context)
								.setAddressJSON(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// 调用线程
					new Thread(new Runnable() {

						@Override
						public void run() {
							// 解析地址
							AppTool.initdata(mlist);
							handler.sendEmptyMessage(0x11);
						}
					}).start();
				}

				@Override
				public void onErrorResponse(VolleyError error) {
				}
			}, false);
		}

	}

	/**
	 * 初始化控件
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
	 * 初始化监听器
	 */
	private void setUpListener() {
		// All three wheels report to onChanged, which refreshes only the levels below the wheel
		// that moved.
		mViewProvince.addChangingListener(this);
		mViewCity.addChangingListener(this);
		mViewDistrict.addChangingListener(this);
		mAreaOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The field shows "city-district"; for example, city A and district B give "A-B",
				// and a city with no district gives "A-". Integer.parseInt throws
				// NumberFormatException for a null or non-numeric code, which sets number to 0.
				editCity.setText(mCurrentCityName + "-"
						+ mCurrentDistrictName);
				try {
					number = Integer.parseInt(mCurrentZipCode);
				} catch (NumberFormatException e) {
					number = 0;
					e.printStackTrace();
				}
				windows.dismiss();
			}
		});

		mAreaNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (windows != null) {
					windows.dismiss();
				}
			}
		});
	}

	/**
	 * 根据当前选中的区，更新区名和邮编
	 */
	private void updatedistrict() {
		// Indexes the district list of the current city. Codes for districts are keyed by city
		// name followed by district name; for example, city X and district Y give the key "XY".
		int pCurrent = mViewDistrict.getCurrentItem();
		String[] districts = AppTool.mDistrictDatasMap.get(mCurrentCityName);
		if (districts != null && districts.length != 0) {
			mCurrentDistrictName = districts[pCurrent];
			mCurrentZipCode = AppTool.mZipcodeDatasMap.get(mCurrentCityName
					+ mCurrentDistrictName);
		} else {
			// A city without districts clears the district name and takes the city's own code.
			mCurrentDistrictName = "";
			mCurrentZipCode = AppTool.mZipcodeDatasMap.get(mCurrentCityName);
		}
	}

	/**
	 * 根据当前的市，更新区WheelView的信息
	 */
	private void updateAreas() {
		int pCurrent = mViewCity.getCurrentItem();
		// A province without cities shows the blank placeholder of updateCities and has no city
		// name.
		String[] cities = AppTool.mCitisDatasMap.get(mCurrentProviceName);
		mCurrentCityName = cities != null && pCurrent < cities.length ? cities[pCurrent] : "";
		String[] areas = AppTool.mDistrictDatasMap.get(mCurrentCityName);
		// The single empty entry keeps the wheel from being empty. updatedistrict then finds no
		// districts, clears the district name and takes the city's own code.
		if (areas == null) {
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
		// The province wheel's index selects directly from AppTool.mProvinceDatas.
		int pCurrent = mViewProvince.getCurrentItem();
		mCurrentProviceName = AppTool.mProvinceDatas[pCurrent];
		String[] cities = AppTool.mCitisDatasMap.get(mCurrentProviceName);
		if (cities == null) {
			cities = new String[] { "" };
		}
		mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
		// Resetting the city to its first entry before cascading keeps the three wheels consistent
		// with each other.
		mViewCity.setCurrentItem(0);
		updateAreas();
	}

	/**
	 * 设置 省市区 数据 并 显示
	 */
	private void setUpData() {
		mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(context,
				AppTool.mProvinceDatas));
		// 可见条目数
		mViewProvince.setVisibleItems(7);
		mViewCity.setVisibleItems(7);
		mViewDistrict.setVisibleItems(7);
		// updateCities already ends by calling updateAreas, so the next line runs the same
		// district refresh a second time with the same result.
		updateCities();
		updateAreas();
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == mViewProvince) {
			updateCities();
		} else if (wheel == mViewCity) {
			updateAreas();
		} else if (wheel == mViewDistrict) {
			updatedistrict();
		}
	}
}
