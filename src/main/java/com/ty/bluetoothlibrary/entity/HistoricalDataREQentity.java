/*
 * Builds a fixed 20-byte 0xAD 0x31 request: header, seventeen RSV filler bytes, and byte 19 from
 * getCSUM with that slot at 0. The output depends only on the header and RSV values.
 */
package com.ty.bluetoothlibrary.entity;

/**
 * 请求历史记录
 *
 */
public class HistoricalDataREQentity extends BaseEntity {

	private static final long serialVersionUID = 1L;
	public byte Head_package = (byte)0xAD;
	public byte Head_num = (byte)0x31;

	private byte RSV = (byte)0xFF;
	public byte CSUM;

	public byte[] getValue() {
		byte value[] = {Head_package,Head_num,
	            RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,0};
		value[19] = getCSUM(value);
		return value;
	}
}
