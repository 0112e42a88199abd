/*
 * Maps a 20-byte response frame to fields and back. setValue copies bytes 0 to 2 into the header
 * and CODE, and byte 19 into CSUM. getValue rebuilds a 20-byte array from those fields plus
 * sixteen RSV filler slots.
 */
package com.ty.bluetoothlibrary.entity;

public class DFURESentity extends BaseEntity{
	private static final long serialVersionUID = 1L;
	public byte Head_package = (byte)0xDA;
	public byte Head_num = 0x51;
	public byte CODE;
	private byte RSV = (byte)0xFF;
	public byte CSUM;
	
	/**
	 * The input needs at least 20 bytes, or indexing throws ArrayIndexOutOfBoundsException. Bytes
	 * 3 to 18 all pass through RSV, so only byte 18 is kept.
	 */
	public void setValue(byte[] value){
		Head_package = value[0];
		Head_num = value[1];
		CODE = value[2];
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

	public byte[] getValue(){
		// CSUM is echoed as stored, not recomputed, and each filler slot repeats the single RSV
		// value.
		byte[] values = {Head_package,Head_num,CODE,
				RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,
				RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,
				CSUM};
				return values;
	}
}
