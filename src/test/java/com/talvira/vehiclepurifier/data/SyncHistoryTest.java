package com.talvira.vehiclepurifier.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvira.lib.CDApplication;
import com.talvira.lib.util.db.DBTool;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.activity.MainActivity;
import com.talvira.vehiclepurifier.entity.AirData;
import com.talvira.vehiclepurifier.service.BluetoothService;
import com.talvira.vehiclepurifier.tool.SelectTodayList;

import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Syncing the purifier's stored readings from its row in my purifiers, and uploading them.
 */
public class SyncHistoryTest extends PurifierDataTestCase {

	/** Today's midnight in Unix seconds. */
	private static long midnight() {
		return SelectTodayList.getStartTime() / 1000;
	}

	/** The readings kept on the phone, oldest first: seconds after midnight=pm2.5, and " up" once uploaded. */
	private static List<String> kept(int deviceId) {
		List<AirData> rows = DBTool.getInstance().SearchAirData(deviceId);
		rows.sort(Comparator.comparingLong(AirData::getDateTime));
		List<String> kept = new ArrayList<String>();
		for (AirData a : rows) {
			kept.add((a.getDateTime() / 1000 - midnight()) + "=" + a.getPM25in() + (a.isFlag() ? " up" : ""));
		}
		return kept;
	}

	private void tapRefresh() {
		rows.getChildAt(0).findViewById(R.id.listview_item_syn).performClick();
	}

	/** Waits, up to 20 s, for the list to say the sync is over. */
	private static long awaitSyncDone() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!"同步完成".equals(ShadowToast.getTextOfLatestToast())) {
			assertTrue("no end of sync", System.currentTimeMillis() < end);
			waitUntil(() -> true);
		}
		return System.currentTimeMillis();
	}

	@Test
	public void historyIsStoredUploadedAndOnlyTodayKept() throws Exception {
		MainActivity main = linkedHome();
		long day = midnight();
		long[][] history = { { day - 3600, 60, 2 }, { day + 60, 35, 3 }, { day + 120, 45, 3 }, { day + 120, 45, 3 },
				{ day + 180, 55, 4 }, { day + 240, 50, 4 }, { day + 300, 40, 4 } };
		for (long[] h : history) {
			purifier.history.add(h);
		}
		wifi(true);
		myDevices(main, 1);
		tapRefresh();
		assertEquals(BluetoothService.synchronous, BluetoothService.state);
		awaitSyncDone();

		assertTrue(purifier.history.isEmpty());
		assertEquals("[60=35 up, 120=45 up, 180=55 up, 240=50 up, 300=40 up]", kept(deviceId).toString());
		JSONArray month = post("environ/pm", member() + "&device_id=" + deviceId + "&data_num="
				+ (Calendar.getInstance().get(Calendar.MONTH) + 1)).getJSONObject("data").getJSONArray("in");
		JSONObject today = month.getJSONObject(month.length() - 1);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), today.getString("createtime"));
		assertEquals("55.00", today.getString("max_pm"));
		assertEquals("35.00", today.getString("min_pm"));
		assertFalse(CDApplication.userInfo.getMyDevice().isSysno);
		assertTrue(BluetoothService.isCan);
	}

	@Test
	public void syncIsRefusedOffWifiAndWhileBluetoothIsBusy() throws Exception {
		MainActivity main = home(MAC); // the service starts by looking for the member's purifier
		wifi(false);
		myDevices(main, 1);
		tapRefresh();
		assertEquals("请开启WiFi网络", ShadowToast.getTextOfLatestToast());
		wifi(true);
		assertFalse(BluetoothService.isCan);
		tapRefresh();
		assertEquals("蓝牙正在其他操作，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertEquals(BluetoothService.automaticLink, BluetoothService.state);
	}

	/** Real time passing while the app runs. */
	private static void spend(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		waitUntil(() -> System.currentTimeMillis() >= end);
	}

	@Test
	public void historyEndsFourSecondsAfterTheLastFrameTaken() throws Exception {
		MainActivity main = linkedHome();
		long day = midnight();
		DBTool.getInstance().InsertAirData(deviceId, (day + 30) * 1000, 33, 0, 4, 3); // a live reading at that second
		DBTool.getInstance().InsertAirData(deviceId + 1, (day + 50) * 1000, 44, 0, 4, 3); // another purifier's, at 50
		purifier.history.add(new long[] { day + 10, 0, 1 }); // a frame whose first reading is empty
		purifier.history.add(new long[] { day + 20, 50, 1 }); // is dropped whole
		purifier.history.add(new long[] { day + 30, 70, 1 }); // already kept
		purifier.history.add(new long[] { day + 40, 0xffff, 1 }); // no reading
		wifi(true);
		myDevices(main, 1);
		tapRefresh();
		waitUntil(() -> purifier.history.isEmpty());
		long last = 0;
		for (int i = 1; i <= 2; i++) { // the purifier goes on sending, a frame every 1.5 s
			spend(1500);
			purifier.history.add(new long[] { day + 50 * i, 20 + i, 2 });
			purifier.pushHistory();
			last = System.currentTimeMillis();
		}
		spend(3000);
		assertFalse("同步完成".equals(ShadowToast.getTextOfLatestToast()));
		purifier.history.add(new long[] { day + 500, 0, 2 }); // a frame with an empty first reading
		purifier.history.add(new long[] { day + 510, 30, 2 }); // does not count
		purifier.pushHistory();
		long done = awaitSyncDone() - last;
		assertTrue("ended " + done + " ms after the last frame", done >= 3500 && done < 7000);
		assertEquals("[30=33 up, 50=21 up, 100=22 up]", kept(deviceId).toString());
	}
}
