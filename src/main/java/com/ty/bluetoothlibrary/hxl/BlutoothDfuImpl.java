/*
 * Runs a firmware update over Bluetooth LE to a device that exposes a DFU service with a
 * control-point characteristic and a packet characteristic. ConnectDevice opens the GATT
 * connection. On connect, services are discovered. After discovery, control-point notifications
 * are enabled by writing the CCCD, and a successful descriptor write starts a DfuThread that runs
 * updateFw. Each write blocks that thread by polling mWr_en, which onCharacteristicWrite sets,
 * while device replies set mRd_data in onCharacteristicChanged. setFwbyte must be called before
 * the thread starts, or updateFw does nothing.
 */
package com.ty.bluetoothlibrary.hxl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ty.bluetoothlibrary.entity.BaseEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BlutoothDfuImpl {

	private static final String DFU_VersionCharacteritsicUUIDString = "00001534-1212-efde-1523-785feabcd123";

	private static final String DFU_PacketCharacteristicUUIDString = "00001532-1212-efde-1523-785feabcd123";

	private static final String DFU_ControlPointCharacteristicUUIDString = "00001531-1212-efde-1523-785feabcd123";

	/**
	 * The service looked up in onServicesDiscovered; the control-point and packet characteristics
	 * below are taken from it.
	 */
	private static final String DFU_ServiceUUIDString = "00001530-1212-efde-1523-785feabcd123";

	private BluetoothManager bluetoothManager;

	private BluetoothAdapter bluetoothAdapter;

	public BluetoothGatt mBluetoothGatt;

	private final int SCANSTOPTIME = 5;
	
	/**
	 * Image bytes sent by updateFw; their length is also sent, as a little-endian 32-bit value, by
	 * sendFwSize.
	 */
	private byte fwbyte[];

    /**
     * Request opcodes, written as the first byte of a control-point value.
     */
    private static final int START_DFU_REQUEST = 0x01;
    private static final int INITIALIZE_DFU_PARAMETERS_REQUEST = 0x02;
    private static final int RECEIVE_FIRMWARE_IMAGE_REQUEST = 0x03;
    private static final int VALIDATE_FIRMWARE_REQUEST = 0x04;
    private static final int ACTIVATE_AND_RESET_REQUEST = 0x05;
    private static final int RESET_SYSTEM = 0x06;
    private static final int PACKET_RECEIPT_NOTIFICATION_REQUEST = 0x08;
    private static final int DATA_SIZE_EXCEEDS_LIMIT_RESPONSE = 4;
    
    /**
     * First byte of a control-point notification; isCorrectResponse treats any other first byte as
     * a failure.
     */
    private static final int RESPONSE_CODE = 0x10;
    private static final int PACKET_RECEIPT_NOTIFICATION_RESPONSE = 0x11;
    /**
     * Image-type codes; only APPLICATION is sent, as the second byte of the start request.
     */
    private static final int SOFTDEVICE = 0x01;
    private static final int BOOTLOADER = 0x02;
    private static final int SOFTDEVICE_AND_BOOTLOADER = 0x03;
    private static final int APPLICATION = 0x04;
    /**
     * Status values found in the third byte of a RESPONSE_CODE notification; only the successful
     * one is checked.
     */
    private static final int OPERATION_SUCCESSFUL_RESPONSE = 0x01;
    private static final int OPERATION_INVALID_RESPONSE = 0x02;
    private static final int OPERATION_NOT_SUPPORTED_RESPONSE = 0x03;
    private static final int OPERATION_FAILED_RESPONSE = 6;
    private static final int CRC_ERROR_RESPONSE = 5;

    /**
     * Client configuration descriptor, written with ENABLE_NOTIFICATION_VALUE so control-point
     * notifications reach onCharacteristicChanged.
     */
    public static final UUID CCCD = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
	
	public static final String WRERRORACTION ="com.dfu.update.errorAction";

	/**
	 * Progress broadcast action; the float extra "progress" runs from 0 to below 100 during
	 * sending, then 100 after validation.
	 */
	public static final String DFUPROGRESSACTION="com.dfu.publishProgress";

	private BluetoothAdapter.LeScanCallback scanCallback;

	private Context context;

	/**
	 * Both stay null until onServicesDiscovered finds the DFU service, and until then every write
	 * returns false without touching the device.
	 */
	private BluetoothGattCharacteristic mCtrlPointCharacteristic = null;
	private BluetoothGattCharacteristic mPacketCharacteristic = null;
	private List<BluetoothGattService> gattServices = new ArrayList<BluetoothGattService>();
	/**
	 * Replaced with a new thread on each successful descriptor write, because a Thread can be
	 * started only once.
	 */
	public DfuThread dfuThread;
	private String mMac;
	
	/**
	 * Write handshake between the DFU thread and the GATT callback: set to BLE_BUSY before each
	 * write, then to BLE_IDLE or BLE_ERROR by onCharacteristicWrite. It starts as 1, which equals
	 * BLE_IDLE.
	 */
	private int mWr_en = 1;
	
	private static final int BLE_IDLE = 1;
	private static final int BLE_BUSY = 2;
	private static final int BLE_DATA = 3;
	private static final int BLE_ERROR = 4;
	/**
	 * Polls every 10 ms, at most 500 times (about 5 s). BLE_ERROR ends the loop at once with
	 * false, and a timeout leaves BLE_BUSY, which also gives false.
	 */
	private boolean waitWrResponse()
	{
		int cnt = 500;
		while(mWr_en == BLE_BUSY)
		{
			if (cnt-- <= 0)
			{
				break;
			}
			try {
				DfuThread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(mWr_en == BLE_IDLE)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * Expects at least three bytes, because the log line reads data[2]. A RESPONSE_CODE frame
	 * succeeds when its third byte is OPERATION_SUCCESSFUL_RESPONSE. A receipt notification
	 * carries the number of bytes received and no status, so it always succeeds.
	 */
	private boolean isCorrectResponse(byte data[])
	{
		boolean ret= false;
        Log.i("dfu", String.format("rd: %02x %02x %02x", data[0], data[1], data[2]));
		switch(data[0])
		{
		case RESPONSE_CODE:
			ret = (data[2]==OPERATION_SUCCESSFUL_RESPONSE);
			break;
		case PACKET_RECEIPT_NOTIFICATION_RESPONSE:
			ret = true;
			break;
		}
		
		return ret;
	}
	/**
	 * Set on the callback thread and read on the DFU thread. A notification that arrives before
	 * waitRdResponse starts is still seen, because the value stays until that wait resets it.
	 */
	private int mRd_data = BLE_IDLE;
	/**
	 * Waits up to about 5 s for a control-point notification, and is true only for a correct one.
	 * It always resets mRd_data to BLE_IDLE afterwards, so each notification satisfies only one
	 * wait.
	 */
	private boolean waitRdResponse()
	{
		int cnt = 500;
		while(mRd_data == BLE_IDLE)
		{
			if (cnt-- <= 0)
			{
				break;
			}
			try {
				DfuThread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		boolean ret = false;
		// A timeout leaves BLE_IDLE, and an error reply sets BLE_ERROR; both give false.
		if(mRd_data != BLE_DATA)
		{
			ret = false;
		}
		else
		{
			ret = true;
		}
		mRd_data = BLE_IDLE;
		return ret;
	}

	/**
	 * Cuts the image into 20-byte packets on the packet characteristic. For example, 45 bytes give
	 * count 2 and restbyte 5, so the slices are 0–19, 20–39 and a final 40–44.
	 */
	@SuppressLint("NewApi")
	private boolean sendFw(byte[] bytes) {
		int restbyte = 0;
		int count = bytes.length/20;
		restbyte = bytes.length%20;
		byte nowpagket[] = new byte[20];
		int frame = 0;//每次写入数据包的帧比例，一帧10条
		int writeCount = bytes.length/20;// 数据拆包传输的次数
		Log.e("dfu", "count:" + restbyte);
		
		float publis_progress = 0;//当前的传输进度
		int begin = 0,end = 0;
		for (int i = 0; i < count; i++) {
			begin = i * 20;
			end = begin + 20 -1;
			// copyOfRange excludes its end index, hence end + 1.
			nowpagket = Arrays.copyOfRange(bytes, begin, end + 1);
			// Progress is taken before each write, so it runs from 0 up to just below 100. When
			// the image is shorter than 20 bytes, count is 0 and this line never runs. 100 is sent
			// by updateFw once the device has validated the image.
			publis_progress = (float)i/writeCount*100;
			senBroadCast(publis_progress);
			if (!WriteFwPacket(nowpagket)) {
				return false;
			}
			frame++;
			// After every 10th packet it waits for a receipt notification, while more of the image
			// is to come; after the last packet the device answers the receive-image request
			// instead, which updateFw waits for. The 10 must match the value sent in
			// sendPacketNumPerFrame.
			if(frame%10 == 0 && frame*20 < bytes.length)
			{
				if(!waitRdResponse())
				{
					return false;
				}
			}
			Log.e("dfu", "publis_progress:"+publis_progress);
		}
		// The short tail packet gets no progress broadcast and no receipt wait of its own.
		if (0 != restbyte) {
			Log.e("dfu", "count:" + restbyte);
			begin = count*20;
			end = begin + restbyte;
			nowpagket = Arrays.copyOfRange(bytes, begin, end);
			if (!WriteFwPacket(nowpagket)) {
				return false;
			}
		}
		// nowpagket here is the last packet written, either the tail or the last full packet.
		Log.e("dfu", writeCount + "第" + writeCount + "次写入文件："
				+ BaseEntity.bytes2HexString(nowpagket));
		return true;
	}

	/**
	 * The thread is created but not started; onDescriptorWrite replaces it before starting one.
	 */
	public BlutoothDfuImpl(Context context) {
		this.context = context;
		dfuThread = new DfuThread();
	}

	/**
	 * Does anything only while bluetoothManager is null. Without the BLE feature, it shows a toast
	 * and bluetoothAdapter stays null.
	 */
	private void getAdapter() {
		if (bluetoothManager == null) {
			if (context.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				bluetoothManager = (BluetoothManager) context
						.getSystemService(Context.BLUETOOTH_SERVICE);
			}

			if (bluetoothManager == null) {
				Toast.makeText(this.context, "不支持BLE低功耗蓝牙", Toast.LENGTH_LONG)
						.show();
			} else {
				bluetoothAdapter = bluetoothManager.getAdapter();
			}
		}
	}

	public void setFwbyte(byte[] fwbyte) {
		this.fwbyte = fwbyte;
	}

	private boolean sendReqStart() {
		// Two bytes: the start opcode, then the image type.
		byte reqSt[] = new byte[]{START_DFU_REQUEST,APPLICATION};
		return WriteCtrlPoint(reqSt);
	}

	private boolean sendFwSize(int len) {
		Log.e("dfu", "limit:" + len);
		// Twelve bytes: eight zeros, then len with its low byte first. For example, len 0x012345
		// ends in 45 23 01 00. It goes to the packet characteristic, not the control point.
		byte size[] = new byte[]{0,0,0,0,0,0,0,0,(byte) (len&0xFF), (byte) ((len&0xFF00)>>8), (byte) ((len&0xFF0000)>>16), (byte) ((len&0xFF000000)>>24)};
		Log.e("dfu", BaseEntity.bytes2HexString(size));
		return WriteFwPacket(size);
	}
	private boolean sendPacketNumPerFrame() {
		// Opcode, then the count 10 as a 16-bit little-endian value; sendFw's frame % 10 check
		// relies on this same 10.
		byte req[] = new byte[]{PACKET_RECEIPT_NOTIFICATION_REQUEST,10,0};
		return WriteCtrlPoint(req);
	}

	private boolean sendFwReq()
	{
		byte req[] = new byte[]{RECEIVE_FIRMWARE_IMAGE_REQUEST};
		return WriteCtrlPoint(req);
	}

	private boolean sendFwValidate()
	{
		byte req[] = new byte[]{VALIDATE_FIRMWARE_REQUEST};
		return WriteCtrlPoint(req);
	}

	private boolean sendReset()
	{
		byte req[] = new byte[]{ACTIVATE_AND_RESET_REQUEST};
		return WriteCtrlPoint(req);
	}

	/**
	 * The step order is fixed: start, size, wait for the start response, receipt interval, receive
	 * request, image data, wait for the receive-image response, validate, wait for the validate
	 * response, progress 100, then activate-and-reset. Every result passes through chexWRCorrect
	 * before the next step.
	 */
	private void updateFw() {
		if(fwbyte != null)
		{
			boolean ret;
			// Any exception thrown by a step ends the sequence here, with no broadcast.
			try {
				ret = sendReqStart();
				Log.i("dfu", "sendReqStart:"+ret);
				chexWRCorrect(ret);
				ret = sendFwSize(fwbyte.length);
				chexWRCorrect(ret);
				Log.i("dfu", "sendFwSize:"+ret);
				// The reply to the start request is awaited only after the size packet has been
				// written.
				ret = waitRdResponse();
				chexWRCorrect(ret);
				Log.i("dfu", "wait req response:"+ret);
				ret = sendPacketNumPerFrame();
				chexWRCorrect(ret);
				Log.i("dfu", "sendPacketNumPerFrame:"+ret);
				ret = sendFwReq();
				chexWRCorrect(ret);
				Log.i("dfu", "sendFwReq:"+ret);
				ret = sendFw(fwbyte);
				chexWRCorrect(ret);
				Log.i("dfu", "sendFw:"+ret);
				ret = waitRdResponse();
				chexWRCorrect(ret);
				Log.i("dfu", "wait receive image response:"+ret);
				
				ret = sendFwValidate();
				chexWRCorrect(ret);
				Log.i("dfu", "sendFwValidate:"+ret);
				ret = waitRdResponse();
				chexWRCorrect(ret);
				Log.i("dfu", "wait validate response:"+ret);
				// Sent once the validate reply was correct, before the activate-and-reset request.
				senBroadCast(100f);
				ret = sendReset();
				chexWRCorrect(ret);
				Log.i("dfu", "wait validate complete:"+ret);
			} catch (Exception e) {
			}
			
		}
	}

	/**
	 * Does nothing when ret is true. On false it broadcasts WRERRORACTION, disconnects, leaves
	 * mWr_en at BLE_DATA (neither idle nor busy), and stops the DFU thread.
	 */
	private void chexWRCorrect(boolean ret) {
		if(!ret)
		{
			context.sendBroadcast(new Intent(WRERRORACTION));
			DisConnect();
			mWr_en = BLE_DATA;
			Log.e("DFU_MODE", "update fw error");
			dfuThread.stop();
		}
	}

	// 开始搜索设备，五秒之后停止搜索
	public void StartSearch(BluetoothAdapter.LeScanCallback scanCallbacks) {
		if (bluetoothAdapter == null) {
			getAdapter();
		}
		scanCallback = scanCallbacks;
		if (scanCallback != null) {
			bluetoothAdapter.stopLeScan(scanCallback);
		}
		if (scanCallback != null) {
			// A posted Runnable runs its own run method, not handleMessage, so it does not start
			// updateFw.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					bluetoothAdapter.stopLeScan(scanCallback);
					sendBroadcastByAction(
							"com.ty.bluetooth.onScanStop", null);
				}
			}, 5000);
			bluetoothAdapter.startLeScan(scanCallback);
		}
	}

	// 持续搜索设备，不自动停止
	public void StartSearchAlways(BluetoothAdapter.LeScanCallback scanCallbacks) {
		scanCallback = scanCallbacks;
		if (bluetoothAdapter != null) {
			bluetoothAdapter.startLeScan(scanCallback);
		}
	}

	// 搜索设备，会在指定的秒数后停止搜索（为0时不停止）
	public void StartSearchByUUID(BluetoothAdapter.LeScanCallback scanCallbacks,
			final int ScanStopTime) {
		if (scanCallback != null) {
			bluetoothAdapter.stopLeScan(scanCallback);
		}
		scanCallback = scanCallbacks;
		if (bluetoothAdapter != null && scanCallback != null) {
			if (ScanStopTime == 0) {

			} else {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						bluetoothAdapter.stopLeScan(scanCallback);
						sendBroadcastByAction(
								"com.ty.bluetooth.onScanStop", null);
					}
				}, ScanStopTime * 1000);
			}
			bluetoothAdapter.startLeScan(scanCallback);
		}
	}

	public void StopSearch() {
		if (scanCallback != null) {
			bluetoothAdapter.stopLeScan(scanCallback);
		}
	}

	public void StopSearchByscanCallback(BluetoothAdapter.LeScanCallback callback) {
		if(callback != null)
		{
			bluetoothAdapter.stopLeScan(callback);
		}
	}	
	/**
	 * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
	 * constructed this object. handleMessage would run the whole blocking update on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			updateFw();
		};
	};

	/**
	 * A null address or a null device returns false. Otherwise it replaces any earlier GATT with a
	 * new connectGatt call (autoConnect false) and returns the result of connect().
	 */
	public boolean ConnectDevice(String address) {
		if (address != null) {
			if (bluetoothAdapter == null) {
				getAdapter();
			}
			BluetoothDevice device = null;
			device = bluetoothAdapter.getRemoteDevice(address);
			if (device != null) {
				// The previous connection is disconnected and closed here.
				if (mBluetoothGatt != null) {
					mBluetoothGatt.disconnect();
					closeGATT();
				}
				mBluetoothGatt = device.connectGatt(context, false,
						bluetoothGattCallback);
				return mBluetoothGatt.connect();
			} else {
				return false;
			}
		}
		return false;
	}

	public BluetoothDevice ConnectDevices(String address) {
		return bluetoothAdapter.getRemoteDevice(address);
	}

	/**
	 * Only starts discovery; the results arrive in onServicesDiscovered.
	 */
	private boolean DiscoverServices() {
		if (mBluetoothGatt != null) {
			return mBluetoothGatt.discoverServices();
		} else {
			return false;
		}
	}

	/**
	 * Nulling the field makes DiscoverServices, SearchService and the write methods see no
	 * connection.
	 */
	public void closeGATT() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}
 
	private BluetoothGattService SearchService(String serviceUuid) {
		return mBluetoothGatt == null ? null : mBluetoothGatt
				.getService(UUID.fromString(serviceUuid));
	}

	private BluetoothGattCharacteristic SearchReadCharacteristics(
			BluetoothGattService gattService, String uuid) {
		if (gattService != null && uuid != null)
			return gattService.getCharacteristic(UUID.fromString(uuid));
		return null;
	}

	// 断开连接
	public void DisConnect() {
		if (BluetoothConstants.CState == BluetoothConstants.ConnectState.onConnect) {
			mBluetoothGatt.disconnect();
		}
	}

	/**
	 * Stores the value on the characteristic, marks the write busy and blocks on waitWrResponse.
	 * The return value of writeCharacteristic is not checked, so the result comes only from the
	 * write callback or the 5 s timeout.
	 */
	public boolean WriteCtrlPoint(byte[] buffer) {
		boolean ret = false;
		if (buffer == null || buffer.length == 0) {
			return ret;
		}
		if (mCtrlPointCharacteristic == null) {
			return ret;
		}
		mCtrlPointCharacteristic.setValue(buffer);
		mWr_en = BLE_BUSY;
		if (mBluetoothGatt != null) {
			mBluetoothGatt.writeCharacteristic(mCtrlPointCharacteristic);
		}
		return waitWrResponse();
	}

	/**
	 * Same handshake as WriteCtrlPoint, on the packet characteristic; it carries the size record
	 * and the image slices.
	 */
	public boolean WriteFwPacket(byte[] buffer) {
		boolean ret = false;
		if (buffer == null || buffer.length == 0) {
			return ret;
		}
		if (mPacketCharacteristic == null) {
			return ret;
		}
		mPacketCharacteristic.setValue(buffer);
		mWr_en = BLE_BUSY;
		if (mBluetoothGatt != null) {
			mBluetoothGatt.writeCharacteristic(mPacketCharacteristic);
		}
		return waitWrResponse();
	}

	/**
	 * Runs on a Binder thread, not the DFU thread. It talks to updateFw only through mWr_en and
	 * mRd_data.
	 */
	BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

		/**
		 * 连接状态改变时会出现这个回调
		 */
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// Discovery is requested before onConnect is broadcast. Status 133 while connected
			// gives onConnectfailed, and other status and state pairs broadcast nothing.
			if (newState == BluetoothGatt.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
				DiscoverServices();
				sendBroadcastByAction(
						"com.ty.bluetooth.onConnect", null);
			} else if (newState == BluetoothGatt.STATE_DISCONNECTED
					&& status == BluetoothGatt.GATT_SUCCESS) {
				sendBroadcastByAction(
						"com.ty.bluetooth.onDisConnect", null);
			} else if (status == 133
					&& newState == BluetoothGatt.STATE_CONNECTED) {
				sendBroadcastByAction(
						"com.ty.bluetooth.onConnectfailed", null);
			}
		};

		/**
		 * 当使用discoverservice后会出现这个回调，显示有那些GATT服务
		 */
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS && mBluetoothGatt != null) {
				
				// Without the DFU service, no notification is enabled and no DFU thread is ever
				// started.
				BluetoothGattService gattDFU = mBluetoothGatt
						.getService(UUID.fromString(DFU_ServiceUUIDString));
				if(gattDFU != null)
				{
			        mCtrlPointCharacteristic = gattDFU.getCharacteristic(UUID.fromString(DFU_ControlPointCharacteristicUUIDString));
			        mPacketCharacteristic = gattDFU.getCharacteristic(UUID.fromString(DFU_PacketCharacteristicUUIDString));
			        // Enabling notifications locally and writing the CCCD are both needed before
			        // replies reach onCharacteristicChanged. A missing descriptor means no write
			        // and no DFU thread.
			        mBluetoothGatt.setCharacteristicNotification(mCtrlPointCharacteristic,
			        		true);
			        BluetoothGattDescriptor clientChar = mCtrlPointCharacteristic.getDescriptor(CCCD);
			        if(clientChar != null)
			        {
			        	clientChar.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			        	mBluetoothGatt.writeDescriptor(clientChar);
			        }

				}
			}
		}

		/**
		 * 当使用write向特征码上写入后出现这个回调
		 */
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.e("DFU--onCharacteristicWrite", status + "Write--写回复--->>"
					+ BaseEntity.bytes2HexString(characteristic.getValue()));
			// Releases waitWrResponse with BLE_IDLE on success, or fails it with BLE_ERROR.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				byte[] value = characteristic.getValue();
				mWr_en = BLE_IDLE;
				Log.d("DFU--onCharacteristicWrite",
						"Write--gdgdfgdfgdf--->>"
								+ BaseEntity.bytes2HexString(value));
			} else {
				mWr_en = BLE_ERROR;
			}
		}

		/**
		 * 当使用read从profile中读取数据的时候会出现这个回调
		 */
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.d("DFU--onCharacteristicRead", "Read----->>");
			if (status == BluetoothGatt.GATT_SUCCESS) {
				byte[] data = characteristic.getValue();
			}
		}

		/**
		 * 当使用setCharacteristicNotification开启值的Notification后出现这个回调
		 */
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// The DFU thread starts only after the CCCD write succeeds, so control-point responses
			// can reach waitRdResponse. A thread runs only once, so each write starts a new one.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if(dfuThread.isAlive())
				{
					dfuThread.interrupt();
				}
				dfuThread = new DfuThread();
				dfuThread.start();
			}
		}

		/**
		 * 接受数据的event
		 */
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// A null value is treated like an incorrect reply.
			byte[] data = characteristic.getValue();
			Log.d("DFU--onCharacteristicChanged", "onCharacteristicChanged----->>");
			// Any notification ends the current waitRdResponse: a correct one with BLE_DATA, an
			// error response with BLE_ERROR.
			if(data != null && isCorrectResponse(data))
			{
				mRd_data = BLE_DATA;
			}
			else
			{
				mRd_data = BLE_ERROR;
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

		}
	};

	/**
	 * Replaces the cached list with the current one on each call; mBluetoothGatt must be non-null.
	 */
	private List<BluetoothGattService> SearchService() {
		gattServices = mBluetoothGatt.getServices();
		return gattServices;
	}

	/**
	 * A non-null value is attached under the extra "value"; a null value gives a bare Intent.
	 */
	private void sendBroadcastByAction(String action, byte[] value) {
		if (value == null) {
			context.sendBroadcast(new Intent(action));
		} else {
			Intent intent = new Intent();
			intent.setAction(action);
			intent.putExtra("value", value);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Runs updateFw once on its own thread, so the blocking waits stay off the callback thread.
	 */
	public class DfuThread extends Thread {
		@Override
		public void run() {
			updateFw();
		}
	}

	/**
	 * Sends the progress as a float extra "progress" under DFUPROGRESSACTION.
	 */
	private void senBroadCast(float progress) {
		Intent intent = new Intent();
		intent.setAction(DFUPROGRESSACTION);
		intent.putExtra("progress", progress);
		context.sendBroadcast(intent);
	}

}
