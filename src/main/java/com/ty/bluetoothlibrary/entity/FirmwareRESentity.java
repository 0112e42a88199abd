/*
 * Parses and rebuilds a 20-byte firmware response. Its layout is the header, a three-byte index
 * split into IndexH, IndexC and IndexL, a Code byte, thirteen filler bytes and CSUM at 19.
 * getValue returns the stored CSUM as read.
 */
package com.ty.bluetoothlibrary.entity;

public class FirmwareRESentity extends BaseEntity{
	private static final long serialVersionUID = 1L;
	public byte Head_package = (byte) 0xDA;
	public byte Head_num = 0x52;
	public byte IndexH;
	public byte IndexC;
	public byte IndexL;
	public byte Code;
	private byte RSV = (byte)0xFF;
	public byte CSUM;
	/**
	 * Input must have 20 or more bytes. Bytes 6 to 18 all land in RSV, so only byte 18 is kept.
	 */
	public void setValue(byte[] value){
		Head_package = value[0];
		Head_num = value[1];
		IndexH = value[2];
		IndexC = value[3];
		IndexL = value[4];
		Code = value[5];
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
		byte value[] = {Head_package,Head_num,IndexH,IndexC,IndexL,Code,
				RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,CSUM};
		return value;
	}
}
