/*
 * Builds a fixed 20-byte key-test request. It holds the header 0xAD 0x61, seventeen RSV filler
 * bytes at 2 to 18 and a checksum at 19.
 */
package com.ty.bluetoothlibrary.entity;

public class KeyTestREQentity extends BaseEntity{
	private static final long serialVersionUID = 1L;
	
	
	public byte Head_package  = (byte) 0xAD;
	public byte Head_num = (byte) 0x61;
	private byte RSV = (byte) 0xFF;
	public byte CSUM;

	public byte[] getValue() {
		byte[] data = new byte[20];
		data[0] = Head_package;
		data[1] = Head_num;
		data[2] = RSV;
		data[3] = RSV;
		data[4] = RSV;
		data[5] = RSV;
		data[6] = RSV;
		data[7] = RSV;
		data[8] = RSV;
		data[9] = RSV;
		data[10] = RSV;
		data[11] = RSV;
		data[12] = RSV;
		data[13] = RSV;
		data[14] = RSV;
		data[15] = RSV;
		data[16] = RSV;
		data[17] = RSV;
		data[18] = RSV;
		// data[19] is 0 from array creation when passed to getCSUM. The result is returned but not
		// stored in the CSUM field.
		data[19] = getCSUM(data); 
		return data;
	}
}
