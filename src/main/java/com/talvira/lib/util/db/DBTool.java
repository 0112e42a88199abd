/*
 * Keeps a local store of a user's purifier devices and each device's timestamped air readings,
 * reached through one shared DBTool whose methods build SQL against the devices and airdata tables
 * and run it through the application's DBUtil. Read methods turn each row map into a DeviceBlue or
 * AirData by parsing the column's string form. Device rows carry a flag: the long Insert writes 1,
 * the short Insert writes 2, and DeleteMoreData removes the flag-1 rows (with their readings) and
 * resets the rest to 1. Readings are inserted with flag 0, later set to 1, and only flag-1
 * readings are removed by the bulk deletes.
 */
package com.talvira.lib.util.db;

import android.content.ContentValues;

import com.talvira.lib.CDApplication;
import com.talvira.lib.util.CDLogger;
import com.talvira.vehiclepurifier.entity.AirData;
import com.talvira.vehiclepurifier.entity.DeviceBlue;
import com.talvira.vehiclepurifier.tool.AppTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 数据库操作类
 */
public class DBTool {
	/**
	 * Lazily created shared instance handed out by getInstance.
	 */
	private static DBTool dbTool = null;
	/**
	 * Captured once from CDApplication.dbUtil in the constructor, so CDApplication.dbUtil must
	 * already be set when the first instance is built, and a later reassignment is not seen here.
	 */
	private DBUtil dbUtil;
	public DBTool(){
		dbUtil= CDApplication.dbUtil;
	}
	/**
	 * Double-checked creation: the unlocked null test skips the lock once the instance exists, and
	 * the second test inside the lock stops two threads that both saw null from each building one.
	 */
	public static DBTool getInstance(){
		if(dbTool==null){
			synchronized (DBTool.class) {
				if (dbTool == null) {
					dbTool = new DBTool();
				}
			}
		}
		return  dbTool;
	}
	/**
	 * 查询一个用户下的所有设备
	 */
	public List<DeviceBlue> searchDevices(int userId){
		List<Map<String, Object>> data=new ArrayList<Map<String,Object>>();
		List<DeviceBlue> dlist=new ArrayList<DeviceBlue>();
		StringBuffer buffer=new StringBuffer();
		buffer.append("select * from devices where userId=");
		buffer.append(userId);
		data=dbUtil.query(buffer.toString());
		// Each column is read through toString and parsed, so a missing or null column throws
		// NullPointerException and a non-numeric value throws NumberFormatException. No rows gives
		// an empty list.
		for(Map<String,Object> map :data){
			DeviceBlue blue=new DeviceBlue();
			blue.setDeviceId(Integer.parseInt(map.get("deviceId").toString()));
			blue.setDeviceAlias(map.get("deviceAlias").toString());
			blue.setdeviceMac(map.get("deviceMac").toString());
			blue.setCustOverDate(Long.parseLong(map.get("custOverDate").toString()));
			blue.setVersionCode(map.get("versionCode").toString());
			blue.setFiltm(Long.parseLong(map.get("filtm").toString()));
			blue.setsQuality(Integer.parseInt(map.get("sQuality").toString()));
			blue.setDevicePower(Integer.parseInt(map.get("devicePower").toString()));
			blue.setSynchroDate(Long.parseLong(map.get("synchroDate").toString()));
			// Set to true on every device read back from this table.
			blue.setBone(true);
			dlist.add(blue);
		}
		return dlist;
	}
	/**
	 * 查询一个用户下的所有设备的ID
	 */
	public List<Integer> SearchDeviceId(int userId){
		List<Map<String, Object>> data=new ArrayList<Map<String,Object>>();
		List<Integer> id_list=new ArrayList<Integer>();
		StringBuffer buffer=new StringBuffer();
		buffer.append("select deviceId from devices where userId=");
		buffer.append(userId);
		data=dbUtil.query(buffer.toString());
		for(Map<String,Object> map :data){
			// Ids come back in the order the query returns them. No rows gives an empty list.
			id_list.add(Integer.parseInt(map.get("deviceId").toString()));
		}
		return id_list;
	}
	/**
	 * 插入数据，按设备ID和用户ID查询，是否存在，存在更新，不存在插入
	 */
	public void Insert(int userId,int deviceId,String deviceMac,String deviceAlias,long custOverDate,String versionCode,long filtm,int sQuality,int devicePower,long synchroDate){
		List<Map<String, Object>> data=new ArrayList<Map<String,Object>>();
		StringBuffer buffer=new StringBuffer();
		buffer.append("select userId from devices where deviceId=");
		buffer.append(deviceId);
		buffer.append(" and userId =");
		buffer.append(userId);
		// Any row for this deviceId and userId pair picks the update branch, and the pair decides
		// which row is overwritten.
		data=dbUtil.query(buffer.toString());
		if(data.size()>0){
			StringBuffer sql=new StringBuffer();
			sql.append("update devices set deviceAlias=?");
			sql.append(", deviceMac=?");
			// custOverDate is written as a quoted literal, while filtm, sQuality, devicePower and
			// synchroDate go in as bare numbers.
			sql.append(", custOverDate='");
			sql.append(custOverDate);
			sql.append("', versionCode=?");
			sql.append(", filtm=");
			sql.append(filtm);
			sql.append(", sQuality=");
			sql.append(sQuality);
			sql.append(", devicePower=");
			sql.append(devicePower);
			sql.append(", synchroDate=");
			sql.append(synchroDate);
			sql.append(", flag=1");
			sql.append(" where deviceId=");
			sql.append(deviceId);
			sql.append(" and userId=");
			sql.append(userId);
			// 文本字段用参数绑定，避免引号等字符破坏SQL
			dbUtil.getwDatabase().execSQL(sql.toString(), new Object[]{String.valueOf(deviceAlias), String.valueOf(deviceMac), String.valueOf(versionCode)});
		}else{
			ContentValues values=new ContentValues();
			values.put("userId", userId);
			values.put("deviceId", deviceId);
			values.put("deviceAlias",deviceAlias);
			values.put("deviceMac", deviceMac);
			values.put("custOverDate", custOverDate);
			values.put("versionCode", versionCode);
			values.put("filtm", filtm);
			values.put("sQuality", sQuality);
			values.put("devicePower", devicePower);
			values.put("synchroDate", synchroDate);
			values.put("flag", 1);
	        dbUtil.getwDatabase().insert("devices", null, values);
		}
	}
	/**
	 * 插入数据，按设备ID和用户ID查询，是否存在，存在更新，不存在插入，Flag为2
	 */
	public void Insert(int userId,int deviceId,String deviceMac,String deviceAlias,long synchroDate){
		List<Map<String, Object>> data=new ArrayList<Map<String,Object>>();
		StringBuffer buffer=new StringBuffer();
		buffer.append("select deviceAlias from devices where deviceId=");
		buffer.append(deviceId);
		buffer.append(" and userId =");
		buffer.append(userId);
		// Same exists-then-update-or-insert check as the long Insert, but only alias, MAC and
		// synchroDate change on update and the flag becomes 2.
		data=dbUtil.query(buffer.toString());
		if(data.size()>0){
			StringBuffer sql=new StringBuffer();
			sql.append("update devices set deviceAlias=?");
			sql.append(", deviceMac=?");
			sql.append(", synchroDate=");
			sql.append(synchroDate);
			sql.append(", flag=2");
			sql.append(" where deviceId=");
			sql.append(deviceId);
			sql.append(" and userId=");
			sql.append(userId);
			// 文本字段用参数绑定，避免引号等字符破坏SQL
			dbUtil.getwDatabase().execSQL(sql.toString(), new Object[]{String.valueOf(deviceAlias), String.valueOf(deviceMac)});
		}else{
			ContentValues values=new ContentValues();
			values.put("userId", userId);
			values.put("deviceId", deviceId);
			values.put("deviceAlias",deviceAlias);
			values.put("deviceMac", deviceMac);
			// A newly seen device gets zero for its numeric fields and an empty versionCode until
			// the long Insert fills them.
			values.put("custOverDate", 0);
			values.put("versionCode", "");
			values.put("filtm", 0);
			values.put("sQuality", 0);
			values.put("devicePower", 0);
			values.put("flag", 2);
			values.put("synchroDate", synchroDate);
	        dbUtil.getwDatabase().insert("devices", null, values);
		}
	}
	/**
	 * 删除Flag为1的多余设备及其airdata，再把该用户所有设备的Flag更新为1
	 */
	public void DeleteMoreData(int userId){
			List<Map<String, Object>> data=new ArrayList<Map<String,Object>>();
			StringBuffer buffer=new StringBuffer();
			buffer.append("select deviceId from devices where userId=");
			buffer.append(userId);
			buffer.append(" and flag=1");
			// Collects the flag-1 devices first so their readings can be removed before the device
			// rows themselves go.
			data=dbUtil.query(buffer.toString());
			for(int i=0;i<data.size();i++){
				StringBuffer data_delete_buffer=new StringBuffer();
				data_delete_buffer.append("delete from airdata where deviceId=");
				// The airdata delete filters on deviceId alone, so readings stored under that
				// device id are removed for every user.
				data_delete_buffer.append(Integer.parseInt(data.get(i).get("deviceId").toString()));
				dbUtil.execute(data_delete_buffer.toString());
			}
			StringBuffer bf=new StringBuffer();
			bf.append("delete from devices where flag=1 and userId=");
			bf.append(userId);
			dbUtil.execute(bf.toString());
			
			StringBuffer sql=new StringBuffer();
			sql.append("update devices set flag=1 where userId=");
			sql.append(userId);
			// Runs after the delete, so every device left for the user, including the flag-2 rows
			// written by the short Insert, starts at flag 1 for the next round.
			dbUtil.execute(sql.toString());
	}
	/**
	 * 删除设备
	 */
	public void DeleteDevice(int deviceId,int userId){
		StringBuffer buffer=new StringBuffer();
		buffer.append("delete from devices where deviceId=");
		buffer.append(deviceId);
		buffer.append(" and userId=");
		buffer.append(userId);
		// Removes only the device row. Its readings stay until DeleteAirData is called for the
		// same id.
		dbUtil.execute(buffer.toString());
	}
	/**
	 * 查询airdata
	 */
	public List<AirData> SearchAirData(int deviceId){
		List<Map<String, Object>> data=new ArrayList<Map<String,Object>>();
		List<AirData> alist=new ArrayList<AirData>();
		StringBuffer buffer=new StringBuffer();
		buffer.append("select * from airdata where deviceId=");
		buffer.append(deviceId);
		data=dbUtil.query(buffer.toString());
		// Rows come back in query order with no sorting. The stored flag value 1 maps to true and
		// any other value maps to false.
		for(Map<String,Object> map :data){
			AirData airData=new AirData();
			// Logs each row's raw dateTime before parsing it.
			CDLogger.i("搜索历史空气数据AirData",map.get("dateTime").toString());
			airData.setDateTime(Long.parseLong(map.get("dateTime").toString()));
			airData.setPM25in(Integer.parseInt(map.get("PM25in").toString()));
			airData.setPM25out(Integer.parseInt(map.get("PM25out").toString()));
			airData.setPressure(Integer.parseInt(map.get("pressure").toString()));
			airData.setWinSpeed(Integer.parseInt(map.get("winSpeed").toString()));
			if(Integer.parseInt(map.get("flag").toString())==1){
				airData.setFlag(true);
			}else{
				airData.setFlag(false);
			}
			alist.add(airData);
		}
		return alist;
	}
	/**
	 * 查询时间段内是否已有该设备的数据
	 */
	public boolean isContainCount(int deviceId,long startTime,long endTime){
		List<Map<String, Object>> data=new ArrayList<Map<String,Object>>();
		StringBuffer buffer=new StringBuffer();
		buffer.append("select * from airdata where deviceId=");
		buffer.append(deviceId);
		// The window excludes startTime and includes endTime. For start 1000 and end 2000, a
		// reading at 2000 counts and one at 1000 does not.
		buffer.append(" and dateTime>");
		buffer.append(startTime);
		buffer.append(" and dateTime<=");
		buffer.append(endTime);
		data=dbUtil.query(buffer.toString());
		// Returns true on the first matching row count above zero. It builds the same query as
		// SearchTodayData but keeps no rows.
		if(data.size()>0){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * 查询时间段内的数据
	 */
	public List<AirData> SearchTodayData(int deviceId,long startTime,long endTime){
			List<Map<String, Object>> data=new ArrayList<Map<String,Object>>();
			List<AirData> alist=new ArrayList<AirData>();
			StringBuffer buffer=new StringBuffer();
			buffer.append("select * from airdata where deviceId=");
			buffer.append(deviceId);
			// Uses the same half-open window as isContainCount, so the two methods agree on which
			// readings fall inside a period.
			buffer.append(" and dateTime>");
			buffer.append(startTime);
			buffer.append(" and dateTime<=");
			buffer.append(endTime);
			data=dbUtil.query(buffer.toString());
			for(Map<String,Object> map :data){
				AirData airData=new AirData();
				airData.setDateTime(Long.parseLong(map.get("dateTime").toString()));
				airData.setPM25in(Integer.parseInt(map.get("PM25in").toString()));
				airData.setPM25out(Integer.parseInt(map.get("PM25out").toString()));
				airData.setPressure(Integer.parseInt(map.get("pressure").toString()));
				airData.setWinSpeed(Integer.parseInt(map.get("winSpeed").toString()));
				// Converts the flag column to a boolean in the same way as SearchAirData.
				if(Integer.parseInt(map.get("flag").toString())==1){
					airData.setFlag(true);
				}else{
					airData.setFlag(false);
				}
				alist.add(airData);
			}
			return alist;
	}
	
	/**
	 * 插入airdata，该设备同一时间的数据已存在时不插入
	 */
	public void InsertAirData(int deviceId,long dateTime,int PM25in,int PM25out,int pressure,int winSpeed){
		List<Map<String, Object>> data=new ArrayList<Map<String,Object>>();
		// dateTime is divided by 1000 before it is formatted for the log, and the stored value
		// keeps the full number.
		CDLogger.i("插入历史空气数据AirData",AppTool.Formattime(dateTime/1000)+"");
		StringBuffer buffer=new StringBuffer();
		buffer.append("select deviceId from airdata where dateTime=");
		buffer.append(dateTime);
		buffer.append(" and deviceId=?");
		// The deviceId is bound as a string argument to the ? placeholder. Together with dateTime
		// it forms the duplicate check, so a second reading for the same device and time is
		// dropped without an error.
		data=dbUtil.query(buffer.toString(), String.valueOf(deviceId));
		if(data.size()==0){
			ContentValues values = new ContentValues();
			values.put("deviceId", deviceId);
			values.put("dateTime", dateTime);
			values.put("PM25in", PM25in);
			values.put("PM25out", PM25out);
			values.put("pressure", pressure);
			values.put("winSpeed", winSpeed);
			// New readings start at flag 0, so none of the flag-1 deletes touch them until
			// UpDataAirDataFlag has run on them.
			values.put("flag", 0);
			dbUtil.getwDatabase().insert("airdata", null, values);
		}
	}
	/**
	 * 查询now当前的数据
	 */
	public void Searchnowdata(long dateTime){
			// Matches dateTime across every device and only logs each row map. Nothing is returned
			// or changed.
			List<Map<String, Object>> data=new ArrayList<Map<String,Object>>();
			StringBuffer buffer=new StringBuffer();
			buffer.append("select * from airdata where dateTime=");
			buffer.append(dateTime);
			data=dbUtil.query(buffer.toString());
			for(int i=0;i<data.size();i++){
				CDLogger.i("查询now当前的数据",data.get(i).toString());
			}
	}
	
	/**
	 * 更新flag
	 */
	public void UpDataAirDataFlag(int deviceId,long dateTime){
		StringBuffer sql=new StringBuffer();
		sql.append("update airdata set flag=1 where deviceId=");
		sql.append(deviceId);
		sql.append(" and dateTime=");
		sql.append(dateTime);
		// Marks one reading, chosen by device and exact time, as flag 1 so that
		// DeleteAirDataByFlag or DeleteByNoToday can later remove it.
		dbUtil.execute(sql.toString());
	}
	/**
	 * 删除flag为1的所有数据
	 */
	public void DeleteAirDataByFlag(){
		// Clears every flag-1 reading for all devices at once. Readings still at flag 0 are kept.
		dbUtil.execute("delete from airdata where flag=1");
	}
	/**
	 * 把设备所有airdata的flag更新为1
	 */
	public void UpDataAirDataFlag(int deviceId){
		StringBuffer sql=new StringBuffer();
		sql.append("update airdata set flag=1 where deviceId=");
		sql.append(deviceId);
		// Marks all of one device's readings, whatever their time, so the flag-1 deletes will
		// include them.
		dbUtil.execute(sql.toString());
	}
	/**
	 * 删除时间早于dayTime且flag为1的数据
	 */
	public void DeleteByNoToday(long dayTime){
		StringBuffer sql=new StringBuffer();
		// The comparison is strict: a reading whose dateTime equals dayTime is kept, and readings
		// still at flag 0 are never deleted here.
		sql.append("delete from airdata where flag=1 and dateTime<");
		sql.append(dayTime);
		dbUtil.execute(sql.toString());
		
	}
	/**
	 * 删除airdata
	 */
	public void DeleteAirData(int deviceId){
		StringBuffer buffer=new StringBuffer();
		buffer.append("delete from airdata where deviceId=");
		buffer.append(deviceId);
		// Removes every reading for the device regardless of flag. It leaves the devices row in
		// place.
		dbUtil.execute(buffer.toString());
	}
	

}
