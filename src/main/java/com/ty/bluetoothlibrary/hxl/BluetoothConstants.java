/*
 * Holds the action strings shared between the code that sends broadcasts and BluetoothBroadcast,
 * which receives them. It also holds one prebuilt IntentFilter to register that receiver with, and
 * the process-wide connection state that BluetoothBroadcast writes. UTF-8 helpers convert between
 * payload bytes and strings.
 */
package com.ty.bluetoothlibrary.hxl;

import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;

import java.io.UnsupportedEncodingException;

public class BluetoothConstants {

	// 连接的状态
	public enum ConnectState {
		onConnect, DisConnect
	}

	// 读写的状态
	public enum RWState {
		onRead, onWrite
	}

	//广播的信息
	public static final String ACTION_CHARACTERISTIC_CHANGED = "com.ty.bluetooth.onCharacteristicChanged";//特征值变化
	public static final String ACTION_CHARACTERISTIC_READ = "com.ty.bluetooth.onCharacteristicRead";//读到数据的广播
	public static final String ACTION_CHARACTERISTIC_WRITE = "com.ty.bluetooth.onCharacteristicWrite";//写数据
	public static final String ACTION_CONNECT = "com.ty.bluetooth.onConnect";//连接
	public static final String ACTION_DESCRIPTOR_READ = "com.ty.bluetooth.onDescriptorRead";//读描述符，目前没用到
	public static final String ACTION_DESCRIPTOR_WRITE = "com.ty.bluetooth.onDescriptorWrite";//写描述符
	public static final String ACTION_DISCONNECT = "com.ty.bluetooth.onDisConnect";//断开连接
	public static final String ACTION_ONSCANSTOP = "com.ty.bluetooth.onScanStop";//扫描停止
	public static final String ACTION_SERVICES_DISCOVERED = "com.ty.bluetooth.onServicesDiscovered";//发现了服务
	public static final String ACTION_CONNECTFAIL = "com.ty.bluetooth.onConnectfailed"; //连接失败

	//固件升级成功
	public static final String ACTION_UPDATE_FW_SUCCESS = "update_fw_success";

	//暂停音乐
	public static final String ACTION_STOPMUSIC = "com.ty.bluetooth.stopMusic";//暂停音乐
	public static final String ACTION_RESUMEMUSIC = "com.ty.bluetooth.resumeMusic";//播放音乐

	//fragmentresume 生命周期
	public static final String ACTION_Fragment_resume = "com.ty.bluetooth.ACTION_Fragment_resume";
	//fragmentpause 生命周期
	public static final String ACTION_Fragment_Pause = "com.ty.bluetooth.ACTION_Fragment_Pause";


	public static final String ACTION_CONNECTIONSTATE_CHANGE = "com.ty.bluetooth.onConnectionStateChange";//连接状态变换

	//new一个过滤器
	private static IntentFilter NewIntentFilter() {
		// Runs once, when the class loads, to fill the static intentFilter field. Only actions
		// added here reach a receiver registered with that filter.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_CHARACTERISTIC_CHANGED);
		filter.addAction(ACTION_CHARACTERISTIC_READ);
		filter.addAction(ACTION_CHARACTERISTIC_WRITE);
		filter.addAction(ACTION_CONNECT);
		filter.addAction(ACTION_DISCONNECT);
		filter.addAction(ACTION_ONSCANSTOP);
		filter.addAction(ACTION_SERVICES_DISCOVERED);
		filter.addAction(ACTION_CONNECTFAIL);

		//系统当前的蓝牙开启状态（开启关闭）
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

		filter.addAction(ACTION_UPDATE_FW_SUCCESS);//固件升级成功

		filter.addAction(ACTION_STOPMUSIC);//停止音乐
		filter.addAction(ACTION_RESUMEMUSIC);//播放音乐

		//fragmentResume生命周期
		filter.addAction(ACTION_Fragment_resume);

		//fragmentPause生命周期
		filter.addAction(ACTION_Fragment_Pause);


		// Every caller shares this one instance through intentFilter, so any action added to it
		// later affects all registrations made after that.
		return filter;
	}

	//过滤器
	public static IntentFilter intentFilter = NewIntentFilter();

	//静态的连接状态
	public static ConnectState CState = ConnectState.DisConnect;

	/**
	 * 蓝牙数据的解析 还原成字符串
	 */
	public static String paseByte(byte[] tempBytes) {
		// The empty string is the base that the fallback loop appends to.
		String paseString = "";
		try {
			// Normal path: decodes as UTF-8, and the String constructor replaces invalid byte
			// sequences with the replacement character instead of failing.
			paseString = new String(tempBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Fallback: appends each byte as a signed decimal with no separator, so {72, -1}
			// becomes "72-1".
			for (int i = 0; i < tempBytes.length; i++) {
				paseString += tempBytes[i];
			}
		}
		return paseString;

	}

	public static byte[] paseString(String str) throws UnsupportedEncodingException {
		// Inverse of paseByte for valid text: paseByte(paseString("ab")) gives back "ab".
		return str.getBytes("UTF-8");
	}
}
