/*
 * Turns Bluetooth packet entities into app objects and back: raw byte arrays or BaseEntity
 * responses become AirData, DeviceBlue or HistoryData values, and three timestamps become a
 * DeviceInfoREQentity request. Multi-byte fields are joined with BaseEntity helpers, high byte
 * first. Several methods touch shared state: outdoor PM2.5 is copied from CDApplication.userInfo's
 * AirData, device responses update userInfo's DeviceBlue in place, and history responses append to
 * the HistoryData singleton and insert into DBTool. The history list only shrinks through
 * clearHistoryList, so samples from earlier responses remain until it is called.
 */
package com.talvira.vehiclepurifier.entity;

import com.talvira.lib.CDApplication;
import com.talvira.lib.util.CDLogger;
import com.talvira.lib.util.db.DBTool;
import com.talvira.vehiclepurifier.tool.AppTool;
import com.ty.bluetoothlibrary.entity.BaseEntity;
import com.ty.bluetoothlibrary.entity.BroadCastDataEntity;
import com.ty.bluetoothlibrary.entity.CurrentDataRESentity;
import com.ty.bluetoothlibrary.entity.DeviceInfoREQentity;
import com.ty.bluetoothlibrary.entity.DeviceInfoRESentity;
import com.ty.bluetoothlibrary.entity.GuanZhuAirDataEntity;
import com.ty.bluetoothlibrary.entity.HistoricalDataRESentity;
import com.ty.bluetoothlibrary.entity.InitiativeEntity;
import com.ty.bluetoothlibrary.entity.KeyTestRESentity;

import java.util.List;

@SuppressWarnings({ "deprecation", "unused" })
public class ParserEntity {
	// Decodes a broadcast packet. Indoor PM2.5 is the high byte times 256 plus the low byte, so
	// 0x01 and 0x2C give 256 + 44 = 300. Outdoor PM2.5 is not read from the packet but copied from
	// userInfo's current AirData, so userInfo and that AirData must be set first.
	public static AirData parserBC(byte[] by) {
		BroadCastDataEntity broadCastDataEntity = new BroadCastDataEntity();
		broadCastDataEntity.setValue(by);
		AirData airData = new AirData();
		airData.setPM25in(BaseEntity.byte2Int(broadCastDataEntity.Pm25H) * 256
				+ BaseEntity.byte2Int(broadCastDataEntity.Pm25L));
		airData.setPressure(BaseEntity.byte2Int(broadCastDataEntity.Fun));
		airData.setWinSpeed(BaseEntity.byte2Int(broadCastDataEntity.FunL));
		airData.setDateTime(BaseEntity.byte2Long(
				broadCastDataEntity.RTC_thousand,
				broadCastDataEntity.RTC_hundred, broadCastDataEntity.RTC_ten,
				broadCastDataEntity.RTC_last));
		airData.setPM25out(CDApplication.userInfo.getAirData().getPM25out());
		airData.setPower(BaseEntity.byte2Int(broadCastDataEntity.Power));
		airData.setEVENT(BaseEntity.byte2Int(broadCastDataEntity.EVENT));
		airData.setFlag(false);

		return airData;

	}

	/************************
	 * 设备控制
	 ************************/
	public static DeviceInfoREQentity parserDeviceInfoREQ(long nowDate,
			long activateDate, long overDate) {
		// long2ByteList splits each timestamp into four bytes. List positions 0 to 3 fill the
		// thousand, hundred, ten and last fields, the same order byte2Long takes them when
		// decoding. Each list must hold at least four entries or get throws.
		DeviceInfoREQentity deviceInfoREQentity = new DeviceInfoREQentity();
		List<Byte> nowlist = BaseEntity.long2ByteList(nowDate);
		deviceInfoREQentity.RTC_thousand = nowlist.get(0);
		deviceInfoREQentity.RTC_hundred = nowlist.get(1);
		deviceInfoREQentity.RTC_ten = nowlist.get(2);
		deviceInfoREQentity.RTC_last = nowlist.get(3);

		List<Byte> aclist = BaseEntity.long2ByteList(activateDate);
		deviceInfoREQentity.STRTM_thousand = aclist.get(0);
		deviceInfoREQentity.STRTM_hundred = aclist.get(1);
		deviceInfoREQentity.STRTM_ten = aclist.get(2);
		deviceInfoREQentity.STRTM_last = aclist.get(3);

		List<Byte> ovlist = BaseEntity.long2ByteList(overDate);
		deviceInfoREQentity.LEVTM_thousand = ovlist.get(0);
		deviceInfoREQentity.LEVTM_hundred = ovlist.get(1);
		deviceInfoREQentity.LEVTM_ten = ovlist.get(2);
		deviceInfoREQentity.LEVTM_last = ovlist.get(3);
		return deviceInfoREQentity;
	}

