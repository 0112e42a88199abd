/*
 * Runs as a started Android service that owns the Bluetooth Low Energy link to the user's device:
 * it loads the device list from the server or local database, scans, connects to a matching
 * device, and turns device notifications into app broadcasts, stored readings and alert sounds. A
 * background worker loop polls the static state and isCan fields once a second and starts the
 * requested operation (auto-link, history sync, one-key test, current-data refresh), with isCan
 * held false until that operation's completion path sets it back. Controller events arrive through
 * the BluetoothLisentener methods, and most follow-up work is posted to one Handler keyed by
 * integer message codes. A second, always-on scan callback reconnects to known devices and tracks
 * one nearby focused device from its advertising data. History sync ends when a one-second
 * countdown runs out, after which stored readings are uploaded and HistoryOver is broadcast.
 */
package com.talvira.vehiclepurifier.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.talvira.lib.CDApplication;
import com.talvira.lib.util.CDLogger;
import com.talvira.lib.util.db.DBTool;
import com.talvira.vehiclepurifier.entity.AirData;
import com.talvira.vehiclepurifier.entity.DeviceBlue;
import com.talvira.vehiclepurifier.entity.DeviceState;
import com.talvira.vehiclepurifier.entity.GZBlue;
import com.talvira.vehiclepurifier.entity.ParserEntity;
import com.talvira.vehiclepurifier.manager.HttpRequest;
import com.talvira.vehiclepurifier.manager.PreferenceManager;
import com.talvira.vehiclepurifier.tool.AppTool;
import com.talvira.vehiclepurifier.tool.JsonWright;
import com.talvira.vehiclepurifier.tool.SelectTodayList;
import com.talvira.vehiclepurifier.tool.ToastUtil;
import com.ty.bluetoothlibrary.entity.BaseEntity;
import com.ty.bluetoothlibrary.entity.BroadCastDataAffirmEntity;
import com.ty.bluetoothlibrary.entity.BroadCastDataEntity;
import com.ty.bluetoothlibrary.entity.CurrentDataREQentity;
import com.ty.bluetoothlibrary.entity.CurrentDataRESentity;
import com.ty.bluetoothlibrary.entity.DFURESentity;
import com.ty.bluetoothlibrary.entity.DeviceInfoREQentity;
import com.ty.bluetoothlibrary.entity.DeviceInfoRESentity;
import com.ty.bluetoothlibrary.entity.HistoricalDataREQentity;
import com.ty.bluetoothlibrary.entity.HistoricalDataRESentity;
import com.ty.bluetoothlibrary.entity.KeyTestREQentity;
import com.ty.bluetoothlibrary.entity.KeyTestRESentity;
import com.ty.bluetoothlibrary.entity.LanguageEntity;
import com.ty.bluetoothlibrary.hxl.BluetoothBroadcast;
import com.ty.bluetoothlibrary.hxl.BluetoothConstants;
import com.ty.bluetoothlibrary.hxl.BluetoothController;
import com.ty.bluetoothlibrary.hxl.BluetoothLisentener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BluetoothLisentener so the shared BluetoothController reports connection, scan and
 * data events here; onBind returns null, so the service is started, not bound.
 */
@SuppressLint("NewApi")
public class BluetoothService extends Service implements BluetoothLisentener {

    //所有状态项
    public static final int handconnect = 142;//手动连接状态

    public static final int automaticLink = 78;//自动链接

    public static final int maticLink = 110;

    public static final int synchronous = 30;//同步设备中的历史数据

    public static final int detection = 46;//一键检测

    public static final int getairdata = 62;//获取当前最新数据

    public static final int autosyn = 94;



    /**
     * Intent action strings sent with sendBroadcast so other components can react to connection,
     * scan, data and sync events.
     */
    public static final String StopService = "com.cd.StopService";

    public static final String BCEntityAction = "com.cd.BCEntityAction";//广播数据AirData

    public static final String CurrentDataAction = "com.cd.CurrentDataAction";//获取当前的空气质量与状态模式

    public static final String DeviceSearchStop = "com.cd.DeviceSearchStop";//停止扫描

    public static final String handconnectHaddeviceAction = "com.cd.handconnectHaddeviceAction";//手动扫描到设备

    public static final String handconnectNodeviceAction = "com.cd.handconnectNodeviceAction";//手动扫描未扫描到设备

    public static final String NONearDeviceAction = "com.cd.NONearDeviceAction";//未扫描到附近可连接设备

    public static final String NODeviceBondAction = "com.cd.NODeviceBondAction";//无可绑定设备


    public static final String SearchOneDeviceAction = "com.cd.SearchOneDeviceAction";//收到设备详情

    public static final String SearchNoDeviceAction = "com.cd.SearchNoDeviceAction";//未扫描到设备


    public static final String YJJCResult = "com.cd.YJJCResult";//一键检测结果

    public static final String NoOpenBluetooth = "com.cd.NoOpenBluetooth";//未打开蓝牙

    public static final String onDisConnect = "com.cd.onDisConnect";//断开链接

    public static final String onConnect = "com.cd.onConnect";//连接成功

    public static final String onConnectFailed = "com.cd.onDisConnectFailed";//连接失败

    public static final String HistoryOver = "com.cd.HistoryOver";//后台同步结束

    public static final String DFUResponseAction = "com.cd.onResponseUpdate";//升级结束

    public static final String GuanZhuDeviceAction ="com.cd.GuanZhuDeviceAction";//关注设备自定义


    public static final String bluetoothConnecting ="bluetoothConnecting";//蓝牙正在连接


    private static String tag = BluetoothService.class.getSimpleName();


    /**
     * Public and static, so code outside the service can request an operation by setting state
     * while isCan is true; the worker thread reads both once a second.
     */
    public static int state = 0;//用以标记操作type
    public static int destate = 0;//延迟处理操作type

    /**
     * Set false when an operation starts and back to true by its completion path: the
     * DeviceInfoRES reply, the scan fallback, or the HistoryOver paths.
     */
    public static boolean isCan = true;//操作控制位，没有操作可设置为true,否则为false
    /**
     * Last device info parsed from a DeviceInfoRESentity reply; sendDeviceInfo reads it, and
     * message 274 is only sent right after it is set.
     */
    private DeviceBlue mDeviceBlue;

    /**
     * Holds the broadcast entity only while message 381 is handled, then reset to null.
     */
    private BroadCastDataEntity affirm;
    /**
     * Shared Message slot; each send creates or obtains a fresh Message before assigning it here.
     */
    private Message message;//跳转接收Handle消息体

