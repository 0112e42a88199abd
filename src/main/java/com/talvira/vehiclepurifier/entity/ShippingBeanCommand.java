package com.talvira.vehiclepurifier.entity;

/**
 * Request for the member's shipping address list (api/address/index); only the member id is sent.
 */
public class ShippingBeanCommand {
	private int memberID;

	public ShippingBeanCommand() {
	}

	public int getMemberID() {
		return memberID;
	}

	public void setMemberID(int memberID) {
		this.memberID = memberID;
	}
}
