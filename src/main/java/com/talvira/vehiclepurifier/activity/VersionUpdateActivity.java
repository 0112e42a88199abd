/*
 * Checks whether a newer app version exists and offers to download it. On start it sends a GET
 * with plat=android, toasts the server message and compares the server's "newest" number with the
 * local version code. When the server's number is larger, it shows a dialog whose confirm button
 * starts LoadingService with the download URL. Otherwise it reports the app is current and hides
 * the button. A static helper posts a notification that starts the same service with a given URL
 * when tapped.
 */
package com.talvira.vehiclepurifier.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.lib.util.CDLogger;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.manager.HttpRequest;
import com.talvira.vehiclepurifier.service.LoadingService;
import com.talvira.vehiclepurifier.tool.AppTool;
import com.talvira.vehiclepurifier.tool.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新
 */
public class VersionUpdateActivity extends BaseActivity {
	@CDInjectView(id = R.id.vpheadview_imgleft) private ImageView vpheadview_imgleft;
	@CDInjectView(id = R.id.vpheadview_leftlayout) private LinearLayout vpheadview_leftlayout;
	@CDInjectView(id = R.id.vpheadview_txtcent) private TextView vpheadview_txtcent;
	/**
	 * Status line: either an update is available or the app is current.
	 */
	@CDInjectView(id = R.id.version_name) private TextView version_name;
	/**
	 * Shows the server's version name in both cases.
	 */
	@CDInjectView(id = R.id.version_txt) private TextView version_txt;
	/**
	 * Hidden when no newer version exists.
	 */
	@CDInjectView(id = R.id.version_btn) private TextView version_btn;
	private Context context = this;
	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		initheadview();
		// The request is asynchronous, so the local version code is logged before any reply
		// arrives.
		getVersion();
		CDLogger.e("本地版本号：", AppTool.getVersionCode(context)+"");
	}
	private void initheadview() {
		vpheadview_imgleft.setImageResource(R.drawable.back);
		vpheadview_txtcent.setText("版本检测");
	}
	/**
	 * 获取版本
	 */
	private void getVersion() {
		// The "msg" field is toasted for any reply that parses, whatever its code. Any code other
		// than 200 leaves the views untouched, and network errors are ignored. For example, local
		// code 5 with newest 6 opens the update dialog, while newest 5 reports the app is current.
		// A missing "newest" reads as 0, so no update is offered.
		Map<String, String> map = new HashMap<String, String>();
		map.put("plat", "android");
		// Logs the request address with the map's toString appended.
		CDLogger.e("获取版本", "https://203.0.113.10/api.php?r=api/home/version?" + map);
		HttpRequest.getInstance(context, "version").Get("https://203.0.113.10/api.php?r=api/home/version", map, new HttpRequest.Http_Get() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					String msg = jsonObject.optString("msg");
					ToastUtil.showLong(context, msg);
					int code = jsonObject.optInt("code");
					if (code == 200) {
						jsonObject = jsonObject.getJSONObject("data");
						String name = jsonObject.optString("name");
						int newest = jsonObject.optInt("newest");
						final String url = jsonObject.optString("url");
						if (AppTool.getVersionCode(context)<newest) {
							version_name.setText("您有新版本可更新");
							version_txt.setText(name);
							newVerSion(url);
						} else {
							version_name.setText("您已是最新版本");
							version_txt.setText(name);
							version_btn.setVisibility(View.GONE);
						}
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
	private void newVerSion(final String url) {
		// Non-cancelable dialog built on the call-phone layout; confirm passes the URL to
		// LoadingService under "downloadurl", and cancel closes the whole activity.
		final Dialog myDialog = new Dialog(this);

		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.getWindow().setContentView(R.layout.callphonealertdialog);
		myDialog.setCancelable(false);
		myDialog.show();
		Button btnOK = (Button) myDialog.findViewById(R.id.callphonedialog_sure_btn);
		Button btnCancel = (Button) myDialog.findViewById(R.id.callphonedialog_cancel_btn);
		btnOK.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(context, LoadingService.class);
				intent.putExtra("downloadurl", url);
				startService(intent);
				myDialog.cancel();
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				finish();
				myDialog.cancel();
			}
		});
	}
	/**
	 * 版本更新
	 * 
	 * @param act
	 * @param title
	 * @param contentText
	 * @param url
	 */
	public static void Notification(Activity act, String title, String contentText, String url) {
		// Builds a notification with the app icon, the title and the current time. Tapping it
		// starts LoadingService with the URL under "downloadurl". ID 1 is cancelled before it is
		// posted again, so one such notification replaces the previous one.
		NotificationManager mNotificationManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.chezaiicon;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, title, when);
		Context context = act.getApplicationContext();
		CharSequence contentTitle = "dasdasdada";
		Intent notificationIntent = new Intent(act, LoadingService.class);
		notificationIntent.putExtra("downloadurl", url);
		PendingIntent contentIntent = PendingIntent.getService(act, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		NotificationManager notificationManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1);
		mNotificationManager.notify(1, notification);
	}

}
