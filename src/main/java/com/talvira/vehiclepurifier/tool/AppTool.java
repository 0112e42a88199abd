/*
 * Static helpers shared across the app. The region JSON goes through ParserCityJson into province,
 * city and district models, and passing that list to initdata flattens it into the static tables
 * that the area pickers read. Until initdata runs, mProvinceDatas is null and the maps are empty.
 * The remaining helpers check phone numbers and passwords, format epoch times, convert dp to
 * pixels, read the version code, post a new-version notification and check Wi-Fi.
 */
package com.talvira.vehiclepurifier.tool;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Window;

import com.talvira.lib.util.netstate.CDNetWorkUtil;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.entity.ProvinceModel;
import com.talvira.vehiclepurifier.service.LoadingService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppTool {
	/** Province names of the region list, for the area pickers. */
	public static String[] mProvinceDatas;
	/** Province name -> its city names. */
	public static Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
	/** City name -> its district names (empty when it has none). */
	public static Map<String, String[]> mDistrictDatasMap = new HashMap<String, String[]>();
	/** City name + district name -> the district's region id; city name alone -> the city's. */
	public static Map<String, String> mZipcodeDatasMap = new HashMap<String, String>();

	/**
	 * An 11-digit string of 1, then 3 to 9, then nine digits: 13000000000 matches, 12000000000
	 * does not.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	/**
	 * Only 6 to 16 ASCII letters or digits; any space or symbol fails the match.
	 */
	private static final Pattern PASSWORD = Pattern.compile("^[0-9A-Za-z]{6,16}$");

	/**
	 * Parses the body of address/region:
	 * {"data":[{"id","name","city":[{"id","name","district":[{"id","name"}]}]}]}.
	 */
	public static List<ProvinceModel> ParserCityJson(String json) throws JSONException {
		// Throws JSONException if "data" is missing, or if a province or city lacks "name", or a
		// district lacks "name" or "id". A missing city or district array, or a missing city id,
		// does not throw.
		JSONArray provinces = new JSONObject(json).getJSONArray("data");
		List<ProvinceModel> list = new ArrayList<ProvinceModel>();
		for (int i = 0; i < provinces.length(); i++) {
			JSONObject p = provinces.getJSONObject(i);
			ProvinceModel province = new ProvinceModel(p.getString("name"));
			JSONArray cities = p.optJSONArray("city");
			// A missing "city" array leaves the province with an empty city list.
			for (int j = 0; cities != null && j < cities.length(); j++) {
				JSONObject c = cities.getJSONObject(j);
				ProvinceModel.CityModel city = new ProvinceModel.CityModel(c.getString("name"),
						c.optString("id"));
				JSONArray districts = c.optJSONArray("district");
				for (int k = 0; districts != null && k < districts.length(); k++) {
					JSONObject d = districts.getJSONObject(k);
					city.getDistrictList().add(new ProvinceModel.DistrictModel(d.getString("name"),
							d.getString("id")));
				}
				province.getCityList().add(city);
			}
			list.add(province);
		}
		return list;
	}

	/** Fills the picker tables from a parsed region list; a null list leaves them as they are. */
	public static void initdata(List<ProvinceModel> list) {
		if (list == null) {
			return;
		}
		// Everything is built in local tables, and the static fields are left alone until the loop
		// ends.
		String[] provinces = new String[list.size()];
		Map<String, String[]> cities = new HashMap<String, String[]>();
		Map<String, String[]> districts = new HashMap<String, String[]>();
		Map<String, String> zipcodes = new HashMap<String, String>();
		for (int i = 0; i < list.size(); i++) {
			ProvinceModel province = list.get(i);
			provinces[i] = province.getName();
			List<ProvinceModel.CityModel> cityList = province.getCityList();
			String[] cityNames = new String[cityList.size()];
			for (int j = 0; j < cityList.size(); j++) {
				ProvinceModel.CityModel city = cityList.get(j);
				cityNames[j] = city.getName();
				// Keyed by city name alone, so when two provinces have a city of the same name,
				// the later one's id wins.
				zipcodes.put(city.getName(), city.getZipcode());
				List<ProvinceModel.DistrictModel> districtList = city.getDistrictList();
				String[] districtNames = new String[districtList.size()];
				for (int k = 0; k < districtList.size(); k++) {
					ProvinceModel.DistrictModel district = districtList.get(k);
					districtNames[k] = district.getName();
					// The key joins the two names with no separator; for example, city "A" with
					// district "B" gives "AB".
					zipcodes.put(city.getName() + district.getName(), district.getZipcode());
				}
				// A city without districts gets an empty array rather than no entry.
				districts.put(city.getName(), districtNames);
			}
			cities.put(province.getName(), cityNames);
		}
		mCitisDatasMap = cities;
		mDistrictDatasMap = districts;
		mZipcodeDatasMap = zipcodes;
		mProvinceDatas = provinces;
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns 0 when the package manager cannot find this package.
			return 0;
		}
	}

	/** An 11-digit mainland mobile number. */
	public static boolean isMobile(String mobile) {
		return mobile != null && MOBILE.matcher(mobile).matches();
	}

	/** A password of 6 to 16 digits or letters. */
	public static boolean isPassword(String password) {
		return password != null && PASSWORD.matcher(password).matches();
	}

	/** The screen without a title bar. */
	public static void NoWindows(Activity activity) {
		// Must run before the activity sets its content view, or the platform throws.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/** yyyy-MM-dd HH:mm:ss of a time in seconds. */
	public static String Formattime(long seconds) {
		return format("yyyy-MM-dd HH:mm:ss", seconds);
	}

	/** yyyy-MM-dd HH:mm of a time in milliseconds. */
	public static String Formattimenosecond(long millis) {
		// format multiplies by 1000 again, so sub-second parts are dropped: 1500 ms is formatted
		// as 1000 ms.
		return format("yyyy-MM-dd HH:mm", millis / 1000);
	}

	/** yyyy-MM-dd of a time in seconds. */
	public static String Formattimes(long seconds) {
		return format("yyyy-MM-dd", seconds);
	}

	private static String format(String pattern, long seconds) {
		// Builds a new formatter on each call, using the device's default time zone and locale.
		// For example, 0 seconds prints as 1970-01-01 00:00:00 only in a UTC zone.
		return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
	}

	public static int Dp2Px(Context context, int dp) {
		// Rounds to the nearest pixel; for example, 10 dp at density 1.5 gives 15 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/** A notification of a new version; tapping it downloads the APK at url. */
	public static void Notification(Activity activity, String ticker, String title, String text,
			String url) {
		NotificationManager manager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// When the notification is tapped, LoadingService is started with the URL under the
		// "downloadurl" extra.
		Intent intent = new Intent(activity, LoadingService.class);
		intent.putExtra("downloadurl", url);
		PendingIntent pending = PendingIntent.getService(activity, 0, intent,
				PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = new Notification.Builder(activity);
		builder.setSmallIcon(R.drawable.chezaiicon).setTicker(ticker).setContentTitle(title)
				.setContentText(text).setContentIntent(pending).setAutoCancel(true);
		// The id is fixed at 1, so each new notice replaces the one before it instead of stacking.
		manager.notify(1, builder.build());
	}

	public static boolean isWifiActive(Context context) {
		return CDNetWorkUtil.isWifiConnected(context);
	}
}
