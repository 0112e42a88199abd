/*
 * Builds the 20-byte current-data request sent by the app: header 0xAD, function 0x21, four RTC
 * bytes at 2 to 5, 0xFF in bytes 6 to 18 and a computed checksum. The CSUM field is never read.
 */
package com.ty.bluetoothlibrary.entity;

/**
 * 
 * @Description: APP->Device 当前数据请求
 */
public class CurrentDataREQentity extends BaseEntity{
	
	private static final long serialVersionUID = 1L;
	/*Head_package*/
	public byte Head_package = (byte) 0xAD;
	/*Head_num*/
	public byte Head_num = (byte) 0x21;
	/*RTC1000*/
	public byte RTC_thousand = 0x00;
	/*RTC100*/
	public byte RTC_hundred = 0x00;
	/*RTC10*/
	public byte RTC_ten = 0x00;
	/*RTC1*/
	public byte RTC_last = 0x00;
	
	private byte RSV = (byte)0xFF; //保留位
	/*CKSUM*/
	public byte CSUM = 0x00;
	
	public byte[] getValue(){
		byte[] values = new byte[20];
		values[0] = Head_package;
		values[1] = Head_num;
		values[2] = RTC_thousand;
		values[3] = RTC_hundred;
		values[4] = RTC_ten;
		values[5] = RTC_last;
		values[6] = RSV;
		values[7] = RSV;
		values[8] = RSV;
		values[9] = RSV;
		values[10] = RSV;
		values[11] = RSV;
		values[12] = RSV;
		values[13] = RSV;
		values[14] = RSV;
		values[15] = RSV;
		values[16] = RSV;
		values[17] = RSV;
		values[18] = RSV;
		// With all RTC bytes zero: 0xAD + 0x21 + 13 × 0xFF = 3521, and its low byte is 0xC1.
		values[19] = getCSUM(values);
		return values;
	}
}
