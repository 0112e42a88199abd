/*
 * Drives the city screen opened from the home screen's city button. The first test waits until the
 * fetched city list is saved in preferences, then opens the search popup, filters it by typed text
 * and picks a result. It then checks the readings on the city screen and on the home screen. The
 * second test shows that a list already in preferences lets the search work with the server
 * stopped. It also shows that clearing the list makes a new city screen fetch again and toast the
 * failure.
 */
package com.talvira.vehiclepurifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.talvira.vehiclepurifier.activity.DingWeiActivity;
import com.talvira.vehiclepurifier.activity.MainActivity;
import com.talvira.vehiclepurifier.manager.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Choosing a city on the outdoor-air screen, opened from the home screen's city.
 */
public class CityChoiceTest extends HomeTestCase {

	/**
	 * Builds the city screen from the intent the home screen started when its city button was
	 * clicked, so the screen gets whatever extras the home screen put there.
	 */
	private static DingWeiActivity cities(MainActivity main) throws Exception {
		return Robolectric.buildActivity(DingWeiActivity.class,
				opened(main, R.id.newmain_bleft_citybtn)).setup().get();
	}

	/**
	 * Opens the search popup through the header's right area; Robolectric records it as the
	 * application's latest popup window.
	 */
	private static PopupWindow search(DingWeiActivity cities) {
		cities.findViewById(R.id.dingwei_rightlayout).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * The count is read right after setText with no looper idling, so the list is expected to
	 * refilter synchronously from the text change.
	 */
	private static int found(PopupWindow popup, String query) {
		((EditText) popup.getContentView().findViewById(R.id.dingwei_pop_edit)).setText(query);
		return ((ListView) popup.getContentView().findViewById(R.id.dingwei_pop_listview))
				.getAdapter().getCount();
	}

	@Test
	public void searchAndPickACity() throws Exception {
		MainActivity main = openHome(signIn());
		final DingWeiActivity cities = cities(main);
		// Waits until the fetched city list is stored in preferences before searching it.
		waitUntil(() -> PreferenceManager.getInstance(cities).getZhiXinJson() != null);
		PopupWindow popup = search(cities);
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(R.id.dingwei_pop_listview);
		// An empty query lists nothing.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, found(popup, "广东")); // a province, not a city
		assertEquals(1, found(popup, "杭"));
		assertEquals("杭州", list.getAdapter().getItem(0));

		// Picking the row fetches that city's readings; the wait below ends when the city label
		// changes to the picked city.
		shadowOf(list).performItemClick(0);
		waitUntil(() -> "杭州".equals(text(cities.findViewById(R.id.dingwei_diqu))));
		assertEquals("获取成功", ShadowToast.getTextOfLatestToast());
		assertFalse(popup.isShowing());
		assertEquals("118", text(cities.findViewById(R.id.dingwei_number)));
		assertEquals("轻度污染", text(cities.findViewById(R.id.dingwei_zhiliang)));
		assertEquals("89", text(cities.findViewById(R.id.dingwei_pm25)));
		assertEquals("110", text(cities.findViewById(R.id.dingwei_pm10)));
		// the home screen heard it too
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("杭州", text(main.findViewById(R.id.newmain_bleft_city)));
		assertEquals("89", text(main.findViewById(R.id.newmain_bleft_glassnum)));
	}

	@Test
	public void cityListIsKeptForLaterAndItsFailureToasted() throws Exception {
		MainActivity main = openHome(signIn());
		final DingWeiActivity first = cities(main);
		waitUntil(() -> PreferenceManager.getInstance(first).getZhiXinJson() != null);
		first.findViewById(R.id.dingwei_leftlayout).performClick();
		assertTrue(first.isFinishing());

		// With the server stopped, the search below can only work from the list the first screen
		// kept in preferences.
		server.stop();
		PopupWindow popup = search(cities(main));
		assertEquals(1, found(popup, "北京"));

		PreferenceManager.getInstance(first).setZhiXinJson(""); // as before the first fetch
		// This city screen finds no stored list, tries to fetch it from the stopped server and
		// toasts the network failure.
		cities(main);
		waitUntil(() -> "网络请求失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
	}
}