	// The cast throws ClassCastException for any other BaseEntity subtype. It updates the
	// DeviceBlue held by userInfo in place and stores it back, so the returned object is that
	// shared instance.
	public static DeviceBlue parserDeviceInfoRES(BaseEntity deviceInfoRESentity) {
		DeviceInfoRESentity deviceInfoRESentitytemp = (DeviceInfoRESentity) deviceInfoRESentity;
		DeviceBlue deviceBlue = CDApplication.userInfo.getMyDevice();
		deviceBlue.setDeviceCode(BaseEntity
				.byte2String(deviceInfoRESentitytemp.Version));
		deviceBlue.setVersionCode(BaseEntity
				.byte2String(deviceInfoRESentitytemp.HVersion));
		deviceBlue.setDevicePower(BaseEntity
				.byte2Int(deviceInfoRESentitytemp.Power));
		// Only a Check value of 1 enables checking; every other value, including 0, clears it.
		int ck = BaseEntity.byte2Int(deviceInfoRESentitytemp.Check);
		if (ck == 1) {
			deviceBlue.setCanChecked(true);
		} else {
			deviceBlue.setCanChecked(false);
		}
		deviceBlue.setFiltm(BaseEntity.byte2Long(
				deviceInfoRESentitytemp.FILTM_thousand,
				deviceInfoRESentitytemp.FILTM_hundred,
				deviceInfoRESentitytemp.FILTM_ten,
				deviceInfoRESentitytemp.FILTM_last));
		deviceBlue
				.setsQuality(BaseEntity.byte2Int(deviceInfoRESentitytemp.Qul));
		deviceBlue.setPressure(BaseEntity
				.byte2Int(deviceInfoRESentitytemp.Fun));
		// Two-byte counts are joined from their high and low bytes with byte2int, not byte2Int.
		deviceBlue.setHistorycount(BaseEntity.byte2int(
				deviceInfoRESentitytemp.DataCounH,
				deviceInfoRESentitytemp.DataCounL));
		deviceBlue.setLeaveLife(BaseEntity.byte2int(
				deviceInfoRESentitytemp.LeaveLifeH,
				deviceInfoRESentitytemp.LeaveLifeL));
		// Stamps the sync with the phone's clock, not the device RTC.
		deviceBlue.setSynchroDate(System.currentTimeMillis());
		CDApplication.userInfo.setMyDevice(deviceBlue);
		return deviceBlue;
	}

	// Writes the key test's quality and result straight into userInfo's device and returns
	// nothing. Code 1 sets result true; any other value sets it false.
	public static void parserKeyTest(BaseEntity keytestRESentity) {
		KeyTestRESentity keytestRESentitytemp = (KeyTestRESentity) keytestRESentity;
		CDApplication.userInfo.getMyDevice().setsQuality(
				BaseEntity.byte2Int(keytestRESentitytemp.QUL));
		if (BaseEntity.byte2Int(keytestRESentitytemp.Code) == 1) {
			CDApplication.userInfo.getMyDevice().setResult(true);
		} else {
			CDApplication.userInfo.getMyDevice().setResult(false);
		}

	}

	/********************** 数据 *******************************/

	public static AirData parserCurrentDataRES(BaseEntity currentDataRESentity) {
		// Same PM2.5 arithmetic as parserBC, but outdoor PM2.5 and EVENT are not set here. The RTC
		// value is stored unscaled, unlike history samples.
		CurrentDataRESentity currentDataRESentitytemp = (CurrentDataRESentity) currentDataRESentity;
		AirData airData = new AirData();
		airData.setPM25in(BaseEntity.byte2int(
				currentDataRESentitytemp.Pm25H,
				currentDataRESentitytemp.Pm25L));
		airData.setPower(BaseEntity.byte2Int(currentDataRESentitytemp.Power));
		airData.setFlag(false);
		airData.setDateTime(BaseEntity.byte2Long(
				currentDataRESentitytemp.RTC_thousand,
				currentDataRESentitytemp.RTC_hundred,
				currentDataRESentitytemp.RTC_ten,
				currentDataRESentitytemp.RTC_last));
		airData.setPressure(BaseEntity.byte2Int(currentDataRESentitytemp.FunV));
		airData.setWinSpeed(BaseEntity.byte2Int(currentDataRESentitytemp.FunL));
		return airData;

	}

