/*
 * Shows outdoor air readings for a chosen city and lets the user pick the city from a searchable
 * popup list. On start it registers a receiver for the PM25Result broadcast and fills the views
 * from the air data held on CDApplication.userInfo. It loads the city list from JSON cached in
 * preferences, or from the area web API when the cache is empty, and that fetch also fills the
 * cache. Typing in the popup filters the cities into arrlist; tapping an entry requests that
 * city's weather, stores it on userInfo, broadcasts PM25Result and redraws the views.
 */
package com.talvira.vehiclepurifier.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.adapter.DingWeiPopAdapter;
import com.talvira.vehiclepurifier.entity.AirData;
import com.talvira.vehiclepurifier.entity.XinZhiPingPu;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.manager.HttpRequest;
import com.talvira.vehiclepurifier.manager.PreferenceManager;
import com.talvira.vehiclepurifier.tool.ToastUtil;
import com.talvira.vehiclepurifier.view.MyProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车辆定位 
 *
 */
public class DingWeiActivity extends BaseActivity {
	
	@CDInjectView(id = R.id.dingwei_co)
	private TextView dingwei_co;//一氧化碳 
	@CDInjectView(id = R.id.dingwei_diqu)
	private TextView dingwei_diqu;//区域 
	@CDInjectView(id = R.id.dingwei_leftlayout) 
	private LinearLayout dingwei_leftlayout;//头部最左侧布局控件 
	@CDInjectView(id = R.id.dingwei_no2)
	private TextView dingwei_no2;   //二氧化氮
	@CDInjectView(id = R.id.dingwei_number)
	private TextView dingwei_number;  //空气质量指数（aqi）
	@CDInjectView(id = R.id.dingwei_o3)
	private TextView dingwei_o3;      //臭氧浓度
	@CDInjectView(id = R.id.dingwei_pm10)
	private TextView dingwei_pm10;    //可吸入颗粒物（PM10）
	@CDInjectView(id = R.id.dingwei_pm25)
	private TextView dingwei_pm25;    //细颗粒物(pm2.5)
	@CDInjectView(id = R.id.dingwei_rightlayout)
	private LinearLayout dingwei_rightlayout;       //头部最右侧布局控件 
	@CDInjectView(id = R.id.dingwei_so2)
	private TextView dingwei_so2;                    //二氧化硫
	@CDInjectView(id = R.id.dingwei_time)
	private TextView dingwei_time;
	@CDInjectView(id = R.id.dingwei_zhiliang)
	private TextView dingwei_zhiliang;    //空气质量评价：等级说明
	
