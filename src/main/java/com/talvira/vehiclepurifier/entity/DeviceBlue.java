/*
 * Serializable model of one purifier device with Bluetooth state. It holds identity (id, mac,
 * alias, code), a connection state starting at DS_Ununited, status values such as power and
 * pressure, filter counters, and a list of AirData readings kept until they are uploaded. Setters
 * store values without checks, except setDeviceAlias, which falls back to the mac on null. A
 * random number chosen in the constructor prefixes several log lines, so messages from different
 * instances can be told apart.
 */
package com.talvira.vehiclepurifier.entity;

import com.talvira.lib.util.CDLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DeviceBlue implements Serializable
{

    /**
     * Changing this value makes previously serialized devices fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    //设备ID
    private int deviceId;
    //设备mac
    private String deviceMac = "";
    //设备别名
    private String deviceAlias;
    //设备序列号
    private String deviceCode;
    //设备状态
    private DeviceState deviceState = DeviceState.DS_Ununited;
    private long custOverDate;
    //版本号
    private String versionCode;
    //质量
    private int sQuality;
    //电量
    private int devicePower;
    //车型
    private CarType carType;
    //最后同步时间
    private long synchroDate;
    //记录距离上次更换滤芯 一共运行了多少小时 分钟
    public long getLeaveLife() {
		return LeaveLife;
	}
	public void setLeaveLife(long leaveLife) {
		LeaveLife = leaveLife;
	}
	public long getFiltm() {
		return filtm;
	}
	public void setFiltm(long filtm) {
		this.filtm = filtm;
	}
	private long LeaveLife;
    private long filtm;
    private int pressure;
	public int getPressure() {
		return pressure;
	}
	public void setPressure(int pressure) {
		this.pressure = pressure;
	}
	public boolean isBone() {
		return isBone;
	}
	public void setBone(boolean isBone) {
		this.isBone = isBone;
	}
	//是否蓝牙连接
    private boolean isBone = false;
    //保存未上传离线数据
    private List<AirData> historyList = new ArrayList<AirData>();
    //是否主动断开连接
    private boolean canChecked = false;
    public boolean isCanChecked() {
		return canChecked;
	}
	public void setCanChecked(boolean canChecked) {
		this.canChecked = canChecked;
	}
	/**
	 * Deserialization does not run this constructor, so a restored object keeps the number it was
	 * saved with.
	 */
	private int rand = 0;
    
    public DeviceBlue()
    {
        // nextInt(99) yields 0 to 98, so two instances can share a number; it only tags log text.
        rand = new Random().nextInt(99);
        CDLogger.i("DeviceBlue _Constuct",rand + "jdoe");
    }
    
    public String getdeviceMac()
    {
        return deviceMac;
    }
    
    public void setdeviceMac(String mac)
    {
        CDLogger.i("setdeviceMac:" + mac,"jdoe");
        deviceMac = mac;
    }
    
    /**
     * Appends with no duplicate check, so the same reading can be queued twice.
     */
    public void addHistoryList(AirData airData){
        historyList.add(airData);
    }
    /**
     * Removes by position and shifts later entries down; an index outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public void removeHistoryList(int index) {
		historyList.remove(index);
	}
    /**
     * Removes only the first equal entry; AirData does not override equals, so this matches the
     * same object, not an equal-valued reading.
     */
    public void removeHistoryList(AirData airData) {
		historyList.remove(airData);
	}
    /**
     * The parameter shadows the field, hence this.historyList; every entry equal to any element of
     * the argument is removed.
     */
    public void removeAllHistoryList(List<AirData> historyList){
		this.historyList.removeAll(historyList);
	}
    /**
     * Removing the list's own elements from itself leaves it empty.
     */
    public void removeAllHistoryList(){
		historyList.removeAll(historyList);
	}

	public int getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId(int deviceId)
    {
        this.deviceId = deviceId;
    }

    public String getDeviceAlias()
    {
        CDLogger.i(rand+":getDeviceAlias:" + deviceAlias,"jdoe");
        return deviceAlias;
    }

    /**
     * A null alias falls back to deviceMac as it is at this call; a later setdeviceMac does not
     * change the stored alias.
     */
    public void setDeviceAlias(String deviceAlias)
    {
        if(deviceAlias==null){
            deviceAlias = this.deviceMac;
            this.deviceAlias = deviceAlias;
        }else{
            this.deviceAlias = deviceAlias;
        }
        CDLogger.i(rand+":setDeviceAlias:" + deviceAlias,"jdoe");
    }

    public DeviceState getDeviceState()
    {
        return deviceState;
    }

    public void setDeviceState(DeviceState deviceState)
    {
        this.deviceState = deviceState;
    }

    public long getCustOverDate()
    {
        return custOverDate;
    }

    public void setCustOverDate(long custOverDate)
    {
        this.custOverDate = custOverDate;
    }

    public String getVersionCode()
    {
        return versionCode;
    }

    public void setVersionCode(String versionCode)
    {
        this.versionCode = versionCode;
    }

    public int getsQuality()
    {
        return sQuality;
    }

    public void setsQuality(int sQuality)
    {
        this.sQuality = sQuality;
    }

    public int getDevicePower()
    {
        return devicePower;
    }

    public void setDevicePower(int devicePower)
    {
        this.devicePower = devicePower;
    }

    public CarType getCarType()
    {
        return carType;
    }

    public void setCarType(CarType carType)
    {
        this.carType = carType;
    }

    public long getSynchroDate()
    {
        return synchroDate;
    }

    public void setSynchroDate(long synchroDate)
    {
        this.synchroDate = synchroDate;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }
    
    @Override
    public String toString()
    {
        // Prints the whole history list, with each AirData shown through Object's default
        // toString, so a long offline backlog makes this string long.
        return "DeviceBlue [deviceId=" + deviceId + ", deviceMac=" + deviceMac + ", deviceAlias=" + deviceAlias + ", deviceCode=" + deviceCode + ", deviceState=" + deviceState + ", custOverDate=" + custOverDate + ", versionCode=" + versionCode + ", sQuality=" + sQuality + ", devicePower=" + devicePower + ", carType=" + carType + ", synchroDate=" + synchroDate + ", isBone=" + isBone + ", historyList=" + historyList + ", canChecked=" + canChecked+", historycount="+historycount+", LeaveLife="+LeaveLife+", filtm="+filtm+", pressure="+pressure+", isResult="+isResult+", isSysno="+isSysno+"]";
    }
	private boolean isResult;
	public boolean isResult() {
		return isResult;
	}
	public void setResult(boolean isResult) {
		this.isResult = isResult;
	}
	private int historycount;
	public int getHistorycount() {
		return historycount;
	}
	public void setHistorycount(int historycount) {
		this.historycount = historycount;
	}
	/**
	 * Public and read directly rather than through accessors; it starts false.
	 */
	public boolean isSysno = false;
    
}
