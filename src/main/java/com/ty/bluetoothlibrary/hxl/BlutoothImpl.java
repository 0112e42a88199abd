package com.ty.bluetoothlibrary.hxl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Bluetooth package LE BLE communication method
 *
 */
public class BlutoothImpl {

    // data service and characteristics
    private static final String RDX_CHAR_UUID = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String WTX_CHAR_UUID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String RX_SERVICE_UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";

    // DFU
    private static final String DFU_PacketCharacteristicUUIDString = "00001532-1212-EFDE-1523-785FEABCD123";
    private static final String DFU_ControlPointCharacteristicUUIDString = "00001531-1212-EFDE-1523-785FEABCD123";
    private static final String DFU_ServiceUUIDString = "00001530-1212-EFDE-1523-785FEABCD123";

    public static final UUID TX_POWER_UUID = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_POWER_LEVEL_UUID = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
    /**
     * The client characteristic configuration descriptor, written to turn notifications on.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISON_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID DIS_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    private BluetoothGatt mBluetoothGatt;
    private BluetoothAdapter bluetoothAdapter;

    private BluetoothGattCharacteristic mReadCharacteristic = null;
    private BluetoothGattCharacteristic mWriteCharacteristic = null;
    private BluetoothGattService gattService;

    private List<BluetoothGattService> gattServices = new ArrayList<BluetoothGattService>();
    private BluetoothManager bluetoothManager;

    private Context context;

    /**
     * service filter used when scanning by uuid
     */
    private UUID[] uuids = new UUID[]{UUID.fromString(RX_SERVICE_UUID)};

    /**
     * Default scan blue Tooth stop time
     */
    private final int SCANSTOPTIME = 5;

    /**
     * scan stop the main thread for action
     */
    private Handler handler = new Handler();

    /**
     * scan callback listener
     */
    BluetoothAdapter.LeScanCallback scanCallback;

