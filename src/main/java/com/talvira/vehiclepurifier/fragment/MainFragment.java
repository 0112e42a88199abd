/*
 * Drives the main screen of a car air purifier app from broadcasts about a Bluetooth device. A
 * receiver registered in initBlueService turns each broadcast action into a numbered Handler
 * message, and the handler redraws the device name, the indoor PM2.5 number, the quality label,
 * the wind gauge and the rotation animations. Requests go the other way through static fields:
 * click handlers and pull-to-refresh write BluetoothService.isCan, BluetoothService.state and
 * CDApplication.isDetec, and a later broadcast brings the answer. initView must run before any
 * broadcast arrives, because the receiver and the handler touch views, animations and the result
 * popup that initView creates. A background thread swaps the quality label with a tip text while
 * the device is connected.
 */
package com.talvira.vehiclepurifier.fragment;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.sharesdk.demos.CustomShareFieldsPage;
import cn.sharesdk.demos.OneKeyShareCallback;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshared.OnekeyShare;
import cn.sharesdk.onekeyshared.OnekeyShareTheme;

import com.android.volley.VolleyError;
import com.talvira.lib.CDApplication;
import com.talvira.lib.util.CDLogger;
import com.talvira.vehiclepurifier.Mechat.Mechat;
import com.talvira.vehiclepurifier.Mechat.PushService;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.activity.DataStatisticActivity;
import com.talvira.vehiclepurifier.activity.DingWeiActivity;
import com.talvira.vehiclepurifier.activity.MyDeviceListActivity;
import com.talvira.vehiclepurifier.activity.ReplaceScreenActivity;
import com.talvira.vehiclepurifier.entity.AirData;
import com.talvira.vehiclepurifier.entity.CarbrandBean;
import com.talvira.vehiclepurifier.entity.DeviceState;
import com.talvira.vehiclepurifier.manager.BaseFragment;
import com.talvira.vehiclepurifier.manager.HttpRequest;
import com.talvira.vehiclepurifier.pullrefresh.widget.PullToRefreshBase;
import com.talvira.vehiclepurifier.pullrefresh.widget.PullToRefreshScrollView;
import com.talvira.vehiclepurifier.service.BluetoothService;
import com.talvira.vehiclepurifier.tool.AppTool;
import com.talvira.vehiclepurifier.tool.ScreenShotUtils;
import com.talvira.vehiclepurifier.tool.ToastUtil;
import com.talvira.vehiclepurifier.view.MarqueeTextView;
import com.talvira.vehiclepurifier.view.ShimmerFrameLayout;
import com.mechat.mechatlibrary.MCClient;
import com.ty.bluetoothlibrary.hxl.BluetoothController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding the main air-quality view, the detection result popup, the share entry and the
 * Bluetooth broadcast receiver.
 */
public class MainFragment extends BaseFragment
{

    private static String tag = "Fragment___log";
    /**
     * Set true when a broadcast reading is drawn, and set false when the wind level is 0 or -1 or
     * when the link drops.
     */
    private boolean canAnimation = false;
    /**
     * True while a bound device is found or connected; cleared by the no-device, no-Bluetooth and
     * disconnect messages.
     */
    private boolean canCenterAnimation = false;
    private LinearLayout leftlayout;
    private ImageView iv_see;
    private ImageView iv_circle;
    private ImageView iv_windmill;
    private ImageView iv_genxing;
    private ImageView iv_circle_cha; // 圆圈上面的感叹号
    private TextView fragment_main_numtxt;
    private LinearLayout vpheadview_rightlayout;
    private TextView fragment_main_deviceName;
    private MarqueeTextView fragment_main_airName;

    private PullToRefreshScrollView pullscrollview;
    private ScrollView scrollView;

    private LinearLayout newmain_bottom_layout;
    private LinearLayout ll_sh;
    private LinearLayout newmain_pull_linearlayout;
    private LinearLayout newmain_center_layout;
    private LinearLayout newmain_bleft_citybtn;
    private TextView newmain_bleft_city;
    private TextView newmain_bleft_glass;
    private TextView newmain_bleft_glassnum;
    private TextView newmain_bright_glass;
    private TextView newmain_bright_glassnum;
    private ImageView newmain_bleft_cityImg;

    private MainFragmentReceiver mainFragmentReceiver;

    /**
     * Intent for BluetoothService. It starts the service in initBlueService, onBluetoothopen and
     * onBluetoothcancel, and stops it in onDestroy and on the stop-service broadcast.
     */
    private Intent Serintent;

    /**
     * Detection result popup built once in popupWindow(); the handler fills it and shows it for
     * message 23 and message 25.
     */
    private PopupWindow popupWindow;

    private BluetoothController controller;
    private LinearLayout poplayout_shibai;
    private LinearLayout poplayout_chenggong;
    private LinearLayout ll_jianche;
    private Button poplayout_tc;
    private Button poplayout_hlvw;
    private Button poplayout_cxjc;
    private Button poplayout_sbtc;
    private String guolvml; // 检测结果升数
    private String Runminute; // 检测时间
    private LinearLayout ll_mian2;
    private ImageView poplayout_imgbg;
    /**
     * Y position of the last ACTION_DOWN on ll_sh. ACTION_UP compares against it to detect an
     * upward swipe.
     */
    private int eventY;
    private Context context = null;
    /**
     * Set by initView, so onResume only sends the resume broadcast once the views and the receiver
     * exist.
     */
    private boolean isCreate = false;
    /**
     * Chosen when a detection result is shown: quality 1 or 2 makes the popup's main button share,
     * and any other quality makes it open the filter replacement screen.
     */
    private boolean isFenXiang = false;
    private ImageView shareImageView;
    /**
     * Current quality label, derived from PM2.5 by the handler and by showdatatoview. The text
     * thread reads it only inside posted runnables, so every read and write happens on the main
     * thread.
     */
    private String airNametxt = "  车内空气质量";
    private ShimmerFrameLayout shimmerFrameLayout;

    /**
     * Set true and then cleared within the same STATE_ON branch, so the automatic-link request
     * there runs once for each Bluetooth-on event.
     */
    private boolean canAutoLink = false;
    private Animation operatingAnim;
    private Animation operatingAnim2;
    private Animation operatingAnim3;

