/*
 * Serializable record of CarsOwner, id, VersionTitle, VersionCode and ConnectState. It is built in
 * one step by its only constructor, then read or changed field by field through plain getters and
 * setters.
 */
package com.talvira.vehiclepurifier.entity;

import java.io.Serializable;

public class ListBean implements Serializable{
	private String CarsOwner;
	private int id;
	private String VersionTitle;
	private String VersionCode;
	private String ConnectState;

	/**
	 * Stores the arguments positionally with no checks, so nulls are kept as given. There is no
	 * no-argument constructor, so every instance starts with all five values supplied.
	 */
	public ListBean(String carsOwner, int id, String versionTitle,
			String versionCode, String connectState) {
		super();
		CarsOwner = carsOwner;
		this.id = id;
		VersionTitle = versionTitle;
		VersionCode = versionCode;
		ConnectState = connectState;
	}

	public String getVersionCode() {
		return VersionCode;
	}

	public void setVersionCode(String versionCode) {
		VersionCode = versionCode;
	}

	public String getCarsOwner() {
		return CarsOwner;
	}

	public void setCarsOwner(String carsOwner) {
		CarsOwner = carsOwner;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getVersionTitle() {
		return VersionTitle;
	}

	public void setVersionTitle(String versionTitle) {
		VersionTitle = versionTitle;
	}

	public String getConnectState() {
		return ConnectState;
	}

	public void setConnectState(String connectState) {
		ConnectState = connectState;
	}
}
