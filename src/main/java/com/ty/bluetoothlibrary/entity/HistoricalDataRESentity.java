/*
 * Decodes a 20-byte history response that carries a two-byte count, an Index byte and two records.
 * Each record is a WindSpeed byte, a four-byte RTC group and a PM2.5 high/low pair. getValue
 * rebuilds the same layout but recomputes byte 19 with getCSUM instead of echoing the parsed CSUM.
 */
package com.ty.bluetoothlibrary.entity;

/**
 * 历史记录
 *
 */
public class HistoricalDataRESentity extends BaseEntity {

	private static final long serialVersionUID = 1L;
	public byte Head_package = (byte)0xDA;
	public byte Head_num = (byte)0x31;
	public byte CountH;
	public byte CountL;
	public byte Index;
	public byte WindSpeed1;
	public byte RTC1_thousand;
	public byte RTC1_hundred;
	public byte RTC1_ten;
	public byte RTC1_last;
	public byte Pm25H1;
	public byte Pm25L1;
	public byte WindSpeed2;
	public byte RTC2_thousand;
	public byte RTC2_hundred;
	public byte RTC2_ten;
	public byte RTC2_last;
	public byte Pm25H2;
	public byte Pm25L2;

	public byte CSUM;

	/**
	 * Byte map: 0 to 1 header, 2 to 3 count, 4 index, 5 to 11 record one, 12 to 18 record two, 19
	 * checksum. Inputs shorter than 20 bytes throw ArrayIndexOutOfBoundsException.
	 */
	public void setValue(byte[] value) {
		this.Head_package = value[0];
		this.Head_num = value[1];
		this.CountH = value[2];
		this.CountL = value[3];
		this.Index = value[4];
		this.WindSpeed1 = value[5];
		this.RTC1_thousand = value[6];
		this.RTC1_hundred = value[7];
		this.RTC1_ten = value[8];
		this.RTC1_last = value[9];
		this.Pm25H1 = value[10];
		this.Pm25L1 = value[11];
		this.WindSpeed2 = value[12];
		this.RTC2_thousand = value[13];
		this.RTC2_hundred = value[14];
		this.RTC2_ten = value[15];
		this.RTC2_last = value[16];
		this.Pm25H2 = value[17];
		this.Pm25L2 = value[18];
		this.CSUM = value[19];
	}

	public byte[] getValue() {
		byte[] value = new byte[20];
		value[0] = Head_package;
		value[1] = Head_num;
		value[2] = this.CountH;
		value[3] = this.CountL;
		value[4] = this.Index;
		value[5] = this.WindSpeed1;
		value[6] = this.RTC1_thousand;
		value[7] = this.RTC1_hundred;
		value[8] = this.RTC1_ten;
		value[9] = this.RTC1_last;
		value[10] = this.Pm25H1;
		value[11] = this.Pm25L1;
		value[12] = this.WindSpeed2;
		value[13] = this.RTC2_thousand;
		value[14] = this.RTC2_hundred;
		value[15] = this.RTC2_ten;
		value[16] = this.RTC2_last;
		value[17] = this.Pm25H2;
		value[18] = this.Pm25L2;
		// getCSUM receives the array with slot 19 still 0 from allocation. The CSUM field keeps
		// the parsed value, so it can differ from the byte returned here.
		value[19] = getCSUM(value);
		return value;
	}
}
