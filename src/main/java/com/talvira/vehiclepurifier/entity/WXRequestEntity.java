/*
 * Carries seven string fields of a WeChat pay request with no checks and no derived values. It can
 * be built empty and filled through the setters, or filled in one call through the seven-argument
 * constructor. Any field can be replaced independently.
 */
package com.talvira.vehiclepurifier.entity;

/**
 * The fields of a WeChat pay request as the server hands them out, kept so a failed payment can be
 * sent again.
 */
public class WXRequestEntity {
	private String sign;
	private String packages;
	private String mch_id;
	private String prepay_id;
	private String appid;
	private String nonce_str;
	private String timeStamp;

	/**
	 * Leaves every field null until the setters fill them.
	 */
	public WXRequestEntity() {
	}

	/**
	 * Arguments are taken in field order; since all seven are Strings, swapping two still
	 * compiles, so check the order at each call.
	 */
	public WXRequestEntity(String sign, String packages, String mch_id, String prepay_id,
			String appid, String nonce_str, String timeStamp) {
		this.sign = sign;
		this.packages = packages;
		this.mch_id = mch_id;
		this.prepay_id = prepay_id;
		this.appid = appid;
		this.nonce_str = nonce_str;
		this.timeStamp = timeStamp;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getPackages() {
		return packages;
	}

	public void setPackages(String packages) {
		this.packages = packages;
	}

	public String getMch_id() {
		return mch_id;
	}

	public void setMch_id(String mch_id) {
		this.mch_id = mch_id;
	}

	public String getPrepay_id() {
		return prepay_id;
	}

	public void setPrepay_id(String prepay_id) {
		this.prepay_id = prepay_id;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getNonce_str() {
		return nonce_str;
	}

	public void setNonce_str(String nonce_str) {
		this.nonce_str = nonce_str;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * Prints all seven fields, sign included, in declaration order.
	 */
	@Override
	public String toString() {
		return "WXRequestEntity [sign=" + sign + ", packages=" + packages + ", mch_id=" + mch_id
				+ ", prepay_id=" + prepay_id + ", appid=" + appid + ", nonce_str=" + nonce_str
				+ ", timeStamp=" + timeStamp + "]";
	}
}
