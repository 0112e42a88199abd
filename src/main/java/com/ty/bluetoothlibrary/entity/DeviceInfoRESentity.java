/*
 * Decodes and re-encodes a 20-byte device-info response whose wire order differs from the field
 * declaration order. Qul through LeaveLifeH/L sit at bytes 6 to 11, and the FILTM group sits at 12
 * to 15. setValue and getValue use the same index map, so a round trip returns the same bytes
 * except 16 to 18, which all come back as the last RSV read.
 */
package com.ty.bluetoothlibrary.entity;

public class DeviceInfoRESentity extends BaseEntity{
	private static final long serialVersionUID = 1L;
	public byte Head_package = (byte) 0xDA;
	public byte Head_num = 0x11;
	public byte Version;
	public byte HVersion;
	public byte Power;
	public byte Check;
	public byte FILTM_thousand;
	public byte FILTM_hundred;
	public byte FILTM_ten;
	public byte FILTM_last;
	public byte Qul;
	public byte Fun;
	public byte DataCounH;
	public byte DataCounL;
	public byte LeaveLifeH;
	public byte LeaveLifeL;
	private byte RSV = (byte)0xFF;
	public byte CSUM;
	
	/**
	 * Needs at least 20 bytes. A shorter array throws ArrayIndexOutOfBoundsException partway
	 * through, leaving the earlier fields already overwritten.
	 */
	public void setValue(byte[] value){
		Head_package = value[0];
		Head_num = value[1];
		Version = value[2];
		HVersion = value[3];
		Power = value[4];
		Check = value[5];
		FILTM_thousand = value[12];
		FILTM_hundred = value[13];
		FILTM_ten = value[14];
		FILTM_last = value[15];
		Qul = value[6];
		Fun = value[7];
		DataCounH = value[8];
		DataCounL = value[9];
		LeaveLifeH = value[10];
		LeaveLifeL = value[11];
		RSV = value[16];
		RSV = value[17];
		RSV = value[18];
		CSUM = value[19];
	}

	/**
	 * CSUM is copied from the field rather than recomputed, unlike the request entities that call
	 * getCSUM.
	 */
	public byte[] getValue(){
		byte value[] = new byte[20];
		value[0] = Head_package;
		value[1] = Head_num;
		value[2] = Version;
		value[3] = HVersion;
		value[4] = Power;
		value[5] = Check;
		value[6] = Qul;
		value[7] = Fun;
		value[8] = DataCounH;
		value[9] = DataCounL;
		value[10] = LeaveLifeH;
		value[11] = LeaveLifeL;
		value[12] = FILTM_thousand;
		value[13] = FILTM_hundred;
		value[14] = FILTM_ten;
		value[15] = FILTM_last;
		value[16] = RSV;
		value[17] = RSV;
		value[18] = RSV;
		value[19] = CSUM;
		return value;
	}
	
}