    /**
     * operation connect and receive blue Tooth device
     */
    BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {

            if (newState == BluetoothProfile.STATE_CONNECTED
                    && status == BluetoothGatt.GATT_SUCCESS) {
                // connect success
                DiscoverServices();
                // This fires as soon as discovery is requested, before services are known. Wait
                // for "onServicesDiscovered" before reading or writing.
                sendBroadcastByAction("com.ty.bluetooth.onConnect", null);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) { // disconnect
                // The broadcast goes out before the GATT is closed. After closeGATT every method
                // that checks mBluetoothGatt does nothing until ConnectDevice runs again. A GATT
                // that ConnectDevice has already replaced is closed alone, leaving the new one.
                sendBroadcastByAction("com.ty.bluetooth.onDisConnect", null);
                if (gatt == mBluetoothGatt) {
                    closeGATT();
                } else {
                    gatt.close();
                }
            } else if (status == 133 && newState == BluetoothProfile.STATE_CONNECTED) {
                // connect failed
                sendBroadcastByAction("com.ty.bluetooth.onConnectfailed", null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // updateStatus is read only here, when discovery finishes, so it must be set to 1
                // (data service) or 2 (DFU service) before connecting. Any other value leaves the
                // services unused.
                switch (updateStatus) {
                    case 1:
                        ReadService();
                        break;
                    case 2:
                        ReadDFUService();
                        break;

                    default:
                        break;
                }
            }
        }

        // The "onServicesDiscovered" broadcast comes from here, after a descriptor write succeeds,
        // so listeners hear it only once the CCCD write has enabled notifications. Any successful
        // descriptor write sends it. Android refuses a read or write while a descriptor write is
        // pending, so the DFU start command and a read asked for by ReadCharacteristic go out here.
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (updateStatus == 2) {
                    WriteCtrlPoint(new byte[]{0x01, 0x04});
                }
                sendBroadcastByAction("com.ty.bluetooth.onServicesDiscovered", null);
            }
            if (readPending) {
                readPending = false;
                ReadValue();
            }
        }

        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            Log.d("onCharacteristicRead", "Read----->>");
            // Failed reads are logged but not broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {// read success

                byte[] value = characteristic.getValue();
                sendBroadcastByAction("com.ty.bluetooth.onCharacteristicRead",
                        value);
            }
        }

        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
        }

        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            Log.d("onCharacteristicRead", "Write----->>");
            // Only successful writes are reported, with the value last set on the characteristic.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                byte[] value = characteristic.getValue();
                sendBroadcastByAction("com.ty.bluetooth.onCharacteristicWrite",
                        value);
            }
        }

        // Notifications are always broadcast; there is no status to check.
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            Log.d("onCharacteristicChanged", "onCharacteristicChanged----->>");
            sendBroadcastByAction("com.ty.bluetooth.onCharacteristicChanged",
                    value);
        }

    };

    /**
     * The context is used for broadcasts, system services and starting activities. The adapter is
     * not fetched until OpenBluetooth runs.
     */
    public BlutoothImpl(Context context) {
        this.context = context;
    }

    /**
     * open the blue Tooth
     */
    private void OpenBlue() {

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(enableBtIntent);
        }
    }

    /**
     * enable the adapter without asking the user
     */
    public void OpenBlueSilent() {

        // This does nothing until getAdapter has set the adapter.
        if (bluetoothAdapter != null) {
            bluetoothAdapter.enable();
        }
    }

    /**
     * whether the adapter exists and is enabled
     */
    public boolean isOpen() {

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * get blue Tooth adapter
     */
    private void getAdapter() {
        // Lookup happens only while no manager is held. If the BLE feature is missing, the manager
        // stays null and the toast shows again on each call.
        if (bluetoothManager == null) {
            if (context.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE)) {
                bluetoothManager = (BluetoothManager) context
                        .getSystemService(Context.BLUETOOTH_SERVICE);
            }
            if (bluetoothManager == null) {
                Toast.makeText(context, "\u4e0d\u652f\u6301BLE\u4f4e\u529f\u8017\u84dd\u7259",
                        Toast.LENGTH_LONG).show();

            } else {
                bluetoothAdapter = bluetoothManager.getAdapter();

            }

        }
    }

    /**
     * Search time 5 s equipment
     */
    public void StartSearch(BluetoothAdapter.LeScanCallback scanCallbacks) {
        // stopLeScan must get the same callback instance that started the scan, so the old one is
        // stopped before the field is replaced.
        if (scanCallback != null) {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
        scanCallback = scanCallbacks;
        if (bluetoothAdapter != null && scanCallback != null) {

            // The runnable reads the scanCallback field when it fires, so it stops whichever
            // callback is current then. Timers from earlier calls are not removed. 5 s gives a
            // delay of 5 * 1000 = 5000 ms.
            handler.postDelayed(new Runnable() {
                public void run() {
                    bluetoothAdapter.stopLeScan(scanCallback);
                    sendBroadcastByAction("com.ty.bluetooth.onScanStop", null);
                }
            }, SCANSTOPTIME * 1000);

            bluetoothAdapter.startLeScan(scanCallback);
        }

    }

    /**
     * scan without a stop timer
     *
     * @param scanCallbacks
     */
    public boolean StartSearchAlways(BluetoothAdapter.LeScanCallback scanCallbacks) {
        // No timer is set and any earlier scan keeps its callback running. The result is whatever
        // startLeScan reports.
        scanCallback = scanCallbacks;
        if (bluetoothAdapter == null) {
            return false;
        }
        return bluetoothAdapter.startLeScan(scanCallback);
    }

    /**
     * scan filtered by service uuid; stops after ScanStopTime seconds unless 0
     *
     * @param scanCallbacks
     * @param ScanStopTime
     */
    public void StartSearchByUUID(BluetoothAdapter.LeScanCallback scanCallbacks,
                                  final int ScanStopTime) {
        if (scanCallback != null) {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
        scanCallback = scanCallbacks;
        if (bluetoothAdapter != null && scanCallback != null) {

            // A ScanStopTime of 0 scans until StopSearch is called. 10 gives a delay of 10 * 1000
            // = 10000 ms.
            if (ScanStopTime != 0) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        bluetoothAdapter.stopLeScan(scanCallback);
                        sendBroadcastByAction("com.ty.bluetooth.onScanStop",
                                null);
                    }
                }, ScanStopTime * 1000);
            }

            // The filter holds only the RX service UUID, so only devices advertising that service
            // are reported.
            bluetoothAdapter.startLeScan(uuids, scanCallback); // search use uuid

        }
    }

    /**
     * Stop searching
     */
    public void StopSearch() {
        // scanCallback is kept after stopping, so the next StartSearch stops it again.
        if (scanCallback != null) {
            bluetoothAdapter.stopLeScan(scanCallback);

        }
    }

    /**
     * Stop search by the specified callback
     *
     * @param callback
     */
    public void StopSearchByscanCallback(BluetoothAdapter.LeScanCallback callback) {
        if (callback != null) {
            bluetoothAdapter.stopLeScan(callback);
        }

    }

    /**
     * Connect peripherals
     */
    public boolean ConnectDevice(String address) {
        Log.e("connect------", String.valueOf(address));
        // The null check runs before getRemoteDevice, which throws on a malformed address.
        if (address == null) {
            return false;
        }
        if (bluetoothAdapter == null) {
            return false;
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }

        // directly connect to remote device
        if (mBluetoothGatt != null) {
            // The previous connection is disconnected and closed before the field is
            // overwritten by the new one.
            mBluetoothGatt.disconnect();
            closeGATT();
        }

        // autoConnect false asks for a direct connection to this device.
        mBluetoothGatt = device.connectGatt(context, false,
                bluetoothGattCallback);
        return mBluetoothGatt.connect();

    }

    public BluetoothDevice ConnectDevices(String address) {

        return bluetoothAdapter.getRemoteDevice(address);

    }

    /**
     * start find services
     *
     * @return
     */
    private boolean DiscoverServices() {

        // Returns false when there is no connection.
        return mBluetoothGatt != null ? mBluetoothGatt.discoverServices()
                : false;
    }

    public void closeGATT() {
        // The GATT is nulled after close, so repeated calls do nothing.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

    }

    /**
     * Read characteristic
     */
    private void ReadValue() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.readCharacteristic(mReadCharacteristic);
        }
    }

    /**
     * write characteristic
     */
    private void WriteValue(byte[] value) {
        if (mWriteCharacteristic != null) {
            mWriteCharacteristic.setValue(value);

            if (mBluetoothGatt != null) {
                mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
            }
        }
    }

    /**
     * Write control point
     *
     * @param value
     */
    public void WriteCtrlPoint(byte[] value) {
        // Null or empty data is ignored. Writes are dropped silently until ReadDFUService has
        // found the characteristics.
        if (value == null || value.length == 0) {
            return;
        }
        if (mCtrlPointCharacteristic != null) {
            mCtrlPointCharacteristic.setValue(value);

            if (mBluetoothGatt != null) {
                mBluetoothGatt.writeCharacteristic(mCtrlPointCharacteristic);
            }
        }
    }

    /**
     * Write package point
     *
     * @param value
     */
    public void WriteFwPacket(byte[] value) {
        // Same rules as WriteCtrlPoint. Completion is reported only through the
        // onCharacteristicWrite broadcast.
        if (value == null || value.length == 0) {
            return;
        }
        if (mPacketCharacteristic != null) {
            mPacketCharacteristic.setValue(value);

            if (mBluetoothGatt != null) {
                mBluetoothGatt.writeCharacteristic(mPacketCharacteristic);
            }
        }
    }

    /**
     * Read features according to the uuid SET operating in notification, read
     * certain properties RDX function
     */
    private void ReadCharacteristic(
            List<BluetoothGattCharacteristic> gattCharacteristicsList) {

        if (gattCharacteristicsList == null || mBluetoothGatt == null)
            return;

        String characteristicUUID;
        // loops through available Characteristics
        for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristicsList) {
            characteristicUUID = gattCharacteristic.getUuid().toString();
            // UUID.toString() returns lower case, so the string constants compared here must stay
            // lower case. SearchService parses with UUID.fromString, so case does not matter
            // there.
            if (characteristicUUID.equals(RDX_CHAR_UUID)) {
                mReadCharacteristic = gattCharacteristic;
                mBluetoothGatt.setCharacteristicNotification(gattCharacteristic,
                        true);
            } else if (characteristicUUID.equals(WTX_CHAR_UUID)) {
                mWriteCharacteristic = gattCharacteristic;
            }

        }

    }

    /**
     * Can find the service according to the specified uuid
     *
     * @param UUid information uuid
     * @return
     */
    private BluetoothGattService SearchService(String UUid) {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getService(UUID
                .fromString(UUid));
    }

    /**
     * According to the information service to get specific characteristic
     *
     * @param uuid
     * @return
     */
    private BluetoothGattCharacteristic SearchReadCharacteristics(
            BluetoothGattService service, String uuid) {
        return service == null || uuid == null ? null : service
                .getCharacteristic(UUID.fromString(uuid));
    }

    /**
     * DFU control point and packet characteristics
     */
    private BluetoothGattCharacteristic mCtrlPointCharacteristic = null;
    private BluetoothGattCharacteristic mPacketCharacteristic = null;

    /**
     * find the data service and enable notifications on its read characteristic
     */
    private void ReadService() {
        // The reference is cleared first so a characteristic from an earlier connection is never
        // reused. A device without the RX service is disconnected.
        mReadCharacteristic = null;
        gattService = SearchService(RX_SERVICE_UUID);
        if (gattService == null) {
            DisConnect();
            return;
        }
        mReadCharacteristic = SearchReadCharacteristics(gattService,
                RDX_CHAR_UUID);
        // open the notification
        if (mReadCharacteristic != null && mBluetoothGatt != null) {
            // setCharacteristicNotification only turns on local delivery. The peripheral starts
            // sending only after ENABLE_NOTIFICATION_VALUE is written to its CCCD descriptor.
            mBluetoothGatt
                    .setCharacteristicNotification(mReadCharacteristic, true);

            BluetoothGattDescriptor descriptor = mReadCharacteristic
                    .getDescriptor(CCCD);
            descriptor
                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * find the DFU service: 1531 control point, 1532 packet data;
     * enables control point notifications and writes the start command
     */
    public void ReadDFUService() {
        // Both DFU characteristics are cleared and looked up again. Setup proceeds only when both
        // exist.
        mCtrlPointCharacteristic = null;
        mPacketCharacteristic = null;
        gattService = SearchService(DFU_ServiceUUIDString);
        if (gattService == null) {
            DisConnect();
            return;
        }
        // open the notification
        mCtrlPointCharacteristic = SearchReadCharacteristics(gattService,
                DFU_ControlPointCharacteristicUUIDString);
        mPacketCharacteristic = SearchReadCharacteristics(gattService,
                DFU_PacketCharacteristicUUIDString);
        if (mCtrlPointCharacteristic != null && mPacketCharacteristic != null
                && mBluetoothGatt != null) {
            mBluetoothGatt.setCharacteristicNotification(
                    mCtrlPointCharacteristic, true);

            BluetoothGattDescriptor descriptor = mCtrlPointCharacteristic
                    .getDescriptor(CCCD);
            descriptor
                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The start command is written from onDescriptorWrite, once this CCCD write is done.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    private void WriteService(byte[] value) {

        // Only null is rejected; an empty array is still written. The write characteristic is
        // looked up again on every call.
        if (value == null)
            return;
        mWriteCharacteristic = null;
        gattService = SearchService(RX_SERVICE_UUID);
        if (gattService == null) {

            return;
        }

        mWriteCharacteristic = SearchReadCharacteristics(gattService,
                WTX_CHAR_UUID);

        if (mWriteCharacteristic == null) {

            return;
        }
        WriteValue(value);
    }

    /*
     * Disconnect
     */
    public void DisConnect() {
        // Disconnect is asked for only while the shared state is onConnect. The disconnect
        // callback then closes the GATT.
        if (BluetoothConstants.CState == BluetoothConstants.ConnectState.onConnect) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Read peripheral information, triggered read characteristic
     */
    public void ReadCharacteristic() {
        // Service setup runs again before every read, so notifications are re-enabled each time.
        // The read itself goes out from onDescriptorWrite, once that CCCD write is done.
        readPending = true;
        ReadService();

    }

    // set by ReadCharacteristic: read once the pending descriptor write is done
    private boolean readPending = false;

    /**
     * Write basic
     *
     * @param value
     */
    public void WriteCharacteristic(byte[] value) {
        WriteService(value);
    }

    /**
     * Find service
     */
    private List<BluetoothGattService> SearchService() {
        // Replaces the cached list with the services of the current connection.
        gattServices = mBluetoothGatt.getServices();

        return gattServices;
    }

    /**
     * Open the blue Tooth
     */
    public void OpenBluetooth() {
        // OpenBlue runs before getAdapter. On the first call bluetoothAdapter is still null, so
        // the enable request is always shown then.
        OpenBlue();
        getAdapter();

    }

    // update status: 1 data service, 2 DFU service
    public int updateStatus = 1;

    /**
     * send a broadcast to Activity
     *
     * @param action broadcast action
     * @param value  optional payload put as "value"
     */
    private void sendBroadcastByAction(String action, byte[] value) {

        if (value == null) {
            Intent intent = new Intent(action);
            // setPackage limits delivery to receivers in this app.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction(action);
            intent.setPackage(context.getPackageName());
            // The payload is put under the "value" extra. Broadcasts without a payload carry no
            // extra.
            intent.putExtra("value", value);
            context.sendBroadcast(intent);
        }

    }

}
