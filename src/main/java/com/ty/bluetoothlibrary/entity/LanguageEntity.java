/*
 * Holds a 20-byte 0xBC 0x41 language-setting frame. Its only payload is the Event byte at index 2,
 * followed by sixteen RSV filler bytes at 3 to 18 and CSUM at 19.
 */
package com.ty.bluetoothlibrary.entity;

/**
 * APP语言设置
 *
 */
public class LanguageEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;
	public byte Head_package = (byte) 0xBC;
	public byte Head_num = (byte) 0x41;
	public byte Event;
	private byte RSV = (byte)0xFF;
	public byte CSUM;

	/**
	 * No checksum is computed here. Byte 19 is whatever CSUM holds, which is 0 until setValue or a
	 * caller assigns it.
	 */
	public byte[] getValue() {
		byte value[] = {Head_package,Head_num,Event,
				RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,
				CSUM};
		return value;
	}

	/**
	 * Requires 20 or more bytes. RSV ends holding byte 18.
	 */
	public void setValue(byte[] value) {
		Head_package = value[0];
		Head_num = value[1];
		Event = value[2];
		RSV = value[3];
		RSV = value[4];
		RSV = value[5];
		RSV = value[6];
		RSV = value[7];
		RSV = value[8];
		RSV = value[9];
		RSV = value[10];
		RSV = value[11];
		RSV = value[12];
		RSV = value[13];
		RSV = value[14];
		RSV = value[15];
		RSV = value[16];
		RSV = value[17];
		RSV = value[18];
		CSUM = value[19];
	}
}
