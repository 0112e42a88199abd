/*
 * Side-menu screen that shows the signed-in user's avatar, nickname and sex icon, read from
 * CDApplication.userInfo, and opens other screens when its rows are tapped. BaseFragment inflates
 * the layout in onCreate, and onCreateView then calls initView, which binds the views, fills in
 * the profile, attaches the click handlers and registers a broadcast receiver that onDestroy
 * unregisters. The profile is filled in again on every onResume. The detection row waits 350 ms
 * before checking the bound device's connection state and BluetoothService's flags, and only then
 * opens the detection screen or shows a toast.
 */
package com.talvira.vehiclepurifier.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvira.lib.CDApplication;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.activity.CommunityActivity;
import com.talvira.vehiclepurifier.activity.DetectionActivity;
import com.talvira.vehiclepurifier.activity.MyDeviceListActivity;
import com.talvira.vehiclepurifier.activity.PersonalCenterActivity;
import com.talvira.vehiclepurifier.activity.SetupActivity;
import com.talvira.vehiclepurifier.activity.ShoppingActivity;
import com.talvira.vehiclepurifier.entity.DeviceState;
import com.talvira.vehiclepurifier.manager.BaseFragment;
import com.talvira.vehiclepurifier.service.BluetoothService;
import com.talvira.vehiclepurifier.tool.ToastUtil;
import com.talvira.vehiclepurifier.view.RoundImageView;

public class MenuFragment extends BaseFragment {
	/**
	 * Created with no Looper argument, so it posts to the Looper of the thread that built the
	 * fragment; the deferred detection check runs there.
	 */
	private Handler handler = new Handler();
	private ImageView sexImage;
	private TextView name;
	private LinearLayout detection, shop, setup, forum,deviceList;
	private RoundImageView roundImg;
	private MenuFragmentReceiver receiver;
	private View fragment_menu_jianceview;
	@Override
	public int getLayoutId() {
		// BaseFragment.onCreate inflates this layout into root, so findViewById works by the time
		// initView runs.
		return R.layout.fragment_menu;
	}

	@Override
	public void initView() {
		// The order matters: addRoundImg and lisenter dereference the views that initMenuView
		// looks up, and would throw NullPointerException if either ran first.
		initMenuView();
		addRoundImg();
		lisenter();
		receiver = new MenuFragmentReceiver();
		// Registered on the host activity against this single action string; onDestroy unregisters
		// the same instance.
		getActivity().registerReceiver(receiver, new IntentFilter("com.cd.SearchOneDeviceAction"));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads userInfo each time the fragment resumes, so values changed while another screen
		// was in front are shown.
		addRoundImg();			
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; the catch keeps that from breaking onDestroy.
				getActivity().unregisterReceiver(receiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void initMenuView() {
		sexImage = (ImageView) findViewById(R.id.fragment_menu_seximg);
		name = (TextView) findViewById(R.id.fragment_menu_name);
		roundImg = (RoundImageView) findViewById(R.id.fragment_menu_roundImg);
		detection = (LinearLayout) findViewById(R.id.fragment_menu_detection);
		shop = (LinearLayout) findViewById(R.id.fragment_menu_shop);
		forum = (LinearLayout) findViewById(R.id.fragment_menu_forum);
		setup = (LinearLayout) findViewById(R.id.fragment_menu_setup);
		fragment_menu_jianceview = findViewById(R.id.fragment_menu_jianceview);
		deviceList = (LinearLayout) findViewById(R.id.fragment_menu_devicelist);
		// The shop row is hidden here, so its click listener only fires if something makes the row
		// visible again.
		shop.setVisibility(View.GONE);
	}

	private void addRoundImg() {
		// The drawable is set on the shared loader before the avatar request for roundImg is made.
		CDApplication.utilAsyncBitmap.setRes(R.drawable.people);
		CDApplication.utilAsyncBitmap.get(CDApplication.userInfo.getAvatar(),
				roundImg);
		name.setText(CDApplication.userInfo.getNickName());
		// Only the value 1 picks the man icon; 0, -1 or any other value shows the women icon.
		if (CDApplication.userInfo.getUserSex() == 1) {
			sexImage.setImageResource(R.drawable.man);
		} else {
			sexImage.setImageResource(R.drawable.women);
		}
		// Cleared after every refresh, whether it came from initView or onResume.
		CDApplication.canResume = false;
	}

	private void lisenter() {
		// Tapping the nickname does nothing; only the avatar opens the personal center.
		name.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});
		roundImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getActivity(),
						PersonalCenterActivity.class));
			}
		});
		detection.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Because of the 350 ms delay, the device state and BluetoothService flags are
				// read when the Runnable runs, not at the moment of the tap.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// Both conditions must hold: the device state is DS_United and isBone() is
						// true. Otherwise a toast asks the user to connect a bound device.
						if (CDApplication.userInfo.getMyDevice().getDeviceState() == DeviceState.DS_United
								&& CDApplication.userInfo.getMyDevice().isBone()) {
							// Even with a bound, connected device, the screen opens only when
							// isCan is true and destate is not already detection; otherwise a
							// device-busy toast is shown.
							if (BluetoothService.isCan&&BluetoothService.destate != BluetoothService.detection) {
								startActivity(new Intent(getActivity(),
										DetectionActivity.class));
							}else{
								ToastUtil.showLong(getActivity(), "设备正忙！请稍后再试");
							}
						} else {
							ToastUtil.showLong(getActivity(), "请链接已绑定设备");
						}
					}
				}, 350);
			}
		});
		shop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getActivity(), ShoppingActivity.class));
			}
		});
		forum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getActivity(), CommunityActivity.class));
			}
		});
		setup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getActivity(), SetupActivity.class));
			}
		});
		deviceList.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getActivity(), MyDeviceListActivity.class));
			}
		});
	}

	@Override
	public void onBluetoothopen() {
		
	}
	@Override
	public void onBluetoothcancel() {

	}

	/**
	 * For each SearchOneDeviceAction broadcast, it calls isCanChecked() on the current device and
	 * discards the return value.
	 */
	private class MenuFragmentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			CDApplication.userInfo.getMyDevice().isCanChecked();
		}
	}
}
