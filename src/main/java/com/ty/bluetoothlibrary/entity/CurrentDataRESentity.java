/*
 * Holds a device's current-data response with function 0x21, which isBaseEntity creates after
 * checking the checksum. setValue maps the PM2.5 high/low pair, FunV, FunL, Power and four RTC
 * bytes from bytes 2 to 10, and getValue writes them back to the same indexes.
 */
package com.ty.bluetoothlibrary.entity;

/**
 * 
 * @Description: Device->APP 当前数据发送
 */
public class CurrentDataRESentity extends BaseEntity{
	
	private static final long serialVersionUID = 1L;
	/*Head_package*/
	public byte Head_package = (byte)0xDA;
	/*Head_num*/
	public byte Head_num = (byte) 0x21;
	/*PM25*/
	public byte Pm25H = 0x00;
	/*PM25*/
	public byte Pm25L = 0x00;
	/*Fun_V*/
	public byte FunV = 0x00; //风扇频率
	/*Fun_L*/
	public byte FunL = 0x00; //风速
	/*Power*/
	public byte Power = 0x00; //电源设置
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
	
	/**
	 * Needs at least 20 bytes. Bytes 11 to 18 are all read into the one RSV field, which keeps
	 * value[18].
	 */
	public void setValue(byte[] value){
		Head_package =value[0];
		Head_num =value[1];
		Pm25H =value[2];
		Pm25L =value[3];
		FunV =value[4];
		FunL =value[5];
		Power =value[6];
		RTC_thousand =value[7];
		RTC_hundred =value[8];
		RTC_ten =value[9];
		RTC_last =value[10];
		RSV =value[11];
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
	 * CSUM is copied as received rather than recomputed. Bytes 11 to 18 all repeat the kept RSV.
	 */
	public byte[] getValue(){
		byte[] values = new byte[20];
		values[0] = Head_package;
		values[1] = Head_num;
		values[2] = Pm25H;
		values[3] = Pm25L;
		values[4] = FunV;
		values[5] = FunL;
		values[6] = Power;
		values[7] = RTC_thousand;
		values[8] = RTC_hundred;
		values[9] = RTC_ten;
		values[10] = RTC_last;
		values[11] = RSV;
		values[12] = RSV;
		values[13] = RSV;
		values[14] = RSV;
		values[15] = RSV;
		values[16] = RSV;
		values[17] = RSV;
		values[18] = RSV;
		values[19] = CSUM;
		return values;
	}
	
	
}
