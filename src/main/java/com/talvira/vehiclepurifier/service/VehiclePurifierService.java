/*
 * Finds the device's city with a location client, fetches that city's air-quality figures over
 * HTTP, stores them on the shared application user object and broadcasts PM25Result. onCreate
 * registers the location listener, starts a background thread and starts locating. The listener
 * keeps the first network-based fix that has a city, stops the client and requests data for the
 * city name cut before its first suffix character. The thread checks once a minute and, in the
 * minute that reads 00, restarts locating, so the data is refreshed about once an hour. onDestroy
 * stops the client and clears the flag that ends the thread.
 */
package com.talvira.vehiclepurifier.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.talvira.lib.CDApplication;
import com.talvira.lib.util.CDLogger;
import com.talvira.vehiclepurifier.entity.AirData;
import com.talvira.vehiclepurifier.manager.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 获取PM值得服务
 *
 */

public class VehiclePurifierService extends Service{

	private Context context=this;
	/**
	 * Broadcast action sent after new air data has been stored; receivers read the data from
	 * CDApplication.userInfo.
	 */
	public final static String PM25Result="com.cd.PM25Result";
	private LocationClient mLocationClient;
	private String city;
	private MyLocationListener mMyLocationListener;
	/**
	 * Declared volatile so the false that onDestroy writes on the main thread is seen by the
	 * polling thread, which then exits after its current sleep.
	 */
	private volatile boolean isTheard=true;
	/**
	 * Built on the main thread during construction; the listener posts here, so stopping the
	 * client and requesting data run on the main thread.
	 */
	private Handler handler=new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationClient =new LocationClient(context);
		mMyLocationListener=new MyLocationListener();
		mLocationClient .registerLocationListener(mMyLocationListener);
		NewTheard();
		// Options are set before start() so the first fix already includes the address, because
		// the listener needs the city name.
		InitLocation();
		mLocationClient.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mLocationClient.stop();
		isTheard=false;
	}

	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


	/**
	 * 判断当前是否为整点
	 */
	private static boolean isOnTheHour(){
		// In the pattern yyyy-MM-dd HH:mm:ss, characters 14 and 15 are the minutes, so a time of
		// 12:00:37 yields "00" and returns true.
		return "00".equals(formatter.format(System.currentTimeMillis()).substring(14,16));
	}

	private void NewTheard(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (isTheard){
					if(isOnTheHour()){
						//重新定位
						InitLocation();
						// Restarts the client, which the listener stopped after its last accepted
						// fix.
						mLocationClient.start();
					}
					try {
						// With a one-minute period, the 00 minute is normally checked once per
						// hour.
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}


	//定位
	private void InitLocation(){
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
		option.setCoorType("gcj02");//返回的定位结果是gcj02坐标
		option.setScanSpan(1);//设置发起定位请求的间隔时间
		option.setIsNeedAddress(true);//返回的定位结果包含地址信息
		mLocationClient.setLocOption(option);
	}

	/**
	 * Takes indices 11 to 15, the HH:mm part of a yyyy-MM-dd HH:mm:ss string, so 12:50:02 becomes
	 * 12:50; input shorter than 16 characters throws StringIndexOutOfBoundsException.
	 */
	private String splitTimeStr(String strTime){
		//2016-06-05 12:50:02
		return strTime.substring(11,16);
	}

	private void getWeatherData(String cityName){
		Map<String, String> wmap=new HashMap<String,String>();
		wmap.put("city", cityName);
		HttpRequest.getInstance(context,"vservice").Get("https://203.0.113.10/api.php?r=api/weather/city", wmap, new HttpRequest.Http_Get() {
			@Override
			public void onResponse(String result) {
				CDLogger.e(VehiclePurifierService.this, "请求天气数据接口"+ result);
				try {
					JSONObject jsonObject=new JSONObject(result);
					// Only code 200 updates the data; other codes and network errors leave the
					// previous AirData in place and send no broadcast.
					if(jsonObject.optInt("code")== 200){
						JSONObject jsonData=jsonObject.getJSONObject("data");
						// optInt returns 0 for a missing field, so an absent reading becomes 0
						// instead of raising an error.
						int pmoutside=jsonData.optInt("pm25");
						String quantity=jsonData.optString("quality");
						AirData airData=new AirData();
						airData.setPM25out(pmoutside);
						airData.setCO(jsonData.optInt("co"));
						airData.setNO2(jsonData.optInt("no2"));
						airData.setO3(jsonData.optInt("o3"));
						airData.setPM10(jsonData.optInt("pm10"));
						airData.setSO2(jsonData.optInt("so2"));
						airData.setAqi(jsonData.optInt("aqi"));
						airData.setQuantity(quantity);
						airData.setCity(jsonData.optString("city_name"));
						airData.setLasttime(splitTimeStr(jsonData.optString("last_update")));

						// The data is stored before the broadcast so that receivers of PM25Result
						// read the new values.
						CDApplication.userInfo.setAirData(airData);
						sendBroadcast(new Intent(PM25Result));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {

			}
		}, false);

	}


	private class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Only network-based fixes with a known city are used; other fixes are ignored and the
			// client keeps running.
			if (location.getLocType() == BDLocation.TypeNetWorkLocation && location.getCity() != null) {
				String new_gps_address_str = location.getLatitude() + ":" + location.getLongitude();
				city=location.getCity();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Stopping after the first accepted fix means one fix leads to one data
						// request until the next hourly restart.
						mLocationClient.stop();
						// 城市名不含"市"时使用完整名称
						int end = city.indexOf("市");
						// indexOf returns -1 when the suffix is absent, and using the length then
						// keeps the whole name; a 3-character name with the suffix at index 2
						// becomes its first 2 characters.
						if (end < 0) {
							end = city.length();
						}
						//开始请求数据
						getWeatherData(city.substring(0,end));
						CDApplication.city=city.substring(0,end);
					}
				});
			}
		}
	}

}
