/*
 * Scans for nearby BLE devices, lists those whose advertisement passes checkDevice, and binds a
 * chosen one to the user's account through a server request. onResume either turns Bluetooth on or
 * starts the scan. Each new matching MAC is added to mDatas and reported to the handler, which
 * raises the bottom result panel. When a scan-stop broadcast arrives, the screen closes with a
 * toast if no device was found since the scan began. onDestroy stops the scan and starts
 * BluetoothService when the current device is in the DS_Ununited state.
 */
package com.talvira.vehiclepurifier.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.lib.mvc.common.CDIResponseListener;
import com.talvira.lib.mvc.common.CDRequest;
import com.talvira.lib.mvc.common.CDResponse;
import com.talvira.lib.util.CDLogger;
import com.talvira.lib.util.db.DBTool;
import com.talvira.lib.util.http.RequestParams;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.adapter.CommonAdapter;
import com.talvira.vehiclepurifier.entity.DeviceBlue;
import com.talvira.vehiclepurifier.entity.DeviceState;
import com.talvira.vehiclepurifier.entity.ViewHolder;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.service.BluetoothService;
import com.talvira.vehiclepurifier.tool.ToastUtil;
import com.talvira.vehiclepurifier.view.CircleWaveView;
import com.ty.bluetoothlibrary.entity.BaseEntity;
import com.ty.bluetoothlibrary.hxl.BluetoothController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加搜索设备
 * 
 */
