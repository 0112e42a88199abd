/*
 * Leaf of the location tree under XinZhiCity: id, name and en only, with no children.
 */
package com.talvira.vehiclepurifier.entity;

import java.io.Serializable;

public class XinZhiTreet implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public String id;

	public String name;

	public String en;
	
}
