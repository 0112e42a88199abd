/*
 * Builds the 20-byte DFU request: header 0xAD, function 0x51, the three Size bytes at 2 to 4 and
 * the three Count bytes at 5 to 7 in declaration order, 0xFF in bytes 8 to 18 and a computed
 * checksum.
 */
package com.ty.bluetoothlibrary.entity;

/**
 * 
 * @Description: DFU请求
 */
public class DFUREQentity extends BaseEntity{
	
	private static final long serialVersionUID = 1L;
	/*Head_package*/
	public byte Head_package = (byte) 0xAD;
	/*Head_num*/
	public byte Head_num = (byte) 0x51;
	/*size High*/
	public byte SizeH = 0x00;
	/*size counter*/
	public byte SizeC = 0x00;
	/*size Low*/
	public byte SizeL = 0x00;
	/*count High*/
	public byte CountH = 0x00;
	/*count counter*/
	public byte CountC = 0x00;
	/*count Low*/
	public byte CountL  = 0x00;
	
	private byte RSV = (byte)0xFF; //保留位
	/*CKSUM*/
	public byte CSUM = 0x00;
	
	public byte[] getValue(){
		byte[] values = new byte[20];
		values[0] = Head_package;
		values[1] = Head_num;
		values[2] = SizeH;
		values[3] = SizeC;
		values[4] = SizeL;
		values[5] = CountH;
		values[6] = CountC;
		values[7] = CountL;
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
		// With the Size and Count bytes zero: 0xAD + 0x51 + 11 × 0xFF = 3059, and its low byte is
		// 0xF3.
		values[19] = getCSUM(values);
		return values;
	}
}
