/*
 * Data record for one purchased-goods order, built on BaseEntity. It holds image paths, purchase
 * time, order number, goods name, car brand, price and final amount as strings, a count, a float
 * total, and the device mac, user nick and cut time. Members are plain accessors with no parsing,
 * so price and final_amount stay text, and nothing here derives totelprice from them.
 */
package com.talvira.vehiclepurifier.entity;

import com.ty.bluetoothlibrary.entity.BaseEntity;

public class HadbuygoodEntity extends BaseEntity {
	
	private static final long serialVersionUID = 1L;
	private String goodsimagepath;
	private String buyed_time;
	private String order_no;
	private String goods_name;
	private String car_brand;
	private String price;
	/**
	 * toatlecount is an int and totelprice a float; no setter keeps them consistent with price.
	 */
	private int toatlecount;
	private String imagepath;
	private float totelprice;
	private String final_amount;
	public String getFinal_amount() {
		return final_amount;
	}

	public void setFinal_amount(String final_amount) {
		this.final_amount = final_amount;
	}

	public String getDevice_mac() {
		return device_mac;
	}

	public void setDevice_mac(String device_mac) {
		this.device_mac = device_mac;
	}

	public String getUser_nick() {
		return user_nick;
	}

	public void setUser_nick(String user_nick) {
		this.user_nick = user_nick;
	}

	public String getCut_time() {
		return cut_time;
	}

	public void setCut_time(String cut_time) {
		this.cut_time = cut_time;
	}

	/**
	 * Declared below their accessors; field order in the class does not change behavior here.
	 */
	private String device_mac;
	private String user_nick;
	private String cut_time;
	
	/**
	 * imagepath is separate from goodsimagepath; each has its own accessor pair, and neither is
	 * filled from the other.
	 */
	public String getImagepath() {
		return imagepath;
	}

	public void setImagepath(String imagepath) {
		this.imagepath = imagepath;
	}

	public String getGoodsimagepath() {
		return goodsimagepath;
	}

	@Override
	public String toString() {
		// Leaves out imagepath, totelprice and final_amount, so log output of this object does not
		// show them.
		return "HadbuygoodEntity [goodsimagepath=" + goodsimagepath
				+ ", buyed_time=" + buyed_time + ", order_no=" + order_no
				+ ", goods_name=" + goods_name + ", car_brand=" + car_brand
				+ ", price=" + price + ", toatlecount=" + toatlecount
				+ ", device_mac=" + device_mac + ", user_nick=" + user_nick
				+ ", cut_time=" + cut_time + "]";
	}

	public float getTotelprice() {
		return totelprice;
	}

	public void setTotelprice(float totelprice) {
		this.totelprice = totelprice;
	}

	public void setGoodsimagepath(String goodsimagepath) {
		this.goodsimagepath = goodsimagepath;
	}

	public String getBuyed_time() {
		return buyed_time;
	}

	public void setBuyed_time(String buyed_time) {
		this.buyed_time = buyed_time;
	}

	public String getOrder_no() {
		return order_no;
	}

	public void setOrder_no(String order_no) {
		this.order_no = order_no;
	}

	public String getGoods_name() {
		return goods_name;
	}

	public void setGoods_name(String goods_name) {
		this.goods_name = goods_name;
	}

	public String getCar_brand() {
		return car_brand;
	}

	public void setCar_brand(String car_brand) {
		this.car_brand = car_brand;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public int getToatlecount() {
		return toatlecount;
	}

	public void setToatlecount(int toatlecount) {
		this.toatlecount = toatlecount;
	}

	

}