	private EditText pop_edit;       //搜索框
	private ListView dingwei_pop_listview;     //地区列表
	private TextView dingwei_pop_btn;         //关闭弹窗
	private MyProgressBar bar;
	private PopupWindow popupWindow;
	private List<String> arrlist;        //地区名字list
	private DingWeiPopAdapter adapter;
 	/**
 	 * Cached city list as raw JSON text; null or empty sends the code to the network fetch
 	 * instead.
 	 */
 	private String jsonstr = "";         //城市列表JSON
	private Context context = this;
	private DingWeiReceiver receiver;  
	/**
	 * Full parsed city list; arrlist holds only the filtered names the popup shows.
	 */
	private  List<XinZhiPingPu> list = new ArrayList<XinZhiPingPu>();
	/**
	 * Created on the main thread, so the runnables posted to it run there; it is used to redraw
	 * views and to defer work after list clicks.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		arrlist = new ArrayList<String>();
		receiver =new DingWeiReceiver();
		// Registered first, so any PM25Result broadcast sent while the screen is open redraws the
		// views, including the one getWeatherData sends.
		registerReceiver(receiver, new IntentFilter("com.cd.PM25Result"));
		// getAirData() is used here without a null check, so userInfo must already hold air data
		// when this screen opens.
		initView();              //取出本地数据
		jsonstr = PreferenceManager.getInstance(context).getZhiXinJson();
		
		// optString returns an empty string for a missing key, so absent fields do not throw. A
		// malformed element stops the loop, and the entries read before it stay in list.
		if (jsonstr != null && !"".equals(jsonstr)) {//本地取出List
			try {
				JSONArray jsonArray = new JSONArray(jsonstr);
				list.clear();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					XinZhiPingPu pingPu = new XinZhiPingPu();
					pingPu.id = jsonObject.optString("id");
					pingPu.name = jsonObject.optString("name");
					pingPu.en = jsonObject.optString("en");
					pingPu.parent1 = jsonObject.optString("parent1");
					pingPu.parent2 = jsonObject.optString("parent2");
					pingPu.parent3 = jsonObject.optString("parent3");
					list.add(pingPu);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
						
		} else {
			Map<String, String> map = new HashMap<String, String>();
			 // Runs only when nothing is cached. On code 200 the data string is saved to
			 // preferences once it parses as an array, so later launches take the cached branch
			 // above.
			 HttpRequest.getInstance(context, "dingweicity" ).Get("https://203.0.113.1/api.php?r=api/weather/area", map,new HttpRequest.Http_Get() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject object = new JSONObject(response);
								if (200 == object.optInt("code")) {
									String jsonstrs = object.optString("data");
									JSONArray jsonArray = new JSONArray(jsonstrs);
									PreferenceManager.getInstance(context).setZhiXinJson(jsonstrs);
									list.clear();
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject jsonObject = jsonArray.getJSONObject(i); 
										XinZhiPingPu pingPu = new XinZhiPingPu();
										pingPu.id = jsonObject.optString("id");
										pingPu.name = jsonObject.optString("name");
										pingPu.en = jsonObject.optString("en");
										pingPu.parent1 = jsonObject.optString("parent1");
										pingPu.parent2 = jsonObject.optString("parent2");
										pingPu.parent3 = jsonObject.optString("parent3");
										list.add(pingPu);
									}
								}else {
									ToastUtil.showLong(context, "城市列表获取失败！");
								}
							} catch (JSONException e) {
								e.printStackTrace();
								ToastUtil.showLong(context, "城市列表获取失败！");
							}
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							// On a network failure the shared failure message is shown and list
							// stays empty, so the search finds nothing.
							ToastUtil.showLong(context, FailureToast);
						}
					}, true);
		}
		// arrlist starts empty and is filled only by the text watcher, so the popup list shows
		// nothing until the search text changes.
		initPopupWindow();
		Listener();    
	}
	
	//得到天气数据
	private void getWeatherData(String city) {
		// Requests the weather for one city name; the server's msg field is toasted on every reply
		// that parses, whatever its code.
		Map<String, String> wmap = new HashMap<String, String>();
		wmap.put("city", city);
		HttpRequest.getInstance(context, "vservice").Get("https://203.0.113.1/api.php?r=api/weather/city", wmap, 
				new HttpRequest.Http_Get() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							int code = jsonObject.optInt("code");
							ToastUtil.showLong(context, jsonObject.optString("msg"));
							if (code == 200) {
								JSONObject object = jsonObject.getJSONObject("data");
								
								// Only code 200 updates state: the readings replace the AirData on
								// userInfo, the broadcast reaches any registered receiver
								// including this screen's own, and initView is also posted
								// directly.
								int pm25 = object.optInt("pm25");
								String quantity = object.optString("quality");

								AirData airData = new AirData();
								airData.setPM25out(pm25);                                             //PM2.5
								airData.setCO(object.optInt("co"));                                   //CO
								airData.setNO2(object.optInt("no2"));                                 //NO2
								airData.setO3(object.optInt("o3"));                                   //O3
								airData.setPM10(object.optInt("pm10"));                               //PM10
								airData.setSO2(object.optInt("so2"));                                 //SO2
								airData.setAqi(object.optInt("aqi"));                                 //AQI
								airData.setQuantity(quantity);                                        //空气质量描述
								airData.setCity(object.optString("city_name"));                       //地区名
								// Keeps only the clock part of last_update; see splitTimeStr.
								airData.setLasttime(splitTimeStr(object.optString("last_update")));   //最后更新时间
								
								CDApplication.userInfo.setAirData(airData);		
								
								sendBroadcast(new Intent("com.cd.PM25Result"));
								handler.post(new Runnable() {
									@Override
									public void run() {
										initView();	
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// 关闭popup
						if (popupWindow != null) {
							// Reached after any reply that parses, successful or not, and also in
							// onErrorResponse, so the popup closes once a city request completes.
							popupWindow.dismiss();
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						if (popupWindow != null) {
							popupWindow.dismiss();
						}
					}
				}, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bar!=null) {
			bar.dismiss();
		}
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		// unregisterReceiver throws if the receiver is not registered; that exception is logged
		// and the reference dropped.
		try {
			unregisterReceiver(receiver); 	
		} catch (Exception e) {
			e.printStackTrace();
			receiver = null;
		}
	}

	/**
	 * Returns characters 11 to 15: for a string shaped yyyy-MM-ddTHH:mm:ss that is HH:mm. The
	 * input needs at least 16 characters, or substring throws StringIndexOutOfBoundsException.
	 */
	private String splitTimeStr(String strTime) {
		return strTime.substring(11, 16);
	}

