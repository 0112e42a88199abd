/*
 * Serializable shipping address record holding the receiver's name, phone, city, street address
 * and postal code, plus the address id, a default flag and an area number. Each field has a plain
 * getter and setter.
 */
package com.talvira.vehiclepurifier.entity;

import java.io.Serializable;

public class ShippingBean implements Serializable {

	/**
	 * A fixed version id makes Java serialization match streams by this value instead of a
	 * computed one. Changing it makes objects serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String shippingName;// 收货人姓名

	private String shippingPhone;// 收货人电话

	private String shippingCity;// 所在城市

	private String shippingAddress;// 详细收货地址

	private String shippingPostal;// 邮政编码

	private int addId;// 该地址的id

	/**
	 * Stored as a plain int; nothing here limits it to 0 and 1, so readers decide how other values
	 * count.
	 */
	private int def_addr;// 默认收获地址 1为默认地址

	private int area_id;// 所在地区的编号

	/**
	 * Leaves every field null or 0 for the setters to fill.
	 */
	public ShippingBean() {
		super();

	}

	/**
	 * Takes every field except area_id, which stays 0 until setArea_id is called.
	 */
	public ShippingBean(String shippingName, String shippingPhone,
			String shippingCity, String shippingAddress, String shippingPostal,
			int addId, int def_addr) {
		super();
		this.shippingName = shippingName;
		this.shippingPhone = shippingPhone;
		this.shippingCity = shippingCity;
		this.shippingAddress = shippingAddress;
		this.shippingPostal = shippingPostal;
		this.addId = addId;
		this.def_addr = def_addr;
	}

	/**
	 * Prints seven fields; area_id is not included.
	 */
	@Override
	public String toString() {
		return "ShippingBean [shippingName=" + shippingName
				+ ", shippingPhone=" + shippingPhone + ", shippingCity="
				+ shippingCity + ", shippingAddress=" + shippingAddress
				+ ", shippingPostal=" + shippingPostal + ", addId=" + addId
				+ ", def_addr=" + def_addr + "]";
	}

	public int getDef_addr() {
		return def_addr;
	}

	public void setDef_addr(int def_addr) {
		this.def_addr = def_addr;
	}

	public int getArea_id() {
		return area_id;
	}

	public void setArea_id(int area_id) {
		this.area_id = area_id;
	}

	public int getAddId() {
		return addId;
	}

	public void setAddId(int addId) {
		this.addId = addId;
	}

	public String getShippingName() {
		return shippingName;
	}

	public void setShippingName(String shippingName) {
		this.shippingName = shippingName;
	}

	public String getShippingPhone() {
		return shippingPhone;
	}

	public void setShippingPhone(String shippingPhone) {
		this.shippingPhone = shippingPhone;
	}

	public String getShippingCity() {
		return shippingCity;
	}

	public void setShippingCity(String shippingCity) {
		this.shippingCity = shippingCity;
	}

	public String getShippingAddress() {
		return shippingAddress;
	}

	public void setShippingAddress(String shippingAddress) {
		this.shippingAddress = shippingAddress;
	}

	public String getShippingPostal() {
		return shippingPostal;
	}

	public void setShippingPostal(String shippingPostal) {
		this.shippingPostal = shippingPostal;
	}
}