	// Each history response carries two samples, fields suffixed 1 and 2, decoded the same way.
	// Count and Index overwrite the singleton's previous values on every call.
	public static HistoryData parserHistoryDataRES(
			BaseEntity historicalDataRESentity) {
		HistoricalDataRESentity historicalDataRESentitytemp = (HistoricalDataRESentity) historicalDataRESentity;
		HistoryData historyData = HistoryData.getInstance();
		historyData.setCount(BaseEntity.byte2int(
				historicalDataRESentitytemp.CountH,
				historicalDataRESentitytemp.CountL));
		historyData.setIndex(BaseEntity
				.byte2Int(historicalDataRESentitytemp.Index));
		AirData airData = new AirData();
		airData.setPM25out(CDApplication.userInfo.getAirData().getPM25out());
		airData.setWinSpeed(BaseEntity
				.byte2Int(historicalDataRESentitytemp.WindSpeed1));
		airData.setPM25in(BaseEntity.byte2int(
				historicalDataRESentitytemp.Pm25H1,
				historicalDataRESentitytemp.Pm25L1));
		airData.setFlag(false);
		// The RTC value is multiplied by 1000 before it is stored; the log below divides it back
		// before formatting.
		airData.setDateTime(BaseEntity.byte2Long(
				historicalDataRESentitytemp.RTC1_thousand,
				historicalDataRESentitytemp.RTC1_hundred,
				historicalDataRESentitytemp.RTC1_ten,
				historicalDataRESentitytemp.RTC1_last) * 1000);
		CDLogger.e("历史空气数据时间A：",
				AppTool.Formattime(airData.getDateTime() / 1000) + "");
		// Samples whose PM2.5 reads 0 or 0xffff (65535) are dropped and reach neither the list nor
		// the database. A kept sample is appended and inserted with device id, time, indoor and
		// outdoor PM2.5, a fixed 0 and wind speed.
		if (airData.getPM25in() == 0 || airData.getPM25in() == 0xffff) {
		} else {
			historyData.addList(airData);
			DBTool.getInstance().InsertAirData(
					CDApplication.userInfo.getMyDevice().getDeviceId(),
					airData.getDateTime(), airData.getPM25in(),
					airData.getPM25out(), 0, airData.getWinSpeed());
		}

		AirData airData1 = new AirData();
		airData1.setPM25out(CDApplication.userInfo.getAirData().getPM25out());
		airData1.setWinSpeed(BaseEntity
				.byte2Int(historicalDataRESentitytemp.WindSpeed2));
		airData1.setPM25in(BaseEntity.byte2int(
				historicalDataRESentitytemp.Pm25H2,
				historicalDataRESentitytemp.Pm25L2));
		airData1.setFlag(false);
		airData1.setDateTime(BaseEntity.byte2Long(
				historicalDataRESentitytemp.RTC2_thousand,
				historicalDataRESentitytemp.RTC2_hundred,
				historicalDataRESentitytemp.RTC2_ten,
				historicalDataRESentitytemp.RTC2_last) * 1000);
		if (airData1.getPM25in() == 0 || airData1.getPM25in() == 0xffff) {
		} else {
			// Unlike the first sample, which is logged before filtering, the second is logged only
			// after it passes the filter.
			CDLogger.e("历史空气数据时间B：",
					AppTool.Formattime(airData1.getDateTime() / 1000) + "");
			historyData.addList(airData1);
			DBTool.getInstance().InsertAirData(
					CDApplication.userInfo.getMyDevice().getDeviceId(),
					airData1.getDateTime(), airData1.getPM25in(),
					airData1.getPM25out(), 0, airData1.getWinSpeed());
		}

		// Returns the shared singleton, so callers see every sample kept since the last
		// clearHistoryList.
		return historyData;

	}

	// True once the latest history response's Index is 1 or lower.
	public static boolean isLastHistory() {
		return HistoryData.getInstance().isLast();
	}

	public static void clearHistoryList() {
		HistoryData.getInstance().removeAll();
	}

	// Decodes an InitiativeEntity like parserBC, except that pressure and time are set to 0 rather
	// than read from the packet.
	public static AirData ParserSearchValue(byte[] by) {
		InitiativeEntity initiativeEntity = new InitiativeEntity();
		initiativeEntity.setValue(by);
		AirData airData = new AirData();
		airData.setPM25in(BaseEntity.byte2Int(initiativeEntity.Pm25H) * 256
				+ BaseEntity.byte2Int(initiativeEntity.Pm25L));
		airData.setPressure(0);
		airData.setWinSpeed(BaseEntity.byte2Int(initiativeEntity.FunL));
		airData.setDateTime(0);
		airData.setPM25out(CDApplication.userInfo.getAirData().getPM25out());
		airData.setPower(BaseEntity.byte2Int(initiativeEntity.Power));
		airData.setEVENT(BaseEntity.byte2Int(initiativeEntity.EVENT));
		airData.setFlag(false);

		return airData;

	}
	

	// Same decoding as ParserSearchValue, using GuanZhuAirDataEntity's fields.
	public static AirData ParserGuanZhuValue(byte[] by) {
		GuanZhuAirDataEntity guanZhuAirDataEntity = new GuanZhuAirDataEntity();
		guanZhuAirDataEntity.setValue(by);
		AirData airData = new AirData();
		airData.setPM25in(BaseEntity.byte2Int(guanZhuAirDataEntity.Pm25H) * 256
				+ BaseEntity.byte2Int(guanZhuAirDataEntity.Pm25L));
		airData.setPressure(0);
		airData.setWinSpeed(BaseEntity.byte2Int(guanZhuAirDataEntity.FunL));
		airData.setDateTime(0);
		airData.setPM25out(CDApplication.userInfo.getAirData().getPM25out());
		airData.setPower(BaseEntity.byte2Int(guanZhuAirDataEntity.Power));
		airData.setEVENT(BaseEntity.byte2Int(guanZhuAirDataEntity.EVENT));
		airData.setFlag(false);

		return airData;

	}

}
