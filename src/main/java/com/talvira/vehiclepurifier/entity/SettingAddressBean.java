package com.talvira.vehiclepurifier.entity;

/**
 * Request that makes one of the member's addresses the default (api/address/setting).
 */
public class SettingAddressBean {
	private int memberId;
	private String token;
	private String addr_id;

	public SettingAddressBean() {
	}

	public int getMemberId() {
		return memberId;
	}

	public String getToken() {
		return token;
	}

	public String getAddr_id() {
		return addr_id;
	}
}
