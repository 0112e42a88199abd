/*
 * Ids are held as strings; the no-arg constructor gives car_id and brand_id "0" and an empty
 * cat_name, while the three-argument constructor sets them as passed, and device_id stays null in
 * both.
 */
package com.talvira.vehiclepurifier.entity;

import java.io.Serializable;

/**
 * A car brand or model picked in CarBrand/CarCat. brand_id "0" means no car is chosen yet.
 */
public class CarbrandBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String car_id = "0";
	private String cat_name = "";
	private String brand_id = "0";
	/**
	 * device_id has a setter but no getter.
	 */
	private String device_id;

	public CarbrandBean() {
	}

	public CarbrandBean(String car_id, String cat_name, String brand_id) {
		this.car_id = car_id;
		this.cat_name = cat_name;
		this.brand_id = brand_id;
	}

	public String getCar_id() {
		return car_id;
	}

	public void setCar_id(String car_id) {
		this.car_id = car_id;
	}

	public String getCat_name() {
		return cat_name;
	}

	public void setCat_name(String cat_name) {
		this.cat_name = cat_name;
	}

	public String getBrand_id() {
		return brand_id;
	}

	public void setBrand_id(String brand_id) {
		this.brand_id = brand_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}
}
