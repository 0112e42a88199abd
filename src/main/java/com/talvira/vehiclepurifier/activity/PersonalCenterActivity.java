/*
 * Shows the user's personal center: a header sized from the screen width, the user's sex icon,
 * nickname and avatar, and a line giving the bound device's connection state. Entries on the
 * screen open the detail, shipping address, password, device list and order screens. After the
 * view is set, the header is sized, click listeners are attached, profile data is shown and a
 * receiver for connect and disconnect broadcasts is registered. That receiver rewrites the state
 * line, while every resume reloads the profile fields from the shared user info in CDApplication.
 */
package com.talvira.vehiclepurifier.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.entity.DeviceState;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.view.RoundImageView;

/**
 * 个人中心界面
 *
 */
public class PersonalCenterActivity extends BaseActivity implements
        View.OnClickListener{

    /**
     * Opens MyOrderActivity when clicked; it is wired to the shared onClick like the other
     * entries.
     */
    @CDInjectView(id=R.id.personalcenter_myorder_btn)
    private Button personalcenter_myorder_btn;

    @CDInjectView(id=R.id.imageSex)
    private ImageView imageSex; // 用户性别
    @CDInjectView(id=R.id.textNick)
    private TextView textNick; // 用户昵称
    @CDInjectView(id=R.id.imageCircle)
    private RoundImageView imageCircle; // 圆形头像
    @CDInjectView(id=R.id.shipping_address)
    private RelativeLayout shipping_address; // 收货地址
    @CDInjectView(id=R.id.change_Password)
    private RelativeLayout change_Password; // 更改密码
    @CDInjectView(id=R.id.my_screen)
    private RelativeLayout my_screen;
    @CDInjectView(id=R.id.personalcenter_btnBack)
    private RelativeLayout personalcenter_btnBack; // 返回
    @CDInjectView(id=R.id.personalcenter_height)
    private RelativeLayout personalcenter_height; // 布局
    private String nick;
    private int num = 0;
    @CDInjectView(id=R.id.personalcenter_shebeistate)
    private TextView personalcenter_shebeistate;

    /**
     * Created in onAfterSetContentView and unregistered in onDestroy, so it listens only while
     * this activity exists.
     */
    private MyBluetoothReceiver receiver;

    private int RESULT_ON = 100;

    private int screenWidth;

    /**
     * Built when the activity is constructed, so it is bound to that thread's looper; the receiver
     * posts its text updates through it.
     */
    private Handler handler = new Handler();

    @Override
    protected void onAfterSetContentView() {
        // The injected views must be set before initView and lisenter run, since both use them.
        super.onAfterSetContentView();
        // 初始化控件
        initView();
        // 初始化监听事件
        lisenter();
        // 获取个人信息
        initViewdata();
        receiver = new MyBluetoothReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cd.onConnect");
        filter.addAction("com.cd.onDisConnect");
        // Registering after initView means the state line starts from the stored device state, and
        // later broadcasts overwrite it.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onResume() {
        // Reloads sex, nickname and avatar on each return, so changes to the shared user info made
        // while another screen was on top appear here.
        initViewdata();
        super.onResume();
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it lets destruction finish.
        try{
            unregisterReceiver(receiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initView() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenWidth = metric.widthPixels;
        // The cast only holds while the header's parent is a LinearLayout; any other parent would
        // throw ClassCastException here.
        android.widget.LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) personalcenter_height
                .getLayoutParams();
        layoutParams.width = screenWidth;
        // The header keeps a 5:3 ratio to the full screen width, e.g. 1080 px wide gives 1080 * 3
        // / 5 = 648 px high.
        layoutParams.height = screenWidth * 3 / 5;
        personalcenter_height.setLayoutParams(layoutParams);

        // The alias followed by a connected or not-connected suffix is shown only when an alias
        // exists and isBone is true, with DS_United choosing the suffix; any other case gets the
        // generic not-connected text.
        if(CDApplication.userInfo.getMyDevice().getDeviceAlias() != null && CDApplication.userInfo.getMyDevice().isBone()){
            if(CDApplication.userInfo.getMyDevice().getDeviceState() == DeviceState.DS_United){
                personalcenter_shebeistate.setText(CDApplication.userInfo.getMyDevice().getDeviceAlias() + "已连接");
            }else{
                personalcenter_shebeistate.setText(CDApplication.userInfo.getMyDevice().getDeviceAlias() + "未连接");
            }
        }else{
            personalcenter_shebeistate.setText("设备未连接");
        }
    }

    /**
     * 点击效果
     */
    private void lisenter() {
        personalcenter_btnBack.setOnClickListener(this);
        shipping_address.setOnClickListener(this);
        change_Password.setOnClickListener(this);
        my_screen.setOnClickListener(this);
        imageCircle.setOnClickListener(this);
        personalcenter_myorder_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        /*
         * 点击效果
		 */
        switch (v.getId()) {
            case R.id.personalcenter_btnBack: // 返回
                finish();
                break;
            case R.id.imageCircle: // 个人详细界面
                Intent relativeCircle = new Intent();
                relativeCircle.setClass(PersonalCenterActivity.this,
                        PersonalDetailsActivity.class);
                startActivity(relativeCircle);
                break;
            case R.id.shipping_address: // 收货地址
                Intent intent = new Intent();
                intent.setClass(PersonalCenterActivity.this,
                        ShippingAddressActivity.class)
                        .putExtra("ischose", false);
                startActivity(intent);
                break;
            case R.id.change_Password: // 修改密码
                Intent change_Password = new Intent();
                change_Password.setClass(PersonalCenterActivity.this,
                        ChangePasswordActivity.class);
                startActivity(change_Password);
                break;
            case R.id.my_screen: // 我的设备列表
                Intent my_screen = new Intent();
                my_screen.setClass(PersonalCenterActivity.this,
                        MyDeviceListActivity.class);
                startActivity(my_screen);
                break;
            case R.id.personalcenter_myorder_btn:
                startActivity(new Intent(PersonalCenterActivity.this, MyOrderActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * A sex value of 1 shows the man icon, and any other value, including unset ones, shows the
     * women icon. The avatar is fetched through utilAsyncBitmap straight into imageCircle, so the
     * image may appear after this method returns.
     */
    private void initViewdata() {

        if(CDApplication.userInfo.getUserSex() == 1){
            imageSex.setImageResource(R.drawable.man);
        }
        else{
            imageSex.setImageResource(R.drawable.women);
        }

        textNick.setText(CDApplication.userInfo.getNickName());
        CDApplication.utilAsyncBitmap.get(CDApplication.userInfo.getAvatar(), imageCircle);
    }

    private class MyBluetoothReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions added to the filter reach here. The connect branch sets the
            // connected text without reading getDeviceState, relying on the broadcast itself.
            if(intent.getAction().equals("com.cd.onConnect")){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only a bound device with an alias shows it; otherwise the generic text is used.
                        if(CDApplication.userInfo.getMyDevice().getDeviceAlias() != null && CDApplication.userInfo.getMyDevice().isBone()){
                            personalcenter_shebeistate.setText(CDApplication.userInfo.getMyDevice().getDeviceAlias() + "已连接");
                        }else{
                            personalcenter_shebeistate.setText("设备未连接");
                        }
                    }
                });

            }else if(intent.getAction().equals("com.cd.onDisConnect")){
                // Mirrors the connect branch: a bound device with an alias gets its alias plus the
                // not-connected suffix, and otherwise the generic text is used.
                handler.post(new Runnable() {

                    public void run() {
                        if(CDApplication.userInfo.getMyDevice().getDeviceAlias() != null && CDApplication.userInfo.getMyDevice().isBone()){
                            personalcenter_shebeistate.setText(CDApplication.userInfo.getMyDevice().getDeviceAlias() + "未连接");
                        }else{
                            personalcenter_shebeistate.setText("设备未连接");
                        }
                    }
                });


            }

        }

    }

}
