/*
 * Flat location record: id, name and en plus three parent strings instead of a child list.
 */
package com.talvira.vehiclepurifier.entity;

import java.io.Serializable;

public class XinZhiPingPu implements Serializable{
	
	private static final long serialVersionUID = 1L;

	public String id;

	public String name;

	public String en;

	public String parent1;

	public String parent2;

	public String parent3;

}
