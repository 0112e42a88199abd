/*
 * Province node listed under XinZhiCountry, holding XinZhiCity children.
 */
package com.talvira.vehiclepurifier.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XinZhiProvince implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;

	public String name;

	public String en;

	public List<XinZhiCity> list;

	/**
	 * Returns a new empty list only; list itself stays null until assigned.
	 */
	public List<XinZhiCity> initList() {
		return new ArrayList<XinZhiCity>();
	}
}
