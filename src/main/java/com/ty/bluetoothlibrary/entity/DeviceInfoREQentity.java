/*
 * Builds a 20-byte device-info request frame. It holds the header 0xAD 0x11, three four-byte
 * groups (RTC, STRTM, LEVTM), five RSV filler bytes and a checksum byte from the inherited
 * getCSUM.
 */
package com.ty.bluetoothlibrary.entity;

public class DeviceInfoREQentity extends BaseEntity{
	private static final long serialVersionUID = 1L;
	public byte Head_package = (byte)0xAD;
	public byte Head_num = 0x11;
	public byte RTC_thousand;
	public byte RTC_hundred;
	public byte RTC_ten;
	public byte RTC_last;
	
	public byte STRTM_thousand;
	public byte STRTM_hundred;
	public byte STRTM_ten;
	public byte STRTM_last;
	
	public byte LEVTM_thousand;
	public byte LEVTM_hundred;
	public byte LEVTM_ten;
	public byte LEVTM_last;
	
	
	private byte RSV = (byte)0xFF;
	public byte CSUM;

	public byte[] getValue() {
		// Slot 19 holds a placeholder 0 while getCSUM(value) runs, then its result replaces it.
		// The digit fields must therefore be set before getValue is called.
		byte value[] = {Head_package,Head_num,
RTC_thousand,RTC_hundred,RTC_ten,RTC_last,
STRTM_thousand,STRTM_hundred,STRTM_ten,STRTM_last,
LEVTM_thousand,LEVTM_hundred,LEVTM_ten,LEVTM_last,
RSV,RSV,RSV,RSV,RSV,0};
		value[19] = getCSUM(value);
		return value;
	}

}
