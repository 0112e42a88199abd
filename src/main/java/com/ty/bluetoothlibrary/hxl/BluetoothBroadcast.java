/*
 * Receives the library's own Bluetooth broadcasts and the system adapter on/off broadcast, and
 * turns each one into a single call on the BluetoothLisentener given to the constructor. onReceive
 * matches the intent action and forwards any payload (characteristic bytes or a MAC string) to a
 * public helper or straight to the listener. Connect and disconnect also update the shared
 * BluetoothConstants.CState. The listener may be null, and every path checks for that first.
 */
package com.ty.bluetoothlibrary.hxl;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ty.bluetoothlibrary.entity.BaseEntity;

/**
 * 自定义蓝牙广播接收
 *
 */
public class BluetoothBroadcast extends BroadcastReceiver {

	// 对外接口 监听广播
	private BluetoothLisentener lisentener = null;

	// 首先构造方法
	public BluetoothBroadcast(BluetoothLisentener lisentener) {
		super();
		// A null listener is accepted; every dispatch below tests it before calling, so events are
		// then dropped.
		this.lisentener = lisentener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Branches are tested in order and the first matching action wins, so each intent fires at
		// most one callback. Read results also go through onCharacteristicChanged, so the listener
		// cannot tell a read from a notification.
		if (isAction(intent, BluetoothConstants.ACTION_CHARACTERISTIC_CHANGED))
			onCharacteristicChanged(intent.getByteArrayExtra("value"));
		else if (isAction(intent, BluetoothConstants.ACTION_CHARACTERISTIC_READ))
			onCharacteristicChanged(intent.getByteArrayExtra("value"));
		else if (isAction(intent, BluetoothConstants.ACTION_CHARACTERISTIC_WRITE))
			onCharacteristicWrite(intent.getByteArrayExtra("value"));
		else if (isAction(intent, BluetoothConstants.ACTION_CONNECT)) {
			// The shared static state is set before the listener runs, so code in onConnect that
			// reads BluetoothConstants.CState already sees onConnect.
			BluetoothConstants.CState = BluetoothConstants.ConnectState.onConnect;
			onConnect();
		}

		else if (isAction(intent, BluetoothConstants.ACTION_DISCONNECT)) {
			// As with connect, the state flips to DisConnect before onDisConnect is called.
			BluetoothConstants.CState = BluetoothConstants.ConnectState.DisConnect;
			onDisConnect();
		} else if (isAction(intent, BluetoothConstants.ACTION_ONSCANSTOP))
			onScanStop();
		else if (isAction(intent, BluetoothConstants.ACTION_SERVICES_DISCOVERED)) {
			if (lisentener != null)
				lisentener.onServiceDiscovered();
		} else if (isAction(intent, BluetoothConstants.ACTION_CONNECTFAIL)) {
			if (lisentener != null)
				lisentener.onConnectFailed();
		} else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			// The -1 default covers a missing extra. It and the transitional turning states match
			// no case and are ignored, so only STATE_OFF and STATE_ON reach the listener.
			int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			switch (bluetoothState) {
				case BluetoothAdapter.STATE_OFF:
					onBluToothClose();
					break;
				case BluetoothAdapter.STATE_ON:
					onBluToothOpen();
					break;
			}
		} else
			//固件升级成功 或者 失败
			if (intent.getAction().equals(BluetoothConstants.ACTION_UPDATE_FW_SUCCESS)) {
				// The MAC comes from the extra key now_mac and is passed on unchanged, null if the
				// sender left it out.
				String mac = intent.getStringExtra("now_mac");
				if (lisentener != null)
					lisentener.onfwSuccessOrFailed(mac);
			} else
				//暂停音乐
				if (intent.getAction().equals(BluetoothConstants.ACTION_STOPMUSIC)) {
					if (lisentener != null)
						lisentener.onStopMusic();
				} else //fragmentresume 生命周期
				if (intent.getAction().equals(BluetoothConstants.ACTION_Fragment_resume)) {
					fragmentResume();
				} else if (intent.getAction().equals(BluetoothConstants.ACTION_Fragment_Pause)) {
					fragmentPause();
				}
	}

	//判断是否为action
	private boolean isAction(Intent intent, String action) {
		return intent.getAction().equals(action);
	}

	public void onCharacteristicChanged(byte[] value) {
		// Parsing runs before the listener check, so it happens even with no listener. The
		// listener then gets the parsed entity first and the raw bytes second via onOriginalByte.
		BaseEntity baseEntity = BaseEntity.isBaseEntity(value);
		if (lisentener != null) {
			lisentener.onCharacteristicChanged(baseEntity);
			lisentener.onOriginalByte(value);
		}
	}

	public void onCharacteristicWrite(byte[] value) {
		if (lisentener != null) {
			lisentener.onCharacteristicWrite(value);
		}
	}

	public void onScanStop() {
		if (lisentener != null) {
			lisentener.onScanStop();
		}
	}

	public void onConnect() {
		if (lisentener != null) {
			lisentener.onConnect();
		}
	}

	public void onDisConnect() {
		if (lisentener != null) {
			lisentener.onDisConnect();
		}
	}

	public void onBluToothClose() {
		if (lisentener != null) {
			lisentener.onbluetoothClose();
		}
	}

	public void onBluToothOpen() {
		if (lisentener != null) {
			lisentener.onbluetoothOpen();
		}
	}

	public void fragmentResume() {
		if (lisentener != null) {
			lisentener.FragmentReuse();
		}
	}

	public void fragmentPause() {
		if (lisentener != null) {
			lisentener.FragmentPause();
		}
	}


}
