/*
 * Hosts the main screen in a sliding-menu activity: it registers the current user's id as the
 * JPush alias, starts the background vehicle service for the activity's lifetime, and switches
 * content fragments in R.id.framelayout while a MenuFragment sits behind. Alias registration goes
 * through mHandler, so a timed-out attempt can be queued again from the callback after a delay.
 * showFragment hides the previously shown fragment by its tag and shows or adds the requested one,
 * recording the index in position. Key presses and activity results go first to mFragment, the
 * fragment most recently shown by showFragment(int).
 */
package com.talvira.vehiclepurifier.activity;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.talvira.lib.CDAppManager;
import com.talvira.lib.CDApplication;
import com.talvira.lib.util.CDLogger;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.fragment.MainFragment;
import com.talvira.vehiclepurifier.fragment.MenuFragment;
import com.talvira.vehiclepurifier.manager.BaseFragment;
import com.talvira.vehiclepurifier.service.VehiclePurifierService;
import com.talvira.vehiclepurifier.tool.AppTool;
import com.talvira.vehiclepurifier.tool.ExampleUtil;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MainActivity extends SlidingFragmentActivity {
	/**
	 * Set to the running activity in onCreate and cleared in onDestroy, so other code can reach it
	 * while it exists.
	 */
	public static MainActivity instance;
	/**
	 * Ordered by index: 0 is MainFragment and 1 is MenuFragment. The position passed to
	 * showFragment indexes this list, so only 0 and 1 are valid.
	 */
	private List<Fragment> list = new ArrayList<Fragment>();
	/**
	 * Time in ms of the last back press that showed the exit toast. Starting at 0 makes the first
	 * press always show the toast, because the current time minus 0 exceeds 2000.
	 */
	private long mExitTime = 0;

	/** 极光推送 **/
	protected static final String TAG = "极光推送TAG";

	/**
	 * Message codes for mHandler. Only MSG_SET_ALIAS has a case; any other code falls to the
	 * default log line.
	 */
	private final static int MSG_SET_ALIAS = 1001;
	private final static int MSG_SET_TAGS = 1002;

	/** 为应用程序设置 设备 交互 **/
	// 调用 Handler 来异步设置别名
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		// Code 0 does nothing. Code 6002 queues the same alias again after 60,000 ms, but only
		// when the network is connected. Every other code is only logged.
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				break;

			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				CDLogger.e(alias + TAG, logs);
				// 延迟 60 秒来调用 Handler 设置别名
				if (ExampleUtil.isConnected(getApplicationContext())) {
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
				} else {
					Log.i(TAG, "No network");
				}
				break;

			default:
				logs = "Failed with errorCode = " + code;
				Log.e(TAG, logs);
			}
		}

	};

	/**
	 * Sends the alias carried in msg.obj with null tags. Because mAliasCallback posts back here on
	 * a timeout, each timeout leads to another attempt.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_ALIAS:
				CDLogger.e(TAG, "Set alias in handler.");
				JPushInterface.setAliasAndTags(getApplicationContext(),
						(String) msg.obj, null, mAliasCallback);
				break;

			default:
				CDLogger.i(TAG, "Unhandled msg - " + msg.what);
			}
		}
	};

	/**
	 * Index of the fragment currently shown. It starts at 0, so the first showFragment call looks
	 * up "0-slide" as the previous fragment and finds nothing, since nothing has been added yet.
	 */
	private int position;
	private BaseFragment mFragment;
	private Intent VehicleIntent;

	@Override
	protected void onDestroy() {
		// Clearing instance before the rest of destruction means no code reaches this activity
		// through it once onDestroy begins.
		instance = null;
		super.onDestroy();
		// 关闭后台服务
		stopService(VehicleIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		/** 设置 JPush **/
		initJPush();
		// The numeric user id is turned into a string by concatenation. The message is handled on
		// a later pass of the main looper, not inside onCreate.
		String alias = CDApplication.userInfo.getUserId() + "";
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, alias));

		AppTool.NoWindows(this);
		CDAppManager.getAppManager().addActivity(this);
		VehicleIntent = new Intent(this, VehiclePurifierService.class);
		startService(VehicleIntent);
		// The order of these adds fixes the indices that showFragment uses.
		list.add(new MainFragment());
		list.add(new MenuFragment());
		this.setSlidingActionBarEnabled(false);
		initSlidingMenu(savedInstanceState);
	}

	/** 初始化 极光 推送服务 **/
	private void initJPush() {
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
	}

	@Override
	public void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		CDLogger.e(TAG, "用户Alias:" + CDApplication.userInfo.getUserId());
		JPushInterface.onResume(this);
		super.onResume();
		try {
			// A true boolean extra "yes" closes MyDeviceListActivity through the app manager. Any
			// exception from this step is ignored.
			if (getIntent().getBooleanExtra("yes", false)) {
				CDApplication.getApplication()
						.getAppManager().finishActivity(MyDeviceListActivity.class);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Must run after the fragment list is filled, because showFragment(0) at the end reads it.
	 */
	private void initSlidingMenu(Bundle savedInstanceState) {
		setContentView(R.layout.fragment_main);
		setBehindContentView(R.layout.fragment_menu);
		mFragment = new MenuFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_menu, mFragment).commit();
		SlidingMenu sm = getSlidingMenu();
		// 设置阴影
		sm.setShadowWidthRes(R.dimen.shadow_width);
		// 设置滑动 的手势
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// 设置偏移值
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// 边界 滑动渐变效果
		sm.setFadeEnabled(false);
		sm.setBehindScrollScale(0.5f);
		sm.setFadeDegree(0.25f);
		sm.setBackgroundColor(getResources().getColor(R.color.white));

		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		// Multiplying before dividing keeps integer precision: a 1080 px wide screen gives a 720
		// px menu.
		int wight = screenWidth * 2 / 3;

		sm.setBehindWidth(wight);
		// 设置 滑动动画
		sm.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {

			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {

			}

		});
		sm.setAboveCanvasTransformer(new SlidingMenu.CanvasTransformer() {

			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {

			}

		});

		showFragment(0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	public void showFragment(int position) {
		Fragment fragment = showFragment(getSupportFragmentManager(),
				position, R.id.framelayout, "slide");
		// Every list entry must extend BaseFragment; otherwise this cast throws
		// ClassCastException.
		mFragment = (BaseFragment) fragment;
		getSlidingMenu().showContent();
	}

	/**
	 * 页面切换的方法，fm是管理器，position是切换的位置，
	 * 
	 * @param fm
	 * @param position
	 * @return
	 */
	public Fragment showFragment(FragmentManager fm, int position,
			int containerId, String prefixTag) {
		// Tags pair the index with the prefix; for example, position 1 with "slide" gives
		// "1-slide".
		String tag = String.valueOf(position + "-" + prefixTag);
		FragmentTransaction transaction = fm.beginTransaction();

		// The previous fragment is found through the stored this.position, not the argument. When
		// both are the same, the fragment is hidden and shown again in one transaction.
		Fragment fg = fm.findFragmentByTag(String.valueOf(this.position + "-"
				+ prefixTag));

		if (fg != null) {
			fg.setUserVisibleHint(false);
			fg.setMenuVisibility(false);
			transaction.hide(fg);
		}
		// 找到页面
		Fragment fragment = fm.findFragmentByTag(tag);
		// A fragment is added only once. Later calls find it by tag, so its list entry is used
		// only on first display.
		if (fragment == null) {
			fragment = list.get(position);
			transaction.add(containerId, fragment, tag);
		}
		transaction.show(fragment);
		// Updated before commit so the next call hides this fragment.
		this.position = position;

		fragment.setUserVisibleHint(true);
		fragment.setMenuVisibility(true);
		transaction.commit();
		return fragment;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isConsumed = false;
		switch (item.getItemId()) {
		// 左上角按钮被点击
		case android.R.id.home:
			// 切换菜单的显示与隐藏
			toggle();
			isConsumed = true;
			break;
		default:
			isConsumed = super.onOptionsItemSelected(item);
			break;
		}
		return isConsumed;
	}

	/**
	 * 
	 * @description 开启手势
	 * @param enable
	 */

	public void setEnable(boolean enable) {
		// Turns the swipe gesture that opens the menu on or off.
		getSlidingMenu().setSlidingEnabled(enable);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		CDLogger.e("MainActivitySW", "ddddddddddddaaaaaa");
		// The current fragment sees the result before the activity's own handling.
		mFragment.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);

	};

	/**
	 * @description Android监控物理按键
	 */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The shown fragment gets the key first. Only when it is null or returns false does the
		// back handling run. Example: a toast at t=10,000 and a press at 11,500 gives 1,500 ≤
		// 2000, so the stop broadcast is sent; a press at 12,500 gives 2,500, so the toast shows
		// again and the time is reset. Other keys return false and go to the system.
		if (mFragment == null || !mFragment.onKeyDown(keyCode, event)) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if ((System.currentTimeMillis() - mExitTime) > 2000) {
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					mExitTime = System.currentTimeMillis();
				} else {
					System.out
							.println("---------------ss-----------------CDApplication.exitApp(false)");
					sendBroadcast(new Intent("com.cd.StopService"));
				}
				return true;
			}
			return false;
		}
		return true;

	}

}
