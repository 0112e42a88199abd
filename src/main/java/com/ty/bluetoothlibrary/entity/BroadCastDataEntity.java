/*
 * Holds a received broadcast-data packet with function 0x42. isBaseEntity creates it for that
 * code. setValue splits the 20 bytes into fields and getValue reassembles them in the same order.
 */
package com.ty.bluetoothlibrary.entity;

/**
 * 
 * @Description: 广播数据
 */
public class BroadCastDataEntity extends BaseEntity{
	
	private static final long serialVersionUID = 1L;
	/*Head_package*/
	public byte Head_package = (byte) 0xBC; //广播数据
	/*Head_num*/
	public byte Head_num = (byte) 0x42;
	/*Power*/
	public byte Power = 0x00; //电源设置
	/*PM25*/
	public byte Pm25H = 0x00;
	/*PM25*/
	public byte Pm25L = 0x00;
	/*Fun*/
	public byte Fun = 0x00; //风速
	/*Fun_L*/
	public byte FunL = 0x00; //风速状态
	/*RTC1000*/
	public byte RTC_thousand = 0x00;
	/*RTC100*/
	public byte RTC_hundred = 0x00;
	/*RTC10*/
	public byte RTC_ten = 0x00;
	/*RTC1*/
	public byte RTC_last = 0x00;
	/*EVENT*/
	public byte EVENT = 0x00;
	
	private byte RSV = (byte)0xFF; //保留位
	/*CKSUM*/
	public byte CSUM = 0x00;
	
	
	/**
	 * Needs at least 20 bytes. RSV is overwritten seven times and keeps value[18].
	 */
	public void setValue(byte[] value){
		Head_package =value[0];
		Head_num =value[1];
		Power =value[2];
		Pm25H =value[3];
		Pm25L =value[4];
		Fun =value[5];
		FunL =value[6];
		RTC_thousand =value[7];
		RTC_hundred =value[8];
		RTC_ten =value[9];
		RTC_last =value[10];
		EVENT =value[11];
		RSV =value[12];
		RSV =value[13];
		RSV =value[14];
		RSV =value[15];
		RSV =value[16];
		RSV =value[17];
		RSV =value[18];
		CSUM =value[19];
		
	}
	
	/**
	 * The stored CSUM is copied, not recomputed. Bytes 12 to 18 all come out as the single kept
	 * RSV, so they match the input only if those reserved bytes were equal.
	 */
	public byte[] getValue(){
		byte[] values = new byte[]{
				Head_package,
				Head_num,
				Power,
				Pm25H,
				Pm25L,
				Fun,
				FunL,
				RTC_thousand,
				RTC_hundred,
				RTC_ten,
				RTC_last,
				EVENT,
				RSV,
				RSV,
				RSV,
				RSV,
				RSV,
				RSV,
				RSV,
				CSUM
		};
		return values;
	}
	
	
}
