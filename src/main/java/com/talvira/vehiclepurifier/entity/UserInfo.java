/*
 * A mutable holder for a user's id, token, profile fields, one current DeviceBlue, a list of
 * DeviceBlue and an AirData, read and written through getters and setters. The device and air
 * fields start as fresh empty objects, so their getters return non-null until a setter replaces
 * them. The device-list setter copies its argument, while the getter hands out the held list
 * itself.
 */
package com.talvira.vehiclepurifier.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's session: account, profile, the current device and the bound devices, and
 * the latest outdoor air data.
 */
public class UserInfo {
	private int userId;
	private String token;
	private int userSex;// 1 男 2 女
	private String avatar;
	private String memberName;// 登录手机号
	private String nickName;
	private String userArea;
	private String userAreaCode;
	private String imagePath;
	/**
	 * Starts as an empty DeviceBlue rather than null, so callers can read it before any device is
	 * chosen.
	 */
	private DeviceBlue myDevice = new DeviceBlue();
	private List<DeviceBlue> userDeviceList = new ArrayList<DeviceBlue>();
	private AirData airData = new AirData();

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getUserSex() {
		return userSex;
	}

	public void setUserSex(int userSex) {
		this.userSex = userSex;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getUserArea() {
		return userArea;
	}

	public void setUserArea(String userArea) {
		this.userArea = userArea;
	}

	public void setUserAreaCode(String userAreaCode) {
		this.userAreaCode = userAreaCode;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public DeviceBlue getMyDevice() {
		return myDevice;
	}

	public void setMyDevice(DeviceBlue myDevice) {
		this.myDevice = myDevice;
	}

	/**
	 * Returns the held list, not a copy, so adding or removing through it changes this session's
	 * list directly.
	 */
	public List<DeviceBlue> getUserDeviceList() {
		return userDeviceList;
	}

	/**
	 * Copies the given list, so later changes to the caller's list do not reach this object; a
	 * null argument throws NullPointerException.
	 */
	public void setUserDeviceList(List<DeviceBlue> userDeviceList) {
		this.userDeviceList = new ArrayList<DeviceBlue>(userDeviceList);
	}

	public AirData getAirData() {
		return airData;
	}

	public void setAirData(AirData airData) {
		this.airData = airData;
	}

	/**
	 * Includes the token and myDevice but leaves out userDeviceList and airData.
	 */
	@Override
	public String toString() {
		return "UserInfo [userId=" + userId + ", token=" + token + ", userSex=" + userSex
				+ ", avatar=" + avatar + ", memberName=" + memberName + ", nickName=" + nickName
				+ ", userArea=" + userArea + ", userAreaCode=" + userAreaCode + ", imagePath="
				+ imagePath + ", myDevice=" + myDevice + "]";
	}
}
