/*
 * Builds a 20-byte 0xAC 0x31 frame. It carries a two-byte count (CountH, CountL), a four-byte RTC
 * group, eleven RSV fillers and a checksum from getCSUM.
 */
package com.ty.bluetoothlibrary.entity;

/**
 * 请求历史记录的条数
 *
 */
public class HistoricalDataAffirmEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;
	public byte Head_package = (byte)0xAC;
	public byte Head_num = (byte)0x31;
	public byte CountH;
	public byte CountL;
	public byte RTC_thousand;
	public byte RTC_hundred;
	public byte RTC_ten;
	public byte RTC_last;

	private byte RSV = (byte)0xFF;
	public byte CSUM;

	public byte[] getValue() {
		byte value[] = {Head_package,Head_num,
	            CountH,CountL,
	            RTC_thousand,RTC_hundred,RTC_ten,RTC_last,
	            RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,0};
		// getCSUM receives the array while byte 19 is still the placeholder 0. Its result then
		// overwrites that slot.
		value[19] = getCSUM(value);
		return value;
	}
}
