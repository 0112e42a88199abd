/*
 * Holds a device-parameter response with function 0x11, mapping 20 bytes to fields and back. The
 * byte layout does not follow declaration order: Qul through LeaveLifeL fill bytes 6 to 11, the
 * four FILTM bytes sit at 12 to 15, and bytes 16 to 18 are reserved. For code 0x11, isBaseEntity
 * builds DeviceInfoRESentity, not this class.
 */
package com.ty.bluetoothlibrary.entity;

/**
 * 
 * @Description: 设备参数响应
 */
public class CopyOfDeviceInfoRESentity extends BaseEntity{
	
	private static final long serialVersionUID = 1L;
	/*Head_package*/
	public byte Head_package = (byte)0xDA;
	/*Head_num*/
	public byte Head_num = (byte) 0x11;
	/*Version*/
	public byte Version = 0x00; //软件版本
	/*Head_V*/
	public byte HVersion = 0x00; //硬件版本
	/*Power*/
	public byte Power = 0x00; //电源设置
	/*Check*/
	public byte Check = 0x00; //模式
	/*FILTM*/
	public byte FILTM_thousand = 0x00; //滤网时间
	public byte FILTM_hundred = 0x00;
	public byte FILTM_ten = 0x00;
	public byte FILTM_last = 0x00;
	/*Qul*/
	public byte Qul = 0x00; //质量
	/*Fun*/
	public byte Fun = 0x00; //风速
	/*DataCount*/
	public byte DataCounH = 0x00;
	public byte DataCounL = 0x00; 
	/*LeaveLife*/
	public byte LeaveLifeH = 0x00;
	public byte LeaveLifeL = 0x00;
	
	
	private byte RSV = (byte)0xFF; //保留位
	/*CKSUM*/
	public byte CSUM = 0x00;
	
	/**
	 * Needs at least 20 bytes. The FILTM group is read from 12 to 15 even though it is assigned
	 * before Qul. RSV ends as value[18].
	 */
	public void setValue(byte[] value){
		Head_package =value[0];
		Head_num =value[1];
		Version =value[2];
		HVersion =value[3];
		Power =value[4];
		Check =value[5];
		FILTM_thousand =value[12];
		FILTM_hundred =value[13];
		FILTM_ten =value[14];
		FILTM_last =value[15];
		Qul =value[6];
		Fun =value[7];
		DataCounH =value[8];
		DataCounL =value[9];
		LeaveLifeH =value[10];
		LeaveLifeL =value[11];
		RSV =value[16];
		RSV =value[17];
		RSV =value[18];
		CSUM =value[19];
		
	}
	
	/**
	 * Writes each field back to the index setValue read it from. CSUM is copied, not recomputed,
	 * so a changed field leaves a stale checksum.
	 */
	public byte[] getValue(){
		byte[] values = new byte[20];
		values[0] = Head_package;
		values[1] = Head_num;
		values[2] = Version;
		values[3] = HVersion;
		values[4] = Power;
		values[5] = Check;
		values[12] = FILTM_thousand;
		values[13] = FILTM_hundred;
		values[14] = FILTM_ten;
		values[15] = FILTM_last;
		values[6] = Qul;
		values[7] = Fun;
		values[8] = DataCounH;
		values[9] = DataCounL;
		values[10] = LeaveLifeH;
		values[11] = LeaveLifeL;
		values[16] = RSV;
		values[17] = RSV;
		values[18] = RSV;
		values[19] = CSUM;
		return values;
	}
}