    private Context context = this;
    private boolean TheardWait = false;//线程等待 true为等待
    private BluetoothBroadcast broadcast;//蓝牙广播接口
    private BluetoothController controller;//蓝牙操作核心类

    private BluetoothAdapter.LeScanCallback searLeScanCallbacks;//自动扫描回调
    /**
     * Created in inithandler on the thread running onCreate, so all posted runnables and message
     * codes run there rather than on the worker thread or in controller callbacks.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler;//界面交互Handle


    /**
     * Created per alert in initMusic and set back to null when playback completes, fails to load,
     * or onStopMusic runs; while non-null, initMusic ignores new alerts.
     */
    private MediaPlayer mediaPlayer;
    private AssetManager assetManager;


    /**
     * Devices registered to the user, rebuilt in automaticLink and matched against scan results in
     * stopScanRun.
     */
    private List<DeviceBlue> myDeviceList = new ArrayList<DeviceBlue>();//我的设备列表

    /**
     * Candidate devices found during the auto-link scan; cleared once stopScanRun has evaluated
     * them.
     */
    private List<GZBlue> scanlist = new ArrayList<GZBlue>();

    /**
     * Device chosen by stopScanRun from the scan; reset to null once the connect attempt has been
     * issued.
     */
    public DeviceBlue deviceBluescan = null;



    // 历史记录统计数
    private long historyCount = 0;

    // 关注设备MAC
    private String Guanzhumac = null;
    // 连接设备MAC
    private String Connectmac = null;

    //广播数据对象
    private BroadCastDataEntity broadCastDataEntity = null;
    //语音播放对象
    private LanguageEntity languageEntity = null;

    //回复广播数据对象
    private BroadCastDataAffirmEntity affirmEntity = new BroadCastDataAffirmEntity();
    //关注设备提示
    private Runnable timmerRunnable = new Runnable() {
        // Runs 120 seconds after the focused device's last valid reading, reports it as stopped
        // with PM 0 and wind speed -1, silences any alert, and clears Guanzhumac so the next
        // advertising device can become the focus.
        @Override
        public void run() {

            // 关注设备，没有广播过来，则提示用户该设备关注超时...


            Intent intent = new Intent(GuanZhuDeviceAction);
            AirData airData = new AirData();
            airData.setMac(Guanzhumac);
            airData.setPM25in(0);
            airData.setWinSpeed(-1);
            intent.putExtra("FocusData", airData);
            intent.putExtra("focuesstop", true);
            sendBroadcast(intent);
            if(null!=mediaPlayer){
                if(mediaPlayer.isPlaying()){
                    mediaPlayer.stop();
                }
            }
            Guanzhumac = null;


        }
    };

