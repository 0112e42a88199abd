/*
 * Shows PM2.5 statistics for the user's purifier devices, either as a day view split into
 * half-hour pages or as a one-month chart. On startup, addlist builds 48 empty slot maps, chooses
 * a device and starts addPMdata, which asks SelectTodayList on a background thread for today's
 * slots and inflates one page per slot. ViewPagerAdapter loads a slot's indoor and outdoor data
 * the first time its page is built, and addView labels that page's chart. PMBroadcast stores live
 * readings in the same slot maps and calls refreshViewByBlue to append or redraw pages. In month
 * mode, RequestGetPMInfo fetches the month from the server and getPMdataFromJson draws it on
 * my2_thecar.
 */
package com.talvira.vehiclepurifier.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.lib.mvc.common.CDIResponseListener;
import com.talvira.lib.mvc.common.CDRequest;
import com.talvira.lib.mvc.common.CDResponse;
import com.talvira.lib.util.CDLogger;
import com.talvira.lib.util.http.RequestParams;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.adapter.MyBaseAdapter;
import com.talvira.vehiclepurifier.entity.AirData;
import com.talvira.vehiclepurifier.entity.DeviceBlue;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.tool.SelectTodayList;
import com.talvira.vehiclepurifier.tool.ToastUtil;
import com.talvira.vehiclepurifier.view.MyProgressBar;
import com.talvira.vehiclepurifier.view.MyView;
import com.talvira.vehiclepurifier.view.NoScrollViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataStatisticActivity extends BaseActivity {

	/**
	 * One inflated page view per pager page, kept parallel to pageSlots. ViewPagerAdapter holds
	 * this same list object, so adding to or clearing it changes what the adapter counts.
	 */
	private List<View> pages=new ArrayList<View>();
	/**
	 * X-axis labels for the month chart: the month and first day, then every fifth day, then a
	 * blank end label.
	 */
	private String[] YArray, monthLabels = { this.month + "-01", "5", "10", "15", "20","25","" };
	/**
	 * Rebuilt by addView for every page, because each call writes the hour prefix into the label
	 * strings.
	 */
	private String[] firstHalfLabels = null, secondHalfLabels = null;
	/**
	 * Indoor daily minima keyed by day number. Cleared at the start of each month response.
	 */
	private Map<String, String> map = new HashMap<String, String>(), indoorMinMap = new HashMap<String, String>();
	public Map<String, String> map3=new HashMap<String, String>(),map4=new HashMap<String, String>();
	private List<DeviceBlue> deviceList = new ArrayList<DeviceBlue>();
	/**
	 * An empty indoor map marks a slot as not yet loaded. instantiateItem queries SelectTodayList
	 * only for such slots.
	 */
	private List<Map<String, String>> indoorSlots = new ArrayList<Map<String, String>>(), outdoorSlots = new ArrayList<Map<String, String>>();
	private MyProgressBar bar;

	private DeviceBlue bean;
	// 标示记录当前手势状态 1代表天 2代表月。
	private int state = 1,nowDeviceid,hours,minutes,month;
	private PMBroadcast mybroadcast;
	/**
	 * Lets PMBroadcast act only after addPMdata has rebuilt the pages and the adapter.
	 */
	private boolean canReciver = false;
	/**
	 * MAC of the chosen device. Broadcasts are handled only while the app's current device has
	 * this MAC.
	 */
	private String nowMac = "";
	/**
	 * Entry i is the half-hour slot shown on page i. refreshViewByBlue treats the last entry as
	 * the latest slot.
	 */
	private List<Integer> pageSlots=new ArrayList<Integer>();

	@CDInjectView(id = R.id.datastatic_devicename_tv)
	private TextView datastatic_devicename_tv;
	@CDInjectView(id = R.id.my2_thecar)
	private MyView my2_thecar;
	@CDInjectView(id = R.id.vpheadview_left_layout)
	private LinearLayout vpheadview_leftlayout;
	@CDInjectView(id = R.id.ll_ry)
	private LinearLayout ll_ry;
	@CDInjectView(id = R.id.ll_la)
	private LinearLayout ll_la;
	@CDInjectView(id = R.id.ll_name)
	private LinearLayout ll_name;
	@CDInjectView(id = R.id.lv_device)
	private ListView lv_device;
	@CDInjectView(id = R.id.ll_mian)
	private View ll_mian;
	@CDInjectView(id = R.id.tv_day)
	private TextView tv_day;
	@CDInjectView(id = R.id.tv_moon)
	private TextView tv_moon;
	@CDInjectView(id = R.id.ll_day)
	private LinearLayout ll_day;
	@CDInjectView(id = R.id.ll_moon)
	private LinearLayout ll_moon;
	@CDInjectView(id = R.id.vp_thecar)
	private NoScrollViewPager vp_thecar;
	private MyBaseAdapter adapter;
    private ViewPagerAdapter pagerAdapter;
	private float eventY;
	/**
	 * Time of the last tap that doubclick accepted, in milliseconds.
	 */
	private long lastClickTime = 0;
	private Context context = this;

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		// Can be 0 when no device is current, and addlist then falls back to the first listed
		// device.
		nowDeviceid = CDApplication.userInfo.getMyDevice().getDeviceId();
		nowMac = CDApplication.userInfo.getMyDevice().getdeviceMac();
		// 加载页面进度条
		bar = new MyProgressBar(context, R.style.dialog);
		bar.setCancelable(true);
		bar.setCanceledOnTouchOutside(false);
		
		// The adapter is set before any load because addPMdata's onPreExecute calls
		// notifyDataSetChanged on it.
		pagerAdapter = new ViewPagerAdapter(pages);
		vp_thecar.setAdapter(pagerAdapter);
		
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH starts at 0, so 1 is added to give 1 to 12. RequestGetPMInfo also sends
		// this value as data_num.
		month=cal.get(Calendar.MONTH) + 1;
		// The field initializer for monthLabels ran while month was still 0, so the first label read
		// "0-01" until it is set here.
		monthLabels[0] = month + "-01";
		
		// The alias is shown at size 15 only for a device marked isBone. Otherwise the layout's
		// own text stays.
		if (CDApplication.userInfo.getMyDevice().isBone()) {
			datastatic_devicename_tv.setTextSize(15); 
			datastatic_devicename_tv.setText(CDApplication.userInfo.getMyDevice().getDeviceAlias());
		}

		// addlist must run first: it fills the slot maps that pages index and sets the device
		// whose pages load.
		addlist();
		lisenter();
		initbroadcast();
        
	}

	/**
	 * indoorSlots (indoor) and outdoorSlots (outdoor) hold 48 half-hour slots. Slot n covers hour n/2, and odd
	 * n is the second half. They must be filled before any page is built, because instantiateItem
	 * indexes them by slot.
	 */
	private void addlist() {
		//添加48个半小时数据
		for (int i = 0; i < 48; i++) {
			indoorSlots.add(new HashMap<String, String>());
		}

		for (int i = 0; i < 48; i++) {
			outdoorSlots.add(new HashMap<String, String>());
		}
		// With a cached list, deviceList becomes that same list object. Otherwise an empty list is
		// shown and the server reply fills it in place through FormatJSON2List.
		if (CDApplication.userInfo.getUserDeviceList().size() > 0) {
			deviceList.clear();
			deviceList = CDApplication.userInfo.getUserDeviceList();
			adapter = new MyBaseAdapter(this, deviceList);
			if (nowDeviceid == 0) {
				nowDeviceid = deviceList.get(0).getDeviceId();
			}
			lv_device.setAdapter(adapter);
		} else {
			adapter = new MyBaseAdapter(this, deviceList);
			lv_device.setAdapter(adapter);
			// The reply arrives later, so initLIstView below loads pages with whatever nowDeviceid
			// holds at this point.
			RequestGetDeviceList();
		}
		// 初始化listview, once nowDeviceid holds the fallback device
		initLIstView();
	}

	//加载初始数据
	private void addPMdata(final int deviceid) {
		// Reloads today's pages for one device. While this runs, canReciver is false and pagerAdapter
		// is null. The broadcast handler must not reach refreshViewByBlue in that window, since it
		// calls pagerAdapter.
		new AsyncTask<String, Integer, List<Integer>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				canReciver = false;
				bar.show();
				pageSlots.clear();
				pages.clear();
				// pages is already empty, so the pager sees zero items. Because getItemPosition
				// returns POSITION_NONE, it removes every page it has.
				pagerAdapter.notifyDataSetChanged();
				pagerAdapter=null;
			}

			@Override
			protected List<Integer> doInBackground(String... arg0) {
				// Runs off the UI thread. pageSlots is replaced by the device's slot list, and
				// that list is also the result.
				pageSlots = SelectTodayList.selectList(deviceid);
				for (int i = 0; i < pageSlots.size(); i++) {
					CDLogger.e("dddddddddSize", String.valueOf(pageSlots.get(i)) + "");
				}
				return pageSlots;
			}
			@Override
			protected void onPostExecute(List<Integer> result) {
				super.onPostExecute(result);
				// One page is inflated per slot. An empty result leaves the pager with no pages.
				if(result.size()!=0){
					for (int i = 0; i < result.size(); i++) {
						View v = LayoutInflater.from(getApplicationContext())
								.inflate(R.layout.datastatistic_hour, null);
						pages.add(v);
					}
				}
				CDLogger.e("切换不同设备Size", pages.size()+"");
				
				// A new adapter is needed because onPreExecute dropped the previous one.
				pagerAdapter = new ViewPagerAdapter(pages);
				vp_thecar.setAdapter(pagerAdapter);
				// The index is one past the last page. ViewPager clamps it to the last page, so
				// the latest slot is shown.
				vp_thecar.setCurrentItem(pages.size());
				bar.dismiss();
				canReciver = true;
			}
		}.execute("");
	}

	//判断双击时间
	private boolean doubclick() {
		Calendar cal = Calendar.getInstance();
		long time = cal.getTimeInMillis();
		// A tap counts only when more than 1000 ms have passed since the last accepted tap.
		// Rejected taps do not move the time. For example, accepted at t, a tap at t+800 is
		// refused and one at t+1200 passes.
		if (time - lastClickTime > 1000) {
			lastClickTime = time;
			return true;
		} else {
			return false;
		}
	}

	private void lisenter() {
		// Choosing a device updates the name, nowDeviceid and nowMac, hides the list and reloads
		// the data for the current mode.
		lv_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Size 17 here, while the startup alias uses 15.
				datastatic_devicename_tv.setTextSize(17); 
				datastatic_devicename_tv.setText(deviceList.get(position).getDeviceAlias());
				nowDeviceid = deviceList.get(position).getDeviceId();
				nowMac = deviceList.get(position).getdeviceMac();
				ll_la.setVisibility(View.GONE);
				CDLogger.e("当前设备ID：", nowDeviceid + "");
				showpm2view(nowDeviceid);
			}

		});
		vpheadview_leftlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.activity_stox, R.anim.activity_close);
			}
		});

		// Day mode only swaps the visible views. The pages already loaded stay as they are.
		tv_day.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				state = 1;
				ll_moon.setVisibility(View.GONE);
				ll_day.setVisibility(View.VISIBLE);
				tv_day.setTextColor(Color.parseColor("#FFFFFF"));
				tv_moon.setTextColor(Color.parseColor("#2584DD"));
				ll_ry.setBackgroundResource(R.drawable.day);
			}
		});
		tv_moon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Each accepted tap switches to month mode and requests the month again for
				// nowDeviceid.
				if (doubclick()) {
					state = 2;
					ll_day.setVisibility(View.GONE);
					ll_moon.setVisibility(View.VISIBLE);
					tv_day.setTextColor(Color.parseColor("#2584DD"));
					tv_moon.setTextColor(Color.parseColor("#FFFFFF"));
					ll_ry.setBackgroundResource(R.drawable.moon);
					RequestGetPMInfo(nowDeviceid + "");
				}
			}
		});

		ll_name.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// ll_la is the overlay that holds the device list. Tapping ll_name shows it, and
				// tapping it or ll_mian hides it.
				ll_la.setVisibility(View.VISIBLE);
			}
		});

		ll_la.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ll_la.setVisibility(View.GONE);
			}
		});

		ll_mian.setOnKeyListener(new View.OnKeyListener() {
			// 监听到返回键时 结束当前activity 退出当前界面
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					finish();
					overridePendingTransition(R.anim.activity_stox, R.anim.activity_close);
					return true;
				}
				return false;
			}

		});

		ll_mian.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
					// The press position is saved so that release can measure the downward
					// distance.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						eventY = event.getY();
					}
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
					}
					// 下滑超过80像素时关闭当前界面
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// For example, a press at y 100 and a release at y 200 gives 100 > 80, so
						// the screen closes. A move up gives a negative value and never closes it.
						if (event.getY() - eventY > 80) {
							finish();
							overridePendingTransition(R.anim.activity_stox, R.anim.activity_close);
						}
					}
				// The listener returns true, so this view consumes every touch event.
				return true;
			}
		});
		
		ll_mian.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ll_la.setVisibility(View.GONE);
			}
		});
	}
	
	

	//获取网络月PM值
	public void RequestGetPMInfo(String deviceID) {
		CDRequest request = new CDRequest();
		RequestParams rps = new RequestParams();
		rps.put("member_id", CDApplication.userInfo.getUserId() + "");
		rps.put("token", CDApplication.userInfo.getToken());
		rps.put("device_id", deviceID);
		// data_num is always the current month, whichever device is chosen.
		rps.put("data_num", month + "");
		rps.put("city", CDApplication.city);
		request.setData(rps);
		doCommand(R.string.getpminfocommand, request,new CDIResponseListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onSuccess(CDResponse response) {
				// On success the month chart is redrawn from the reply. On failure FailureToast is
				// shown, and both paths hide the progress dialog.
				getPMdataFromJson(response.getData().toString());
				hideProgress();
			}

			@Override
			public void onRuning(CDResponse response) {
			}

			@Override
			public void onFailure(CDResponse response) {
				ToastUtil.showShort(context, FailureToast);
				hideProgress();
			}
			
		});
	}
	
	
	//获取网络设备列表
	public void RequestGetDeviceList() {
		CDRequest request = new CDRequest();
		RequestParams rps = new RequestParams();
		rps.put("member_id", CDApplication.userInfo.getUserId() + "");
		rps.put("token", CDApplication.userInfo.getToken());
		request.setData(rps);
		doCommand(R.string.mydevicelistcommand, request,new CDIResponseListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onSuccess(CDResponse response) {
				// A JSONException only hides the progress dialog. The list keeps whatever
				// FormatJSON2List had added before the error.
				try {
					FormatJSON2List(response.getData().toString());
				} catch (JSONException e) {
					e.printStackTrace();
					hideProgress();
				}
				hideProgress();
			}

			@Override
			public void onRuning(CDResponse response) {
			}

			@Override
			public void onFailure(CDResponse response) {
				hideProgress();
					ToastUtil.showShort(context, FailureToast);
			}
		},true);
	}

	void FormatJSON2List(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		// The list is replaced only when code is 200. Any other code leaves the shown devices
		// unchanged.
		if (object.optInt("code") == 200) {
			JSONArray array = object.optJSONArray("data");
			// The list is cleared in place rather than replaced, so the adapter, which holds this
			// same list, sees the new entries.
			deviceList.clear();
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject bjson = array.getJSONObject(i);
					bean = new DeviceBlue();
					bean.setDeviceAlias(bjson.optString("bluetooth_name"));
					bean.setdeviceMac(bjson.optString("bluetooth"));
					bean.setDeviceId(bjson.optInt("device_id"));
					// The first device is adopted only when none is chosen. This sets the id but
					// does not start a page load.
					if (i == 0 && nowDeviceid == 0) {
						nowDeviceid = bean.getDeviceId();
					}
					deviceList.add(bean);
				}
				adapter.notifyDataSetChanged();
			}
		}
		hideProgress();
	}

	/**
	 * Builds the month chart. Only the last two characters of createtime are used, as the day key,
	 * with a leading zero dropped so keys match "1".."31" (e.g. "...07" gives "7"). Each PM value
	 * is cut at its first '.', e.g. "35.60" gives "35", so every value must contain a '.'. mapmax
	 * gets the indoor maxima, indoorMinMap the indoor minima, and outdoorMap the outdoor values.
	 */
	private void getPMdataFromJson(String json) {
		// The max and outdoor maps are new for each response, while indoorMinMap is a field reused
		// across responses.
		Map<String, String> mapmax=new HashMap<String, String>(),outdoorMap=new HashMap<String, String>();
		indoorMinMap.clear();
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject jsonObject2 = jsonObject.getJSONObject("data");
			// getJSONArray throws if "in" or "out" is missing. The catch below still lets the
			// chart draw with whatever was collected.
			JSONArray arrayin = jsonObject2.getJSONArray("in");
			String createtime;
			String pmmax;
			String pmmin;
			String pm;
			if (arrayin.length() > 0) {
				for (int i = 0; i < arrayin.length(); i++) {
					createtime = arrayin.getJSONObject(i).optString("createtime");
					
					pmmax = arrayin.getJSONObject(i).optString("max_pm");
					pmmin = arrayin.getJSONObject(i).optString("min_pm");
					pm = arrayin.getJSONObject(i).optString("pm");
					String type = arrayin.getJSONObject(i).optString("type");
					createtime = createtime.substring(createtime.length() - 2, createtime.length());
					pmmax=pmmax.substring(0, pmmax.indexOf("."));
					pmmin=pmmin.substring(0, pmmin.indexOf("."));
					pm=pm.substring(0, pm.indexOf("."));

					// Only a leading zero is dropped: "07" becomes "7", but "10" stays because its
					// '0' is at index 1.
					if (createtime.indexOf("0") == 0) {
						createtime = createtime.substring(createtime.length() - 1, createtime.length());
					}
					 mapmax.put(createtime, pmmax);
					 indoorMinMap.put(createtime, pmmin);
				}

			}
			JSONArray arrayout = jsonObject2.getJSONArray("out");
			if (arrayout.length() > 0) {
				for (int i = 0; i < arrayout.length(); i++) {
					createtime = arrayout.getJSONObject(i).optString("createtime");
					String pmout = arrayout.getJSONObject(i).optString("pm");
					createtime = createtime.substring(createtime.length() - 2, createtime.length());
					if (createtime.indexOf("0") == 0) {
						createtime = createtime.substring(createtime.length() - 1, createtime.length());
					}
                        pmout = pmout.substring(0, pmout.indexOf("."));
                        outdoorMap.put(createtime, pmout);
				        CDLogger.e("dadsd:"+createtime, outdoorMap.toString());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The chart is redrawn even after a parse error, with any partly filled maps.
		my2_thecar.set("车内PM2.5最高值/车内PM2.5最低值/室外PM2.5", monthLabels, YArray, 31, 50, mapmax, indoorMinMap, outdoorMap);
	}

	/**
	 * Id 0 is ignored. Today's pages reload from local data for the chosen device; in month mode the
	 * server is also asked for its month.
	 */
	private void showpm2view(int DeviceId) {
		if (DeviceId == 0)
			return;
		// In day mode both branches just reload today's pages. Only month mode also asks the
		// server.
		if (CDApplication.userInfo.getMyDevice().getDeviceId() == DeviceId && state == 1) {
			refreshView(DeviceId);
			return;
		} else {
			if (state == 1) {
				refreshView(DeviceId);
			} else if (state == 2) {
				CDLogger.e("设备IDss", DeviceId + "");
				refreshView(DeviceId);
				RequestGetPMInfo(DeviceId + "");
			}
		}
	}

	private void initbroadcast() {
		mybroadcast = new PMBroadcast();
		IntentFilter filter2 = new IntentFilter();
		// Only broadcasts with this action reach PMBroadcast.
		filter2.addAction("com.cd.BCEntityAction");
		registerReceiver(mybroadcast, filter2);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws if the receiver is not registered, so the error is caught and
		// only printed.
		try {
				unregisterReceiver(mybroadcast);
		} catch (Exception e) {
			e.printStackTrace();
		}
		indoorSlots.clear();
		outdoorSlots.clear();
		pages.clear();
		map.clear();
		indoorMinMap.clear();
		map3.clear();
		map4.clear();
	}
	 
	
	public class PMBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            // Readings that arrive while addPMdata is rebuilding the pages are dropped.
            if(canReciver){
            	
            	AirData airData = (AirData)intent.getSerializableExtra("airData");
    			CDLogger.i("接收实时蓝牙数据广播：",airData.getPM25in()+"");
            	// The reading is stamped with the receipt time, so getMTime, getTime and the slot
            	// all use the same clock.
            	airData.setDateTime(System.currentTimeMillis());
    			Calendar cal = Calendar.getInstance();
    			hours=cal.get(Calendar.HOUR_OF_DAY);
    			minutes=cal.get(Calendar.MINUTE);
    			// Readings are stored only while the app's current device is the one chosen on
    			// this screen.
    			if(CDApplication.userInfo.getMyDevice().getdeviceMac().equals(nowMac))
    			{
    				CDLogger.i("接收实时蓝牙数据广播nowDevicemac：",CDApplication.userInfo.getMyDevice().getdeviceMac()+"");
    				
    				int mtime = SelectTodayList.getMTime(airData.getDateTime());
    				// A value of -1 stores nothing. A value of 1 uses key getTime*2 and 2 uses
    				// getTime*2+1, in the slot for hours*2, plus 1 from minute 30. For example,
    				// 14:40 goes to slot 29.
    				if (mtime != -1) {
    					switch (mtime) {
    					case 1:
    						if (minutes < 30) {
    							indoorSlots.get(hours * 2).put(SelectTodayList.getTime(airData.getDateTime()) * 2 + "",
    									airData.getPM25in() + "");
    						} else {
    							indoorSlots.get(hours * 2 + 1).put(SelectTodayList.getTime(airData.getDateTime()) * 2 + "",
    									airData.getPM25in() + "");
    						}
    						break;
    					case 2:
    						if (minutes < 30) {
    							indoorSlots.get(hours * 2).put(SelectTodayList.getTime(airData.getDateTime()) * 2 + 1 + "",
    									airData.getPM25in() + "");
    						} else {
    							indoorSlots.get(hours * 2 + 1).put(SelectTodayList.getTime(airData.getDateTime()) * 2 + 1 + "",
    									airData.getPM25in() + "");
    						}
    						break;
    					}
    				}
    				// Runs even when nothing was stored, so a page can still be appended or
    				// redrawn.
    				refreshViewByBlue(hours, minutes, airData.getPM25in());
    				// Reset after use, so the next broadcast reads the clock again.
    				hours=0;
    				minutes=0;
    			}
            }
		}
	}

	/**
	 * lastCount is the slot of the last page, or -1 when there are none, so the first reading adds
	 * its own page. At most one page is appended per reading.
	 */
	private void refreshViewByBlue(int hour,int minute,int pmin) {
		int lastCount;
		if(pageSlots.size()==0){
			lastCount=-1;
		}else{
			lastCount=pageSlots.get(pageSlots.size()-1);
		}
		
		// A later hour appends the slot of the reading's own half hour. For example, lastCount 20
		// with a reading at 11:05 gives 22 > 20, so page 22 is added (23 from 11:30).
		if ((hour * 2 )> lastCount) {
						View v = LayoutInflater.from(getApplicationContext())
								.inflate(R.layout.datastatistic_hour, null);
						pageSlots.add(hour * 2 + (minute >= 30 ? 1 : 0));
						pages.add(v);
						pagerAdapter.notifyDataSetChanged();
						vp_thecar.setCurrentItem(pageSlots.size());
			
		} else {
			// Same hour, at or after :30, with the last page on the even slot: the odd slot for
			// that hour is appended. For example, lastCount 22 at 11:35 adds slot 23.
			if (minute >= 30 && (lastCount % 2) == 0) {
				View v = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.datastatistic_hour, null);
				pageSlots.add(lastCount+1);
				pages.add(v);
				((LinearLayout)pages.get(pageSlots.size()-2)).getChildAt(0).invalidate();
				
				pagerAdapter.notifyDataSetChanged();
				vp_thecar.setCurrentItem(pageSlots.size());
			} else {	
				((LinearLayout)pages.get(pageSlots.size()-1)).getChildAt(0).invalidate();
				pagerAdapter.notifyDataSetChanged();
			}
		}

	}
	
	private void refreshView(int DeviceId) {
		// The indoor maps are emptied so that instantiateItem reloads every slot for the new
		// device. It also overwrites the outdoor map for each slot it reloads.
		indoorSlots.clear();
		for (int i = 0; i < 48; i++) {
			indoorSlots.add(new HashMap<String, String>());
		}
		addPMdata(DeviceId);
	}
	
	
	/**
	 * Page position maps through pageSlots to a half-hour slot.
	 */
	private class ViewPagerAdapter extends PagerAdapter{
		/**
		 * Last result of selectDatas: index 0 holds the indoor map and index 1 the outdoor map.
		 */
		private List<Map<String,String>> slotMaps;
		private List<View> views;
		
		public ViewPagerAdapter(List<View> views) {
			super();
			this.views = views;
			this.slotMaps = new ArrayList<Map<String,String>>();
		}

		@Override
		public int getItemPosition(Object object) {
			
			// POSITION_NONE makes every notifyDataSetChanged rebuild all pages, so appended pages
			// and new readings show up.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The key returned by instantiateItem is the page view itself.
			return view==object;
		}


		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Guards the case where pages was cleared before the pager removed its pages.
			if(views.size()>0)
			container.removeView(views.get(position));
		}


		@Override
		public Object instantiateItem(ViewGroup container, int position) {
				View v = views.get(position);
				// Only a slot with an empty indoor map is queried. A slot already loaded or filled
				// by a live reading is reused as it is.
				if(indoorSlots.get(pageSlots.get(position)).size()==0){
				slotMaps=SelectTodayList.selectDatas(nowDeviceid, pageSlots.get(position));
				indoorSlots.set(pageSlots.get(position), slotMaps.get(0));
				outdoorSlots.set(pageSlots.get(position), slotMaps.get(1));
				}
				// addView fills the chart and returns the same view, which is added to the
				// container and also used as the page key.
				container.addView(addView(v,pageSlots.get(position),indoorSlots.get(pageSlots.get(position)),outdoorSlots.get(pageSlots.get(position))));
				return v;
		}
		
	}
	
	// 给动态加载的view设置数值
	private View addView(View v, int slot, Map<String, String> indoorMap, Map<String, String> outdoorMap) {

		// Slot to hour: an odd slot gives (slot-1)/2 and an even one gives slot/2. For example, 21 gives
		// hour 10 and 20 gives hour 10.
		int hour = 0;
		if (slot % 2 != 0 && slot != 0) {
			hour = (slot + 1) / 2 - 1;
		} else {
			hour = slot / 2;
		}
		firstHalfLabels = null;
		secondHalfLabels = null;
		// New arrays each call, because the loops below write the hour prefix into them.
		firstHalfLabels = new String[] { "00", "05", "10", "15", "20", "25", "30" };
		secondHalfLabels = new String[] { "30", "35", "40", "45", "50", "55", "00" };
		MyView my_thecar = (MyView) v.findViewById(R.id.my_thecar);
		if (slot % 2 != 0 && slot != 0) {
			// slot >= 20 means hour >= 10, so no zero padding. Odd pages label hh:30..hh:55 plus the
			// next hour's :00. Even pages label hh:00..hh:30.
			if (slot >= 20) {
				for (int i = 0; i < secondHalfLabels.length - 1; i++) {
					secondHalfLabels[i] = hour + ":" + secondHalfLabels[i];
				}
			} else {
				for (int i = 0; i < secondHalfLabels.length - 1; i++) {
					secondHalfLabels[i] = "0" + hour + ":" + secondHalfLabels[i];
				}
			}

			// The end label is the next hour's :00. Hour 9 gives "10:00", 23 wraps to "00:00", and
			// hour 8 gives the padded "09:00".
			if (hour == 9) {
				secondHalfLabels[6] = (hour + 1) + ":" + secondHalfLabels[6];
			} else if (hour == 23) {
				secondHalfLabels[6] = "00:" + secondHalfLabels[6];
			} else if (hour < 9) {
				secondHalfLabels[6] = "0" + (hour + 1) + ":" + secondHalfLabels[6];
			} else if (hour > 9) {
				secondHalfLabels[6] = (hour + 1) + ":" + secondHalfLabels[6];
			}
			int max = 10;
			my_thecar.set("车内PM2.5/室外PM2.5", secondHalfLabels, YArray, 61, max, indoorMap, outdoorMap);
		} else {
			// Even pages prefix all seven labels. For example, slot 14 gives "07:00" to "07:30".
			if (slot >= 20) {
				for (int i = 0; i < firstHalfLabels.length; i++) {
					firstHalfLabels[i] = hour + ":" + firstHalfLabels[i];
				}
			} else {
				for (int i = 0; i < firstHalfLabels.length; i++) {
					firstHalfLabels[i] = "0" + hour + ":" + firstHalfLabels[i];
				}
			}

			int max = 10;
			my_thecar.set("车内PM2.5/室外PM2.5", firstHalfLabels, YArray, 61, max, indoorMap, outdoorMap);
		}
		return v;
	}

	private void initLIstView() {
		// Loads today's pages for whichever device addlist left in nowDeviceid.
		addPMdata(nowDeviceid);
	}

}
