package com.ty.bluetoothlibrary.hxl;

import com.ty.bluetoothlibrary.entity.BaseEntity;

//定义蓝牙常见的接口
public interface BluetoothLisentener {

    // 接收到数据 返回
    void onCharacteristicChanged(BaseEntity entity);

    // 写入数据返回
    void onCharacteristicWrite(byte[] value);

    // 扫描停止的回调
    void onScanStop();

    // 连接成功
    void onConnect();

    //连接失败
    void onConnectFailed();

    // 断开蓝牙连接 返回
    void onDisConnect();

    //蓝牙关闭
    void onbluetoothClose();

    //蓝牙开启
    void onbluetoothOpen();

    /**
     * Receives the unparsed bytes of each changed or read characteristic, after
     * onCharacteristicChanged has received the parsed entity.
     */
    void onOriginalByte(byte[] bytes);

    // 发现了服务
    void onServiceDiscovered();

    //停止音乐播放
    void onStopMusic();

    //播放音乐
    void onResumeMusic();

    //固件升级成功或失败
    void onfwSuccessOrFailed(String NowMAC);

    //fragment 生命周期
    void FragmentReuse();

    void FragmentPause();
}
