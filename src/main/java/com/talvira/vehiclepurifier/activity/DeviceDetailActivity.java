/*
 * Shows one purifier device, passed in the "device" intent extra, and lets the user rename it,
 * pick its brand and car model, connect or disconnect it, renew it and update its firmware. On
 * start it fetches the device's sync data from the server and fills every label from it; saving
 * posts the alias and brand/car ids back. MyDeviceReceiver turns connection broadcasts into label
 * and device-state changes and also moves the firmware update forward, while mHandler draws update
 * progress in the dialog on the main thread. CDApplication static fields (carbrandBean, userInfo,
 * car selection, payment flag) carry data between this screen, the car picker and the
 * filter-replacement screen.
 */
package com.talvira.vehiclepurifier.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.lib.mvc.common.CDIResponseListener;
import com.talvira.lib.mvc.common.CDRequest;
import com.talvira.lib.mvc.common.CDResponse;
import com.talvira.lib.util.CDLogger;
import com.talvira.lib.util.http.RequestParams;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.entity.CarbrandBean;
import com.talvira.vehiclepurifier.entity.DeviceBlue;
import com.talvira.vehiclepurifier.entity.DeviceState;
import com.talvira.vehiclepurifier.entity.HexInputStream;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.service.BluetoothService;
import com.talvira.vehiclepurifier.tool.AppTool;
import com.talvira.vehiclepurifier.tool.ToastUtil;
import com.talvira.vehiclepurifier.view.MyProgressBar;
import com.talvira.vehiclepurifier.wxapi.WXPayEntryActivity;
import com.ty.bluetoothlibrary.entity.BaseEntity;
import com.ty.bluetoothlibrary.entity.DFUREQentity;
import com.ty.bluetoothlibrary.entity.DeviceInfoREQentity;
import com.ty.bluetoothlibrary.hxl.BluetoothController;
import com.ty.bluetoothlibrary.hxl.BlutoothDfuImpl;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备详情页
 */
public class DeviceDetailActivity extends BaseActivity {
    private Context context = this;
    /**
     * This button's text is the connection flag other code reads: '断开连接' while the device is
     * connected and '连接' otherwise; the sync button and updateHardVersion both compare against
     * '断开连接'.
     */
    @CDInjectView(id = R.id.Devicedetail_state)
    private TextView Devicedetail_state;//设备状态
    @CDInjectView(id = R.id.devicedetail_selectbrand_edt)
    private RelativeLayout devicedetail_selectbrand_edt;
    @CDInjectView(id = R.id.btDevicesavemodify)
    private Button btDevicesavemodify;
    @CDInjectView(id = R.id.devicedetail_finish)
    private RelativeLayout btback;
    @CDInjectView(id = R.id.DevicedetailQualitytype)
    private TextView DevicedetailQualitytype;//滤芯
    @CDInjectView(id = R.id.DevicedetailResttime)
    private TextView DevicedetailRemaintime;//剩余续航时间
    @CDInjectView(id = R.id.etCarsOwner)
    private EditText etCarsOwner;//设备名称
    @CDInjectView(id = R.id.devicedatail_carbrand_tv)
    private TextView devicedatail_carbrand_tv;//设备绑定的车型品牌
    @CDInjectView(id = R.id.DevicedetailFenchen)
    private TextView DevicedetailFenchen;//积累PM2.5
    @CDInjectView(id = R.id.devicedetailbatterystate)
    private ImageView battery;//设备电池状态
    @CDInjectView(id = R.id.detail_tongbu_image)
    private ImageView imgSync;//立即同步图片
    @CDInjectView(id = R.id.detail_tongbu_layout)
    private LinearLayout detail_tongbu_layout;//同步按钮
    @CDInjectView(id = R.id.devicedetail_updata_time)
    private TextView devicedetail_updata_time;//更新时间
    @CDInjectView(id = R.id.devicedetail_xuyue_tv)
    private TextView devicedetail_xuyue_tv;//续费到期时间
    @CDInjectView(id = R.id.devicedetail_genghuanluwang_tv)
    private TextView devicedetail_genghuanluwang_tv;//更换滤网
    @CDInjectView(id = R.id.devicedetail_genghuanluwang_rl)
    private RelativeLayout devicedetail_genghuanluwang_rl;//更换滤网
    @CDInjectView(id = R.id.devicedetailVersionCode)
    private TextView TVersionCode;//设备固件版本
    /**
     * Shows '已连接' or '未连接'; the state button's click handler reads the trimmed text to choose
     * between connecting and disconnecting.
     */
    @CDInjectView(id = R.id.DevicedetailConnectState)
    private TextView ConnetState;//设备状态
    /**
     * The dialog and the views below it are built by initDialog, which runs before the sync
     * request, so mHandler always finds them in place.
     */
    private Dialog updateDialog;
    private ProgressBar mProgressBar;
    private TextView updatecompletetv, hardversion_progress_tv;
    /**
     * Handles the OTA-mode scan, connection and firmware bytes; stopped and set to null in
     * onDestroy.
     */
    private BlutoothDfuImpl dfuController;
    private Button updata_cancel, update_sure;
    /**
     * Shared BluetoothController from getInstance, used for the normal connection and for writing
     * the update commands.
     */
    private BluetoothController controller;
    private MyDeviceReceiver receiver;//广播接收者
    private static final int MSG_PROGRESS_UPDATE = 0x110;
    private static final int MSG_PROGRESS_SEARCH = 0x220;
    /**
     * Set true by the connect broadcast and false when the user taps to disconnect.
     */
    private boolean isConnect = true;//用来判断当前是否是连接状态
    /**
     * Server "power" value, which getInfoFromJson maps onto one of six battery icons.
     */
    private int batterystate;//电池状态显示
    private DeviceBlue beanDevice;//当前设备bean
    /**
     * brandId and carId come from the sync data or from a "carbean" passed to onNewIntent;
     * RequestModifyDevice sends them and the filter screen receives them through
     * CDApplication.carbrandBean.
     */
    private int brandId;//品牌id
    private int carId;//车型id
    private String brandname;
    private String carname;
    /**
     * "brand/car" when both names are non-empty, otherwise the two names joined; passed as
     * cat_name to the filter-replacement screen.
     */
    private String carsname;
    /**
     * Starts at 1 so the filter-replacement taps are allowed before sync data arrives; replaced by
     * "plus_time", where 0 blocks those taps and 90 or less enables renewal.
     */
    private int resttime = 1;//剩余时间
    private MyProgressBar bar;//加载控件
    /**
     * Gates the renewal tap; set by getInfoFromJson from resttime.
     */
    private boolean isgoxuyue;
    /**
     * Lets only one firmware download start at a time: cleared as a download begins and set again
     * when it ends, whether it succeeded or failed.
     */
    private boolean isupdate = true;
    /**
     * Filter state from "quantity": 0 unknown, 1 and 2 shown as grades, 3 means the filter should
     * be replaced.
     */
    private int Quality; // 滤网质量
    private MyProgressBar myProgressBar;
    /**
     * True when the server's newest version is strictly above the device's; shows the sync button
     * and lets it open the update dialog.
     */
    private boolean isnewVersion;//是否是最新版本
    private String device_file_url;
    /**
     * Held in a field so the cancel button can disconnect a download that is running on another
     * thread.
     */
    private HttpURLConnection connfile;