	private void initView() {

		// Numbers are turned into text with + "" because setText(int) would treat an int as a
		// resource id.
		AirData airData = CDApplication.userInfo.getAirData(); 
		dingwei_number.setText(airData.getAqi() + "");
		dingwei_diqu.setText(airData.getCity());
		dingwei_zhiliang.setText(airData.getQuantity());

		dingwei_pm10.setText(airData.getPM10() + "");
		dingwei_pm25.setText(airData.getPM25out() + "");
		dingwei_no2.setText(airData.getNO2() + "");
		dingwei_so2.setText(airData.getSO2() + "");
		dingwei_o3.setText(airData.getO3() + "");
		dingwei_co.setText(airData.getCO() + "");

		dingwei_time.setText("今天" + airData.getLasttime() + "发布");
	}

	private void initPopupWindow() {
		View v = LayoutInflater.from(context).inflate(R.layout.dingwei_popupwindow, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dingwei_pop_bg); // 获得布局对象
		// Alpha 160 out of 255 makes the popup background partly see-through.
		layout.getBackground().setAlpha(160);
		pop_edit = (EditText) v.findViewById(R.id.dingwei_pop_edit);     //地区名称输入框
		dingwei_pop_btn = (TextView) v.findViewById(R.id.dingwei_pop_btn);
		dingwei_pop_listview = (ListView) v.findViewById(R.id.dingwei_pop_listview);

		// Fills the screen and takes focus so the search field can get keyboard input; with
		// outside touch turned off, tapping outside the popup does not close it.
		popupWindow = new PopupWindow(v, LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);

		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		dingwei_pop_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
			}
		});
		// arrlist is changed in place by the text watcher, which then calls notifyDataSetChanged
		// on this adapter.
		adapter = new DingWeiPopAdapter(context, arrlist);   //arraylist地址列表
		dingwei_pop_listview.setAdapter(adapter);
		dingwei_pop_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Posted so the work runs after the click has been handled; the weather request is
				// posted once more, so it runs after setText has changed the field and rebuilt the
				// filtered list.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The item text is read before setText. setText fires the watcher, which
						// clears and rebuilds arrlist, so position could point elsewhere afterwards.
						final String txt = arrlist.get(position);
						handler.post(new Runnable() {
							@Override
							public void run() {
								getWeatherData(txt);		
							}
						});
						pop_edit.setText(txt);
					}
				});
			}
		});
		pop_edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// The text is trimmed, and an empty string is contained in every name, so clearing
				// the field lists every distinct parent1 whose entries pass the check below.
				final String str = pop_edit.getText().toString().trim();
				try {
					arrlist.clear();
					for (XinZhiPingPu pingPu : list) {
						// An entry counts only if both its name and its parent1 contain the text,
						// and each parent1 is added just once. Example: if three entries share one
						// parent1 and all contain the typed text in both fields, the list shows
						// one row for them.
						if (pingPu.name.contains(str) && pingPu.parent1.contains(str) && !arrlist.contains(pingPu.parent1)) {
							arrlist.add(pingPu.parent1);
						}
					}
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	private void Listener() {
		dingwei_leftlayout.setOnClickListener(new View.OnClickListener() {    //头部左侧的控件的监听事件 
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		dingwei_rightlayout.setOnClickListener(new View.OnClickListener() {    //头部右侧控件的监听事件
			@Override
			public void onClick(View v) {
				// Shows the popup centred over the window; the list keeps its last filter.
				popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
			}
		});
	}
	/**
	 * Redraws from the air data stored on userInfo whenever PM25Result arrives, posting initView
	 * through the handler.
	 */
	private class DingWeiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					initView();		
				}
			});
		}
	}	
}