    /**
     * Formats the pull-to-refresh "last updated" label as two-digit month-day and 24-hour
     * hour:minute.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
    /**
     * Last wind level drawn by showdatatoview. It starts at 0, so a first reading at level 0 does
     * not enter the wind switch there.
     */
    private int speedWind = 0;
    /**
     * Last indoor PM2.5 value shown. Both the handler and showdatatoview overwrite it.
     */
    private int pm25 = 0;
    /**
     * Set by the text thread to itself when its loop starts.
     */
    private Thread thread;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // No bound device: zero the number, show the not-bound text and the last quality
            // label.
            if (msg.what == 17)
            {

                // 未绑定设备
                canCenterAnimation = false;
                fragment_main_numtxt.setText("0");
                fragment_main_deviceName.setText("您还没有绑定设备");
                fragment_main_airName.setText(airNametxt);
                canToDeviceList = true;
            } else if (msg.what == 18)
            {
                // 搜索到绑定的蓝牙设备
                CDLogger.i("搜索到绑定的蓝牙设备", "ddddd");
                // A bound device was found nearby. isBone separates a bound device, labelled
                // connected, from one that is only followed.
                canCenterAnimation = true;
                if (CDApplication.userInfo.getMyDevice().isBone())
                {
                    // The alias is preferred as the display name, and the MAC is the fallback when
                    // no alias is set. The same choice repeats in messages 20, 24, 25 and 32.
                    String deviceName;
                    if (CDApplication.userInfo.getMyDevice().getDeviceAlias() == null)
                    {
                        deviceName = CDApplication.userInfo.getMyDevice().getdeviceMac();
                    } else
                    {
                        deviceName = CDApplication.userInfo.getMyDevice().getDeviceAlias();
                    }
                    fragment_main_deviceName.setText(deviceName + "已连接");
                    CDLogger.i("已连接::" + CDApplication.userInfo.getMyDevice().getDeviceAlias(), "devlog1");
                } else
                {
                    fragment_main_deviceName.setText(CDApplication.userInfo.getMyDevice().getdeviceMac() + "已关注");
                }

                canToDeviceList = false;
            } else if (msg.what == 19)
            {
                canCenterAnimation = false;
                fragment_main_numtxt.setText("0");
                fragment_main_deviceName.setText("附近没有您的设备");
                fragment_main_airName.setText(airNametxt);
                canToDeviceList = true;

            } else if (msg.what == 20)
            {
                CDLogger.i("收到广播信息Fag", "ddddd");
                // The payload comes from the broadcastAirData field that the receiver fills. Clearing it
                // at the end means a repeated what 20 with no new broadcast draws nothing.
                if (broadcastAirData != null)
                {
                    canAnimation = true;
                    // Only a bound device turns on the label and tip alternation of the text
                    // thread.
                    if (CDApplication.userInfo.getMyDevice().isBone())
                    {
                        isTxtCan = true;
                        String deviceName;
                        if (CDApplication.userInfo.getMyDevice().getDeviceAlias() == null)
                        {
                            deviceName = CDApplication.userInfo.getMyDevice().getdeviceMac();
                        } else
                        {
                            deviceName = CDApplication.userInfo.getMyDevice().getDeviceAlias();
                        }

                        fragment_main_deviceName.setText(deviceName + "已连接");
                        CDLogger.i("已连接::" + CDApplication.userInfo.getMyDevice().getDeviceAlias(), "devlog2");
                    }
                    // 当前设备信息通过广播传来的信息
                    showdatatoview(broadcastAirData);

                    canToDeviceList = false;
                    broadcastAirData = null;
                }
            } else if (msg.what == 22)
            {
                // Bluetooth is off on the phone, so the screen returns to its idle state with the
                // Bluetooth-off text.
                canCenterAnimation = false;
                fragment_main_numtxt.setText("0");
                fragment_main_deviceName.setText("蓝牙未开启");
                fragment_main_airName.setText(airNametxt);
                canToDeviceList = true;

            } else if (msg.what == 23)
            {
                // Resets the service's detection state before the result is read.
                BluetoothService.destate = 0;
                // The popup only opens when the user started the detection from it. Clearing the
                // flag first means a second result broadcast does not reopen it.
                if (CDApplication.isDetec)
                {
                    CDApplication.isDetec = false;
                    if (CDApplication.userInfo.getMyDevice().isResult())
                    {
                        poplayout_chenggong.setVisibility(View.VISIBLE);
                        poplayout_shibai.setVisibility(View.GONE);
                        // Quality 0 shows the poor-result image and offers a filter change, 1 and
                        // 2 show the good and excellent images and offer sharing, and any other
                        // value shows the failure panel.
                        if (CDApplication.userInfo.getMyDevice().getsQuality() == 0)
                        {
                            poplayout_imgbg.setImageResource(R.drawable.jiancechenggongcha);
                            poplayout_hlvw.setText("更换滤网");
                            isFenXiang = false;
                        } else if (CDApplication.userInfo.getMyDevice().getsQuality() == 1)
                        {
                            poplayout_imgbg.setImageResource(R.drawable.jiancechenggongliang);
                            isFenXiang = true;
                            poplayout_hlvw.setText("分享");
                        } else if (CDApplication.userInfo.getMyDevice().getsQuality() == 2)
                        {
                            isFenXiang = true;
                            poplayout_hlvw.setText("分享");
                            poplayout_imgbg.setImageResource(R.drawable.jiancechenggongyou);
                        } else
                        {
                            isFenXiang = false;
                            poplayout_hlvw.setText("更换滤网");
                            poplayout_imgbg.setImageResource(R.drawable.jianceshibai);
                            poplayout_chenggong.setVisibility(View.GONE);
                            poplayout_shibai.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        poplayout_imgbg.setImageResource(R.drawable.jianceshibai);
                        poplayout_chenggong.setVisibility(View.GONE);
                        poplayout_shibai.setVisibility(View.VISIBLE);
                    }
                    // 一键检测
                    popupWindow.showAtLocation(ll_sh, Gravity.CENTER, 0, 0);
                }
            } else if (msg.what == 24)
            {
                // Connection succeeded: label the device connected and restart the circle
                // rotation.
                CDLogger.i("蓝牙连接成功ag", "ddddd");
                // 蓝牙连接成功后
                canCenterAnimation = true;

                String deviceName;
                if (CDApplication.userInfo.getMyDevice().getDeviceAlias() == null)
                {
                    deviceName = CDApplication.userInfo.getMyDevice().getdeviceMac();
                } else
                {
                    deviceName = CDApplication.userInfo.getMyDevice().getDeviceAlias();

                }
                fragment_main_deviceName.setText(deviceName + "已连接");
                CDLogger.i("已连接::" + CDApplication.userInfo.getMyDevice().getDeviceAlias(), "devlog3");
                iv_circle.startAnimation(operatingAnim);
                iv_circle_cha.startAnimation(operatingAnim);

                canToDeviceList = false;
            } else if (msg.what == 25)
            {
                // Link lost: stop the text alternation, all flags and every rotation.
                isTxtCan = false;
                canAnimation = canCenterAnimation = false;
                iv_circle.clearAnimation();
                iv_circle_cha.clearAnimation();
                iv_windmill.clearAnimation();
                // A detection still pending when the link drops is reported as failed in the
                // popup.
                if (CDApplication.isDetec)
                {
                    CDApplication.isDetec = false;
                    poplayout_imgbg.setImageResource(R.drawable.jianceshibai);
                    poplayout_chenggong.setVisibility(View.GONE);
                    poplayout_shibai.setVisibility(View.VISIBLE);
                    popupWindow.showAtLocation(ll_sh, Gravity.CENTER, 0, 0);
                }

                if (CDApplication.userInfo.getMyDevice().isBone())
                {
                    String deviceName;
                    if (CDApplication.userInfo.getMyDevice().getDeviceAlias() == null)
                    {
                        deviceName = CDApplication.userInfo.getMyDevice().getdeviceMac();
                    } else
                    {
                        deviceName = CDApplication.userInfo.getMyDevice().getDeviceAlias();
                    }
                    fragment_main_deviceName.setText(deviceName + "未连接");
                } else
                {
                    CDLogger.i("devtag", "devlog_notbone:0x19");
                    // A device that is only followed gets the connection-failed text when the user
                    // has devices listed, and the follow-failed text otherwise.
                    if (CDApplication.userInfo.getUserDeviceList().size() > 0)
                    {
                        fragment_main_deviceName.setText("连接失败");
                    } else
                    {
                        fragment_main_deviceName.setText("关注失败");
                    }
                }
                canToDeviceList = true;

            } else if (msg.what == 32)
            {
                // Connection attempt failed. Same handling as message 25, except that no pending
                // detection is reported and canAnimation is left unchanged.
                isTxtCan = false;
                canCenterAnimation = false;
                iv_circle.clearAnimation();
                iv_circle_cha.clearAnimation();
                iv_windmill.clearAnimation();
                if (CDApplication.userInfo.getMyDevice().isBone())
                {
                    String deviceName;
                    if (CDApplication.userInfo.getMyDevice().getDeviceAlias() == null)
                    {
                        deviceName = CDApplication.userInfo.getMyDevice().getdeviceMac();
                    } else
                    {
                        deviceName = CDApplication.userInfo.getMyDevice().getDeviceAlias();
                    }
                    fragment_main_deviceName.setText(deviceName + "未连接");
                } else
                {
                    CDLogger.i("devtag", "devlog_Stopfocus:0x20");
                    if (CDApplication.userInfo.getUserDeviceList().size() > 0)
                    {
                        fragment_main_deviceName.setText("连接失败");
                    } else
                    {
                        fragment_main_deviceName.setText("关注失败");
                    }
                }
                canToDeviceList = true;

            } else if (msg.what == 33)
            {

                CDLogger.i("当前蓝牙信息Fag", "ddddd");
                // The reading that answers a pull-to-refresh; msg.obj may be null when the
                // broadcast carried no airData.
                AirData data = (AirData) msg.obj;
                iv_circle_cha.clearAnimation();
                iv_circle.clearAnimation();
                iv_windmill.clearAnimation();

                // Ends the refresh spinner that pullDown left running, even when the payload is
                // null.
                pullscrollview.onPullDownRefreshComplete();
                pullscrollview.onPullUpRefreshComplete();
                setLastUpdateTime();
                if (data != null)
                {
                    if (CDApplication.userInfo.getMyDevice().isBone())
                    {
                        // Here a bound device is labelled by the MAC in the reading, not by its
                        // alias.
                        fragment_main_deviceName.setText(data.getMac() + "已连接");
                        CDLogger.i("已连接::" + CDApplication.userInfo.getMyDevice().getDeviceAlias(), "devlog4");
                    } else
                    {
                        fragment_main_deviceName.setText(CDApplication.userInfo.getMyDevice().getDeviceAlias() + "已关注");
                    }
                    pm25 = data.getPM25in();
                    // Above 200 the exclamation circle replaces the plain circle; for example 201
                    // shows the warning circle and 200 the plain one.
                    if (pm25 > 200)
                    {
                        iv_circle_cha.setVisibility(View.VISIBLE);
                        iv_circle.setVisibility(View.GONE);
                        iv_circle_cha.startAnimation(operatingAnim);
                    } else
                    {
                        iv_circle_cha.setVisibility(View.GONE);
                        iv_circle.setVisibility(View.VISIBLE);
                        iv_circle.startAnimation(operatingAnim);
                    }
                    fragment_main_numtxt.setText(pm25 + "");

                    // PM2.5 bands: 0 to 35 excellent, 36 to 75 good, then light, moderate, heavy
                    // and severe pollution above 250. For example 90 falls in the light band. A
                    // negative value matches no band and keeps the previous label.
                    if (pm25 >= 0 && pm25 <= 35)
                    {
                        airNametxt = "     空气质量优";
                    } else if (pm25 > 35 && pm25 <= 75)
                    {
                        airNametxt = "     空气质量良";
                    } else if (pm25 > 75 && pm25 <= 115)
                    {
                        airNametxt = "   空气轻度污染";
                    } else if (pm25 > 115 && pm25 <= 150)
                    {
                        airNametxt = "   空气中度污染";
                    } else if (pm25 > 150 && pm25 <= 250)
                    {
                        airNametxt = "   空气重度污染";
                    } else if (pm25 > 250)
                    {
                        airNametxt = "     空气严重污染";
                    }
                    fragment_main_airName.setText(airNametxt);

                    // 风速档位决定风车转速
                    switch (data.getWinSpeed())
                    {
                    case -1:
                        canAnimation = false;
                        iv_circle.clearAnimation();
                        iv_circle_cha.clearAnimation();
                        iv_windmill.clearAnimation();
                        iv_genxing.clearAnimation();
                        newmain_bright_glass.setText("弱风");
                        newmain_bright_glassnum.setText("0");
                        break;
                    case 0:
                        canAnimation = false;
                        newmain_bright_glass.setText("弱风");
                        newmain_bright_glassnum.setText("0");
                        break;
                    case 1:
                        newmain_bright_glass.setText("弱风");
                        newmain_bright_glassnum.setText("1.1");
                        operatingAnim2.setDuration(5000);
                        iv_windmill.startAnimation(operatingAnim2);
                        break;
                    case 2:
                        newmain_bright_glass.setText("弱风");
                        newmain_bright_glassnum.setText("2.1");
                        operatingAnim2.setDuration(3000);
                        iv_windmill.startAnimation(operatingAnim2);
                        break;
                    case 3:
                        newmain_bright_glass.setText("中等");
                        newmain_bright_glassnum.setText("3.1");
                        operatingAnim2.setDuration(2000);
                        iv_windmill.startAnimation(operatingAnim2);
                        break;
                    case 4:
                        newmain_bright_glass.setText("中等");
                        newmain_bright_glassnum.setText("4.1");
                        operatingAnim2.setDuration(1600);
                        iv_windmill.startAnimation(operatingAnim2);
                        break;
                    case 5:
                        newmain_bright_glass.setText("中等");
                        newmain_bright_glassnum.setText("5.1");
                        operatingAnim2.setDuration(1300);
                        iv_windmill.startAnimation(operatingAnim2);
                        break;
                    case 6:
                        newmain_bright_glass.setText("中等");
                        newmain_bright_glassnum.setText("6.1");
                        operatingAnim2.setDuration(1000);
                        iv_windmill.startAnimation(operatingAnim2);
                        break;
                    case 7:
                        newmain_bright_glass.setText("中等");
                        newmain_bright_glassnum.setText("7.1");
                        operatingAnim2.setDuration(800);
                        iv_windmill.startAnimation(operatingAnim2);
                        break;
                    case 8:
                        newmain_bright_glass.setText("强风");
                        newmain_bright_glassnum.setText("8.1");
                        operatingAnim2.setDuration(500);
                        iv_windmill.startAnimation(operatingAnim2);
                        break;
                    case 9:
                        newmain_bright_glass.setText("强风");
                        newmain_bright_glassnum.setText("9.1");
                        operatingAnim2.setDuration(300);
                        iv_windmill.startAnimation(operatingAnim2);
                        break;
                    case 10:
                        newmain_bright_glass.setText("强风");
                        newmain_bright_glassnum.setText("10.1");
                        operatingAnim2.setDuration(200);
                        iv_windmill.startAnimation(operatingAnim2);
                        break;
                    }
                    canToDeviceList = false;
                    // Whatever number the switch wrote, the gauge number ends up showing the
                    // reading's pressure value.
                    newmain_bright_glassnum.setText(data.getPressure() + "");
                }
            } else if (msg.what == 48)
            {

                // Data from a device that is only followed. The label starts as followed, and
                // focuesstop, when set by an earlier broadcast, turns it into a failure text with
                // the MAC in front.
                AirData data = (AirData) msg.obj;
                isTxtCan = false;
                fragment_main_deviceName.setText(data.getMac() + "已关注");
                if (focuesstop)
                {
                    CDLogger.i("devtag", "devlog_Stopfocus:0x30");
                    if (CDApplication.userInfo.getUserDeviceList().size() > 0)
                    {
                        fragment_main_deviceName.setText(data.getMac() + "连接失败");
                    } else
                    {
                        fragment_main_deviceName.setText(data.getMac() + "关注失败");
                    }
                }
                showdatatoview(data);

            }

        }
    };


    /**
     * Latest reading from the entity broadcast. The receiver is registered without a scheduler, so
     * it runs on the main thread like the handler, and the field is not shared across threads.
     */
    private AirData broadcastAirData = null;

    /**
     * True when the screen is idle with no usable device and false while a device is connected or
     * reporting.
     */
    private boolean canToDeviceList = false;

    /**
     * Taken from the follow broadcast only when that intent carries the extra, so the last value
     * stays in force for later follow messages.
     */
    private boolean focuesstop = false;

    /**
     * Loop condition of the text thread; volatile because onDestroy clears it from the main
     * thread.
     */
    private volatile boolean isTxtTheard = true;

    /**
     * Whether the text thread alternates the label. Written on the main thread and read by the
     * background thread, hence volatile.
     */
    private volatile boolean isTxtCan = false;

    /**
     * Tip text shown in turn with the quality label. showdatatoview compares the label against it
     * before overwriting.
     */
    private String theardTXT = "打开内循环,查看车内PM2.5,打开外循环,查看室外PM2.5!";

    @Override
    public int getLayoutId()
    {

        return R.layout.fragment_main;
    }

    @Override
    public void initView()
    {
        // Order matters: initMainView finds the views every later step uses, popupWindow and
        // initAnimation must exist before the receiver can deliver messages 23 or 33, and
        // initBlueService registers that receiver only after them.
        isCreate = true;
        initMainView();
        initPull();
        popupWindow();
        initAnimation();
        initBlueService();
        lisenter();
        initsharesdk();
        TxtTheard();
        // Shimmer sweep over the reading area: 2500 ms per pass at half base alpha, rotated
        // clockwise 270 degrees.
        shimmerFrameLayout.useDefaults();
        shimmerFrameLayout.setDuration(2500);
        shimmerFrameLayout.setBaseAlpha(0.5f);
        shimmerFrameLayout.setDropoff(1.0f);
        shimmerFrameLayout.setAngle(ShimmerFrameLayout.MaskAngle.CW_270);
        shimmerFrameLayout.startShimmerAnimation();
    }

    private void initBlueService()
    {
        // Shared controller used to connect, disconnect and close the GATT link from the receiver.
        controller = BluetoothController.getInstance(this.getActivity());
        mainFragmentReceiver = new MainFragmentReceiver();
        // Every custom action below is mapped to a handler message or a direct view update in
        // MainFragmentReceiver; ACTION_STATE_CHANGED is the system Bluetooth on/off event.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cd.NODeviceBondAction");
        intentFilter.addAction("com.cd.NONearDeviceAction");
        intentFilter.addAction("com.cd.SearchNoDeviceAction");
        intentFilter.addAction("com.cd.SearchOneDeviceAction");
        intentFilter.addAction("com.cd.BCEntityAction");
        intentFilter.addAction("com.cd.NoOpenBluetooth");
        intentFilter.addAction("com.cd.YJJCResult");
        intentFilter.addAction("com.cd.onConnect");
        intentFilter.addAction("com.cd.onDisConnect");
        intentFilter.addAction("com.cd.onDisConnectFailed");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("com.cd.PM25Result");
        intentFilter.addAction("com.cd.CurrentDataAction");
        intentFilter.addAction("com.cd.StopService");
        intentFilter.addAction("com.cd.GuanZhuDeviceAction");
        intentFilter.addAction("bluetoothConnecting");
        // On Android 13 and later a dynamic receiver must state whether it is exported. Not
        // exported means other apps cannot deliver to it, while system broadcasts such as the
        // Bluetooth state change still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            getActivity().registerReceiver(mainFragmentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else
        {
            getActivity().registerReceiver(mainFragmentReceiver, intentFilter);
        }
        Serintent = new Intent(getActivity(), BluetoothService.class);
        // With Bluetooth off, the user is asked to enable it under request code 1000, and the
        // service is started from onBluetoothopen or onBluetoothcancel instead of here.
        if (!controller.isOpen())
        {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getActivity().startActivityForResult(enableIntent, 1000);
        } else
        {
            getActivity().startService(Serintent);
        }
    }

    private void initMainView()
    {
        // Cached for the share dialog and for stopping the share SDK, since those run from
        // callbacks.
        context = getActivity();
        pullscrollview = (PullToRefreshScrollView) findViewById(R.id.fragment_main_pulltoscrollview);
        scrollView = pullscrollview.getRefreshableView();
        // The scroll content is inflated separately and added to the refreshable ScrollView. Views
        // inside it are found through view, and the header views through the fragment's own
        // findViewById.
        View view = LayoutInflater.from(this.getActivity()).inflate(R.layout.newmain_pull_layout, null);
        scrollView.addView(view);
        leftlayout = (LinearLayout) findViewById(R.id.fragment_main_leftlayout);
        vpheadview_rightlayout = (LinearLayout) findViewById(R.id.fragment_vpheadview_rightlayout);
        iv_see = (ImageView)view.findViewById(R.id.iv_see);
        ll_jianche = (LinearLayout)view.findViewById(R.id.ll_jianche);
        ll_sh = (LinearLayout)view.findViewById(R.id.ll_sh);
        iv_circle = (ImageView)view.findViewById(R.id.iv_circle);
        iv_windmill = (ImageView)view.findViewById(R.id.iv_windmill);
        iv_genxing = (ImageView)view.findViewById(R.id.iv_genxing);
        iv_circle_cha = (ImageView)view.findViewById(R.id.iv_circle_cha);
        shareImageView = (ImageView) findViewById(R.id.share_image);
        newmain_bleft_cityImg = (ImageView) findViewById(R.id.newmain_bleft_cityImg);
        fragment_main_deviceName = (TextView) findViewById(R.id.fragment_main_deviceName);
        fragment_main_airName = (MarqueeTextView) findViewById(R.id.fragment_main_airName);

        shimmerFrameLayout = (ShimmerFrameLayout) view.findViewById(R.id.shimmer_view_container);
        fragment_main_numtxt = (TextView)view.findViewById(R.id.fragment_main_numtxt);
        newmain_bottom_layout = (LinearLayout)view.findViewById(R.id.newmain_bottom_layout);
        newmain_pull_linearlayout = (LinearLayout)view.findViewById(R.id.newmain_pull_linearlayout);
        newmain_center_layout = (LinearLayout)view.findViewById(R.id.newmain_center_layout);
        newmain_bleft_city = (TextView)view.findViewById(R.id.newmain_bleft_city);
        newmain_bleft_glass = (TextView)view.findViewById(R.id.newmain_bleft_glass);
        newmain_bleft_glassnum = (TextView)view.findViewById(R.id.newmain_bleft_glassnum);
        newmain_bright_glass = (TextView)view.findViewById(R.id.newmain_bright_glass);
        newmain_bleft_citybtn = (LinearLayout) view.findViewById(R.id.newmain_bleft_citybtn);
        newmain_bright_glassnum = (TextView)view.findViewById(R.id.newmain_bright_glassnum);

        // The pull area fills the screen height minus the 50 dp bar and 60 px, and the center area
        // a further 230 dp less. For a 1920 px screen where Dp2Px returns 150 for 50 and 690 for
        // 230, that gives 1710 px and 1020 px.
        DisplayMetrics metric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        int screenHeight = metric.heightPixels;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) newmain_pull_linearlayout.getLayoutParams();
        params.height = screenHeight - AppTool.Dp2Px(getActivity(), 50) - 60;
        newmain_pull_linearlayout.setLayoutParams(params);

        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) newmain_center_layout.getLayoutParams();
        params2.height = screenHeight - AppTool.Dp2Px(getActivity(), 50) - 60
                - AppTool.Dp2Px(getActivity(), 230);
        newmain_center_layout.setLayoutParams(params2);

        // The detection area starts hidden, and every way of closing the popup hides it again.
        ll_jianche.setVisibility(View.INVISIBLE);


    }

    /**
     * Builds the detection result popup once; the handler later picks which panel and image it
     * shows.
     */
    private void popupWindow()
    {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.poplayout, null);

        // tc closes the success panel and sbtc the failure panel; both buttons do the same thing.
        poplayout_tc = (Button) contentView.findViewById(R.id.poplayout_tc);
        poplayout_hlvw = (Button) contentView.findViewById(R.id.poplayout_hlvw);
        poplayout_cxjc = (Button) contentView.findViewById(R.id.poplayout_cxjc);
        poplayout_sbtc = (Button) contentView.findViewById(R.id.poplayout_sbtc);
        poplayout_shibai = (LinearLayout) contentView.findViewById(R.id.poplayout_shibai);
        poplayout_chenggong = (LinearLayout) contentView.findViewById(R.id.poplayout_chenggong);
        poplayout_imgbg = (ImageView) contentView.findViewById(R.id.poplayout_imgbg);
        poplayout_tc.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                ll_jianche.setVisibility(View.INVISIBLE);
                popupWindow.dismiss();
            }
        });
        poplayout_sbtc.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                ll_jianche.setVisibility(View.INVISIBLE);
                popupWindow.dismiss();
            }
        });
        poplayout_hlvw.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                popupWindow.dismiss();
                ll_jianche.setVisibility(View.INVISIBLE);
                // The button's role was set when the result was shown: share the result, or open
                // filter replacement for the current device.
                if (isFenXiang)
                {
                    // The share text embeds the run minutes and the litres of filtered air held in
                    // Runminute and guolvml.
                    String content = "主人：汽车净风已经为您工作" + Runminute + "分钟一键检测的检测结果是XX，车内空气质量为优，您少呼吸了" + guolvml + "升的雾霾（一个成年人每小时呼吸40升的空气），汽车净风，将持续净化您的的车内空气，爱自己、更爱家人。请关注我们的网站：http://www.purifier.example ,了解产品的最新动态。";
                    showShare(content);
                } else
                {
                    // The replacement screen reads the car and device the details screen sets.
                    CDApplication.carbrandBean = new CarbrandBean();
                    CDApplication.xuyuedevideid = CDApplication.userInfo.getMyDevice().getDeviceId();
                    startActivity(new Intent(getActivity(), ReplaceScreenActivity.class));
                }

            }
        });
        poplayout_cxjc.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                // A new detection needs a bound device in the DS_United state and an idle service.
                // It sets isDetec so that message 23 or 25 opens the popup, and writes the same
                // BluetoothService.state field that pullDown uses.
                popupWindow.dismiss();
                // 重新检测
                if (CDApplication.userInfo.getMyDevice().getDeviceState() == DeviceState.DS_United
                        && CDApplication.userInfo.getMyDevice().isBone())
                {
                    if (BluetoothService.isCan)
                    {
                        CDApplication.isDetec = true;
                        BluetoothService.state = BluetoothService.detection;
                    } else
                    {
                        ToastUtil.showLong(getActivity(), "设备正忙！请稍后再试");
                    }
                } else
                {
                    ToastUtil.showLong(getActivity(), "请链接已绑定设备");
                }

            }
        });

        // A focusable popup takes key events, so the back key reaches the content view's key
        // listener instead of the activity.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setFocusable(true);

        ll_mian2 = (LinearLayout) contentView.findViewById(R.id.poplayout_main);
        ll_mian2.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean result = false;
                switch (keyCode)
                {
                // Back hides the detection area, closes the popup and consumes the key; Home is
                // not consumed.
                case KeyEvent.KEYCODE_BACK:
                    ll_jianche.setVisibility(View.INVISIBLE);
                    popupWindow.dismiss();
                    result = true;
                    break;

                case KeyEvent.KEYCODE_HOME:
                    break;
                }
                return result;
            }
        });
    }


    private void initAnimation()
    {
        // Three instances of the same rotation, so each can have its own period: operatingAnim
        // turns both circles every 9 s, operatingAnim2 turns the windmill with a period set per
        // wind level, and operatingAnim3 is attached to iv_genxing at 1 s. A linear interpolator
        // and fill-after give a steady spin that keeps its end position.
        operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.tip);
        operatingAnim2 = AnimationUtils.loadAnimation(getActivity(), R.anim.tip);
        operatingAnim2.setDuration(9000);
        operatingAnim3 = AnimationUtils.loadAnimation(getActivity(), R.anim.tip);
        iv_genxing.setAnimation(operatingAnim3);
        operatingAnim.setDuration(9000);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        operatingAnim.setFillAfter(true);
        operatingAnim2.setInterpolator(lin);
        operatingAnim2.setFillAfter(true);
        operatingAnim3.setDuration(1000);
        operatingAnim3.setInterpolator(lin);
        operatingAnim3.setFillAfter(true);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Takes the chat client user offline and tells listeners of the pause action that the
        // fragment is paused.
        MCClient.getInstance().letUserOffline();
        Intent intent = new Intent("com.ty.bluetooth.ACTION_Fragment_Pause");
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onResume()
    {
        CDLogger.e(this.getActivity(), "MainFragment:onResume");
        // Sends the resume action only once initView has set isCreate.
        if (isCreate)
        {
            Intent intent = new Intent("com.ty.bluetooth.ACTION_Fragment_resume");
            getActivity().sendBroadcast(intent);
        }
        super.onResume();

    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    private void doresume()
    {
        boolean canConnect = CDApplication.canAutoLink;
        CDLogger.e(this.getActivity(), "iv_windmill-------" + canAnimation);

    }

    private void lisenter()
    {
        // setSlideClick is BaseFragment's handler for the left header layout.
        setSlideClick(leftlayout);
        shareImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                showShare((context.getString(R.string.share_content)));
            }
        });

        vpheadview_rightlayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // The right header opens the chat session and starts the push service.
                Mechat.contect(context);
                PushService.actionStart(context);
            }
        });



        // The city button, the bottom layout and the city image all open the location screen.
        newmain_bleft_citybtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                startActivity(new Intent(getActivity(), DingWeiActivity.class));
            }
        });
        newmain_bottom_layout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getActivity(), DingWeiActivity.class));
            }
        });
        newmain_bleft_cityImg.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                startActivity(new Intent(getActivity(), DingWeiActivity.class));
            }
        });
        // Swipe detection on ll_sh. Disallowing intercept on DOWN and MOVE keeps the parent scroll
        // view from taking the gesture, so ACTION_UP still arrives. Non-UP events return true to
        // keep the gesture coming. For example, a press at y 800 released at y 500 is an upward
        // swipe and opens statistics when a device is listed.
        ll_sh.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View arg0, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    eventY = (int) event.getY();// 手指按下的点
                    newmain_bottom_layout.requestDisallowInterceptTouchEvent(true);
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    newmain_bottom_layout.requestDisallowInterceptTouchEvent(true);
                }
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // 向上滑动时打开数据统计页
                    if (eventY > event.getY())
                    {
                        if (CDApplication.userInfo.getUserDeviceList().size() > 0)
                        {
                            IntentAnim();
                        } else
                        {
                            ToastUtil.showShort(getActivity(), "请确认您已绑定滤芯传感器");
                        }
                    }
                    newmain_bottom_layout.requestDisallowInterceptTouchEvent(false);
                } else
                {
                    return true;
                }
                return false;
            }
        });

        // While the service is busy with an automatic link, the statistics screen is refused;
        // otherwise it opens only when the user has at least one device.
        iv_see.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if (!BluetoothService.isCan && BluetoothService.state == BluetoothService.automaticLink)
                {
                    ToastUtil.showLong(getActivity(), "请确认您已绑定滤芯传感器");
                } else
                {
                    if (CDApplication.userInfo.getUserDeviceList().size() > 0)
                    {
                        IntentAnim();
                    } else
                    {
                        ToastUtil.showLong(getActivity(), "请确认您已绑定滤芯传感器");
                    }
                }
            }
        });

        // Both circle images open the device list, whichever of them is visible.
        iv_circle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                startActivity(new Intent(getActivity(), MyDeviceListActivity.class));
            }
        });

        iv_circle_cha.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                startActivity(new Intent(getActivity(), MyDeviceListActivity.class));
            }
        });

    }

    private void initPull()
    {
        // 禁止从底部向上拉刷新
        pullscrollview.setPullLoadEnabled(false);
        // 是否允许向上滚动刷新
        pullscrollview.setScrollLoadEnabled(false);
        // 设置上下拉刷新监听
        pullscrollview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView)
            {
                // 刷新当前的界面
                pullDown();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView)
            {

            }
        });
        // Fills the "last updated" label before any refresh happens.
        setLastUpdateTime();
    }

    private void setLastUpdateTime()
    {
        String text = formatDateTime(System.currentTimeMillis());
        pullscrollview.setLastUpdatedLabel(text);
    }

    private String formatDateTime(long time)
    {
        // A time of 0 gives an empty label instead of a formatted epoch time.
        return 0 == time ? "" : mDateFormat.format(new Date(time));
    }

    private void IntentAnim()
    {
        getActivity().startActivity(new Intent(getActivity(), DataStatisticActivity.class));
        // Must follow startActivity to replace the default transition with the open and slide
        // animations.
        getActivity().overridePendingTransition(R.anim.activity_open, R.anim.activity_xtos);
    }

    private void pullDown()
    {

        // With a connected, idle device the refresh is only a request: setting the state to
        // getairdata leads to a current-data broadcast, and message 33 closes the spinner. In
        // every other case the spinner closes at once with a toast, so it never stays open.
        if (CDApplication.userInfo.getMyDevice().getDeviceState() == DeviceState.DS_United)
        {
            if (BluetoothService.isCan)
            {
                BluetoothService.state = BluetoothService.getairdata;
            } else
            {
                ToastUtil.showShort(getActivity(), "设备正忙！请稍后再试");
                pullscrollview.onPullDownRefreshComplete();
                pullscrollview.onPullUpRefreshComplete();
                setLastUpdateTime();
            }

        } else
        {
            ToastUtil.showShort(getActivity(), "刷新失败，设备未连接");
            pullscrollview.onPullDownRefreshComplete();
            pullscrollview.onPullUpRefreshComplete();
            setLastUpdateTime();
        }
    }

    /**
     * Fetches the newest version from the server and posts a notification with the download URL
     * when the installed version code is lower. For example installed 12 and newest 13 gives a
     * notification. A non-200 code, malformed JSON or a network error produces no notice.
     */
    private void getVersion()
    {
        Map<String, String> map = new HashMap<>();
        map.put("plat", "android");
        HttpRequest.getInstance(this.getActivity(), "version")
                .Get("https://203.0.113.10/api.php?r=api/home/version", map, new HttpRequest.Http_Get()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        try
                        {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.optInt("code") == 200)
                            {
                                JSONObject object = jsonObject.getJSONObject("data");
                                String name = object.optString("name");
                                int newest = object.optInt("newest");
                                String url = object.optString("url");
                                int mycode = AppTool.getVersionCode(getActivity());
                                if (mycode < newest)
                                {
                                    AppTool.Notification(getActivity(), "您有新版本可更新", "汽车净风有新版本可更新",
                                            "汽车净风最新版本已经更新到" + name + "，快去更新吧！", url);
                                }
                            }
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error)
                    {

                    }
                }, false);
    }

    /**
     * Starts the label thread. On each pass it checks the flags: while isTxtCan is true it shows
     * the quality label for 10 s and then the tip for 20 s, and it exits once isTxtTheard is
     * false.
     */
    private void TxtTheard()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                thread = Thread.currentThread();
                while (isTxtTheard)
                {
                    if (isTxtCan)
                    {

                        // Label updates are posted to the handler because views may only be
                        // changed on the main thread.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                fragment_main_airName.setText(airNametxt);
                            }
                        });

                        try
                        {
                            Thread.sleep(10000);
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                fragment_main_airName.setText(theardTXT);
                            }
                        });

                        try
                        {
                            Thread.sleep(20000);
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }).start();

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops the text loop, then the service, then the receiver.
        isTxtCan = false;
        isTxtTheard = false;
        getActivity().stopService(Serintent);
        // The stop-service broadcast already unregisters the receiver, and unregistering twice
        // throws IllegalArgumentException, so the exception is caught here.
        try
        {
            getActivity().unregisterReceiver(mainFragmentReceiver);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        ShareSDK.stopSDK(context);
    }

    /**
     * 集成sharesdk
     */
    private void initsharesdk()
    {
        // Share SDK with 20-second connect and read timeouts; onDestroy and the stop-service
        // branch both stop it.
        ShareSDK.initSDK(getActivity());
        ShareSDK.setConnTimeout(20000);
        ShareSDK.setReadTimeout(20000);
    }



    /**
     * Maps a share action code to its name for logging, for example 9 to ACTION_SHARE; any other
     * code gives UNKNOWN.
     */
    public static String actionToString(int action)
    {
        switch (action)
        {
        case 1:
            return "ACTION_AUTHORIZING";
        case 2:
            return "ACTION_GETTING_FRIEND_LIST";
        case 6:
            return "ACTION_FOLLOWING_USER";
        case 5:
            return "ACTION_SENDING_DIRECT_MESSAGE";
        case 7:
            return "ACTION_TIMELINE";
        case 8:
            return "ACTION_USER_INFOR";
        case 9:
            return "ACTION_SHARE";
        default:
        {
            return "UNKNOWN";
        }
        }
    }



    /**
     * Builds a one-key share with a screenshot of the current activity as the image. Each text
     * field comes from CustomShareFieldsPage with a resource string as fallback, and the dialog
     * opens with the callback that reports the result.
     */
    private void showShare(String content)
    {
        OnekeyShare oks = new OnekeyShare();
        String path = ScreenShotUtils.shoot(getActivity());
        oks.setImagePath(path);
        oks.setTitle(CustomShareFieldsPage.getString("title", context.getString(R.string.evenote_title)));
        oks.setTitleUrl(CustomShareFieldsPage.getString("titleUrl", "http://www.purifier.example"));
        oks.setText(content);

        oks.setComment(CustomShareFieldsPage.getString("comment", context.getString(R.string.share)));
        oks.setSite(CustomShareFieldsPage.getString("site", context.getString(R.string.app_name)));
        String theme = CustomShareFieldsPage.getString("theme", "classic");
        // The skyblue theme is used only when the stored name equals the enum's lowercased name;
        // any other value falls back to classic.
        if (OnekeyShareTheme.SKYBLUE.toString().toLowerCase().equals(theme))
        {
            oks.setTheme(OnekeyShareTheme.SKYBLUE);
        } else
        {
            oks.setTheme(OnekeyShareTheme.CLASSIC);
        }
        oks.setDialogMode();

        // 关闭sso授权
        oks.disableSSOWhenAuthorize();

        oks.setSilent(false);

        oks.setCallback(new OneKeyShareCallback(context));

        // 启动分享菜单
        oks.show(context);

    }

    /**
     * Turns each broadcast action into a handler message or a direct view change. The search and
     * no-Bluetooth results also mark the service idle (isCan true, state 0) so a new request can
     * be made.
     */
    private class MainFragmentReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("com.cd.NODeviceBondAction"))
            {
                // 未绑定设备
                BluetoothService.isCan = true;
                BluetoothService.state = 0;
                handler.sendEmptyMessage(17);

            } else if (intent.getAction().equals("com.cd.NONearDeviceAction"))
            {
                BluetoothService.isCan = true;
                BluetoothService.state = 0;
                // 绑定了设备，未搜索到绑定的设备
                handler.sendEmptyMessage(19);
            } else if (intent.getAction().equals("com.cd.SearchOneDeviceAction"))
            {
                BluetoothService.isCan = true;
                BluetoothService.state = 0;
                // 搜索到绑定的蓝牙设备
                handler.sendEmptyMessage(18);
            } else if (intent.getAction().equals("com.cd.SearchNoDeviceAction"))
            {
                BluetoothService.isCan = true;
                BluetoothService.state = 0;
                // 未搜索到绑定的蓝牙设备
                handler.sendEmptyMessage(19);
            } else if (intent.getAction().equals("com.cd.BCEntityAction"))
            {
                // The reading reaches the handler through the broadcastAirData field, not msg.obj. The
                // handler reads and clears it later on the main thread. A second broadcast
                // arriving before that replaces the first reading, and only the newer one is
                // shown.
                broadcastAirData = (AirData) intent.getSerializableExtra("airData");
                handler.sendEmptyMessage(20);

            } else if (intent.getAction().equals("com.cd.NoOpenBluetooth"))
            {
                BluetoothService.isCan = true;
                BluetoothService.state = 0;
                // 蓝牙未开启状态
                handler.sendEmptyMessage(22);

            } else if (intent.getAction().equals("com.cd.YJJCResult"))
            {
                // 一键检测
                handler.sendEmptyMessage(23);
            } else if (intent.getAction().equals("com.cd.onConnect"))
            {
                // 蓝牙连接成功后
                handler.sendEmptyMessage(24);
            } else if (intent.getAction().equals("com.cd.onDisConnect"))
            {
                // 蓝牙连接断开后
                handler.sendEmptyMessage(25);
            } else if (intent.getAction().equals("com.cd.onDisConnectFailed"))
            {
                handler.sendEmptyMessage(32);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
            {
                // Only on and off are handled. On starts an automatic link and connects to the
                // saved MAC, and off stops every animation and disconnects.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);// 收到设备蓝牙状态变化广播，10为关闭
                switch (state)
                {
                case BluetoothAdapter.STATE_ON:
                    canAutoLink = true;
                    fragment_main_deviceName.setText("蓝牙开启");
                    CDLogger.e("MainFragment", canAutoLink + "蓝牙开启" + CDApplication.userInfo.getUserDeviceList().size());
                    if (CDApplication.userInfo.getUserDeviceList().size() > 0)
                    {
                        // Marks the service idle with a fresh connection state before asking for
                        // an automatic link.
                        if (canAutoLink)
                        {
                            canAutoLink = false;
                            BluetoothService.isCan = true;
                            CDApplication.isConnectFailed = false;
                            BluetoothService.state = BluetoothService.automaticLink;
                        }
                        // Connects directly only when a non-empty MAC is saved for the current
                        // device.
                        if (CDApplication.userInfo.getMyDevice().getdeviceMac() != null
                                && !"".equals(CDApplication.userInfo.getMyDevice().getdeviceMac()))
                        {
                            CDLogger.e("MainFragment", "蓝牙开启,连接蓝牙....");
                            controller.ConnectDevice(CDApplication.userInfo.getMyDevice().getdeviceMac());
                        }
                    } else
                    {
                        // With no devices listed, the automatic-link state is still set, but no
                        // connection is attempted.
                        BluetoothService.isCan = true;
                        CDApplication.isConnectFailed = false;
                        BluetoothService.state = BluetoothService.automaticLink;
                    }

                    break;
                case BluetoothAdapter.STATE_OFF:
                    iv_circle.clearAnimation();
                    iv_circle_cha.clearAnimation();
                    iv_windmill.clearAnimation();
                    iv_genxing.clearAnimation();
                    fragment_main_deviceName.setText("蓝牙未开启");
                    controller.DisConnect();
                    break;
                default:
                    break;
                }
            } else if (intent.getAction().equals("com.cd.CurrentDataAction"))
            {
                // The current reading goes to message 33 through msg.obj, unlike the entity
                // action, which uses a field.
                AirData data = (AirData) intent.getSerializableExtra("airData");
                Message msg = new Message();
                msg.obj = data;
                msg.what = 33;
                handler.sendMessage(msg);
            } else if (intent.getAction().equals("com.cd.PM25Result"))
            {
                CDLogger.e("MainFragment", "收到定位信息：");
                // Outdoor values are read from userInfo's air data, not from the intent, so
                // whatever updated userInfo before this broadcast is shown.
                newmain_bleft_glassnum.setText(CDApplication.userInfo.getAirData().getPM25out()+"");
                newmain_bleft_glass.setText(CDApplication.userInfo.getAirData().getQuantity());
                newmain_bleft_city.setText(CDApplication.userInfo.getAirData().getCity());

            } else if (intent.getAction().equals("com.cd.StopService"))
            {
                System.out.println("-------ss----------MainFragment-----" + "StopService");
                // Full shutdown: close the GATT link, stop the service, drop the receiver and the
                // share SDK, then exit the app.
                controller.CloseBluetoothGATT();
                getActivity().stopService(Serintent);
                getActivity().unregisterReceiver(mainFragmentReceiver);

                ShareSDK.stopSDK(context);
                CDApplication.exitApp(false);
            } else if (intent.getAction().equals("com.cd.GuanZhuDeviceAction"))
            {
                // 关注设备
                BluetoothService.isCan = true;
                BluetoothService.state = 0;
                // Marks the current device as followed rather than bound, which changes the labels
                // messages 18, 20, 25 and 33 choose.
                CDApplication.userInfo.getMyDevice().setBone(false);
                if (intent.getExtras().containsKey("focuesstop"))
                {
                    focuesstop = intent.getBooleanExtra("focuesstop", false);
                }
                // The follow data may be null when the intent lacks the FocusData extra.
                Message message = Message.obtain();
                message.what = 48;
                message.obj = intent.getSerializableExtra("FocusData");
                handler.sendMessage(message);
            } else if (intent.getAction().equals("bluetoothConnecting"))
            {
                fragment_main_deviceName.setText("正在连接设备...");

            }
        }
    }

    @Override
    public void onBluetoothopen()
    {
        // Bluetooth open and cancel both start the service, so it runs whether or not the user
        // enabled Bluetooth.
        getActivity().startService(Serintent);
    }

    @Override
    public void onBluetoothcancel()
    {
        getActivity().startService(Serintent);
    }

    // 把空气数据显示到PM2.5和风速界面
    private void showdatatoview(AirData airData)
    {
        // The warning circle appears from 150 up, a lower threshold than the 200 used for message
        // 33. For example 150 shows the warning circle with the moderate label.
        pm25 = airData.getPM25in();
        if (pm25 >= 150)
        {
            iv_circle_cha.clearAnimation();
            iv_circle.clearAnimation();
            iv_circle_cha.setVisibility(View.VISIBLE);
            iv_circle.setVisibility(View.GONE);
            iv_circle_cha.startAnimation(operatingAnim);
        } else
        {
            iv_circle_cha.clearAnimation();
            iv_circle.clearAnimation();
            iv_circle_cha.setVisibility(View.GONE);
            iv_circle.setVisibility(View.VISIBLE);
            iv_circle.startAnimation(operatingAnim);
        }
        fragment_main_numtxt.setText(pm25 + "");

        if (pm25 >= 0 && pm25 <= 35)
        {
            airNametxt = "     空气质量优";
        } else if (pm25 > 35 && pm25 <= 75)
        {
            airNametxt = "     空气质量良";
        } else if (pm25 > 75 && pm25 <= 115)
        {
            airNametxt = "   空气轻度污染";
        } else if (pm25 > 115 && pm25 <= 150)
        {
            airNametxt = "   空气中度污染";
        } else if (pm25 > 150 && pm25 <= 250)
        {
            airNametxt = "   空气重度污染";
        } else if (pm25 > 250)
        {
            airNametxt = "     空气严重污染";
        }
        // While the tip text is on screen the label is left alone, and the text thread shows
        // airNametxt again on its next turn. Trimming matters because airNametxt carries leading
        // spaces and the tip does not.
        if (!theardTXT.equals(fragment_main_airName.getText().toString().trim()))
        {
            fragment_main_airName.setText(airNametxt);
        }
        // 风速档位变化时更新风车转速
        if (speedWind != airData.getWinSpeed())
        {
            speedWind = airData.getWinSpeed();
            iv_windmill.clearAnimation();
            switch (speedWind)
            {
            case -1:
                canAnimation = false;
                newmain_bright_glass.setText("弱风");
                newmain_bright_glassnum.setText("0");
                iv_circle.clearAnimation();
                iv_circle_cha.clearAnimation();
                iv_windmill.clearAnimation();
                iv_genxing.clearAnimation();
                break;
            case 0:
                canAnimation = false;
                newmain_bright_glass.setText("弱风");
                newmain_bright_glassnum.setText("0");
                break;
            case 1:
                newmain_bright_glass.setText("弱风");
                newmain_bright_glassnum.setText("1.1");
                operatingAnim2.setDuration(5000);
                iv_windmill.startAnimation(operatingAnim2);
                break;
            case 2:
                newmain_bright_glass.setText("弱风");
                newmain_bright_glassnum.setText("2.1");
                operatingAnim2.setDuration(3000);
                iv_windmill.startAnimation(operatingAnim2);
                break;
            case 3:
                newmain_bright_glass.setText("中等");
                newmain_bright_glassnum.setText("3.1");
                operatingAnim2.setDuration(2000);
                iv_windmill.startAnimation(operatingAnim2);
                break;
            case 4:
                newmain_bright_glass.setText("中等");
                newmain_bright_glassnum.setText("4.1");
                operatingAnim2.setDuration(1600);
                iv_windmill.startAnimation(operatingAnim2);
                break;
            case 5:
                newmain_bright_glass.setText("中等");
                newmain_bright_glassnum.setText("5.1");
                operatingAnim2.setDuration(1300);
                iv_windmill.startAnimation(operatingAnim2);
                break;
            case 6:
                newmain_bright_glass.setText("中等");
                newmain_bright_glassnum.setText("6.1");
                operatingAnim2.setDuration(1000);
                iv_windmill.startAnimation(operatingAnim2);
                break;
            case 7:
                newmain_bright_glass.setText("中等");
                newmain_bright_glassnum.setText("7.1");
                operatingAnim2.setDuration(800);
                iv_windmill.startAnimation(operatingAnim2);
                break;
            case 8:
                newmain_bright_glass.setText("强风");
                newmain_bright_glassnum.setText("8.1");
                operatingAnim2.setDuration(700);
                iv_windmill.startAnimation(operatingAnim2);
                break;
            case 9:
                newmain_bright_glass.setText("强风");
                newmain_bright_glassnum.setText("9.1");
                operatingAnim2.setDuration(600);
                iv_windmill.startAnimation(operatingAnim2);
                break;
            case 10:
                newmain_bright_glass.setText("强风");
                newmain_bright_glassnum.setText("10.1");
                operatingAnim2.setDuration(500);
                iv_windmill.startAnimation(operatingAnim2);
                break;
            }
        }
    }

}
