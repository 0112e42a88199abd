/*
 * Country node holding XinZhiProvince children, the highest level in the chain Country, Province,
 * City, Treet.
 */
package com.talvira.vehiclepurifier.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XinZhiCountry implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public String id;
	
	public String name;

	public String en;

	public List<XinZhiProvince> list;

	/**
	 * Returns a fresh empty list without assigning it, so list stays null until set.
	 */
	public List<XinZhiProvince> initList() {
		return new ArrayList<XinZhiProvince>();
	}
	
}
