/*
 * Serializable value holder for one air reading and its device context: timestamp, AQI, indoor and
 * outdoor PM2.5, PM10, gas levels, pressure, wind speed, power, city, quantity, mac, event and
 * last time. Every member is a plain getter or setter with no checks, so any range or unit comes
 * from whoever fills it. DeviceBlue keeps readings of this type in its history list.
 */
package com.talvira.vehiclepurifier.entity;

import java.io.Serializable;

public class AirData implements Serializable {
	/**
	 * Set to 2L; changing it makes previously serialized instances fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 2L;
	private long dateTime;
	private int aqi;
	private int Power;
	private int PM25in;
	/**
	 * The explicit 0 matches the int default, so an unset outdoor value reads as 0, not as
	 * missing.
	 */
	private int PM25out = 0;
	private int pressure;
	private int winSpeed;
	private boolean flag;
    private int PM10;
    private int SO2;
    private int NO2;
    private int CO;
    private int O3;
	private String city;
	private String quantity;
	private String mac;
    private int EVENT;//状态
	/**
	 * Held as a string; nothing here parses it into dateTime.
	 */
	private String lasttime;
	public String getMac() {
		return mac;	}
	public void setMac(String mac) {
		this.mac = mac;	}
	public int getEVENT() {
		return EVENT;	}
	public void setEVENT(int eVENT) {
		EVENT = eVENT;	}
	public String getLasttime() {
		return lasttime;	}
	public void setLasttime(String lasttime) {
		this.lasttime = lasttime;	}
	public String getCity() {
		return city;	}
	public void setCity(String city) {
		this.city = city;	}
	public String getQuantity() {
		return quantity;	}
	public void setQuantity(String quantity) {
		this.quantity = quantity;	}
	public int getAqi() {
		return aqi;	}
	public void setAqi(int aqi) {
		this.aqi = aqi;	}
	public int getPower() {
		return Power;	}
    public int getPM10() {
		return PM10;	}

	public void setPM10(int pM10) {
		PM10 = pM10;	}

	public int getNO2() {
		return NO2;	}

	public void setNO2(int nO2) {
		NO2 = nO2;	}

	public int getSO2() {
		return SO2;	}

	public void setSO2(int sO2) {
		SO2 = sO2;	}

	public int getO3() {
		return O3;	}

	public void setO3(int o3) {
		O3 = o3;	}

	public int getCO() {
		return CO;	}

	public void setCO(int cO) {
		CO = cO;	}

	public void setPower(int power) {
		Power = power;	}
	public long getDateTime() {
		return dateTime;	}
	public void setDateTime(long dateTime) {
		this.dateTime = dateTime;	}
	public int getPM25in() {
		return PM25in;	}
	public void setPM25in(int pM25in) {
		PM25in = pM25in;	}
	public int getPM25out() {
		return PM25out;	}
	public void setPM25out(int pM25out) {
		PM25out = pM25out;	}
	public int getPressure() {
		return pressure;	}
	public void setPressure(int pressure) {
		this.pressure = pressure;	}
	public int getWinSpeed() {
		return winSpeed;	}
	public void setWinSpeed(int winSpeed) {
		this.winSpeed = winSpeed;	}
	public boolean isFlag() {
		return flag;	}
	public void setFlag(boolean flag) {
		this.flag = flag;	}

}
