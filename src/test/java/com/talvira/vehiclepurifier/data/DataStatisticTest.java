package com.talvira.vehiclepurifier.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talvira.lib.CDApplication;
import com.talvira.lib.util.db.DBTool;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.activity.DataStatisticActivity;
import com.talvira.vehiclepurifier.activity.MainActivity;
import com.talvira.vehiclepurifier.tool.JsonWright;
import com.talvira.vehiclepurifier.view.MyView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

/**
 * The statistics screen the home screen opens: today's half hours from the readings kept on the
 * phone, the month from the server, and the choice of purifier.
 */
public class DataStatisticTest extends PurifierDataTestCase {
	private static final String MAC2 = "C4:7F:51:0A:3C:41";

	/** Today at this wall-clock time, in ms. */
	private static long today(int hour, int minute, int second) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/** A reading kept on the phone as BluetoothService keeps one. */
	private static void reading(int device, long at, int in, int out) {
		DBTool.getInstance().InsertAirData(device, at, in, out, 4, 3);
	}

	/** The statistics screen, opened from the home screen's chart icon. */
	private DataStatisticActivity openStatistics(MainActivity main) throws Exception {
		view(main, R.id.framelayout, R.id.iv_see).performClick();
		DataStatisticActivity statistics = Robolectric.buildActivity(DataStatisticActivity.class, nextStarted(main))
				.setup().get();
		waitUntil(() -> pages(statistics) > 0);
		return statistics;
	}

	private static ViewGroup pager(DataStatisticActivity statistics) {
		return (ViewGroup) statistics.findViewById(R.id.vp_thecar);
	}

	private static int pages(DataStatisticActivity statistics) {
		return ((android.support.v4.view.ViewPager) pager(statistics)).getAdapter().getCount();
	}

	/** The indoor series of the half-hour charts the pager holds. */
	private static List<Map<String, String>> charts(DataStatisticActivity statistics) {
		List<Map<String, String>> charts = new ArrayList<Map<String, String>>();
		for (int i = 0; i < pager(statistics).getChildCount(); i++) {
			charts.add(((MyView) pager(statistics).getChildAt(i).findViewById(R.id.my_thecar)).map);
		}
		return charts;
	}

	/** The texts the chart draws. */
	private static List<String> labels(MyView chart) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888));
		chart.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			labels.add(drawn.getDrawnTextEvent(i).text);
		}
		return labels;
	}

	private static int background(DataStatisticActivity statistics, int id) {
		return shadowOf(statistics.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void theDayShowsTodaysHalfHoursAndLiveReadings() throws Exception {
		MainActivity main = linkedHome();
		reading(deviceId, today(0, 0, 10), 35, 20);
		reading(deviceId, today(0, 31, 40), 55, 30);
		reading(deviceId, today(0, 0, 10) - 86400000L, 99, 0);
		DataStatisticActivity statistics = openStatistics(main);
		assertEquals(2, pages(statistics));
		assertEquals(1, ((android.support.v4.view.ViewPager) pager(statistics)).getCurrentItem());
		assertEquals("[{0=35}, {3=55}]", charts(statistics).toString());

		// the purifier pushes a reading; it shows on the chart of its own half hour
		purifier.pm25 = 77;
		purifier.pushReading();
		waitUntil(() -> charts(statistics).stream().anyMatch(chart -> chart.containsValue("77")));
	}

	@Test
	public void theMonthComesFromUploadedReadingsAndAnotherPurifierCanBeChosen() throws Exception {
		MainActivity main = home(MAC, MAC2);
		advertiseUntilLinked();
		JSONArray bound = devices();
		int first = bound.getJSONObject(0).getInt("device_id");
		int second = bound.getJSONObject(1).getInt("device_id");
		reading(first, today(0, 0, 10), 35, 50);
		reading(first, today(0, 31, 40), 55, 60);
		post("environ/batch", member() + "&device_id=" + first + "&device_str=" + URLEncoder.encode(URLEncoder.encode(
				JsonWright.writeJsonStream(DBTool.getInstance().SearchAirData(first), null), "UTF-8"), "UTF-8"));
		reading(second, today(0, 1, 5), 80, 10);
		DataStatisticActivity statistics = openStatistics(main);

		statistics.findViewById(R.id.tv_moon).performClick();
		MyView month = (MyView) statistics.findViewById(R.id.my2_thecar);
		waitUntil(() -> !month.map.isEmpty());
		String day = "" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		assertEquals("{" + day + "=55}", month.map.toString());
		assertEquals("{" + day + "=35}", month.map2.toString());
		assertEquals("{" + day + "=55}", month.map3.toString());
		assertTrue(labels(month).contains("100")); // the axis reaches above the highest, 55
		assertEquals(View.VISIBLE, statistics.findViewById(R.id.ll_moon).getVisibility());
		assertEquals(View.GONE, statistics.findViewById(R.id.ll_day).getVisibility());
		assertEquals(R.drawable.moon, background(statistics, R.id.ll_ry));

		// the other purifier, which has uploaded nothing, chosen in month mode: nothing of the first
		// stays in its month, nor in its day once the day tab is tapped
		choose(statistics, 1);
		assertEquals("车载净化器3C41", text(statistics.findViewById(R.id.datastatic_devicename_tv)));
		assertEquals(View.GONE, statistics.findViewById(R.id.ll_la).getVisibility());
		waitUntil(() -> month.map.isEmpty());
		assertEquals("{}", month.map2.toString());
		statistics.findViewById(R.id.tv_day).performClick();
		assertEquals(View.VISIBLE, statistics.findViewById(R.id.ll_day).getVisibility());
		assertEquals(R.drawable.day, background(statistics, R.id.ll_ry));
		waitUntil(() -> charts(statistics).toString().equals("[{2=80}]"));

		// back in month mode (the tab takes one tap a second), the app's own purifier shows its month
		waitUntil(() -> statistics.findViewById(R.id.tv_moon).performClick()
				&& statistics.findViewById(R.id.ll_moon).getVisibility() == View.VISIBLE);
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		choose(statistics, 0);
		waitUntil(() -> month.map.toString().equals("{" + day + "=55}"));
	}

	/** Picks the purifier in this row of the list the name opens. */
	private static void choose(DataStatisticActivity statistics, int row) {
		statistics.findViewById(R.id.ll_name).performClick();
		assertEquals(View.VISIBLE, statistics.findViewById(R.id.ll_la).getVisibility());
		ListView devices = (ListView) statistics.findViewById(R.id.lv_device);
		assertEquals(2, devices.getAdapter().getCount());
		devices.performItemClick(null, row, row);
	}

	@Test
	public void aPurifierOutOfReachShowsItsKeptReadings() throws Exception {
		MainActivity main = home(MAC); // bound, but not nearby: no purifier is the app's own
		waitUntil(() -> CDApplication.userInfo.getUserDeviceList().size() == 1);
		reading(devices().getJSONObject(0).getInt("device_id"), today(0, 0, 10), 35, 20);
		assertEquals("[{0=35}]", charts(openStatistics(main)).toString());
	}
}