public class AddDeviceActivity extends BaseActivity {
	@CDInjectView(id = R.id.listView_result)
	private ListView mListView;
	private CommonAdapter<DeviceBlue> mAdapter;
	private List<DeviceBlue> mDatas = new ArrayList<DeviceBlue>();
	@CDInjectView(id = R.id.searc_filter_device)
	private CircleWaveView circleWaveView; // 雷达布局
	@CDInjectView(id = R.id.bottm_result)
	private LinearLayout bottomlayout;
	@CDInjectView(id = R.id.adddevice_finish)
	private RelativeLayout btnback;
	private Context context = this;
	private BluetoothController controller;
	@CDInjectView(id = R.id.btcancelsearch)
	private Button btcancelsearch;
	private AddBroadcastR receiver;
	/**
	 * Set when onResume asks the system to turn Bluetooth on, so the following onResume checks the
	 * result once instead of asking again.
	 */
	private boolean OpenBlue = false;
	/**
	 * True from the start of a scan until the first matching device is added; it decides whether
	 * the scan-stop message closes the screen.
	 */
	private boolean canStop = false;// 搜索蓝牙设备未结束
	private BluetoothAdapter.LeScanCallback leScanCallback;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// AddBroadcastR sends 0x31 when a scan ends; the scan callback sends 0x2F after adding a
		// device.
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0x31) {
				if (canStop) {
					Toast.makeText(context, "未搜索到滤芯传感器信号",
							Toast.LENGTH_SHORT).show();
					finish();
				}
				return;
			}
			if (msg.what == 0x2F) {
				if (mDatas.size() > 0) {
					showBottomLayout();
				}
				return;
			}
		}
	};

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		CDApplication.isConnectFailed = false;
		initdata();
		registRecive();
		// The controller and the scan callback are both in place before onResume runs, which uses
		// the controller and passes leScanCallback to StartSearch.
		controller = BluetoothController.getInstance(context);
		linsenter();
		initLeScanCallback();
	}

	/**
	 * 初始化蓝牙搜索的回调
	 */
	@SuppressLint("NewApi")
	private void initLeScanCallback() {
		// 蓝牙搜索到一个结果的回调函数
		leScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(final BluetoothDevice device, int rssi,
					byte[] scanRecord) {
				CDLogger.e(AddDeviceActivity.this, "llllllasdajd:"
						+ BaseEntity.bytes2HexString(scanRecord));
				if (!checkDevice(scanRecord)) {
					return;
				}
				// A linear search by MAC keeps each device in the list once, because one device
				// can advertise many times during a scan.
				boolean contain = false;
				for (DeviceBlue attrBean : mDatas) {
					// 包含
					if (attrBean.getdeviceMac().equals(device.getAddress())) {
						contain = true;
						break;
					}
				}
				if (!contain) {
					// 添加附近设备到list
					canStop = false;
					DeviceBlue attrBean = new DeviceBlue();
					attrBean.setdeviceMac(device.getAddress());
					mDatas.add(attrBean);
					mAdapter.notifyDataSetChanged();
					handler.sendEmptyMessage(0x2F);
				}
			}
		};
	}

	/**
	 * 在广播数据中查找厂商自定义数据段，判断是否为本设备
	 */
	private boolean checkDevice(byte[] scanRecord) {
		if (scanRecord == null) {
			return false;
		}
		int index = 0;
		// The walk stops once index reaches 62 or the next type byte would fall past the array. A
		// zero length byte still advances index by one, so the loop always ends.
		while (index < 62 && index + 1 < scanRecord.length) {
			if (scanRecord[index + 1] == (byte) 0xFF) {
				if (index + 3 < scanRecord.length
						&& scanRecord[index + 2] == 0x01
						&& scanRecord[index + 3] == 0x43)
					return true;
				else
					return false;
			} else
				index += (scanRecord[index] & 0xFF) + 1;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// On the first pass with Bluetooth off, this requests it and sets OpenBlue. The pass after
		// that request either scans or closes the screen, so the user is asked only once.
		if (OpenBlue) {
			OpenBlue = false;
			if (controller.isOpen()) {
				SearchBlue();
			} else {
				ToastUtil.showShort(context, "没有打开蓝牙");
				finish();
			}
		} else {
			if (controller.isOpen()) {
				SearchBlue();
			} else {
				OpenBlue = true;
				controller.OpenBluetooth();
			}
		}
	}

	protected void onPause() {
		super.onPause();
		circleWaveView.pause();
	}

	@Override
	protected void onDestroy() {
		// unregisterReceiver throws if the receiver is not registered; the catch lets the rest of
		// the teardown run anyway.
		try {
			unregisterReceiver(receiver); // 退出页面时候注销广播
		} catch (Exception e) {
			e.printStackTrace();
		}
		circleWaveView.stop();
		controller.StopSearchByscanCallback(leScanCallback);
		CDLogger.e(this, "onDestroy()" + CDApplication.isConnectFailed);
		canStop = false;
		if (CDApplication.userInfo.getMyDevice().getDeviceState() == DeviceState.DS_Ununited) {
			startService(new Intent(context, BluetoothService.class));
		}
		context = null;
		super.onDestroy();
	}

	private void linsenter() {
		btnback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btcancelsearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panel is hidden first and the screen closes 200 ms later, so the hide is
				// seen before the activity goes.
				bottomlayout.setVisibility(View.GONE);
				handler.postDelayed(new Runnable() {
					public void run() {
						finish();
					}
				}, 200);
			}
		});
	}

	/**
	 * 从底部弹出排序框
	 */
	private void showBottomLayout() {
		// 清除之前动画效果
		bottomlayout.clearAnimation();
		// 不可见说明是关闭状态
		if (bottomlayout.getVisibility() != View.VISIBLE) {
			bottomlayout.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.search_filter_device_animation);
			bottomlayout.startAnimation(animation);
		}
	}

	/**
	 * Registered once in onAfterSetContentView and unregistered in onDestroy, so the receiver
	 * stays active for the whole life of the activity.
	 */
	private void registRecive() {
		receiver = new AddBroadcastR();
		IntentFilter filter = new IntentFilter("com.cd.DeviceSearchStop"); // 搜索结束
		registerReceiver(receiver, filter); // 注册广播
	}

	/**
	 * 搜索设备
	 */
	private void SearchBlue() {
		circleWaveView.start();
		// Resets BluetoothService's static state and isCan flags before scanning, as
		// RequestAddDevice also does before connecting.
		BluetoothService.state = 0;
		BluetoothService.isCan = true;
		canStop = true;
		// The list is emptied for each scan, so a device found earlier is listed again only if the
		// new scan sees it.
		mDatas.clear();
		mAdapter.notifyDataSetChanged();
		controller.StartSearch(leScanCallback);
	}

	/**
	 * 初始化ListView
	 */
	private void initdata() {
		mAdapter = new CommonAdapter<DeviceBlue>(getApplicationContext(),
				mDatas, R.layout.item_list) {
			@Override
			public void convert(ViewHolder helper, DeviceBlue item, final int position) {
				helper.setText(R.id.tv_version_name, mDatas.get(position)
						.getdeviceMac());
				helper.getView(R.id.imageView_add).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The device is looked up by position when the tap happens, so the
								// request sends whichever device is at that row at that moment.
								RequestAddDevice(mDatas.get(position));
							}
						});
			}
		};
		mListView.setAdapter(mAdapter);
	}

	private class AddBroadcastR extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.cd.DeviceSearchStop")) {
				handler.sendEmptyMessage(0x31); // 搜索结束
			}
		}
	}

	/**
	 * @param attrBean
	 *            请求网络添加此设备
	 */
	public void RequestAddDevice(final DeviceBlue attrBean) {
		CDRequest request = new CDRequest();
		RequestParams rps = new RequestParams();
		rps.put("member_id", CDApplication.userInfo.getUserId() + "");
		rps.put("token", CDApplication.userInfo.getToken() + "");
		rps.put("bluetooth", attrBean.getdeviceMac());
		request.setData(rps);
		doCommand(R.string.adddevicecommand, request,
				new CDIResponseListener() {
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
					public void onSuccess(CDResponse response) {
						try {
							JSONObject jsb = new JSONObject(response.getData()
									.toString());
							if (jsb.optInt("code") == 200) {
								ToastUtil.showShort(context,
										jsb.optString("msg"));
								JSONObject dataJson = jsb.getJSONObject("data");
								DeviceBlue blue = new DeviceBlue();
								blue.setdeviceMac(attrBean.getdeviceMac());
								blue.setDeviceAlias(dataJson
										.optString("bluetooth_name"));
								blue.setDeviceId(dataJson.optInt("device_id"));
								blue.setBone(true);
								DBTool.getInstance().Insert(
										CDApplication.userInfo.getUserId(),
										blue.getDeviceId(),
										blue.getdeviceMac(),
										blue.getDeviceAlias(),
										System.currentTimeMillis());
								// Example: if the bound device has MAC A and the new one is A,
								// nothing reconnects. If the new one is B, it is set as current,
								// the old link is dropped and ConnectDevice(B) runs.
								if (!CDApplication.userInfo.getMyDevice()
										.isBone()
										|| !blue.getdeviceMac()
												.equals(CDApplication.userInfo
														.getMyDevice()
														.getdeviceMac())) {
									CDApplication.userInfo.setMyDevice(blue);
									controller.DisConnect();
									// The service flags are reset before connecting, the same way
									// SearchBlue resets them before scanning.
									BluetoothService.state = 0;
									BluetoothService.isCan = true;
									controller.ConnectDevice(CDApplication.userInfo
											.getMyDevice().getdeviceMac());
								}
								finish();
							} else {
								ToastUtil.showShort(context,
										jsb.optString("msg"));
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtil.showLong(context, FailureToast);
						}
						// hideProgress runs after a success, a server error and a parse error
						// alike.
						hideProgress();
					}

					@Override
					public void onFailure(CDResponse response) {
						ToastUtil.showShort(context, FailureToast);
						hideProgress();
					}
				}, true);

	}
}
