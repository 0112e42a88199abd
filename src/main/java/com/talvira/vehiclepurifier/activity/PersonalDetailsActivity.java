/*
 * Lets the signed-in user view and edit their profile: nickname, sex, area and avatar. Setup
 * measures the screen, builds two bottom popups (a photo-source chooser and a
 * province/city/district wheel picker), wires the click handlers, then loads the current profile
 * from the server, falling back to cached CDApplication.userInfo if the request errors. Picker
 * data comes from AppTool's static tables; when they are not loaded yet, the region JSON is
 * fetched, parsed, cached in preferences and passed to AppTool.initdata on a worker thread, and
 * handler message 17 then fills the wheels. Edits live only in the views, countyCode and the
 * shared rps params until save, when ModifyUserInfo sends them and, on code 200, writes them to
 * userInfo and preferences.
 */
package com.talvira.vehiclepurifier.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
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
import com.talvira.vehiclepurifier.manager.HttpRequest;
import com.talvira.vehiclepurifier.manager.PreferenceManager;
import com.talvira.vehiclepurifier.tool.AppTool;
import com.talvira.vehiclepurifier.tool.InputMethodUtils;
import com.talvira.vehiclepurifier.tool.ToastUtil;
import com.talvira.vehiclepurifier.tool.UploadFileTools;
import com.talvira.vehiclepurifier.view.RoundImageView;
import com.talvira.vehiclepurifier.view.wheel.ArrayWheelAdapter;
import com.talvira.vehiclepurifier.view.wheel.OnWheelChangedListener;
import com.talvira.vehiclepurifier.view.wheel.WheelView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalDetailsActivity extends PictureHandlerActivity implements
		View.OnClickListener, OnWheelChangedListener {
	@CDInjectView(id = R.id.personaldetailes_btnBack)
	private RelativeLayout btnBack;

	/**
	 * The activity itself, used as the Context by dialogs, popups, toasts and the HTTP helpers
	 * from inside anonymous listeners.
	 */
	private Context context = this;

	@CDInjectView(id = R.id.RelativeHead)
	private RelativeLayout RelativeHead;
	@CDInjectView(id = R.id.imageHead)
	private RoundImageView imageHead;

	/**
	 * Photo-source popup, built in initCarmePopWindow and shown from the bottom when the avatar
	 * image is tapped.
	 */
	private PopupWindow camarewindow;
	@CDInjectView(id = R.id.myNickName)
	private RelativeLayout myNickName;
	@CDInjectView(id = R.id.my_Sex)
	private RelativeLayout my_Sex;
	@CDInjectView(id = R.id.personaldetails_phone_reallayout)
	private RelativeLayout personaldetails_phone_reallayout;
	@CDInjectView(id = R.id.my_Area)
	private RelativeLayout myArea;
	@CDInjectView(id = R.id.textNickName)
	private TextView textNickName;
	@CDInjectView(id = R.id.tSex)
	private TextView tSex;
	@CDInjectView(id = R.id.tArea)
	private TextView tArea;
	@CDInjectView(id = R.id.personaldetail_save_button)
	private Button saveBtn;
	@CDInjectView(id = R.id.personaldetails_phone_right)
	private TextView personaldetails_phone_right;

	/**
	 * Area picker popup holding the three wheels, built in initPopWindow and shown when the area
	 * row is tapped.
	 */
	private PopupWindow windows;
	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();

		// Both popups are sized from width and height, so these must be set before initPopWindow
		// and initCarmePopWindow; on a 1080x1920 screen each popup is 1080x640.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels;
		height = metric.heightPixels;
		initPopWindow();
		initCarmePopWindow();
		listener();

		// Called last so injected views and listeners exist; a successful reply overwrites the
		// nickname, sex, area and avatar views.
		getuserinfo();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void listener() {
		btnBack.setOnClickListener(this);
		RelativeHead.setOnClickListener(this);
		my_Sex.setOnClickListener(this);
		myNickName.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		// Each popup trigger also hides the soft keyboard so it does not cover the bottom popup.
		imageHead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				camarewindow.showAtLocation(imageHead, Gravity.BOTTOM, 0, 0);
				InputMethodUtils.hide(context);
			}
		});
		myArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				windows.showAtLocation(v, Gravity.BOTTOM, 0, 0);
				InputMethodUtils.hide(context);
			}
		});
		// The phone row opens ModifyPhone instead of editing in place.
		personaldetails_phone_reallayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(context,ModifyPhone.class));
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Handles the views registered with this; an id without a case here does nothing on click.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.personaldetailes_btnBack:
			finish();
			break;
		case R.id.personaldetail_save_button:
			ModifyUserInfo();
			break;
		case R.id.myNickName:
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("请输入昵称");
			
			View view = LayoutInflater.from(context).inflate(R.layout.nick_item, null);
			final EditText editNick = (EditText) view.findViewById(R.id.editNick);
			builder.setView(view);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Blank or whitespace-only input shows a toast and leaves textNickName
					// unchanged; otherwise the trimmed text is shown. Nothing is sent until the
					// save button is pressed.
					if(editNick.getText().toString().trim().equals("")){
						ToastUtil.showShort(context, "昵称不能为空");
					}else{
						dialog.dismiss();
						textNickName.setText(editNick.getText().toString().trim());
					}
					
					// The keyboard is hidden in both branches, and any exception from hiding is
					// ignored.
					try {
						InputMethodUtils.hide(context);
					} catch (Exception e) {
					}
					
				}
			});
			builder.setNegativeButton("取消", null);
			builder.create().show();
			break;
			
		case R.id.my_Sex:
			// The layout is set on the dialog's window after show(), and the option rows are
			// looked up after that. Each option closes the dialog and writes 男 or 女 into tSex,
			// which ModifyUserInfo turns into sex code 1 or 2.
			final Dialog myDialog = new Dialog(context);
			myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			myDialog.show();
			myDialog.getWindow().setContentView(R.layout.sex_item);
			final LinearLayout linearMan = (LinearLayout) myDialog
					.findViewById(R.id.linearMan);
			LinearLayout linearWomen = (LinearLayout) myDialog
					.findViewById(R.id.linearWomen);
			linearMan.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					myDialog.dismiss();
					tSex.setText("男");
				}
			});

			linearWomen.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					myDialog.dismiss();
					tSex.setText("女");
				}
			});

			break;
		}
	}

	private int width, height;

	/**
	 * Both choices start the inherited album or camera flow with no target image; the picked photo
	 * comes back through resultPhotoPath, which closes this popup.
	 */
	private void initCarmePopWindow() {
		View v = LayoutInflater.from(context).inflate(
				R.layout.carme_popwindow, null);
		camarewindow = new PopupWindow(v, width, height / 3, true);
		camarewindow.setTouchable(true);
		camarewindow.setOutsideTouchable(false);
		Button capop_cacel = (Button) v.findViewById(R.id.capop_cacel);
		Button capop_carmara_photo = (Button) v
				.findViewById(R.id.capop_carmara_photo);
		Button capop_carmara = (Button) v.findViewById(R.id.capop_carmara);
		capop_cacel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				camarewindow.dismiss();
			}
		});
		capop_carmara_photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startAlbum(null);
			}
		});
		capop_carmara.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startCamera(null);
			}
		});

	}

	/**
	 * Stays null until the user confirms an area in the picker; ModifyUserInfo sends it as area
	 * and only updates the stored area when it is non-null.
	 */
	private String countyCode;

	/**
	 * 初始化windows对象
	 */
	private void initPopWindow() {
		View view = LayoutInflater.from(context).inflate(R.layout.cities_layout, null);
		windows = new PopupWindow(view, width, height / 3, true);
		windows.setTouchable(true);
		windows.setOutsideTouchable(true);
		setUpViews(view);
		setUpListener();
		// Cached data is used only when more than two provinces are present; otherwise the region
		// list is downloaded. A parse failure is printed, and the raw response is cached with
		// setAddressJSON only when parsing succeeds.
		if(AppTool.mProvinceDatas!=null&&AppTool.mProvinceDatas.length>2){
			setUpData();
		}else{
			request = HttpRequest.getInstance(context, "Welcome");
			request.Get("https://203.0.113.10/api.php?r=api/address/region", null, new HttpRequest.Http_Get() {

				@Override
				public void onResponse(String response) {
				
					try {
						mlist=AppTool.ParserCityJson(response);
						PreferenceManager.getInstance(context).setAddressJSON(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// initdata runs off the UI thread; the wheels are touched only after message
					// 17 reaches the handler.
					new Thread(new Runnable() {

						@Override
						public void run() {
							AppTool.initdata(mlist);
							handler.sendEmptyMessage(17);
						}
					}).start();
				}
				
				@Override
				public void onErrorResponse(VolleyError arg0) {
					
				}
			}, false);	
		}
				
	}
	private HttpRequest request ;
	/**
	 * Created during field initialisation on the UI thread, so handleMessage and setUpData run
	 * there.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 17) {
				setUpData();
			}
		}
	};

	private List<ProvinceModel> mlist;
	
	private WheelView mViewProvince;
	private WheelView mViewCity;
	private WheelView mViewDistrict;
	private TextView mAreaOK;

	/**
	 * Must run before setUpListener, which attaches listeners to the views found here.
	 */
	private void setUpViews(View v) {
		mViewProvince = (WheelView) v.findViewById(R.id.id_province);
		mViewCity = (WheelView) v.findViewById(R.id.id_city);
		mViewDistrict = (WheelView) v.findViewById(R.id.id_district);
		mAreaOK = (TextView) v.findViewById(R.id.tv_ok);
		mAreaNo = (TextView) v.findViewById(R.id.tv_quxiao);
	}

	

	/**
	 * All three wheels report to onChanged, which keeps the lower wheels in step with the higher
	 * ones.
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
			public void onClick(View v) {
				
				// The label is city-district; for a city with no districts the district name is
				// empty, so "City" shows as "City-". The zip code picked by updatedistrict becomes
				// countyCode.
				tArea.setText(mCurrentCityName+"-"+mCurrentDistrictName);
				countyCode = mCurrentZipCode;
				windows.dismiss();
			}
		});
		mAreaNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (windows != null){
					windows.dismiss();
				}
				
			}
		});
	}

	protected String mCurrentProviceName;
	protected String mCurrentCityName;
	protected String mCurrentDistrictName = "";
	protected String mCurrentZipCode = "";
	private TextView mAreaNo;

	/**
	 * 更新地区选项卡
	 */
	private void updatedistrict() {
		// Looks up the current city's districts; with none, the zip is keyed by the city name
		// alone, otherwise by city plus district joined, so city "A" with district "B" uses key
		// "AB".
		int pCurrent = mViewDistrict.getCurrentItem();
		// 更新地域
		String[] districts = AppTool.mDistrictDatasMap.get(mCurrentCityName);
		if (districts == null || districts.length == 0) {
			// 没有区的市：区名清空，用市自己的编号
			mCurrentDistrictName = "";
			mCurrentZipCode = AppTool.mZipcodeDatasMap.get(mCurrentCityName);
		} else {
			mCurrentDistrictName = districts[pCurrent];
			mCurrentZipCode = AppTool.mZipcodeDatasMap.get(mCurrentCityName
					+ mCurrentDistrictName);

		}
	}

	/**
	 * 根据当前的市，更新区域WHEEL
	 */
	private void updateAreas() {
		// A missing city list or an out-of-range index gives an empty city name. A missing
		// district list becomes one blank entry so the wheel still has a row; the wheel is reset
		// to 0 before recomputing the district.
		int pCurrent = mViewCity.getCurrentItem();
		String[] cities = AppTool.mCitisDatasMap.get(mCurrentProviceName);
		mCurrentCityName = cities != null && pCurrent < cities.length ? cities[pCurrent] : "";
		String[] areas = AppTool.mDistrictDatasMap.get(mCurrentCityName);
		if (areas == null) {
			areas = new String[] { "" };
		}
		mViewDistrict.setViewAdapter(new ArrayWheelAdapter<String>(this, areas));
		mViewDistrict.setCurrentItem(0);
		updatedistrict();
	}

	/**
	 * 根据当前的省，更新市WHEEL
	 */
	private void updateCities() {
		// Reads the province at the wheel's index, rebuilds the city wheel at position 0 and
		// cascades to the district wheel through updateAreas.
		int pCurrent = mViewProvince.getCurrentItem();
		mCurrentProviceName = AppTool.mProvinceDatas[pCurrent];

		String[] cities = AppTool.mCitisDatasMap.get(mCurrentProviceName);
		if (cities == null) {
			cities = new String[] { "" };
		}

		mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
		mViewCity.setCurrentItem(0);
		updateAreas();
	}

	/**
	 * Fills the province wheel from AppTool.mProvinceDatas, shows 7 rows per wheel, and derives
	 * the initial city, district and zip from the first entries.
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

	/**
	 * A province change rebuilds cities and districts, a city change rebuilds districts, and a
	 * district change only recomputes the district name and zip code.
	 */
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
	
	
	/**
	 * Cropping is enabled for photos picked through the inherited album and camera flow.
	 */
	@Override
	protected Crop getCrop() {
		return new Crop().setCrop(true);
	}

	@Override
	protected String getCameraAbsolutePath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * Runs on the UI thread. It shows the new avatar, closes the photo popup, records the path in
	 * userInfo and stores the value UploadFileTools.byte2hex gives for the file in rps under
	 * "avatar", so the next save sends it.
	 */
	@Override
	protected void resultPhotoPath(ImageView image, final String photoPath) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				imageHead.setImageBitmap(UploadFileTools.Bytes2Bimap(photoPath));
				camarewindow.dismiss();
				CDApplication.userInfo.setImagePath(photoPath);
				rps.put("avatar", UploadFileTools.byte2hex(photoPath));
			}
		});
	}

	/**
	 * Set to 1 or 2 by ModifyUserInfo; it is 0 before the first save.
	 */
	private int sexcode;
	/**
	 * Kept for the life of the activity, so the avatar added by resultPhotoPath and the fields
	 * from earlier saves stay in it between attempts.
	 */
	RequestParams rps = new RequestParams();

	/**
	 * 修改会员信息
	 */
	public void ModifyUserInfo() {
		// Any sex text other than 男, including 未设置-style values, is sent as 2. The area sent is
		// countyCode, which is null if the picker was never confirmed.
		CDRequest request = new CDRequest();
		rps.put("member_id", "" + CDApplication.userInfo.getUserId());
		rps.put("token", "" + CDApplication.userInfo.getToken());
		rps.put("name", textNickName.getText().toString());
		if (tSex.getText().equals("男")) {
			rps.put("sex","1");
			sexcode = 1;
		} else {
			rps.put("sex","2");
			sexcode = 2;
		}
		rps.put("area", countyCode);
		request.setData(rps);
		doCommand(R.string.modifiedpersonDetailcommand, request,
				new CDIResponseListener() {
					@Override
					public void onSuccess(CDResponse response) {
						try {
							JSONObject jsonObject = new JSONObject(response.getData().toString());
							ToastUtil.showShort(context, jsonObject.optString("msg"));
							int code = jsonObject.optInt("code");
							CDLogger.e(PersonalDetailsActivity.this, 
									"code" + jsonObject.optInt("code"));
							// Only code 200 updates local state; otherwise the server's msg toast
							// is all the user sees. A non-empty avatar from data is stored, and a
							// missing data object is ignored by the inner catch. Then the
							// nickname, sex and, when an area was picked, the area text and code
							// are written to userInfo and preferences before finishing.
							if (code == 200) {
								try {
									String imagePath = jsonObject.getJSONObject("data").optString("avatar");
									if (!imagePath.equals("")) {
										CDApplication.userInfo.setAvatar(imagePath);
										PreferenceManager.getInstance(context).setMyHeadPath(imagePath);
									}
								} catch (Exception e) {
								}
								CDApplication.userInfo.setNickName(textNickName.getText().toString());
								PreferenceManager.getInstance(context).setMyNickName(textNickName.getText().toString());
								if (sexcode != 0) {
									CDApplication.userInfo.setUserSex(sexcode);
									PreferenceManager.getInstance(context).setMyUserSex(sexcode);
								}
								if (countyCode != null) {
									CDApplication.userInfo.setUserArea(tArea.getText().toString().trim());
									PreferenceManager.getInstance(context).setAddressData(tArea.getText().toString().trim());
									CDApplication.userInfo.setUserAreaCode(countyCode);
									PreferenceManager.getInstance(context).setAddressCode(countyCode);
								}
								CDApplication.canResume = true;
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Reached after a JSON error too, because that catch comes first, so the
						// progress indicator is always hidden on success callbacks.
						hideProgress();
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
						// FailureToast is inherited.
						ToastUtil.showShort(context, FailureToast);
						hideProgress();
					}
		
		}, true);
	}
	
	/**
	 * Fallback when the profile request errors: fills the views from cached userInfo. Any sex
	 * other than 1 shows 女, and a null area shows 未设置.
	 */
	private void initViewdata() {
			
		personaldetails_phone_right.setText(CDApplication.userInfo.getMemberName());
		if (CDApplication.userInfo.getUserSex() == 1) {
			tSex.setText("男");
		} else {
			tSex.setText("女");
		}
		textNickName.setText(CDApplication.userInfo.getNickName());
		if (CDApplication.userInfo.getUserArea() != null) {
			tArea.setText(CDApplication.userInfo.getUserArea());
		} else {
			tArea.setText("未设置");
		}
	}
	/**
	 * Applies only replies with code 200. Missing fields read as "" or 0, so a missing sex shows
	 * 女. Any exception while filling the views, such as a null data object, is swallowed and
	 * leaves the remaining views as they were.
	 */
	private void setInfoFromJson(String json) {

		try {
			JSONObject info = new JSONObject(json);
			if (info.optInt("code")==200) {
				JSONObject data = info.optJSONObject("data");
				try {
					String usernick = data.optString("nickname");
					textNickName.setText(usernick);
					CDApplication.userInfo.setNickName(usernick);
					
					if (data.optInt("sex") == 1) {
						tSex.setText("男");
					} else {
						tSex.setText("女");
					}
					String area = data.optString("area");
					String avata = data.optString("avatar");
					tArea.setText(area);
					CDApplication.userInfo.setAvatar(avata);
					CDApplication.userInfo.setUserArea(area);
					CDApplication.utilAsyncBitmap.get(avata, imageHead);
					personaldetails_phone_right.setText(CDApplication.userInfo.getMemberName());
					
				} catch (Exception e) {
				}
			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Posts the member id and token; a reply goes to setInfoFromJson and an error falls back to
	 * initViewdata.
	 */
	private void getuserinfo() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("member_id", CDApplication.userInfo.getUserId() + "");
		map.put("token", CDApplication.userInfo.getToken());
		HttpRequest.getInstance(context, "获取用户信息").Post("https://203.0.113.10/api.php?r=api/user/info",
				map, new HttpRequest.Http_Post() {

					@Override
					public void onResponse(String response) {
						setInfoFromJson(response);
					}

					@Override
					public void onErrorResponse(VolleyError arg0) {
						initViewdata();
					}

				}, false);
				
	}
}
