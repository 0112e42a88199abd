/*
 * Holds a 10-byte air-quality forwarding frame with no checksum. It carries the header 0x01 0x43,
 * then Power, FunL, a PM2.5 value split into high and low bytes, and EVENT, followed by three RSV
 * bytes.
 */
package com.ty.bluetoothlibrary.entity;

/**
 * 转发空气质量数据实体
 *
 */
public class GuanZhuAirDataEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;
	public byte Head_package = 0x01;
	public byte Head_num = 0x43;
	public byte Power;
	public byte FunL;
	public byte Pm25H;
	public byte Pm25L;
	public byte EVENT;
	public byte RSV = (byte)0xFF;;
	
	/**
	 * Reads only bytes 0 to 6, so a 7-byte array is enough. RSV keeps 0xFF or whatever a caller
	 * assigned.
	 */
	public void setValue(byte[] value) {
		this.Head_package = value[0];
		this.Head_num = value[1];
		this.Power = value[2];
		this.FunL = value[3];
		this.Pm25H = value[4];
		this.Pm25L = value[5];
		this.EVENT = value[6];
	}

	/**
	 * Always returns 10 bytes, repeating RSV at indexes 7 to 9.
	 */
	public byte[] getValue() {
		byte[] value = new byte[10];
		value[0] = Head_package;
		value[1] = Head_num;
		value[2] = Power;
		value[3] = FunL;
		value[4] = Pm25H;
		value[5] = Pm25L;
		value[6] = EVENT;
		value[7] = RSV;
		value[8] = RSV;
		value[9] = RSV;
		return value;
	}

}
