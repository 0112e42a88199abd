/*
 * Parses and rebuilds a 20-byte key-test response. Its layout is the header, Code at byte 2, QUL
 * at byte 3, fifteen filler bytes and CSUM at 19. getValue returns the stored CSUM unchanged.
 */
package com.ty.bluetoothlibrary.entity;

public class KeyTestRESentity extends BaseEntity{
	private static final long serialVersionUID = 1L;
	public byte Head_package = (byte)0xDA;
	public byte Head_num = (byte)0x61;
	public byte Code;
	public byte QUL;
	private byte RSV = (byte)0xFF;
	public byte CSUM;
	
	/**
	 * Needs at least 20 bytes. Bytes 4 to 18 all pass through RSV, so only byte 18 survives.
	 */
	public void setValue(byte[] value){
		Head_package = value[0];
		Head_num = value[1];
		Code = value[2];
		QUL = value[3];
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
		byte value[] = {Head_package,Head_num,Code,QUL,
				RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,RSV,CSUM};
		return value;
	}
}
