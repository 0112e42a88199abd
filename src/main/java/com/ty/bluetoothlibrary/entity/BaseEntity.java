/*
 * Codec helpers shared by all packet entities, each packet being 20 bytes with byte 19 as the
 * checksum. Request classes call getCSUM to fill byte 19. Received packets pass through
 * isBaseEntity, which checks the checksum with toCSUM and then picks a response class from byte 1.
 * The remaining helpers convert between bytes, ints, longs, hex strings and time values.
 */
package com.ty.bluetoothlibrary.entity;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * @Description: 消息实体基类
 */
public class BaseEntity implements Serializable{
	
	/*数据格式：
	 *   所有包长度20个byte，最后一个byte为校验和，
	 *   第二个byte为功能号
	 */
	
	
	private static final long serialVersionUID = 123123123L;
	
	/**
	 * Writes each byte as two uppercase hex digits followed by a space, so {0x0A, (byte)0xFF}
	 * gives "0A FF ". An empty array gives an empty string.
	 */
	@SuppressLint("DefaultLocale") 
	public static String bytes2HexString(byte[] b) {  
	  String ret = "";  
	  for (int i = 0; i < b.length; i++) {  
	    String hex = Integer.toHexString(b[i] & 0xFF);  
	    if (hex.length() == 1) {  
	      hex = '0' + hex;  
	    }  
	    ret += hex.toUpperCase()+" ";  
	  }  
	  return ret;  
	} 
	
	/**
	 * Masks to the unsigned range 0 to 255, so (byte)0x94 gives 148.
	 */
	public static int byte2Int(byte value){
		return (value & 0x000000ff);
	}
	
	/**
	 * Gives no zero padding, so 0x05 gives "5" while 0x11 gives "11".
	 */
	public static String byte2String(byte b){
		return Integer.toHexString(b & 0xFF);
	}
	
	
	public static byte long2byte(long l){
		return (byte)(l&0x000000ffL);
	}
	
	/**
	 * Adds every byte as unsigned and keeps the low 8 bits. Callers run it while byte 19 is still
	 * zero, so only bytes 0 to 18 count.
	 */
	public static byte getCSUM(byte[] value){
		byte cs = 0;
		int sum = 0;
		for(int i=0;i<value.length;i++){
			int unsigned =(value[i]&0x000000ff);
			sum=sum+unsigned;
		}
		cs =(byte) (sum&0xff);
		return cs;
	}
	
	/**
	 * Sums every byte except the last and compares the low 8 bits with index 19. The array must
	 * have at least 20 bytes. Both sides are compared as signed bytes, so they match exactly when
	 * the bytes are equal.
	 */
	public static boolean  toCSUM(byte[] value){
		byte cs = 0;
		int sum = 0;
		for(int i=0;i<value.length-1;i++){
			int unsigned =(value[i]&0x000000ff);
			sum=sum+unsigned;
		}
		cs =(byte) (sum&0xff);
		if(value[19]-cs==0){
			return true;
		}else{
			return false;
		}
	}
	

	/**
	 * Returns null when the checksum fails or no function code matches. The code is compared as
	 * unpadded hex, so byte 1 = 0x21 gives "21".
	 */
	public static BaseEntity isBaseEntity(byte[] value){
		BaseEntity entity=null;
		if(toCSUM(value)){
			
			String function =Integer.toHexString(value[1] & 0xFF);
			
			//设备参数响应
			if("11".equals(function)){
				DeviceInfoRESentity de = new DeviceInfoRESentity(); 
				de.setValue(value);
				entity=de;
			
			//当前数据响应	
			}else if("21".equals(function)){
				CurrentDataRESentity ce = new CurrentDataRESentity();
				ce.setValue(value);
				entity=ce;
			
			//历史数据响应	
			}else if("31".equals(function)){
				HistoricalDataRESentity he = new HistoricalDataRESentity();
				he.setValue(value);
				entity=he;
			
			//语言响应	
			}else if("41".equals(function)){
				LanguageEntity le = new LanguageEntity();
				le.setValue(value);
				entity=le;
			
			//广播数据响应	
			}else if("42".equals(function)){
				BroadCastDataEntity be = new BroadCastDataEntity();
				be.setValue(value);
				entity=be;
				
			//DFU响应	
			}else if("51".equals(function)){
				DFURESentity be = new DFURESentity();
				be.setValue(value);
				entity=be;
				
			//固件升级响应	
			}else if("52".equals(function)){
				FirmwareRESentity be = new FirmwareRESentity();
				be.setValue(value);
				entity=be;
				
			//检测按键响应	
			}else if("61".equals(function)){
				KeyTestRESentity be = new KeyTestRESentity();
				be.setValue(value);
				entity=be;
			}
		}
		
		return entity;
		
	}
	
	/**
	 * Combines the four bytes most significant first, so 0x00, 0x01, 0x00, 0x02 gives 65538. The
	 * range is 0 to 4294967295.
	 */
	public static long byte2Long(byte thousand,byte hundred,byte ten,byte last){
		
		int i1=byte2Int(thousand);
		int i2=byte2Int(hundred);
		int i3=byte2Int(ten);
		int i4=byte2Int(last);
		
		
		long l1=(long)i1;
		long l2=(long)i2;
		long l3=(long)i3;
		long l4=(long)i4;
		
		long lg = l1*256*256*256+l2*256*256+l3*256+l4;
		return lg;
	}
	
	public static String long2String(long millis, SimpleDateFormat sdf){
		Date date = new Date(millis);
		return sdf.format(date);
	}
	
	/**
	 * Combines the bytes high first, so 0x01, 0x2C gives 300.
	 */
	public static int byte2int(byte h,byte l){
		
		return (byte2Int(h)*256+byte2Int(l));
	}
	
	
	/**
	 * 高字节在前
	 */
	public static List<Byte> long2ByteList(long millis){
		// Truncates milliseconds to whole seconds, so 1000000 ms gives 1000 s, which is 0x00 0x00
		// 0x03 0xE8. Each byte is logged as a signed decimal.
		long seconds = millis/1000;
		List<Byte> list = new ArrayList<Byte>();
		list.add(long2byte((seconds&0xff000000)>>24));
		list.add(long2byte((seconds&0x00ff0000)>>16));
		list.add(long2byte((seconds&0x0000ff00)>>8));
		list.add(long2byte((seconds&0x000000ff)));
		for(int i = 0; i<list.size(); i++){
			Log.e("long2ByteList", String.valueOf(list.get(i))+"");
		}
		return list;
	}
}
