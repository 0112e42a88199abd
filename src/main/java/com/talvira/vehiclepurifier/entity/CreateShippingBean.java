/*
 * A mutable holder: each field has a plain getter and setter and nothing is validated, so an unset
 * int stays 0 and an unset String stays null.
 */
package com.talvira.vehiclepurifier.entity;

/**
 * Request for a new shipping address (api/address/create). area is the region id (0 when none was
 * picked); defaultAddress is 1 for the default address and 2 otherwise.
 */
public class CreateShippingBean {
	private int memberID;
	private String name;
	/**
	 * area keeps the 0 that means no region unless setArea is called.
	 */
	private int area;
	private String addr;
	private String mobile;
	/**
	 * zip is a String, so leading zeros survive.
	 */
	private String zip;
	private String token;
	/**
	 * defaultAddress starts at 0, which is neither 1 nor 2, until setDefaultAddress is called.
	 */
	private int defaultAddress;

	public CreateShippingBean() {
	}

	public int getMemberID() {
		return memberID;
	}

	public void setMemberID(int memberID) {
		this.memberID = memberID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getArea() {
		return area;
	}

	public void setArea(int area) {
		this.area = area;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getDefaultAddress() {
		return defaultAddress;
	}

	public void setDefaultAddress(int defaultAddress) {
		this.defaultAddress = defaultAddress;
	}
}