    /**
     * Reads the device, registers the receiver for the seven actions handled in MyDeviceReceiver,
     * wires the click listeners, builds the update dialog and then asks the server for sync data.
     * The receiver is registered before any connect tap can trigger a broadcast.
     */
    @Override
    protected void onAfterSetContentView() {
        super.onAfterSetContentView();
        beanDevice = (DeviceBlue) getIntent().getSerializableExtra("device");
        controller = BluetoothController.getInstance(context);
        dfuController = new BlutoothDfuImpl(context);
        //注册广播
        receiver = new MyDeviceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cd.onConnect");
        filter.addAction("com.cd.onDisConnect");
        filter.addAction("com.cd.onDisConnectFailed");
        filter.addAction("com.cd.onResponseUpdate");
        filter.addAction("com.dfu.publishProgress");
        filter.addAction("com.dfu.update.errorAction");
        filter.addAction("com.cd.SearchOneDeviceAction");
        registerReceiver(receiver, filter);
        lisenter();
        initDialog();
        getDevideSyncInfo();//获取设备的后台同步信息
    }

    /**
     * Stops any OTA scan, puts the shared controller back with SetUpdateMode(1), clears the global
     * car bean and unregisters the receiver. The controller outlives this activity, so its mode
     * must be reset here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dfuController != null) {
            dfuController.StopSearch();
            dfuController = null;
        }
        beanDevice = null;
        context = null;
        controller.SetUpdateMode(1);
        CDLogger.e("Devicedetail", "onDestrory()");
        CDApplication.carbrandBean = null;
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch lets teardown go on to dismiss the progress bar.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bar != null) {
            bar.dismiss();
        }
    }

    /**
     * When the activity is started again with a "carbean" extra, it stores that selection
     * globally, shows its name and takes its ids. Integer.parseInt throws NumberFormatException on
     * a non-numeric id.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey("carbean")) {
                CarbrandBean bean = (CarbrandBean) intent.getExtras().getSerializable("carbean");
                CDApplication.carbrandBean = bean;
                devicedatail_carbrand_tv.setText(bean.getCat_name());
                carId = Integer.parseInt(bean.getCar_id());
                brandId = Integer.parseInt(bean.getBrand_id());
            }
        }
        super.onNewIntent(intent);
    }

    /**
     * Clears the global car selection so the picker opened next starts empty.
     */
    private void initinfo() {// 初始化车型品牌数据，下次进去不会显示上次的数据
        CDApplication.carname = null;
        CDApplication.brand_id = 0;
        CDApplication.cat_id = 0;
    }

