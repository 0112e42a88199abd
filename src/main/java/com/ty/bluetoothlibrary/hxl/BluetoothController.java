/*
 * Gives the app a single shared entry point for Bluetooth work. It wraps one BlutoothImpl and
 * forwards adapter control, LE scanning, connecting, characteristic read/write and GATT closing to
 * it. Scan callbacks are passed straight through. The update mode is stored in, and read back
 * from, the impl's updateStatus field.
 */
package com.ty.bluetoothlibrary.hxl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.List;

public class BluetoothController {

    private static BluetoothController bluetoothController;
    private BlutoothImpl impl;
    private BluetoothAdapter.LeScanCallback scanCallback;

    private BluetoothController(Context context) {
        // The impl is built once, with the Context from the first getInstance call.
        impl = new BlutoothImpl(context);
    }

    public static BluetoothController getInstance(Context context) {
        // The outer check skips locking once the instance exists. The inner check under the class
        // lock stops two threads that both saw null from building two instances. The context
        // argument of any later call is ignored.
        if (bluetoothController == null) {
            synchronized (BluetoothController.class) {
                if (bluetoothController == null) {
                    bluetoothController = new BluetoothController(context);
                }
            }
        }
        return bluetoothController;
    }

    public void OpenBluetooth() {
        impl.OpenBluetooth();
    }

    public boolean isOpen() {
        return impl.isOpen();
    }

    public void openblueSilent() {
        impl.OpenBlueSilent();
    }

    //先搜索 后停止

    //扫描
    public void StartSearch(final BluetoothAdapter.LeScanCallback leScanCallback) {
        impl.StartSearch(leScanCallback);
    }


    //持续扫描
    public boolean StartSearchAlways(BluetoothAdapter.LeScanCallback leScanCallback) {

        return impl.StartSearchAlways(leScanCallback);
    }


    //连接扫描  int ScanStopTime 是扫描停止的时间
    public void StartSearchByUUID(BluetoothAdapter.LeScanCallback leScanCallback, int ScanStopTime) {
        // ScanStopTime is forwarded untouched; BlutoothImpl decides its unit and how the UUID
        // filter works.
        impl.StartSearchByUUID(leScanCallback, ScanStopTime);
    }

    //停止
    public void StopSearch() {
        impl.StopSearch();
    }

    public void StopSearchByscanCallback(BluetoothAdapter.LeScanCallback scanCallback) {

        impl.StopSearchByscanCallback(scanCallback);
    }

    //断开
    public void DisConnect() {
        impl.DisConnect();
    }

    //连接设备
    public boolean ConnectDevice(String address) {
        return impl.ConnectDevice(address);
    }

    public BluetoothDevice ConnectDevices(String address) {

        // Unlike ConnectDevice, which returns a boolean, this returns the BluetoothDevice object
        // that the impl gives for the address.
        return impl.ConnectDevices(address);
    }

    //读写设备
    public void ReadCharacteristic() {
        impl.ReadCharacteristic();
    }

    public void WriteCharacteristic(byte[] value) {
        impl.WriteCharacteristic(value);
    }

    public BluetoothAdapter.LeScanCallback getLeSacn() {
        // Reads the impl's own scanCallback field, not this class's field of the same name.
        return impl.scanCallback;
    }

    //未实现，始终返回 null
    public List<BluetoothGattService> SearchService() {
        return null;
    }

    //关闭蓝牙 GATT
    public void CloseBluetoothGATT() {
        impl.closeGATT();
    }

    public void SetUpdateMode(int status) {
        // Writes straight into the impl's field with no range check, so any int is accepted and
        // GetUpdateMode returns it as set.
        impl.updateStatus = status;
    }

    public int GetUpdateMode() {
        return impl.updateStatus;
    }


}
