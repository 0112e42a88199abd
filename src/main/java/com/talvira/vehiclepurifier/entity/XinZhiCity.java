/*
 * City node of a location tree, holding XinZhiTreet children.
 */
package com.talvira.vehiclepurifier.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XinZhiCity implements Serializable  {

	private static final long serialVersionUID = 1L;

	public String id;

	public String name;

	public String en;

	public List<XinZhiTreet> list;

	/**
	 * Returns a fresh empty list but does not assign it to list, which stays null until set.
	 */
	public List<XinZhiTreet> initList() {
		return new ArrayList<XinZhiTreet>();
	}

}
