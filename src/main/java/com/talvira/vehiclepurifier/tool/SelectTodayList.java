package com.talvira.vehiclepurifier.tool;

import com.talvira.lib.util.db.DBTool;
import com.talvira.vehiclepurifier.entity.AirData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Today's stored readings of a device for the day charts. The day has 48 half-hour slots
 * (slot = hour*2, plus 1 from minute 30). Inside a slot a reading goes under the key
 * getTime*2 (seconds 0-29, getMTime 1) or getTime*2+1 (seconds 30-59, getMTime 2), so one
 * slot has the keys "0".."59", one per 30 seconds.
 */
public class SelectTodayList {

	/** Today's slots that hold readings of the device, in ascending order (a mutable list). */
	public static List<Integer> selectList(int deviceId) {
		List<Integer> slots = new ArrayList<Integer>();
		for (int slot = 0; slot < 48; slot++) {
			// DBTool windows are (start, end]; shifting both ends by 1 ms makes them [start, end).
			if (DBTool.getInstance().isContainCount(deviceId, slotStart(slot) - 1,
					slotStart(slot + 1) - 1)) {
				slots.add(slot);
			}
		}
		return slots;
	}

	/**
	 * The readings of one slot today as [indoor, outdoor] maps of key -> PM2.5 value. When two
	 * readings share a key the later one wins; outdoor values of 0 (none known) are left out.
	 */
	public static List<Map<String, String>> selectDatas(int deviceId, int slot) {
		Map<String, String> indoor = new HashMap<String, String>();
		Map<String, String> outdoor = new HashMap<String, String>();
		List<AirData> list = DBTool.getInstance().SearchTodayData(deviceId, slotStart(slot) - 1,
				slotStart(slot + 1) - 1);
		Collections.sort(list, new Comparator<AirData>() {
			@Override
			public int compare(AirData a, AirData b) {
				return a.getDateTime() < b.getDateTime() ? -1
						: (a.getDateTime() == b.getDateTime() ? 0 : 1);
			}
		});
		for (AirData airData : list) {
			int mtime = getMTime(airData.getDateTime());
			if (mtime == -1) {
				continue;
			}
			String key = getTime(airData.getDateTime()) * 2 + (mtime == 2 ? 1 : 0) + "";
			indoor.put(key, airData.getPM25in() + "");
			if (airData.getPM25out() > 0) {
				outdoor.put(key, airData.getPM25out() + "");
			}
		}
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		result.add(indoor);
		result.add(outdoor);
		return result;
	}

	/** 1 for the first half of the reading's minute, 2 for the second, -1 if it is not from today. */
	public static int getMTime(long dateTime) {
		if (dateTime < getStartTime() || dateTime >= slotStart(48)) {
			return -1;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateTime);
		return cal.get(Calendar.SECOND) < 30 ? 1 : 2;
	}

	/** The reading's minute inside its half hour, 0..29. */
	public static int getTime(long dateTime) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateTime);
		return cal.get(Calendar.MINUTE) % 30;
	}

	/** Today 00:00 local time, in ms. */
	public static long getStartTime() {
		return slotStart(0);
	}

	/** Start of today's slot in ms; slot 48 is tomorrow 00:00. */
	private static long slotStart(int slot) {
		Calendar cal = Calendar.getInstance();
		// Set as wall-clock time (hour 24 rolls over), so slots stay on the clock on DST days.
		cal.set(Calendar.HOUR_OF_DAY, slot / 2);
		cal.set(Calendar.MINUTE, slot % 2 * 30);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
}