    private void lisenter() {
        // The renewal label opens payment only when isgoxuyue is set, passing the device id as a
        // string.
        devicedetail_xuyue_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (isgoxuyue) {
                    Intent intent = new Intent(context, WXPayEntryActivity.class);
                    intent.putExtra("device_id", beanDevice.getDeviceId() + "");
                    startActivity(intent);
                }
            }
        });//续费
        // Opens the filter-replacement screen only while resttime is not 0 and the label reads
        // '未知' or '更换滤网', meaning Quality 0 or 3. The setters write into the CarbrandBean that
        // getInfoFromJson creates after a successful sync.
        devicedetail_genghuanluwang_rl.setOnClickListener(new View.OnClickListener() {//更换滤网
            @Override
            public void onClick(View v) {
                if (resttime != 0) {
                    if (devicedetail_genghuanluwang_tv.getText().toString().equals("未知") || devicedetail_genghuanluwang_tv.getText().toString().equals("更换滤网")) {
                        Intent intent = new Intent(context, ReplaceScreenActivity.class);//把当前的设备数据交给CDApplication.carbrandBean
                        CDApplication.xuyuedevideid = beanDevice.getDeviceId();
                        CDApplication.carbrandBean.setBrand_id(brandId + "");
                        CDApplication.carbrandBean.setCar_id(carId + "");
                        CDApplication.carbrandBean.setCat_name(carsname);
                        CDApplication.carbrandBean.setDevice_id(beanDevice.getDeviceId() + "");
                        intent.putExtra("detail", "2");//区分跳转到更换滤网界面
                        startActivity(intent);
                    }
                }
            }
        });
        // The label has the same handler as its row, so tapping either one opens the replacement
        // screen under the same conditions.
        devicedetail_genghuanluwang_tv.setOnClickListener(new View.OnClickListener() {//更换滤网
            @Override
            public void onClick(View arg0) {
                if (resttime != 0) {
                    if (devicedetail_genghuanluwang_tv.getText().toString().equals("未知") || devicedetail_genghuanluwang_tv.getText().toString().equals("更换滤网")) {
                        Intent intent = new Intent(context, ReplaceScreenActivity.class);//把当前的设备数据交给CDApplication.carbrandBean
                        CDApplication.xuyuedevideid = beanDevice.getDeviceId();
                        CDApplication.carbrandBean.setBrand_id(brandId + "");
                        CDApplication.carbrandBean.setCar_id(carId + "");
                        CDApplication.carbrandBean.setCat_name(carsname);
                        CDApplication.carbrandBean.setDevice_id(beanDevice.getDeviceId() + "");
                        intent.putExtra("detail", "2");//区分跳转到更换滤网界面
                        startActivity(intent);
                    }
                }
            }
        });
        // The update dialog opens only when all three hold: the device is connected, no update has
        // finished on this screen (notUpdatedYet), and the server reports a newer version. Each
        // failed check gets its own toast.
        detail_tongbu_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (Devicedetail_state.getText().equals("断开连接")) {
                    if (notUpdatedYet) {
                        if (isnewVersion) {
                            updateDialog.show();//点击更新
                        } else {
                            ToastUtil.showShort(context, "当前固件已经是最新版本");
                        }
                    } else {
                        ToastUtil.showShort(context, "已经更新的最新的固件");
                    }
                } else {
                    ToastUtil.showShort(context, "请连接设备");
                }
            }
        });
        btback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        // Saving sends the current alias and brand/car ids; see RequestModifyDevice.
        btDevicesavemodify.setOnClickListener(new View.OnClickListener() { // 保存修改
            @Override
            public void onClick(View arg0) {
                RequestModifyDevice(beanDevice);
            }
        });
        // Clears the previous global selection, then opens the car picker with resulttype 2 and
        // request code 100.
        devicedetail_selectbrand_edt.setOnClickListener(new View.OnClickListener() {
            // 选择车型
            @Override
            public void onClick(View arg0) {
                initinfo();
                startActivityForResult(new Intent(DeviceDetailActivity.this, CarBrand.class).putExtra("resulttype", 2), 100);
            }
        });
        // If not connected: shows a cancellable progress dialog, marks the connection as manual
        // through BluetoothService's static flags, makes this device the user's device and asks
        // the controller to connect. The connect or connect-failed broadcast dismisses the dialog.
        // If connected, it disconnects.
        Devicedetail_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!"已连接".equals(ConnetState.getText().toString().trim())) {
                    bar = new MyProgressBar(context, R.style.dialog);
                    bar.setCancelable(true);
                    bar.setCanceledOnTouchOutside(false);
                    bar.show();
                    BluetoothService.state = BluetoothService.handconnect;
                    BluetoothService.isCan = true;
                    CDApplication.userInfo.setMyDevice(beanDevice);
                    controller.ConnectDevice(beanDevice.getdeviceMac());
                } else {
                    isConnect = false;
                    controller.DisConnect();
                }
            }
        });
    }

    /**
     * 把mac地址转换ota升级的mac
     */
    public static String otaMac(String mac) {
        // Returns the same address with the last octet lowered by one; the receiver uses the
        // result to find the device in OTA mode. Example: "AA:BB:CC:DD:EE:10" gives 0x10-1 = 0x0F,
        // so "AA:BB:CC:DD:EE:0F".
        String[] macParts = mac.split(":");
        String newmac = "";
        // The & 0xFF wraps without borrowing: "...:00" becomes -1 & 0xFF = 255, so "...:FF", and
        // the other octets stay as they were. A part that is not hex throws NumberFormatException.
        int lastI = Integer.valueOf(macParts[macParts.length - 1], 16) - 1;
        // The last octet is always two upper-case hex digits. The scan callback compares with
        // String.equals, so letter case must match the scanned address.
        String lastS = String.format("%02X", lastI & 0xFF);
        macParts[macParts.length - 1] = lastS;
        for (int i = 0; i < macParts.length - 1; i++) {
            newmac += macParts[i] + ":";
        }
        newmac += macParts[macParts.length - 1];
        return newmac;
    }

    /**
     * 保存对当前设备的修改
     */
    private void RequestModifyDevice(final DeviceBlue attrBean) {
        // An empty trimmed alias only shows a toast and sends nothing.
        final String alias = etCarsOwner.getText().toString().trim();//用户修饰的名称
        if (alias == null || "".equals(alias)) {
            ToastUtil.showLong(context, "设备昵称不能为空");
        } else {
            CDRequest request = new CDRequest();
            RequestParams rps = new RequestParams();
            rps.put("member_id", CDApplication.userInfo.getUserId() + "");
            rps.put("token", CDApplication.userInfo.getToken() + "");
            rps.put("device_id", attrBean.getDeviceId() + "");
            rps.put("bluetooth", attrBean.getdeviceMac());
            rps.put("bluetooth_name", alias);
            rps.put("brand_id", brandId + "");
            rps.put("cat_id", carId + "");
            request.setData(rps);
            doCommand(R.string.modifydevicecommand, request, new CDIResponseListener() {
                @Override
                public void onSuccess(CDResponse response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.getData()
                                .toString());
                        // On code 200 the global device's alias is updated only when that device
                        // is connected and has the same MAC, so other screens show the new name;
                        // then the screen closes. Any other code shows the server message and
                        // keeps the screen open.
                        if (jsonObject.optInt("code") == 200) {
                            if (CDApplication.userInfo.getMyDevice().getDeviceState() == DeviceState.DS_United) {
                                if (CDApplication.userInfo.getMyDevice().getdeviceMac().equals(attrBean.getdeviceMac())) {
                                    CDApplication.userInfo.getMyDevice().setDeviceAlias(alias);
                                }
                            }
                            ToastUtil.showShort(context, jsonObject.optString("msg"));
                            finish();
                        } else {
                            ToastUtil.showShort(context, jsonObject.optString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after a JSONException as well, since the catch does not return.
                    hideProgress();
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onRuning(CDResponse response) {

                }

                @Override
                public void onFinish() {

                }

                // 失败
                @Override
                public void onFailure(CDResponse response) {
                    // FailureToast is not declared in this class.
                    ToastUtil.showShort(context, FailureToast);
                    hideProgress();
                }
            });
        }
    }

    /**
     * 获取设备同步的一些数据
     */
    private void getDevideSyncInfo() {
        // Posts member id, token and device id. Runs at startup and again in onResume after a
        // successful payment; on success getInfoFromJson fills the screen.
        CDRequest request = new CDRequest();
        RequestParams rps = new RequestParams();
        rps.put("member_id", CDApplication.userInfo.getUserId() + "");
        rps.put("token", CDApplication.userInfo.getToken() + "");
        rps.put("device_id", beanDevice.getDeviceId() + "");
        request.setData(rps);
        doCommand(R.string.getdevicesyncinfocommand, request,
                new CDIResponseListener() {
                    @Override
                    public void onSuccess(CDResponse response) {
                        getInfoFromJson(response.getData().toString());
                        hideProgress();
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onRuning(CDResponse response) {

                    }

                    @Override
                    public void onFinish() {

                    }

                    // 失败
                    @Override
                    public void onFailure(CDResponse response) {
                        // On failure the toast shows at once and the screen closes 1500 ms later.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                finish();
                            }
                        }, 1500);
                        ToastUtil.showShort(context, FailureToast);
                    }
                });
    }

    /**
     * 解析
     *
     * @param json
     */
    private void getInfoFromJson(String json) {
        // Only a response with code 200 changes the screen; any other code leaves the labels as
        // they were.
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.optInt("code") == 200) {
                JSONObject object = jsonObject.optJSONObject("data");
                double newest = object.optDouble("newest");//最新版本号
                double oldversion = object.optDouble("hard_version");//当前版本号
                CDLogger.e(context, "dddddddddddd:" + newest + "oldversion" + oldversion);
                // Compares as doubles, e.g. hard_version 1.2 and newest 1.3 give true, and equal
                // values give false. optDouble returns NaN for a missing key, and any comparison
                // with NaN is false, so no update is offered.
                isnewVersion = CompareVersion(oldversion, newest);
                CDLogger.e(context, "dddddddddddd:" + isnewVersion);
                object.optString("ischeck");
                String BluetoothName = object.optString("bluetooth_name");
                String RunningTime = object.optString("run_time");
                Quality = object.optInt("quantity");
                String version = object.optString("version");
                batterystate = object.optInt("power");//获取设备的电量状态
                String syncTime = object.optString("sync_time");//获取设备同步时间
                carId = object.optInt("cat_id");//获取车型id
                brandId = object.optInt("brand_id");//获取品牌id
                carname = object.optString("cat_name");//获取车型名称
                brandname = object.optString("brand_name");//获取品牌名称
                resttime = object.optInt("plus_time");//剩余续航时间

                long exper_time = object.optLong("expiration_time");
                String expertime = AppTool.Formattimes(exper_time);
                devicedetail_xuyue_tv.setText(expertime);
                device_file_url = object.optString("device_file");//升级文件链接
                //固件是否是最新的
                if (isnewVersion) {
                    detail_tongbu_layout.setVisibility(View.VISIBLE);
                } else {
                    detail_tongbu_layout.setVisibility(View.INVISIBLE);
                }
                //剩余时间不多时可续费
                if (resttime <= 90) {
                    isgoxuyue = true;
                    devicedetail_xuyue_tv.setTextColor(Color.parseColor("#77ACEB"));
                } else {
                    isgoxuyue = false;
                }
                // Both names non-empty gives "brand/car". Otherwise the joined string goes to
                // carModelText: for example, both empty gives "", which shows the select-brand
                // prompt.
                if (!TextUtils.isEmpty(brandname) && !TextUtils.isEmpty(carname)) {
                    carsname = brandname + "/" + carname;
                    devicedatail_carbrand_tv.setText(brandname + "/" + carname);
                    CDLogger.e(this, "品牌车型A" + carsname);
                } else {
                    devicedatail_carbrand_tv.setText(carModelText(brandname + carname));
                    carsname = brandname + carname;
                }
                etCarsOwner.setText(BluetoothName);//设备名称
                TVersionCode.setText(version + "");//版本
                // For example, power 55 passes the checks at 1, 20 and 40 and stops at <= 60,
                // giving battery60. Anything above 80 uses battery_state.
                if (batterystate <= 1) {
                    battery.setBackgroundResource(R.drawable.battery0);
                } else if (batterystate <= 20) {
                    battery.setBackgroundResource(R.drawable.battery20);
                } else if (batterystate <= 40) {
                    battery.setBackgroundResource(R.drawable.battery40);
                } else if (batterystate <= 60) {
                    battery.setBackgroundResource(R.drawable.battery60);
                } else if (batterystate <= 80) {
                    battery.setBackgroundResource(R.drawable.battery80);
                } else {
                    battery.setBackgroundResource(R.drawable.battery_state);
                }
                //更换滤网情况
                if (Quality == 0) {
                    devicedetail_genghuanluwang_tv.setTextColor(Color.BLACK);
                    devicedetail_genghuanluwang_tv.setText("未知");
                    DevicedetailQualitytype.setText("");
                } else if (Quality == 1) {
                    DevicedetailQualitytype.setText("");
                    devicedetail_genghuanluwang_tv.setTextColor(Color.parseColor("#77ACEB"));
                    devicedetail_genghuanluwang_tv.setText("优");
                } else if (Quality == 2) {
                    DevicedetailQualitytype.setText("");
                    devicedetail_genghuanluwang_tv.setTextColor(Color.parseColor("#77ACEB"));
                    devicedetail_genghuanluwang_tv.setText("良");
                } else if (Quality == 3) {
                    DevicedetailQualitytype.setText("差");
                    devicedetail_genghuanluwang_tv.setTextColor(Color.parseColor("#77ACEB"));
                    devicedetail_genghuanluwang_tv.setText("更换滤网");
                }
                // The sync time is read as seconds since the epoch; see Formattime.
                devicedetail_updata_time.setText(Formattime(syncTime));
                //是否连接
                if (beanDevice.getDeviceState() == DeviceState.DS_United) {
                    ConnetState.setText("已连接");
                    Devicedetail_state.setText("断开连接");
                } else {
                    ConnetState.setText("未连接");
                    Devicedetail_state.setText("连接");
                }
                //PM2.5
                DevicedetailFenchen.setText(pm25Text(RunningTime));
                // Gives the filter-replacement listeners a fresh bean to fill before they open
                // that screen.
                CDApplication.carbrandBean = new CarbrandBean();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //格式化同步时间
    private String Formattime(String time) {
        String s;
        // org.json's optString returns the text "null" for a JSON null, which is shown as '未知';
        // any other value is multiplied by 1000 to get milliseconds for Date and shown as
        // yyyy-MM-dd.
        if (!time.equals("null")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            s = sdf.format(new Date(Long.parseLong(time) * 1000));
        } else {
            s = "未知";
        }
        return s;
    }

    //改变车型显示
    private String carModelText(String value) {
        String s;
        // Only the exact text "null" shows '未知'; any other value, including "", shows the
        // select-brand/model prompt.
        if (value.equals("null")) {
            s = "未知";
        } else {
            s = "请选择品牌/车型";
        }
        return s;
    }

    //显示PM2.5
    private String pm25Text(String value) {
        // Formats run_time with "#.000" plus "g": "1.5" gives "1.500g", and "0.25" gives ".250g"
        // because # drops the leading zero. A parse failure shows '未知'.
        String s;
        try {
            if (value.equals("null")) {
                s = "未知";
            } else {
                DecimalFormat df = new DecimalFormat("#.000");
                s = df.format(Float.parseFloat(value)) + "g";
            }
        } catch (Exception e) {
            s = "未知";
        }
        return s;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches again only while CDApplication.ispaysuccess is set; this method does not clear
        // the flag.
        if (CDApplication.ispaysuccess) {//支付成功后刷新
            getDevideSyncInfo();
        }
    }

    /***************
     * 接收
     ******************/

    private class MyDeviceReceiver extends BroadcastReceiver {

        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context arg0, Intent intent) {
            // On connect: dismisses the progress dialog, flips both labels and marks both this
            // screen's device and the global device as connected.
            if (intent.getAction().equals("com.cd.onConnect")) {
                isConnect = true;
                if (bar != null) {
                    bar.dismiss();
                }
                ConnetState.setText("已连接");
                Devicedetail_state.setText("断开连接");
                beanDevice.setDeviceState(DeviceState.DS_United);
                CDApplication.userInfo.getMyDevice().setDeviceState(DeviceState.DS_United);
            } else if (intent.getAction().equals("com.cd.onDisConnect")) {
                ConnetState.setText("未连接");
                Devicedetail_state.setText("连接");
                beanDevice.setDeviceState(DeviceState.DS_Ununited);
                CDApplication.userInfo.getMyDevice().setDeviceState(DeviceState.DS_Ununited);
                if (isCanOTA) {
                    isCanOTA = false;
                    dfuController.StartSearch(new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                            String mac = device.getAddress();
                            String macnew = otaMac(beanDevice.getdeviceMac());
                            if (mac.equals(macnew)) {
                                CDLogger.e(context, "OTA模式下搜索到的设备mac：" + mac);
                                // The message's arg1 defaults to 0, so mHandler shows 0% along
                                // with the connecting text.
                                Message message = Message.obtain();
                                message.obj = "正在连接设备..";
                                mHandler.sendMessage(message);
                                // Connects in OTA mode first and then stops the scan, so later
                                // scan results are not acted on.
                                dfuController.ConnectDevice(macnew);
                                dfuController.StopSearch();
                            }
                        }
                    });
                }
            } else if (intent.getAction().equals("com.cd.onDisConnectFailed")) {
                if (bar != null) {
                    bar.dismiss();
                }
                ConnetState.setText("未连接");
                Devicedetail_state.setText("连接");
                beanDevice.setDeviceState(DeviceState.DS_Ununited);
                CDApplication.userInfo.getMyDevice().setDeviceState(DeviceState.DS_Ununited);
            } else if (intent.getAction().equals("com.cd.SearchOneDeviceAction")) {//第一次握手
                CDLogger.e(context, "蓝牙第一次握手发送固件升级指令");
                if (isCanOTA) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DFUREQentity value = new DFUREQentity();
                            controller.WriteCharacteristic(value.getValue());
                            CDLogger.e(context, "切换OTA指令" + BaseEntity.bytes2HexString(value.getValue()));
                        }
                    });
                }
            } else if (intent.getAction().equals("com.cd.onResponseUpdate")) {
                // Starts a DFU scan whose callback only logs each address found.
                mHandler.post(new Runnable() {
                    @SuppressLint("NewApi")
                    @Override
                    public void run() {
                        CDLogger.e(context, "响应固件升级");
                        dfuController.StartSearch(new BluetoothAdapter.LeScanCallback() {
                            @Override
                            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                                CDLogger.e(context, "扫描设备:" + device.getAddress());
                            }
                        });
                    }
                });
            } else if (intent.getAction().equals("com.dfu.publishProgress")) {
                // The float is truncated: 99.9 gives 99, which still shows '正在更新固件...'; only
                // exactly 100 sends "update_fw_success" with this MAC, and mHandler then closes
                // the dialog.
                float progress = intent.getExtras().getFloat("progress");
                CDLogger.e(context, "更新固件进度百分比：" + progress);
                Message msg = Message.obtain();
                msg.arg1 = (int) progress;
                if (msg.arg1 == 100) {
                    msg.obj = "固件更新成功";
                    sendBroadcast(new Intent("update_fw_success").putExtra("now_mac", beanDevice.getdeviceMac()));
                } else {
                    msg.obj = "正在更新固件...";
                }
                mHandler.sendMessage(msg);
            } else if (intent.getAction().equals("com.dfu.update.errorAction")) {
                // Sends the same "update_fw_success" action with this MAC, then shows the
                // aborted-update toast.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadcast(new Intent("update_fw_success").putExtra("now_mac", beanDevice.getdeviceMac()));
                        ToastUtil.showShort(context, "升级固件意外终止");
                    }
                });
            }
        }
    }

    /**
     * Created with the activity on the main thread, so messages from the download thread update
     * views safely there. Each message's obj must be a non-null String and arg1 a percentage: the
     * text, the bar and the "%" label follow them.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Read before this message's progress is applied, so it reflects the previous message.
            int tempprogress = mProgressBar.getProgress();
            String completed = (String) msg.obj;
            if (tempprogress >= 100) {
                updatecompletetv.setText(completed);
                mHandler.removeMessages(MSG_PROGRESS_UPDATE);
            } else {
                updatecompletetv.setText(completed);
            }

            // Success blocks any further update from this screen and closes the dialog; the
            // load-complete text is replaced by the updating text.
            if (completed.equals("固件更新成功")) {
                notUpdatedYet = false;
                updata_cancel.setText("完成");
                updateDialog.cancel();
            } else if (completed.equals("加载固件完成...")) {
                updatecompletetv.setText("正在升级固件...");
                ToastUtil.showShort(context, "正在连接设备请耐心等待");
            }
            mProgressBar.setProgress(msg.arg1);
            hardversion_progress_tv.setText(msg.arg1 + "%");
        }
    };
    /**
     * Cleared by mHandler when the update succeeds; after that the sync button only shows a toast.
     */
    private boolean notUpdatedYet = true;
    /**
     * Set by updateHardVersion once the image is handed over; read by the handshake and disconnect
     * branches of the receiver.
     */
    private boolean isCanOTA = false;
    /**
     * Only case 1 (download and update) is handled; the cancel button sets it back to 1.
     */
    private int updatetype = 1;

    // 从服务器获取下载的固件
    public byte[] downloadImgByUrl(String urlStr) {
        // Runs on a worker thread: reads the whole response into memory using a buffer the size of
        // the Content-Length, posts progress messages, then decodes the hex text into binary image
        // bytes. Returns null on any exception.
        InputStream is = null;
        byte[] imgbyte = null;
        try {
            connfile = (HttpURLConnection) new URL(urlStr).openConnection();
            is = new BufferedInputStream(connfile.getInputStream());
            int toatlelength = connfile.getContentLength();
            ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
            byte[] buff = new byte[toatlelength]; // buff用于存放循环读取的临时数据
            CDLogger.e(context, "总得到的大小：" + connfile.getContentLength());
            while (true) {
                int rc = is.read(buff, 0, buff.length);
                if (rc > 0) {
                    swapStream.write(buff, 0, rc);
                    // For example, 2048 of 4096 bytes gives 0.5, or 50; the full length gives 100
                    // and the load-complete text. arg1 is then set to 0 before sending, so the bar
                    // shows 0% while the text changes.
                    float progresspersent = (float) swapStream.size() / toatlelength;
                    Message msg = Message.obtain();
                    msg.arg1 = (int) (progresspersent * 100.0f);
                    if (msg.arg1 == 100)
                        msg.obj = "加载固件完成...";
                    else
                        msg.obj = "正在加载固件...";
                    msg.arg1 = 0;
                    mHandler.sendMessage(msg);
                } else {
                    break;
                }
            }
            byte[] hexbyte = swapStream.toByteArray();
            try {
                // A decoding failure returns null, but the connection is still disconnected below.
                HexInputStream hexInputStream = new HexInputStream(hexbyte, 0);
                imgbyte = new byte[hexInputStream.available()];
                hexInputStream.read(imgbyte);
            } catch (Exception e) {
                imgbyte = null;
                e.printStackTrace();
            }
            connfile.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The stream is closed on every path; errors while closing are ignored.
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
            }
        }
        return imgbyte;
    }

    /**
     * Runs on a new thread. If Bluetooth is off it only turns it on silently, and the user must
     * confirm again. If the device is connected, it gives the image to dfuController, sets
     * isCanOTA and writes a device-info request; the receiver's handshake and disconnect branches
     * carry on from there.
     */
    private void updateHardVersion(final byte[] file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!controller.isOpen()) {
                    controller.openblueSilent();
                } else {
                    if (Devicedetail_state.getText().equals("断开连接")) {// 说明设备已经连接
                        dfuController.setFwbyte(file);
                        isCanOTA = true;
                        DeviceInfoREQentity deviceInfoREQentity = new DeviceInfoREQentity();
                        controller.WriteCharacteristic(deviceInfoREQentity.getValue());
                    }
                }
            }
        }).start();
    }

    // 比较版本，判断是否需要升级固件
    private boolean CompareVersion(double nowVersion, double newVersion) {
        // True only when the new version is strictly greater; equal or NaN values give false.
        return newVersion > nowVersion; // 是否要升级
    }

    // 更新固件选择
    private byte[] hexfile = null;

    /**
     * Builds the non-cancelable update dialog from hardversion_update and binds its progress
     * views. Confirming hides the confirm button and, if no download is running, downloads and
     * decodes the image on a thread. On success it resets the bar and calls updateHardVersion; on
     * failure it restores the button as retry on the main thread.
     */
    private void initDialog() {
        updateDialog = new Dialog(context);
        updateDialog.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.hardversion_update, null);
        mProgressBar = (ProgressBar) layout.findViewById(R.id.horizontalProgressBarWithNumber1);
        updatecompletetv = (TextView) layout.findViewById(R.id.hardversion_title);
        updata_cancel = (Button) layout.findViewById(R.id.hardversion_cancel_btn);
        update_sure = (Button) layout.findViewById(R.id.hardversion_sure_update);
        hardversion_progress_tv = (TextView) layout.findViewById(R.id.hardversion_progress_tv);
        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        updateDialog.getWindow().setContentView(layout);
        myProgressBar = new MyProgressBar(context, R.style.dialog, "正在加载固件...");
        myProgressBar.setCanceledOnTouchOutside(false);
        myProgressBar.setCancelable(true);
        update_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_sure.setVisibility(View.GONE);
                update_sure.setText("确定");
                mHandler.removeMessages(MSG_PROGRESS_UPDATE);
                if (isupdate) {
                    switch (updatetype) {
                        case 1:
                            isupdate = false;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    hexfile = downloadImgByUrl(device_file_url);
                                    if (hexfile != null) {
                                        isupdate = true;
                                        mProgressBar.setProgress(0);
                                        updateHardVersion(hexfile);
                                    } else {// 文件出错
                                        // The retry UI is set through mHandler.post because this
                                        // code runs on the download thread.
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                isupdate = true;
                                                update_sure.setVisibility(View.VISIBLE);
                                                update_sure.setText("重新下载");
                                                updatecompletetv.setText("下载固件错误");
                                                mProgressBar.setProgress(0);
                                                ToastUtil.showShort(context, "下载固件出错请稍后再试..");
                                            }
                                        });
                                    }
                                }
                            }).start();
                            break;
                        default:
                            break;
                    }
                }


            }
        });
        // Cancelling stops each stage that may be running: it disconnects the HTTP download on its
        // own thread, drops the OTA GATT link if there is one and interrupts dfuThread if it is
        // alive. It then closes the dialog and resets the views and updatetype, so the next
        // confirm starts from the download.
        updata_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatetype = 1;
                if (connfile != null) { //关闭连接
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            connfile.disconnect();
                        }
                    }).start();
                }
                if (dfuController.mBluetoothGatt != null) {
                    dfuController.DisConnect();
                }
                if (dfuController.dfuThread.isAlive()) {
                    dfuController.dfuThread.interrupt();
                }
                updateDialog.cancel();
                update_sure.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(0);
                updatecompletetv.setText("");
                updata_cancel.setText("取消");
                hardversion_progress_tv.setText("");
                mHandler.removeMessages(MSG_PROGRESS_UPDATE);
            }
        });
    }
}
