/*
 * Settings screen that shows two on/off switches loaded from PreferenceManager and saves them
 * again on every tap and on pause. It also offers a confirmed logout, which ends MainActivity,
 * stops both background services, clears stored preferences, disconnects Bluetooth, resets the
 * shared user info and opens LoginActivity. onAfterSetContentView runs the header setup, then
 * loads the switch state, then attaches listeners, so every handler works on views that are
 * already injected and on flags that are already loaded.
 */
package com.talvira.vehiclepurifier.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.entity.UserInfo;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.manager.PreferenceManager;
import com.talvira.vehiclepurifier.service.BluetoothService;
import com.talvira.vehiclepurifier.service.VehiclePurifierService;
import com.ty.bluetoothlibrary.hxl.BluetoothController;

/**
 * 设置
 * 
 */
public class SetupActivity extends BaseActivity {

	// 返回按钮
	@CDInjectView(id = R.id.vpheadview_leftlayout)
	private LinearLayout vpheadview_leftlayout;

	@CDInjectView(id = R.id.vpheadview_imgleft)
	private ImageView vpheadview_imgleft;

	@CDInjectView(id = R.id.vpheadview_txtcent)
	private TextView vpheadview_txtcent;

	@CDInjectView(id = R.id.setup_aboutsoftware)
	private LinearLayout setup_aboutsoftware;

	@CDInjectView(id = R.id.setup_score)
	private LinearLayout setup_score;

	@CDInjectView(id = R.id.setup_update)
	private LinearLayout setup_update;

	@CDInjectView(id = R.id.setup_exitBtn)
	private Button setup_exitBtn;

	@CDInjectView(id = R.id.setup_yyimg)
	private ImageView setup_yyimg;

	@CDInjectView(id = R.id.setup_wifiimg)
	private ImageView setup_wifiimg;

	/**
	 * Used for the dialog builder and the intents inside the anonymous listeners; it is cleared in
	 * onDestroy.
	 */
	private Context context = this;
	/**
	 * 语音开关状态
	 */
	private boolean isyyOK = false;
	/**
	 * WIFI开关状态
	 */
	private boolean isWifiOK = false;

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		initheadView();
		initView();
		listener();
	}

	/**
	 * 初始化页面头部信息
	 */
	private void initheadView() {
		vpheadview_imgleft.setImageResource(R.drawable.back);
		vpheadview_txtcent.setText("设置");

	}

	/**
	 * 初始化页面
	 */
	private void initView() {
		// Both flags are read once here, and each icon is chosen from its flag so the screen
		// starts out matching the stored state.
		isyyOK = PreferenceManager.getInstance(getApplicationContext()).isyySwitch();
		isWifiOK = PreferenceManager.getInstance(getApplicationContext()).isWifiSwitch();
		if (isyyOK) {
			setup_yyimg.setImageResource(R.drawable.setup_open);
		} else {
			setup_yyimg.setImageResource(R.drawable.setup_close);
		}
		if (isWifiOK) {
			setup_wifiimg.setImageResource(R.drawable.setup_open);
		} else {
			setup_wifiimg.setImageResource(R.drawable.setup_close);
		}
	}

	private void listener() {
		// 安全退出
		setup_exitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("是否安全退出");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 结束mainactivity
						if (MainActivity.instance != null) {
							// MainActivity keeps a static instance; finishing it here means that
							// after LoginActivity opens, going back does not return to the main
							// screen.
							MainActivity.instance.finish();
						}

						// 关闭所有后台服务
						stopService(new Intent(context, BluetoothService.class));
						stopService(new Intent(context, VehiclePurifierService.class));

						// 清除所有数据
						PreferenceManager.getInstance(context).clear();

						// 断开连接
						BluetoothController.getInstance(context).DisConnect();
						// The old user's device list is emptied and then a fresh UserInfo is
						// installed, so later readers of CDApplication.userInfo get an empty
						// object rather than null.
						CDApplication.userInfo.getUserDeviceList().clear();
						CDApplication.userInfo = null;

						CDApplication.canAutoLink = true;

						// 重新初始化信息
						CDApplication.userInfo = new UserInfo();
						JPushInterface.stopPush(context);
						startActivity(new Intent(context, LoginActivity.class));
						finish();
					}
				});
				// A null listener on the negative button lets Android just dismiss the dialog.
				builder.setNegativeButton("取消", null);
				builder.create().show();
			}
		});
		// 返回按钮
		vpheadview_leftlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// 关于软件
		setup_aboutsoftware.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(context, AboutMineActivity.class));
			}
		});
		// 评分
		setup_score.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});
		// 版本更新
		setup_update.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(context, VersionUpdateActivity.class));
			}
		});

		// 语音控制
		setup_yyimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips the flag, swaps the icon and broadcasts a stopMusic or
				// resumeMusic action, then saves the new value; for example, stored true becomes
				// the close icon, false, a stopMusic broadcast and a saved false.
				if (isyyOK) {
					setup_yyimg.setImageResource(R.drawable.setup_close);
					isyyOK = false;
					sendBroadcast(new Intent("com.ty.bluetooth.stopMusic"));
				} else {
					setup_yyimg.setImageResource(R.drawable.setup_open);
					isyyOK = true;
					sendBroadcast(new Intent("com.ty.bluetooth.resumeMusic"));
				}
				PreferenceManager.getInstance(getApplicationContext()).setyySwitch(isyyOK);
			}
		});

		// WIFI控制
		setup_wifiimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the yy switch, this toggle only changes the icon and the saved flag, with
				// no broadcast.
				if (isWifiOK) {
					setup_wifiimg.setImageResource(R.drawable.setup_close);
					isWifiOK = false;
				} else {
					setup_wifiimg.setImageResource(R.drawable.setup_open);
					isWifiOK = true;
				}
				PreferenceManager.getInstance(getApplicationContext()).setWifiSwitch(isWifiOK);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 数据保存
		PreferenceManager.getInstance(getApplicationContext()).setyySwitch(isyyOK);
		PreferenceManager.getInstance(getApplicationContext()).setWifiSwitch(isWifiOK);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		context = null;
	}

}
