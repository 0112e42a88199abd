/*
 * Lists the signed-in user's bound purifiers and keeps that list in step with the server, the
 * local database and Bluetooth events. onAfterSetContentView registers MyDeviceReceiver, builds
 * the adapter over deviceList and wires the listeners. Each onResume asks the server for the list.
 * A 200 reply refills deviceList and writes each device to DBTool; a failed request, bad JSON or
 * other code reloads it from DBTool instead. Rows can unbind a device through RequestDeleteDevice
 * or start a sync, and broadcasts update each row's connection state. deviceList is shared with
 * the adapter and CDApplication.userInfo, and onDestroy sets it to null.
 */
package com.talvira.vehiclepurifier.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.lib.mvc.common.CDIResponseListener;
import com.talvira.lib.mvc.common.CDRequest;
import com.talvira.lib.mvc.common.CDResponse;
import com.talvira.lib.util.CDLogger;
import com.talvira.lib.util.db.DBTool;
import com.talvira.lib.util.http.RequestParams;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.adapter.DeviceAdapter;
import com.talvira.vehiclepurifier.entity.DeviceBlue;
import com.talvira.vehiclepurifier.entity.DeviceState;
import com.talvira.vehiclepurifier.fragment.SwipeLayout;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.service.BluetoothService;
import com.talvira.vehiclepurifier.tool.ToastUtil;
import com.talvira.vehiclepurifier.view.MyProgressBar;
import com.ty.bluetoothlibrary.hxl.BluetoothController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDeviceListActivity extends BaseActivity {
	/**
	 * Holds the activity itself until onDestroy sets it to null.
	 */
	private Context context = this;
	@CDInjectView(id = R.id.mydevice_listview)
	private ListView mListView;
	private DeviceAdapter adapter;
	/**
	 * Backing list of the adapter and of userInfo's device list. FormatJSON2List refills this same
	 * object, while getDateFromDB swaps in a new one.
	 */
	private List<DeviceBlue> deviceList = new ArrayList<DeviceBlue>();
	private boolean isModifyed = false;
	@CDInjectView(id = R.id.mydevicelist_finish)
	private RelativeLayout mydevicelist_finish;
	@CDInjectView(id = R.id.devicelist_adds)
	private RelativeLayout imgAddDevice;
	/**
	 * Passed as doCommand's last flag on list requests. It turns false after the first parsed
	 * reply, so only requests made before then pass true.
	 */
	private boolean isShowDialog = true;

	/**
	 * Scratch reference that FormatJSON2List reuses for each parsed device.
	 */
	private DeviceBlue bean;
	private MyProgressBar myProgressBar;
	private Handler handler = new Handler();
	/**
	 * Used only to drop the Bluetooth link when the device being unbound is the user's current
	 * device.
	 */
	private BluetoothController controller;

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		controller = BluetoothController.getInstance(context);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.cd.onConnect");
		filter.addAction("com.cd.onDisConnect");
		filter.addAction("com.cd.onDisConnectFailed");
		filter.addAction("com.cd.handconnectNodeviceAction");
		filter.addAction("com.cd.HistoryOver");
		// The receiver is registered before the list exists, so a broadcast can arrive before the
		// first server reply; the size checks below allow for an empty list.
		receiver = new MyDeviceReceiver();
		registerReceiver(receiver, filter);
		// addlist must run before linsenter, which sets callbacks on the adapter it creates.
		addlist();
		linsenter();
	}

	/**
	 * Swipe row the adapter last reported as open; touches on the list close it.
	 */
	private SwipeLayout slayout = null;

	private void linsenter() {
		mydevicelist_finish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adapter.setToogleListener(new DeviceAdapter.ToogleListener() {

			@Override
			public void toogle(int type, final int position) {
				// Type 1 asks for confirmation and then unbinds. Type 2 starts a history sync.
				// Other types are ignored.
				if (type == 1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle("您确定解除绑定？");
					builder.setMessage("设备对应的本地数据将被删除");
					builder.setCancelable(false);
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									RequestDeleteDevice(position);
								}
							});
					builder.setNegativeButton("取消", null);
					builder.create().show();
				} else if (type == 2) {
					// A sync starts only while BluetoothService.isCan is true. The row is flagged
					// as syncing, made the user's device, and the service state is switched; the
					// HistoryOver broadcast clears the flag.
					if (BluetoothService.isCan) {
						CDApplication.isConnecting = true;
						deviceList.get(position).isSysno = true;
						CDApplication.userInfo.setMyDevice(deviceList
								.get(position));
						BluetoothService.state = BluetoothService.synchronous;
						adapter.notifyDataSetChanged();
					} else {
						ToastUtil.showLong(context, "蓝牙正在其他操作，请稍后再试");
					}
				}
			}
		});

		adapter.setSwipeClose(new DeviceAdapter.CloseSwipe() {
			@Override
			public void closeswipe(SwipeLayout slayout) {
				MyDeviceListActivity.this.slayout = slayout;
			}

			@Override
			public void onConnect() {
				Log.i("sansumtag", "ffffffff====");
				// Shown while a connection is tried; the connect, disconnect and failure
				// broadcasts dismiss it.
				myProgressBar = new MyProgressBar(context, R.style.dialog,
						"正在连接蓝牙...");
				myProgressBar.setCanceledOnTouchOutside(false);
				myProgressBar.setCancelable(true);
				myProgressBar.show();
			}
		});
		mListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While a row is open, every down, move or up event closes it and is consumed. The
				// touch that closes a row therefore neither scrolls nor opens the detail screen.
				if (event.getAction() == MotionEvent.ACTION_MOVE
						&& MyDeviceListActivity.this.slayout != null) {

					MyDeviceListActivity.this.slayout.close();
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_DOWN
						&& MyDeviceListActivity.this.slayout != null) {
					MyDeviceListActivity.this.slayout.close();
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP
						&& MyDeviceListActivity.this.slayout != null) {
					MyDeviceListActivity.this.slayout.close();
					return true;
				}

				return false;
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// The tapped DeviceBlue goes to the detail screen as the "device" extra.
				startActivity(new Intent(context, DeviceDetailActivity.class)
						.putExtra("device",
								MyDeviceListActivity.this.deviceList
										.get(position)));
			}

		});
		imgAddDevice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, AddDeviceActivity.class));
			}
		});
	}

	private void addlist() {
		adapter = new DeviceAdapter(context, deviceList);
		mListView.setAdapter(adapter);
	}

	private void RequestGetDeviceList() {
		CDRequest request = new CDRequest();
		RequestParams rps = new RequestParams();
		// Appending "" turns a null id or token into the text "null" rather than failing.
		rps.put("member_id", CDApplication.userInfo.getUserId() + "");
		rps.put("token", CDApplication.userInfo.getToken() + "");
		request.setData(rps);
		doCommand(R.string.mydevicelistcommand, request,
				new CDIResponseListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onRuning(CDResponse cresponse) {
					}

					@Override
					public void onSuccess(CDResponse cresponse) {
						// onDestroy nulls deviceList, so a reply that arrives after the screen
						// closes is dropped.
						if (deviceList == null) { // the screen was closed meanwhile
							return;
						}
						try {
							FormatJSON2List(cresponse.getData().toString());
							isShowDialog = false;
						} catch (JSONException e) {
							// Unparsable data falls back to the stored list.
							getDateFromDB();
							e.printStackTrace();
						}
						hideProgress();
					}

					@Override
					public void onFinish() {

					}

					@Override
					public void onFailure(CDResponse cresponse) {
						// The progress is hidden even when the screen is already gone.
						hideProgress();
						if (deviceList == null) { // the screen was closed meanwhile
							return;
						}
						getDateFromDB();
					}
				}, isShowDialog);
	}

	private void getDateFromDB() {
		// Replaces deviceList and the adapter with new objects. linsenter must run again because
		// its adapter callbacks were set on the old adapter.
		deviceList = DBTool.getInstance().searchDevices(
				CDApplication.userInfo.getUserId());
		adapter = null;
		adapter = new DeviceAdapter(context, deviceList);
		mListView.setAdapter(adapter);
		linsenter();
		adapter.notifyDataSetChanged();
		CDApplication.userInfo.setUserDeviceList(deviceList);
	}

	private void FormatJSON2List(String data) throws JSONException {
		JSONObject job = new JSONObject(data);
		// Code 200 with a "data" array rebuilds the list. Code 200 without one leaves everything
		// unchanged, and any other code reloads from the database.
		if (job.optInt("code") == 200) {
			if (isModifyed == false) {
				isModifyed = true;
			}

			JSONArray devicesJson = job.optJSONArray("data");
			if (devicesJson != null) {
				deviceList.clear();
				for (int i = 0; i < devicesJson.length(); i++) {
					JSONObject jo = devicesJson.getJSONObject(i);
					bean = new DeviceBlue();
					bean.setDeviceAlias(jo.optString("bluetooth_name"));
					// For example "'AA:BB '" becomes "AA:BB" after the quotes are removed and the
					// text is trimmed.
					bean.setdeviceMac(jo.optString("bluetooth").replace("'", "")
							.trim());
					bean.setDeviceId(jo.optInt("device_id"));
					bean.setBone(true);
					// The row matching the user's current device copies its state and sync flag,
					// so a connected device still shows as connected after a refresh. Every other
					// row starts as Ununited and not syncing.
					if (bean.getdeviceMac().equals(
							CDApplication.userInfo.getMyDevice().getdeviceMac())) {
						bean.setDeviceState(CDApplication.userInfo.getMyDevice()
								.getDeviceState());
						bean.isSysno = CDApplication.userInfo.getMyDevice().isSysno;
					} else {
						bean.setDeviceState(DeviceState.DS_Ununited);
						bean.isSysno = false;
					}
					deviceList.add(bean);
					// Each parsed device is stored with the current time. DeleteMoreData then runs
					// once for the user after the loop.
					DBTool.getInstance().Insert(
							CDApplication.userInfo.getUserId(),
							bean.getDeviceId(), bean.getdeviceMac(),
							bean.getDeviceAlias(), System.currentTimeMillis());
				}
				DBTool.getInstance().DeleteMoreData(
						CDApplication.userInfo.getUserId());
				CDApplication.userInfo.setUserDeviceList(deviceList);
				adapter.notifyDataSetChanged();
			}
		} else {
			getDateFromDB();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, including from the add and detail screens, so
		// changes made there appear here.
		RequestGetDeviceList();
		CDLogger.e(context, "onResume()");
	}

	@Override
	protected void onPause() {
		super.onPause();
		CDLogger.e(context, "onPause()");
	}

	@Override
	protected void onDestroy() {
		deviceList.clear();
		deviceList = null;
		CDLogger.e(context, "onDestroy()");
		context = null;
		if (myProgressBar != null) {
			myProgressBar.dismiss();
		}
		try {
			// Guarded so that a failing unregister cannot stop super.onDestroy from running.
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private void RequestDeleteDevice(final int position) {
		// The row is read when the request is sent, and the same position is removed when the
		// reply succeeds.
		final DeviceBlue attrBean = deviceList.get(position);
		CDRequest request = new CDRequest();
		RequestParams rps = new RequestParams();
		rps.put("member_id", CDApplication.userInfo.getUserId() + "");
		rps.put("token", CDApplication.userInfo.getToken() + "");
		rps.put("device_id", attrBean.getDeviceId() + "");
		request.setData(rps);
		doCommand(R.string.deldevicecommand, request,
				new CDIResponseListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onRuning(CDResponse cresponse) {
					}

					@Override
					public void onSuccess(CDResponse cresponse) {
						try {
							JSONObject js = new JSONObject(cresponse.getData()
									.toString());
							// On 200 the device and its air data are deleted locally. If it was
							// the current device, the link is dropped and the current device
							// becomes a blank DeviceBlue, so later getMyDevice() calls still get
							// an object. Then the row is removed and userInfo and listcopy are
							// updated.
							if (js.optInt("code") == 200) {
								DBTool.getInstance().DeleteDevice(
										attrBean.getDeviceId(),
										CDApplication.userInfo.getUserId());
								DBTool.getInstance().DeleteAirData(
										attrBean.getDeviceId());
								if (attrBean.getdeviceMac().equals(
										CDApplication.userInfo.getMyDevice()
												.getdeviceMac())) {
									controller.DisConnect();
									CDApplication.userInfo.setMyDevice(null);
									CDApplication.userInfo
											.setMyDevice(new DeviceBlue());
								}
								deviceList.remove(position);
								CDApplication.userInfo
										.setUserDeviceList(deviceList);
								CDApplication.listcopy.clear();
								CDApplication.listcopy.addAll(deviceList);
								adapter.notifyDataSetChanged();
							} else {
								// Any other code shows the server's "msg" text.
								ToastUtil.showShort(context,
										js.optString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						hideProgress();
					}

					@Override
					public void onFinish() {
					}

					@Override
					public void onFailure(CDResponse cresponse) {
						// FailureToast comes from BaseActivity.
						ToastUtil.showShort(context, FailureToast);
						hideProgress();
					}
				}, true);
	}

	private MyDeviceReceiver receiver;

	private class MyDeviceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctext, Intent ittent) {
			if (ittent.getAction().equals("com.cd.onConnect")) {
				if (MyDeviceListActivity.this.myProgressBar != null) {
					MyDeviceListActivity.this.myProgressBar.dismiss();
				}
				// For a hand connect, the row at the adapter's click position is marked United and
				// becomes the user's device. Otherwise the row whose MAC matches the current
				// device is marked.
				if (deviceList.size() > 0 && BluetoothService.state == BluetoothService.handconnect) {
					deviceList.get(adapter.ClickPosition()).setDeviceState(
							DeviceState.DS_United);
					CDApplication.userInfo.setMyDevice(deviceList.get(adapter
							.ClickPosition()));
					adapter.notifyDataSetChanged();
					CDApplication.userInfo.getMyDevice().setBone(true);
				} else {
					for (DeviceBlue device : deviceList) {
						if (device.getdeviceMac().equals(CDApplication.userInfo.getMyDevice()
								.getdeviceMac())) {
							device.setDeviceState(DeviceState.DS_United);
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (ittent.getAction().equals("com.cd.onDisConnect")) {
				// Sets the global failure flag and marks the clicked row as disconnected.
				CDApplication.isConnectFailed = true;
				if (MyDeviceListActivity.this.myProgressBar != null) {
					MyDeviceListActivity.this.myProgressBar.dismiss();
				}
				if (deviceList.size() > 0) {
					deviceList.get(adapter.ClickPosition()).setDeviceState(
							DeviceState.DS_Ununited);
					adapter.notifyDataSetChanged();
				}
			} else if (ittent.getAction().equals("com.cd.onDisConnectFailed")
					|| ittent.getAction().equals("com.cd.handconnectNodeviceAction")) {
				if (MyDeviceListActivity.this.myProgressBar != null) {
					MyDeviceListActivity.this.myProgressBar.dismiss();
				}
				// Both failure actions mark the current device as disconnected; the toast is
				// posted through handler.
				CDApplication.userInfo.getMyDevice().setDeviceState(
						DeviceState.DS_Ununited);

				handler.post(new Runnable() {

					@Override
					public void run() {
						ToastUtil.showLong(context, "蓝牙连接失败");
					}
				});
			} else if (ittent.getAction().equals("com.cd.HistoryOver")) {
				// Sync finished: every row's syncing flag is cleared.
				for (DeviceBlue device : deviceList) {
					device.isSysno = false;
				}
				adapter.notifyDataSetChanged();
				ToastUtil.showLong(context, "同步完成");
			}
		}
	}
}
