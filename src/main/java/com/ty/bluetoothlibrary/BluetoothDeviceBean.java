/*
 * Holds one BLE scan report for the device list: the device, its signal strength and its raw scan
 * record bytes.
 */
package com.ty.bluetoothlibrary;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

/**
 * 
 * 蓝牙搜索到的设备
 */
public class BluetoothDeviceBean implements Serializable{
	
	private static final long serialVersionUID = 1L;

	public BluetoothDevice device;
	public int Rssi;
	public byte[] value;
	
}
