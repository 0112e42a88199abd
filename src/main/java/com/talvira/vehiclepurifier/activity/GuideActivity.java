/*
 * Shows four intro pages in a ViewPager and stores the current version code when the screen opens.
 * Moving past the last page marks the guide as seen. It then opens the main screen with the saved
 * user id if auto-login is on, or the login screen if not. Two back presses within 2 seconds exit
 * the app; a single press only toasts.
 */
package com.talvira.vehiclepurifier.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import com.talvira.lib.CDApplication;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.adapter.GuideViewPagerAdapter;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.manager.PreferenceManager;
import com.talvira.vehiclepurifier.tool.AppTool;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener
{
	private ViewPager vp;
	private GuideViewPagerAdapter vpAdapter;
	private ArrayList<View> views;
	private Context context = this;
	private Animation operatingAnim;
	/**
	 * Set by a scroll callback at page index 3 and cleared by one at any other index; a second
	 * callback at index 3 while it is set leaves the guide.
	 */
	private boolean isOnLastPage = false;
	/**
	 * Time of the last back press that showed the toast; starting at 0 makes the first press
	 * always toast.
	 */
	private long mExitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initViews();
		// The version is stored as soon as the guide opens, before the user reaches the last page.
		PreferenceManager.getInstance(context).setVersion(AppTool.getVersionCode(context));

	}

	private void goHome()
	{
		// With auto-login, the login state and the saved user id are put into CDApplication before
		// the main screen needs them.
		boolean isAutoLogin = PreferenceManager.getInstance(context).isAutoLogin();
		if (isAutoLogin)
		{
			startActivity(new Intent(context, MainActivity.class));
			CDApplication.LoginState = true;
			CDApplication.userInfo.setUserId(PreferenceManager.getInstance(context).getMyUID());
			CDApplication.isWelcome = false;
			finish();
		} else
		{
			CDApplication.isWelcome = false;
			startActivity(new Intent(context, LoginActivity.class));
			this.overridePendingTransition(R.anim.anim_right_in, R.anim.anim_left_out);
			finish();
		}

	}

	// 设置已经引导。结束后将不在显示
	private void setGuided()
	{
		PreferenceManager.getInstance(context).setFirst(false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews()
	{
		operatingAnim = AnimationUtils.loadAnimation(context, R.anim.tip);
		operatingAnim.setDuration(3000);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		operatingAnim.setFillAfter(true);

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		@SuppressWarnings("unused")
		int width = metric.widthPixels; // 屏幕宽度（像素）
		LayoutInflater inflater = LayoutInflater.from(this);
		views = new ArrayList<View>();
		View view;
		view = inflater.inflate(R.layout.what_new_one, null);
		views.add(view);
		view = inflater.inflate(R.layout.what_new_two, null);
		views.add(view);
		view = inflater.inflate(R.layout.what_new_three, null);
		views.add(view);
		view = inflater.inflate(R.layout.what_new_four, null);
		views.add(view);

		vpAdapter = new GuideViewPagerAdapter(views);
		vp = (ViewPager) findViewById(R.id.guide_viewpager);
		vp.setAdapter(vpAdapter);
		vp.setOnPageChangeListener(this);

	}

	@Override
	public void onPageScrollStateChanged(int arg0)
	{

	}

	@Override
	public void onPageScrolled(int position, float arg1, int arg2)
	{

		// The first scroll callback at index 3 only sets the flag. Any later callback still at
		// index 3, such as a drag past the last page, marks the guide seen and leaves.
		if (isOnLastPage && position == 3)
		{
			setGuided();
			goHome();
		}

		if (position == 3)
		{
			isOnLastPage = true;
		} else
		{
			isOnLastPage = false;
		}
	}

	@Override
	public void onPageSelected(int arg0)
	{
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{

			// For example, presses 1500 ms apart exit the app; presses 2500 ms apart toast again
			// and restart the 2-second window.
			if ((System.currentTimeMillis() - mExitTime) > 2000)
			{
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else
			{
				CDApplication.exitApp(false);
			}
			// The back key is always consumed, so the guide never closes through the default back
			// handling.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
