/*
 * Serializable holder with public mac, raw value bytes and Rssi, and no accessors.
 */
package com.talvira.vehiclepurifier.entity;

import java.io.Serializable;

public class GZBlue implements Serializable {
	private static final long serialVersionUID = 1L;
	public  String mac;
	public byte[] value;
	public int Rssi;
}