    /**
     * Posted after the device list is loaded; starts a one-shot scan that collects candidates into
     * scanlist, and when the controller reports the scan stopped through onScanStop, stopScanRun
     * evaluates them.
     */
    private Runnable automaticRun = new Runnable() {

        @Override
        public void run() {
            CDLogger.e(tag, "请求网络列表成功后执行..."+(!CDApplication.isConnectFailed));
            // Skipped entirely while isConnectFailed is true, so no scan starts and scanlist stays
            // as it is.
            if (!CDApplication.isConnectFailed) {
                if (!controller.isOpen()) {
                    controller.OpenBluetooth();
                }
                controller.StartSearch(new BluetoothAdapter.LeScanCallback() {

                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] value) {
                        // checkDevice keeps only advertisements carrying the device's marker
                        // bytes.
                        if (checkDevice(value)) {
                            // The first hit seeds the list so the loop below has an entry to
                            // compare against.
                            if (scanlist.size() == 0) {
                                GZBlue gz = new GZBlue();
                                gz.mac = device.getAddress();
                                gz.Rssi = rssi;
                                gz.value = value;
                                scanlist.add(gz);
                            }

                            for (int i = 0; i < scanlist.size(); i++) {
                                if (!scanlist.get(i).mac.equals(device.getAddress())) {
                                    GZBlue gz = new GZBlue();
                                    gz.mac = device.getAddress();
                                    gz.Rssi = rssi;
                                    gz.value = value;

                                    // Entries are added only while size is at most 100, so the
                                    // list never exceeds 101 entries.
                                    if (scanlist.size() <= 100) {
                                        scanlist.add(gz);
                                    }
                                }

                                CDLogger.i(tag, "扫描结果" + scanlist.size());

                            }

                        }
                    }
                });
            }
        }
    };

    /**
     * Runs on the handler after an auto-link scan stops. Each scanned MAC is matched against
     * myDeviceList, and when several match, the last match in scan order wins. A match while state
     * is automaticLink starts a connection; no match, or nothing scanned, frees the worker via
     * isCan and falls back to the persistent scan callback.
     */
    private Runnable stopScanRun = new Runnable() {

        @Override
        public void run() {

            // With the adapter off, only NoOpenBluetooth is broadcast; state and isCan are left
            // unchanged.
            if (!controller.isOpen()) {
                sendBroadcast(new Intent(NoOpenBluetooth));
            } else {
                handler.removeCallbacks(automaticRun);
                controller.StopSearch();
                if (scanlist.size() > 0) {
                    if (myDeviceList.size() > 0) {
                        for (GZBlue zB : scanlist) {
                            for (DeviceBlue dBlue : myDeviceList) {
                                if (zB.mac.equals(dBlue.getdeviceMac())) {
                                    deviceBluescan = dBlue;
                                    // connectId is updated on each match, so it ends on the same
                                    // device as deviceBluescan.
                                    CDApplication.connectId = deviceBluescan.getDeviceId();
                                    CDLogger.i(tag, "扫描匹配结果：" + zB.mac);
                                }

                            }

                        }
                    } else {
                        deviceBluescan = null;
                    }



                    // No registered device was seen nearby: release the worker and keep scanning
                    // with searLeScanCallbacks, which connects when a listed device appears.
                    if (deviceBluescan == null) {
                        isCan = true;
                        scanlist.clear();
                        controller.StartSearchAlways(searLeScanCallbacks);

                    } else {
                        scanlist.clear();
                        // Marked bound and made the current device before connecting, so onConnect
                        // and later messages treat it as the user's device.
                        deviceBluescan.setBone(true);
                        CDApplication.userInfo.setMyDevice(deviceBluescan);
                        CDLogger.i(tag, "发送广播完毕");
                        // The connect is issued only for a scan started by auto-link; isCan stays
                        // false here and becomes true again after the DeviceInfoRES reply that
                        // follows onServiceDiscovered.
                        if (state == automaticLink) {
                            state = 0;
                            if (!TextUtils.isEmpty(deviceBluescan.getdeviceMac())) {
                                CDLogger.i(tag, "开始连接蓝牙");
                                sendBroadcast(new Intent(bluetoothConnecting));
                                controller.ConnectDevice(deviceBluescan.getdeviceMac());
                            }
                        }else{
                            // Any other state reports a failed connection and frees the worker.
                            state = 0;
                            isCan = true;
                            sendBroadcast(new Intent(onConnectFailed));
                        }


                        deviceBluescan = null;
                    }

                } else {
                    isCan = true;// 附近没有搜索到蓝牙,
                    // Marking the connection failed makes later automaticRun calls skip scanning;
                    // the persistent scan takes over.
                    CDApplication.isConnectFailed = true;
                    CDLogger.i(tag, "附近没有搜索到蓝牙");
                    controller.StartSearchAlways(searLeScanCallbacks);
                    sendBroadcast(new Intent(NONearDeviceAction));
                }
                handler.removeCallbacks(automaticRun);
                deviceBluescan = null;
            }
        }
    };



    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Order matters: state is set to automaticLink and the handler created before the worker
     * thread starts, because the loop's first pass reads state and posts to handler.
     * searLeScanCallbacks is built last; it is first used by callbacks and posted work, not by the
     * loop itself.
     */
    @Override
    public void onCreate() {
        state = automaticLink;
        inithandler();
        isCan = true;
        super.onCreate();
        broadcast = new BluetoothBroadcast(this);
        // Registered with the library's intent filter and unregistered in onDestroy.
        registerReceiver(broadcast, BluetoothConstants.intentFilter);
        // The controller is a shared instance obtained with this service's context.
        controller = BluetoothController.getInstance(context);
        NewTheard();
        initSearchBleScan();
    }




    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    /**
     * Dispatches each parsed notification by entity type. Broadcast readings, voice events and
     * current data go to handler as codes 381, 382 and 481; history packets feed the sync
     * countdown; test and DFU replies become broadcasts; device info is stored, passed on as code
     * 274 and frees the worker. Null entities are ignored.
     */
    @Override
    public void onCharacteristicChanged(BaseEntity entity) {
        if (entity != null) {
            if (entity instanceof BroadCastDataEntity) {
                broadCastDataEntity = (BroadCastDataEntity) entity;
                message = new Message();
                message.what = 381;
                message.obj = broadCastDataEntity;
                handler.sendMessage(message);
                // The field is cleared right away; the handler keeps its own reference through
                // message.obj.
                broadCastDataEntity = null;
            } else if (entity instanceof LanguageEntity) {
                languageEntity = (LanguageEntity) entity;
                message = new Message();
                message.what = 382;
                // The event byte is sent as a decimal string, which initMusic uses as the asset
                // name, e.g. event 3 plays 3.mp3.
                message.obj = BaseEntity.byte2Int(languageEntity.Event) + "";
                handler.sendMessage(message);
                languageEntity = null;
            } else if (entity instanceof CurrentDataRESentity) {
                CDLogger.i("CurrentDataRESentity", "--------------");
                AirData airData = ParserEntity.parserCurrentDataRES(entity);
                airData.setMac(CDApplication.userInfo.getMyDevice().getdeviceMac());
                // PM2.5 of 0 or 65535 is treated as no reading and dropped; the same filter is
                // applied to broadcast and focus data.
                if (airData.getPM25in() == 0 || airData.getPM25in() == 65535) {

                } else {
                    Message meg = new Message();
                    meg.what = 481;
                    meg.obj = airData;
                    handler.sendMessage(meg);
                }

            } else if (entity instanceof HistoricalDataRESentity) {
                CDLogger.i("HistoricalDataRESentity", "" + BaseEntity.bytes2HexString(((HistoricalDataRESentity) entity).getValue()));

                // A packet whose two PM2.5 bytes are both zero is skipped and does not refresh the
                // countdown.
                if (((HistoricalDataRESentity) entity).Pm25H1 == 0 && ((HistoricalDataRESentity) entity).Pm25L1 == 0) {

                } else {
                    historyCount++;
                    // Each real packet resets the countdown to 4, so synClose runs only after
                    // about four seconds with no history data.
                    SynCount = 4;
                    ParserEntity.parserHistoryDataRES(entity);
                    // Every second real packet, code 581 clears the parser's history list and asks
                    // the device for the next batch; packets 1 and 2 trigger one request, then the
                    // count restarts at 0.
                    if (historyCount == 2) {
                        handler.sendEmptyMessage(581);
                        historyCount = 0;
                    }
                }
            } else if (entity instanceof KeyTestRESentity) {
                // Accepted only while a test is pending; clearing the flag also disarms the 480
                // second timeout set in sendDetection.
                if (canDetectionResult) {
                    canDetectionResult = false;
                    ParserEntity.parserKeyTest(entity);
                    sendBroadcast(new Intent(YJJCResult));
                }

            } else if (entity instanceof DeviceInfoRESentity) {
                mDeviceBlue = ParserEntity.parserDeviceInfoRES(entity);
                CDLogger.e(context, "接收设备详情" + mDeviceBlue.toString());
                // The reply is saved to the local database only when the current device is marked
                // bound.
                if (CDApplication.userInfo.getMyDevice().isBone()) {
                    DBTool.getInstance().Insert(CDApplication.userInfo.getUserId(), mDeviceBlue.getDeviceId(),
                            mDeviceBlue.getdeviceMac(), mDeviceBlue.getDeviceAlias(), System.currentTimeMillis(), mDeviceBlue.getDeviceCode(),
                            mDeviceBlue.getFiltm(), mDeviceBlue.getsQuality(), mDeviceBlue.getDevicePower(), mDeviceBlue.getSynchroDate());
                }
                // Code 274 uploads the device info to the server, with at most one request in
                // flight through canSendinfo.
                handler.sendEmptyMessage(274);

                // The connection handshake ends here, which is what releases the worker loop after
                // auto-link.
                isCan = true;

                sendBroadcast(new Intent(SearchOneDeviceAction));


            }else if(entity instanceof DFURESentity){
                sendBroadcast(new Intent(DFUResponseAction));
            }
        }
    }

    @Override
    public void onCharacteristicWrite(byte[] value) {


    }

    /**
     * Called when the link is up. Cancels focus tracking and its timeout, stops the persistent
     * scan, marks the device connected, and, if a history sync was waiting for this connection,
     * sends the history request now.
     */
    @Override
    public void onConnect() {
        Log.i("sansumtag", "onConnectffffffffD");
        Guanzhumac = null;

        CDApplication.userInfo.getMyDevice().setBone(true);
        handler.removeCallbacks(timmerRunnable);
        controller.StopSearchByscanCallback(searLeScanCallbacks);
        CDApplication.isConnectFailed = false;
        CDLogger.i(tag, "设备开启。。。。。。。。已经连接" + CDApplication.isConnectFailed);
        CDApplication.userInfo.getMyDevice().setDeviceState(DeviceState.DS_United);
        if (state == synchronous) {// 设备已经连接上判断同步状态
            sendSynchronous();
        }
        sendBroadcast(new Intent(onConnect));
    }

    /**
     * Clearing Connectmac and marking the device disconnected lets the persistent scan, restarted
     * at the end, reconnect when a listed device advertises again.
     */
    @Override
    public void onDisConnect() {
        Log.i("sansumtag", "onDisConnectffffffffD");
        Guanzhumac = null;
        Connectmac = null;
        CDApplication.isConnectFailed = true;

        CDLogger.e(tag, "设备断开。。。。。。。。已经断开");
        handler.removeCallbacks(timmerRunnable);
        CDApplication.userInfo.getMyDevice().setDeviceState(DeviceState.DS_Ununited);
        CDApplication.userInfo.getMyDevice().setBone(false);
        sendBroadcast(new Intent(onDisConnect));
        controller.StartSearchAlways(searLeScanCallbacks);

    }

    /**
     * After GATT services are found, writes a device info request stamped with the current time in
     * all three fields; the reply arrives as DeviceInfoRESentity.
     */
    @Override
    public void onServiceDiscovered() {

        DeviceInfoREQentity infoREQentity = ParserEntity.parserDeviceInfoREQ(System.currentTimeMillis(),
                System.currentTimeMillis(), System.currentTimeMillis());
        CDLogger.i("onServiceDiscovered:", BaseEntity.bytes2HexString(infoREQentity.getValue()));
        controller.WriteCharacteristic(infoREQentity.getValue());
    }

    /**
     * Marks the connection failed only when the adapter is on. A pending history sync is ended
     * through synClose so the worker is released. The persistent scan is restarted only on the
     * first failure, guarded by isfirstconnect.
     */
    @Override
    public void onConnectFailed() {
        if (controller.isOpen()) {
            CDApplication.isConnectFailed = true;
        }

        CDLogger.i(tag, "连接蓝牙失败");
        Connectmac = null;

        CDApplication.userInfo.getMyDevice().setDeviceState(DeviceState.DS_Ununited);
        if (state == synchronous) {
            // 连接蓝牙失败,结束同步
            handler.post(new Runnable() {

                @Override
                public void run() {
                    synClose();
                }
            });

        }
        sendBroadcast(new Intent(onConnectFailed));
        if(isfirstconnect){
            controller.StopSearchByscanCallback(searLeScanCallbacks);
            controller.StartSearchAlways(searLeScanCallbacks);
            isfirstconnect = false;
        }

    }

    @Override
    public void onOriginalByte(byte[] data) {
    }

    /**
     * The persistent scan is stopped only when the user has no registered devices; otherwise it is
     * left running.
     */
    @Override
    public void onbluetoothClose() {
        CDLogger.i(tag, "蓝牙已关闭");
        deviceBluescan = null;

        if (CDApplication.userInfo.getUserDeviceList().size() == 0) {
            controller.StopSearchByscanCallback(searLeScanCallbacks);
        }

    }

    @Override
    public void onbluetoothOpen() {
        CDLogger.i(tag, "蓝牙已开启");



    }

    /**
     * Only a scan stopped while state is automaticLink continues into stopScanRun; other stops
     * just broadcast DeviceSearchStop.
     */
    @Override
    public void onScanStop() {
        CDLogger.i(tag, "停止扫描");
        sendBroadcast(new Intent(DeviceSearchStop));
        if (state == automaticLink) {
            handler.post(stopScanRun);
        }

    }

    /**
     * After a firmware update ends, waits 15 seconds before reconnecting to the given MAC.
     */
    @Override
    public void onfwSuccessOrFailed(final String mac) {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                controller.ConnectDevice(mac);
            }
        },15000);

    }

    /**
     * Releases the player and nulls the field so the next initMusic call can create a new one.
     */
    @Override
    public void onStopMusic() {
        if (null != mediaPlayer) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        mediaPlayer = null;

    }

    /**
     * Replays the last alert name stored in musicname by handler codes 381 or 382.
     */
    @Override
    public void onResumeMusic() {
        initMusic(musicname);
    }

    /**
     * Both scan toggles act only when the current device has an alias and is disconnected; the
     * scan of a connected device is left alone.
     */
    @Override
    public void FragmentPause() {
        String alias = CDApplication.userInfo.getMyDevice().getDeviceAlias();
        if (alias != null) {
            if (CDApplication.userInfo.getMyDevice().getDeviceState() == DeviceState.DS_Ununited) {
                CDLogger.i(tag, "FragmentPause");
                controller.StopSearchByscanCallback(searLeScanCallbacks);
            }
        }
    }

    @Override
    public void FragmentReuse() {
        String alias = CDApplication.userInfo.getMyDevice().getDeviceAlias();
        if (alias != null) {
            if (CDApplication.userInfo.getMyDevice().getDeviceState() == DeviceState.DS_Ununited) {
                CDLogger.i(tag, "FragmentReuse");
                controller.StartSearchAlways(searLeScanCallbacks);
            }

        }

    }

    /**
     * Tears down in order: stops sound and scanning, drops pending handler work, sets TheardWait
     * so the worker loop exits after its current sleep, and unregisters the receiver, ignoring any
     * failure.
     */
    @Override
    public void onDestroy() {
        if (null != mediaPlayer) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        }
        controller.StopSearchByscanCallback(searLeScanCallbacks);
        handler.removeCallbacksAndMessages(null);
        CDLogger.i("BluetoothService.this", "BluetoothService:onDestroy()");
        state = 0;
        // isCan false keeps the worker from starting anything in its last pass.
        isCan = false;
        TheardWait = true;
        context = null;
        try {
            unregisterReceiver(broadcast);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopSelf();
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * Builds the always-on scan callback used by StartSearchAlways. Each result serves two
     * independent jobs: reconnecting to any device in CDApplication.listcopy while nothing is
     * connected or pending, and tracking one focused device from its advertising data.
     */
    private void initSearchBleScan() {
        searLeScanCallbacks = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(final BluetoothDevice dev, final int Rssi, final byte[] scanRecord) {
                CDLogger.i("dddsssddd", CDApplication.userInfo.getMyDevice().getDeviceState() + ":" + (Connectmac == null));

                // Connectmac acts as the pending-connect lock; it is cleared by onDisConnect,
                // onConnectFailed and the auto-link start, so one connect is issued per attempt.
                if (CDApplication.userInfo.getMyDevice().getDeviceState() == DeviceState.DS_Ununited && Connectmac == null) {

                    CDLogger.i("ttttttt", "ttttttttttttt:" + CDApplication.listcopy.size());
                    for (DeviceBlue blue : CDApplication.listcopy) {
                        if (blue.getdeviceMac().equals(dev.getAddress())) {
                            blue.setBone(true);
                            CDLogger.i("Ayyyyyyyyyyyyyy", "deviceBlue:" + blue.getDeviceId());
                            CDApplication.userInfo.setMyDevice(blue);
                            Connectmac = dev.getAddress();
                            controller.ConnectDevice(Connectmac);
                            break;
                        }

                    }
                }
                // Every scan result sets isConnectFailed, which onConnect clears.
                CDApplication.isConnectFailed = true;

                // guanZhuIndex returns the offset of the reading inside the advertisement or -1,
                // and already checks that 7 bytes fit, so subBytes below stays in range.
                int airByteindex = guanZhuIndex(scanRecord);
                if (airByteindex != -1) {
                    // The first device seen with the marker becomes the focus; data from other
                    // devices is ignored until the timeout, a connect or a disconnect clears
                    // Guanzhumac.
                    if (Guanzhumac == null) {
                        Guanzhumac = dev.getAddress();
                    }
                    if (Guanzhumac.equals(dev.getAddress())) {
                        Intent intent = new Intent(GuanZhuDeviceAction);
                        CDLogger.i("关注data:", BaseEntity.bytes2HexString(subBytes(scanRecord, airByteindex, 6)));
                        AirData airData = ParserEntity.ParserGuanZhuValue(subBytes(scanRecord, airByteindex, 7));
                        if (airData.getPM25in() == 0 || airData.getPM25in() == 65535) {

                        } else {
                            // Each valid reading restarts the 120 second timeout, so
                            // timmerRunnable fires only after two minutes without one.
                            handler.removeCallbacks(timmerRunnable);
                            airData.setMac(Guanzhumac);
                            intent.putExtra("FocusData", airData);
                            intent.putExtra("focuesstop", false);
                            sendBroadcast(intent);
                            handler.postDelayed(timmerRunnable, 120000);
                            if (airData.getEVENT() > 0) {
                                // Sound alerts need a positive event and the voice switch on; the
                                // event number names the asset file.
                                if (PreferenceManager.getInstance(context).isyySwitch()) {
                                    initMusic(airData.getEVENT() + "");
                                }

                            }
                        }
                    }

                }

            }
        };
    }

    // 开启线程接收操作与同步蓝牙
    private void NewTheard() {
        // Polls once per second until TheardWait is set. It acts on state only while isCan is
        // true: sync and auto-link set isCan false so they run once until their completion path
        // sets it back, while detection and current-data reset state to 0 instead. Sync runs
        // directly on this thread; the others are posted to handler.
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (!TheardWait) {

                    if (isCan) {
                        switch (state) {
                            case synchronous:// 同步蓝牙数据
                                isCan = false;
                                synchronous();
                                break;

                            case detection:// 一键检测

                                // Resetting state before posting keeps the next pass from posting
                                // the same request again.
                                state = 0;
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        sendDetection();
                                    }
                                });
                                break;
                            case getairdata:// 空气数据

                                state = 0;
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        getAirData();
                                    }
                                });
                                break;
                            // 自动连接
                            case automaticLink:
                                // state stays automaticLink here so onScanStop and stopScanRun can
                                // recognise the auto-link scan; isCan false alone prevents a
                                // repeat.
                                isCan = false;
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        CDLogger.e(tag, "获取蓝牙列表start");
                                        // 自动连接状态
                                        Connectmac = null;
                                        // Connectmac is cleared first so the persistent scan can
                                        // connect again if auto-link falls back to it.
                                        automaticLink();
                                    }
                                });
                                break;

                            default:
                                break;
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Keeps the countdown thread looping; set false when the count reaches zero and back to true
     * by sendSynchronous.
     */
    private boolean openSynchronTheard = true;
    /**
     * Seconds left before the sync is treated as finished; refreshed to 4 by each real history
     * packet.
     */
    private int SynCount = 4;

    private void synchronousTheard() {
        // Trace from SynCount 4: the thread sleeps four times, dropping to 0, and the next check
        // posts synClose, so the sync ends about four seconds after the last packet.
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (openSynchronTheard) {
                    if (SynCount == 0) {
                        CDLogger.i("接收蓝牙同步历史数据结束", "SynCount：" + SynCount);
                        openSynchronTheard = false;
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                synClose();
                            }
                        });
                    } else {
                        SynCount--;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }).start();
    }

    // ------------------------------------------------------开启与操作蓝牙硬件
    private void synchronous() {
        // 拉取历史数据
        isCan = false;
        // Already connected: request history now. Otherwise connect first, and onConnect sends the
        // request because state is still synchronous.
        if (CDApplication.userInfo.getMyDevice().getDeviceState() == DeviceState.DS_United) {
            sendSynchronous();
        } else {

            if (!controller.isOpen()) {
                // The adapter is switched on without prompting before connecting.
                controller.openblueSilent();
                controller.ConnectDevice(CDApplication.userInfo.getMyDevice().getdeviceMac());
            } else {

                controller.ConnectDevice(CDApplication.userInfo.getMyDevice().getdeviceMac());
            }

        }

    }

    /**
     * Resets the countdown before writing the request so the new thread does not end the sync at
     * once.
     */
    private void sendSynchronous() {
        openSynchronTheard = true;
        SynCount = 4;
        HistoricalDataREQentity historicalDataREQentity = new HistoricalDataREQentity();
        controller.WriteCharacteristic(historicalDataREQentity.getValue());
        synchronousTheard();
    }

    /**
     * True from sending a one-key test until its reply or the 480 second timeout, whichever comes
     * first.
     */
    private boolean canDetectionResult = false;

    /**
     * Sends the test only to a connected, bound device; otherwise shows a toast and nothing is
     * sent. If no reply arrives, the timeout marks the result as failed and broadcasts YJJCResult.
     */
    private void sendDetection() {
        KeyTestREQentity reQentity = new KeyTestREQentity();
        if (CDApplication.userInfo.getMyDevice().getDeviceState() == DeviceState.DS_United) {
            if (CDApplication.userInfo.getMyDevice().isBone()) {
                canDetectionResult = true;
                controller.WriteCharacteristic(reQentity.getValue());
                // 480000 ms is eight minutes.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (canDetectionResult) {
                            canDetectionResult = false;
                            CDApplication.userInfo.getMyDevice().setResult(false);
                            sendBroadcast(new Intent(YJJCResult));
                        }

                    }
                }, 480000);

            } else {
                ToastUtil.showShort(context, "请链接已绑定设备");
            }
        } else {
            ToastUtil.showShort(context, "请链接已绑定设备");
        }

    }

    /**
     * Refreshes current data only when connected; the reply returns through
     * onCharacteristicChanged as CurrentDataRESentity and is broadcast via code 481.
     */
    private void getAirData() {
        if (CDApplication.userInfo.getMyDevice().getDeviceState() == DeviceState.DS_United) {
            sendAirData();
        } else {
            ToastUtil.showShort(context, "刷新失败，设备未连接");
        }

    }

    private void sendAirData() {
        CurrentDataREQentity currentDataREQentity = new CurrentDataREQentity();
        // The current time is split into a byte list and the first four entries fill the RTC
        // fields in list order.
        List<Byte> list = BaseEntity.long2ByteList(System.currentTimeMillis());
        currentDataREQentity.RTC_thousand = list.get(0);
        currentDataREQentity.RTC_hundred = list.get(1);
        currentDataREQentity.RTC_ten = list.get(2);
        currentDataREQentity.RTC_last = list.get(3);
        controller.WriteCharacteristic(currentDataREQentity.getValue());
    }

    /**
     * Loads the user's device list, then posts automaticRun to scan. On a 200 reply the list is
     * rebuilt from the server and each entry saved to the database; on a parse error or network
     * error it is read back from the database. Any other code keeps the previous list but still
     * scans.
     */
    private void automaticLink() {
        isCan = false;
        if (!controller.isOpen()) {
            controller.OpenBluetooth();
        }
        String url = "https://203.0.113.10/api.php?r=api/device/index&"+"member_id=" + CDApplication.userInfo.getUserId()+
                "&token=" + CDApplication.userInfo.getToken();
        HttpRequest.getInstance(context, "bluetoothService").Get(url, null, new HttpRequest.Http_Get() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    CDLogger.e(tag, "获取蓝牙列表成功：" + object.toString());
                    int code = object.optInt("code");
                    if (code == 200) {
                        JSONArray array = object.getJSONArray("data");
                        // Cleared only once a 200 reply is known, so a non-200 reply keeps the
                        // previous entries.
                        myDeviceList.clear();
                        for (int i = 0; i < array.length(); i++) {
                            object = array.getJSONObject(i);
                            DeviceBlue deviceBlue = new DeviceBlue();

                            deviceBlue.setDeviceAlias(object.optString("bluetooth_name"));
                            deviceBlue.setdeviceMac(object.optString("bluetooth"));
                            deviceBlue.setDeviceId(object.optInt("device_id"));
                            myDeviceList.add(deviceBlue);
                            DBTool.getInstance().Insert(CDApplication.userInfo.getUserId(), deviceBlue.getDeviceId(),
                                    deviceBlue.getdeviceMac(), deviceBlue.getDeviceAlias(), System.currentTimeMillis());
                        }
                        DBTool.getInstance().DeleteMoreData(CDApplication.userInfo.getUserId());

                        CDApplication.userInfo.setUserDeviceList(myDeviceList);

                        // listcopy is appended to, not replaced, on every path; it is the list the
                        // persistent scan callback matches against.
                        CDApplication.listcopy.addAll(myDeviceList);
                        CDLogger.i("tttyhhh", CDApplication.listcopy.size() + "");
                    }
                } catch (JSONException e) {
                    // 从本地获取数据
                    myDeviceList = DBTool.getInstance().searchDevices(CDApplication.userInfo.getUserId());
                    CDApplication.listcopy.addAll(myDeviceList);

                    e.printStackTrace();
                }

                handler.post(automaticRun);

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                myDeviceList = DBTool.getInstance().searchDevices(CDApplication.userInfo.getUserId());
                CDApplication.listcopy.addAll(myDeviceList);
                handler.post(automaticRun);
                CDApplication.userInfo.setUserDeviceList(myDeviceList);

            }
        }, false);

    }

    /**
     * Name of the last alert played, reused by onResumeMusic.
     */
    private String musicname;
    /**
     * Makes onConnectFailed restart the persistent scan on the first failure only.
     */
    private boolean isfirstconnect = true;

    /**
     * 读取assets中的mp3音频文件并播放
     */
    private void initMusic(String name) {
        // A new sound starts only when no player exists, so an alert arriving while another plays
        // is dropped. The asset is the name plus .mp3; if it cannot be opened or prepared, the
        // player is released and the field cleared.
        if (null == mediaPlayer) {
            mediaPlayer = new MediaPlayer();
            if (!mediaPlayer.isPlaying()) {
                assetManager = context.getAssets();
                try {
                    AssetFileDescriptor fileDescriptor = assetManager.openFd(name + ".mp3");
                    mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(),
                            fileDescriptor.getLength());
                    fileDescriptor.close();
                    mediaPlayer.prepare();
                    startMusic();
                } catch (IOException e) {
                    e.printStackTrace();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }
    }

    /**
     * 开始播放音频
     */
    private void startMusic() {
        // The completion listener releases the player and clears the field, which lets initMusic
        // create a player for the next alert.
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.stop();
                mp.release();
                mediaPlayer = null;
            }
        });
    }

    /**
     * 同步结束，上传历史数据
     * */
    private void synClose() {
        // 同步完成之后上传数据发送广播
        ToastUtil.showShort(context, "同步蓝牙数据完成，准备上传");

        // With the Wi-Fi-only preference on and no active Wi-Fi, nothing is uploaded and the sync
        // just ends.
        boolean isWifi = PreferenceManager.getInstance(context).isWifiSwitch();

        if (isWifi) {
            if (AppTool.isWifiActive(context)) {
                // Readings stored for the current device; an empty list or a JSON write failure
                // ends the sync without a request.
                List<AirData> list = DBTool.getInstance().SearchAirData(CDApplication.userInfo.getMyDevice().getDeviceId());
                if (list.size() > 0) {
                    String str;
                    try {
                        str = JsonWright.writeJsonStream(list, null);
                        long dayTime = SelectTodayList.getStartTime();
                        int deviceID = CDApplication.userInfo.getMyDevice().getDeviceId();
                        sendHistoryData(deviceID, str, dayTime);
                    } catch (IOException e) {

                        e.printStackTrace();

                        // Each end path resets the same flags and broadcasts HistoryOver; setting
                        // isCan true is what lets the worker loop take the next operation.
                        state = 0;
                        isCan = true;
                        CDApplication.userInfo.getMyDevice().isSysno = false;
                        CDApplication.isConnecting = false;
                        sendBroadcast(new Intent(HistoryOver));
                    }

                } else {
                    state = 0;
                    isCan = true;
                    CDApplication.userInfo.getMyDevice().isSysno = false;
                    CDApplication.isConnecting = false;
                    sendBroadcast(new Intent(HistoryOver));
                }
            } else {

                state = 0;
                isCan = true;
                CDApplication.userInfo.getMyDevice().isSysno = false;
                CDApplication.isConnecting = false;
                sendBroadcast(new Intent(HistoryOver));
            }

        } else {

            List<AirData> list = DBTool.getInstance().SearchAirData(CDApplication.userInfo.getMyDevice().getDeviceId());
            if (list.size() > 0) {
                String str;
                try {
                    str = JsonWright.writeJsonStream(list, null);
                    long dayTime = SelectTodayList.getStartTime();
                    int deviceID = CDApplication.userInfo.getMyDevice().getDeviceId();
                    sendHistoryData(deviceID, str, dayTime);
                } catch (IOException e) {

                    e.printStackTrace();

                    state = 0;
                    isCan = true;
                    CDApplication.userInfo.getMyDevice().isSysno = false;
                    CDApplication.isConnecting = false;
                    sendBroadcast(new Intent(HistoryOver));
                }
            } else {

                state = 0;
                isCan = true;
                CDApplication.userInfo.getMyDevice().isSysno = false;
                CDApplication.isConnecting = false;
                sendBroadcast(new Intent(HistoryOver));
            }

        }
    }

    /**
     * Uploads the JSON as a URL-encoded form field. Whatever the outcome, reply or error, the sync
     * closes with the same flag resets and HistoryOver; only a code 200 reply also shows the
     * success toast via code 1000 and updates the local data.
     */
    private void sendHistoryData(final int deviceID, String deviceStr, final long dayTime) {
        try {
            // If encoding fails, the raw JSON is sent unchanged.
            deviceStr = URLEncoder.encode(deviceStr, "UTF-8");
        } catch (UnsupportedEncodingException e1) {

            e1.printStackTrace();
        }
        ToastUtil.showShort(context, "正在上传历史数据");
        Map<String, String> map = new HashMap<String, String>();
        map.put("member_id", CDApplication.userInfo.getUserId() + "");
        map.put("token", CDApplication.userInfo.getToken());
        map.put("device_id", deviceID + "");
        map.put("device_str", deviceStr);

        HttpRequest.getInstance(context, "senhistory").Post("https://203.0.113.10/api.php?r=api/environ/batch", map, new HttpRequest.Http_Post() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.optInt("code");
                    if (code == 200) {
                        CDLogger.e("BlueService", "同步结果数据" + jsonObject);
                        message = Message.obtain();
                        message.what = 1000;
                        message.obj = "同步成功";
                        handler.sendMessage(message);
                        // The database updates run on handler: the flag update is applied for the
                        // device, and DeleteByNoToday gets the start of today taken in synClose.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DBTool.getInstance().UpDataAirDataFlag(deviceID);
                                DBTool.getInstance().DeleteByNoToday(dayTime);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                state = 0;
                isCan = true;
                CDApplication.userInfo.getMyDevice().isSysno = false;
                CDApplication.isConnecting = false;
                sendBroadcast(new Intent(HistoryOver));
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                state = 0;
                isCan = true;
                CDApplication.userInfo.getMyDevice().isSysno = false;
                CDApplication.isConnecting = false;
                sendBroadcast(new Intent(HistoryOver));
            }
        }, false);

    }

    /**
     * Walks the advertisement as length-prefixed records, stopping at offset 62 or at a negative
     * length. At the first record whose type byte is -1, it returns true only if the next two
     * bytes are 1 and 67. Any out-of-range read is caught and yields false. Example: bytes
     * 2,1,6,4,-1,1,67 skip the first record to offset 3, read length 4, find -1 at offset 4, then
     * 1 and 67, and return true.
     */
    private boolean checkDevice(byte[] scanRecord) {

        int index = 0;
        try {
            while (index < 62) {
                int length = scanRecord[index++];
                if (length < 0) {
                    break;
                }

                if (scanRecord[index] != -1) {
                    index += length;
                } else {
                    if (scanRecord[index + 1] == 1 && scanRecord[index + 2] == 67) {
                        return true;
                    } else {
                        return false;
                    }

                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Same walk as checkDevice but bounds-checked, returning the offset of the byte after the -1
     * type byte instead of a boolean. It returns -1 for null input, no matching record, or fewer
     * than 7 bytes left from that offset. The example bytes above give 5, so the record must be at
     * least 12 bytes long.
     */
    private int guanZhuIndex(byte[] scanRecord) {

        int index = 0;
        int oadindex = -1;
        if (scanRecord == null) {
            return oadindex;
        }
        while (index < 62 && index < scanRecord.length) {
            int length = scanRecord[index++];
            if (length < 0 || index >= scanRecord.length) {
                break;
            }

            if (scanRecord[index] != -1) {
                index += length;
            } else {
                if (index + 2 < scanRecord.length
                        && scanRecord[index + 1] == 1 && scanRecord[index + 2] == 67) {
                    oadindex = index + 1;
                }
                break;

            }
        }

        if (oadindex != -1 && oadindex + 7 > scanRecord.length) {
            return -1;
        }
        return oadindex;
    }

    /**
     * Copies count bytes starting at begin into a new array; begin plus count must stay within src
     * or an ArrayIndexOutOfBoundsException is thrown.
     */
    public byte[] subBytes(byte[] src, int begin, int count) {
        byte[] bs = new byte[count];
        for (int i = 0; i < count; i++)
            bs[i] = src[begin + i];
        return bs;
    }

    /**
     * Static gate so one device info upload is in flight at a time; cleared by handler code 274
     * and set again by the reply or error.
     */
    private static boolean canSendinfo = true;

    /**
     * Parses a hex string and formats its two low nibbles as major.minor, e.g. 1A is 26, giving 1
     * and 10, so 1.10; higher bits are dropped.
     */
    private String changeVerInfo(String ori) {
        int version = Integer.valueOf(ori, 16);

        return ((version >> 4) & 0xF) + "." + (version & 0xF);

    }

    /**
     * Posts the last parsed device info to the server with the current device's id. Quality is
     * inverted: 0 sends 3, 1 sends 2, 2 sends 1, and any other value sends 0. Both version fields
     * come from the same version code.
     */
    private void sendDeviceInfo() {
        final DeviceBlue deviceBlue = CDApplication.userInfo.getMyDevice();
        int qulate = mDeviceBlue.getsQuality();

        if (qulate == 0) {
            qulate = 3;
        } else if ( qulate== 1) {
            qulate = 2;
        } else if (qulate == 2) {
            qulate = 1;
        } else {
            qulate = 0;

        }

        Map<String, String> rps = new HashMap<String, String>();
        rps.put("member_id", CDApplication.userInfo.getUserId() + "");// 用户ID
        rps.put("token", CDApplication.userInfo.getToken() + "");// 登录后获得的token
        rps.put("device_id", deviceBlue.getDeviceId() + "");// 设备ID
        rps.put("version", changeVerInfo(mDeviceBlue.getVersionCode()));// 设备版本
        rps.put("hard_version", changeVerInfo(mDeviceBlue.getVersionCode()));// 硬件版本
        rps.put("power", mDeviceBlue.getDevicePower() + "");// 剩余电量
        rps.put("run_time", mDeviceBlue.getFiltm() + "");// 滤网流量
        rps.put("quantity", qulate + "");// 空气质量
        rps.put("pressure", mDeviceBlue.getPressure() + "");// 气压值
        // sync_time is formatted from the current time in seconds.
        rps.put("sync_time", AppTool.Formattime(System.currentTimeMillis() / 1000l));
        CDLogger.e(this, "上传的设备信息：" + rps.toString());
        HttpRequest.getInstance(context, "bluetoothservice").Post("https://203.0.113.10/api.php?r=api/device/info", rps,
                new HttpRequest.Http_Post() {

                    @Override
                    public void onResponse(String response) {
                        // Any answer, good or not, lets the next handshake upload again.
                        canSendinfo = true;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String msg = jsonObject.optString("msg");
                            int code = jsonObject.optInt("code");
                            if (code == 200) {
                                canSendinfo = true;
                            } else {
                                // A non-200 reply shows the server's message.
                                ToastUtil.showShort(context, msg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        canSendinfo = true;
                    }
                }, false);
    }

    /**
     * Handles the message codes used in this class: 381 broadcast reading, 382 voice event, 274
     * device info upload, 481 current data, 581 next history batch, 1000 upload toast.
     */
    @SuppressLint("HandlerLeak")
    private void inithandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 381) {
                    affirm = (BroadCastDataEntity) msg.obj;

                    // The device's RTC bytes are echoed back in the acknowledgment written below.
                    affirmEntity.RTC_hundred = affirm.RTC_hundred;
                    affirmEntity.RTC_thousand = affirm.RTC_thousand;
                    affirmEntity.RTC_last = affirm.RTC_last;
                    affirmEntity.RTC_ten = affirm.RTC_ten;

                    AirData airData = ParserEntity.parserBC(affirm.getValue());
                    airData.setMac(CDApplication.userInfo.getMyDevice().getdeviceMac());
                    if (airData.getPM25in() == 0 || airData.getPM25in() == 65535) {

                    } else {
                        CDLogger.i("A=Blutooth广播BC：", "ffffffffffffffffffffffffffffffffffffffff");
                        // Only a bound device is acknowledged and has its reading stored; the
                        // sound and broadcast still happen either way.
                        if (CDApplication.userInfo.getMyDevice().isBone()) {
                            controller.WriteCharacteristic(affirmEntity.getValue());
                            long time = System.currentTimeMillis();
                            DBTool.getInstance().InsertAirData(CDApplication.userInfo.getMyDevice().getDeviceId(), time,
                                    airData.getPM25in(), airData.getPM25out(), airData.getPressure(), airData.getWinSpeed());
                            CDLogger.i("B=Blutooth广播BC：", "ffffff" + "Airdata:" + CDApplication.userInfo.getMyDevice().getDeviceId());
                            DBTool.getInstance().Searchnowdata(time);

                        }



                        if (airData.getEVENT() > 0) {
                            if (PreferenceManager.getInstance(context).isyySwitch()) {
                                initMusic(airData.getEVENT() + "");
                                // musicname is set after initMusic, so onResumeMusic replays this
                                // event.
                                musicname = airData.getEVENT() + "";
                            }

                        }

                        // Receiving a valid reading marks the current device bound.
                        CDApplication.userInfo.getMyDevice().setBone(true);
                        // While a scanned device is pending, its MAC labels the reading instead of
                        // the current device's.
                        if (deviceBluescan != null) {
                            airData.setMac(deviceBluescan.getdeviceMac());
                        }
                        sendBroadcast(new Intent(BCEntityAction).putExtra("airData", airData));
                        affirm = null;

                    }
                } else if (msg.what == 382) {
                    musicname = (String) msg.obj;
                    initMusic(musicname);
                } else if (msg.what == 274) {// 发送设备详情
                    // canSendinfo drops repeat 274 messages while an upload is in flight.
                    if (canSendinfo) {
                        canSendinfo = false;
                        sendDeviceInfo();
                    }

                } else if (msg.what == 481) {// 当前数据
                    AirData airData = (AirData) msg.obj;
                    sendBroadcast(new Intent(CurrentDataAction).putExtra("airData", airData));

                } else if (msg.what == 581) {
                    CDLogger.i("同步数据...", "response");
                    // Clears the parser's history list before requesting the next batch.
                    ParserEntity.clearHistoryList();
                    HistoricalDataREQentity historicalDataREQentity = new HistoricalDataREQentity();
                    controller.WriteCharacteristic(historicalDataREQentity.getValue());
                } else if (msg.what == 1000) {
                    ToastUtil.showShort(getApplicationContext(), msg.obj.toString());
                }

            }
        };

    }


}
