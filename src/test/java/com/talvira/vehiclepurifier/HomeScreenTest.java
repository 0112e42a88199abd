/*
 * Checks the home screen after sign-in: the services it starts, the Bluetooth request and its
 * answer, and the menu toggled by the header's left area. It also covers the no-purifier toasts,
 * the push alias retries and the outdoor air delivered by VehiclePurifierService. The menu's
 * links, the share chooser and the chat hand-off are checked as well. Home-page views are looked
 * up inside the fragment shown in R.id.framelayout, so each check reads that fragment's copy of an
 * id. Push and chat data are read back from the preferences files jpush_standin and
 * mechat_standin.
 */
package com.talvira.vehiclepurifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvira.lib.CDApplication;
import com.talvira.vehiclepurifier.Mechat.PushService;
import com.talvira.vehiclepurifier.activity.CommunityActivity;
import com.talvira.vehiclepurifier.activity.DetectionActivity;
import com.talvira.vehiclepurifier.activity.DingWeiActivity;
import com.talvira.vehiclepurifier.activity.MainActivity;
import com.talvira.vehiclepurifier.activity.MyDeviceListActivity;
import com.talvira.vehiclepurifier.activity.PersonalCenterActivity;
import com.talvira.vehiclepurifier.activity.SetupActivity;
import com.talvira.vehiclepurifier.entity.DeviceState;
import com.talvira.vehiclepurifier.service.BluetoothService;
import com.talvira.vehiclepurifier.service.VehiclePurifierService;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen after sign-in: its states without a purifier, the menu behind it, the outdoor
 * air, sharing and the service chat.
 */
public class HomeScreenTest extends HomeTestCase {

	/**
	 * Looks the id up in the fragment inside R.id.framelayout rather than in the activity, since
	 * the menu fragment may hold a view with the same id.
	 */
	private static View home(MainActivity main, int id) {
		return view(main, R.id.framelayout, id);
	}

	private static String text(MainActivity main, int id) {
		return text(home(main, id));
	}

	/**
	 * Reads the push alias from the jpush_standin preferences; null until one has been stored.
	 */
	private static String alias(Context context) {
		return context.getSharedPreferences("jpush_standin", Context.MODE_PRIVATE)
				.getString("alias", null);
	}

	@Test
	public void mainScreenOpensAfterSignInWithoutPurifier() throws Exception {
		MainActivity main = openHome(signIn());
		// The alias, the signed-in member's id, is stored asynchronously after the home screen
		// opens, hence the wait.
		waitUntil(() -> String.valueOf(memberId).equals(alias(main)));
		// The first queued service is VehiclePurifierService; BluetoothService is not started yet.
		assertEquals(VehiclePurifierService.class.getName(),
				shadowOf(main).getNextStartedService().getComponent().getClassName());
		// Bluetooth is closed: the user is asked to open it, the Bluetooth service waits for that
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, bluetoothRequest.intent.getAction());
		// No further service is queued while the Bluetooth request is unanswered.
		assertNull(shadowOf(main).getNextStartedService());
		// Even a cancelled answer to the request lets the home screen start BluetoothService.
		shadowOf(main).receiveResult(bluetoothRequest.intent, Activity.RESULT_CANCELED, null);
		assertEquals(BluetoothService.class.getName(),
				shadowOf(main).getNextStartedService().getComponent().getClassName());

		// The header's left area toggles the menu: shown after one click, hidden after the second.
		assertFalse(main.findViewById(R.id.fragment_menu).isShown());
		home(main, R.id.fragment_main_leftlayout).performClick();
		assertTrue(main.findViewById(R.id.fragment_menu).isShown());
		home(main, R.id.fragment_main_leftlayout).performClick();
		assertFalse(main.findViewById(R.id.fragment_menu).isShown());

		assertEquals("设备未连接", text(main, R.id.fragment_main_deviceName));
		// Pulling the page down asks for a refresh, which ends in a toast while no purifier is
		// connected.
		pullDown(home(main, R.id.fragment_main_pulltoscrollview));
		assertEquals("刷新失败，设备未连接", ShadowToast.getTextOfLatestToast());
		// The filter button asks for a bound sensor, which the new member does not have.
		home(main, R.id.iv_see).performClick();
		assertEquals("请确认您已绑定滤芯传感器", ShadowToast.getTextOfLatestToast());
		BluetoothService.state = 78; // the service searched and found none of the user's purifiers
		// Idling delivers the broadcast; the home screen then shows its no-device message, sets
		// the reading to 0 and resets BluetoothService.state to 0.
		main.sendBroadcast(new Intent("com.cd.NONearDeviceAction"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("附近没有您的设备", text(main, R.id.fragment_main_deviceName));
		assertEquals("0", text(main, R.id.fragment_main_numtxt));
		assertEquals(0, BluetoothService.state);
	}

	@Test
	public void pushAliasIsRetriedAfterTimeoutOnlyWhileConnected() throws Exception {
		// While this property is 6002 the alias attempt stores nothing.
		System.setProperty("stub.jpush.aliasCode", "6002");
		try {
			MainActivity main = openHome(signIn());
			// Pausing the choreographer stops animation frames from running while the looper's
			// clock is advanced.
			ShadowChoreographer.setPaused(true); // no frames for the animations while time passes
			shadowOf(Looper.getMainLooper()).idle();
			System.setProperty("stub.jpush.aliasCode", "0");
			assertNull(alias(main));
			// Within these 60 s the home screen tries again, now getting code 0, and the alias is
			// stored.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
			assertEquals(String.valueOf(memberId), alias(main));

			System.setProperty("stub.jpush.aliasCode", "6002");
			// Clears the stored alias and removes the active network, so the next home screen
			// starts offline.
			main.getSharedPreferences("jpush_standin", Context.MODE_PRIVATE).edit().clear().commit();
			shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE))
					.setActiveNetworkInfo(null);
			// A second home screen with the same sign-in intent makes its first alias attempt
			// while the code is still 6002.
			openHome(main.getIntent());
			shadowOf(Looper.getMainLooper()).idle();
			System.setProperty("stub.jpush.aliasCode", "0");
			// Offline, 60 s pass with the code now 0 and still no alias is stored: no retry
			// succeeds without a network.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
			assertNull(alias(main));
		} finally {
			// Runs even when an assertion fails, so later tests do not inherit the alias code.
			System.clearProperty("stub.jpush.aliasCode");
		}
	}

	@Test
	public void outdoorAirOfTheLocatedCityReachesHome() throws Exception {
		MainActivity main = openHome(signIn());
		// Creates the service the home screen started and runs its start command, so it finds the
		// city and fetches its air.
		Robolectric.buildService(VehiclePurifierService.class,
				shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
		// Waits for the service's result to reach the home screen; the same result sets
		// CDApplication.city.
		waitUntil(() -> "深圳".equals(text(main, R.id.newmain_bleft_city)));
		assertEquals("18", text(main, R.id.newmain_bleft_glassnum));
		assertEquals("优", text(main, R.id.newmain_bleft_glass));
		assertEquals("深圳", CDApplication.city);

		// The city screen opened from the city button already shows the same city and its full
		// readings without any search.
		home(main, R.id.newmain_bleft_citybtn).performClick();
		DingWeiActivity city = Robolectric.buildActivity(DingWeiActivity.class, nextStarted(main))
				.setup().get();
		assertEquals("深圳", text(city.findViewById(R.id.dingwei_diqu)));
		assertEquals("31", text(city.findViewById(R.id.dingwei_number)));
		assertEquals("优", text(city.findViewById(R.id.dingwei_zhiliang)));
		assertEquals("18", text(city.findViewById(R.id.dingwei_pm25)));
		// The time label carries a two-digit hour followed by :00.
		assertTrue(text(city.findViewById(R.id.dingwei_time)).matches("今天\\d\\d:00发布"));
	}

	@Test
	public void menuOpensEachScreen() throws Exception {
		MainActivity main = openHome(signIn());
		home(main, R.id.fragment_main_leftlayout).performClick();
		// The menu names the member by the phone number used to sign in.
		assertEquals(PHONE, ((TextView) view(main, R.id.fragment_menu, R.id.fragment_menu_name))
				.getText().toString());
		ImageView sex = (ImageView) view(main, R.id.fragment_menu, R.id.fragment_menu_seximg);
		assertEquals(R.drawable.man, shadowOf(sex.getDrawable()).getCreatedFromResId());
		// The shop row is hidden in the menu.
		assertEquals(View.GONE, view(main, R.id.fragment_menu, R.id.fragment_menu_shop).getVisibility());
		// rows and screens are paired by index: clicking rows[i] must start screens[i].
		int[] rows = { R.id.fragment_menu_roundImg, R.id.fragment_menu_devicelist,
				R.id.fragment_menu_forum, R.id.fragment_menu_setup };
		Class<?>[] screens = { PersonalCenterActivity.class, MyDeviceListActivity.class,
				CommunityActivity.class, SetupActivity.class };
		for (int i = 0; i < rows.length; i++) {
			view(main, R.id.fragment_menu, rows[i]).performClick();
			assertEquals(screens[i].getName(), nextStarted(main).getComponent().getClassName());
		}

		// detection needs a bound purifier that is connected and free
		View detection = view(main, R.id.fragment_menu, R.id.fragment_menu_detection);
		detection.performClick();
		// Idling 350 ms runs what the click posted before the toast is read; no screen is started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
		assertEquals("请链接已绑定设备", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		// Marks the member's purifier as connected and bound, which lets the next click start the
		// detection screen.
		CDApplication.userInfo.getMyDevice().setDeviceState(DeviceState.DS_United);
		CDApplication.userInfo.getMyDevice().setBone(true);
		detection.performClick();
		assertEquals(DetectionActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void shareSendsScreenshotAndText() throws Exception {
		MainActivity main = openHome(signIn());
		// Sharing starts a chooser wrapping an ACTION_SEND intent with the app's subject, its
		// share text and a screenshot file as the stream.
		home(main, R.id.share_image).performClick();
		Intent chooser = nextStarted(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(main.getString(R.string.evenote_title), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.share_content)));
		assertEquals("image/*", send.getType());
		Uri shot = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The screenshot file must exist and hold data.
		assertTrue(new File(shot.getPath()).length() > 0);
	}

	@Test
	public void chatPassesTheUserToTheChatService() throws Exception {
		MainActivity main = openHome(signIn());
		// Takes the outdoor-air service off the queue so the next queued service is the one the
		// chat click starts.
		shadowOf(main).getNextStartedService(); // the outdoor-air service
		// The header's right area starts the chat: the member's id, phone and sex are stored in
		// mechat_standin and PushService is started.
		home(main, R.id.fragment_vpheadview_rightlayout).performClick();
		SharedPreferences chat = main.getSharedPreferences("mechat_standin",
				Context.MODE_PRIVATE);
		assertEquals(String.valueOf(memberId), chat.getString("appUserId", null));
		assertEquals(PHONE, chat.getString("tel", null));
		assertEquals("男", chat.getString("sex", null));
		Intent push = shadowOf(main).getNextStartedService();
		assertEquals(PushService.class.getName(), push.getComponent().getClassName());
	}
}
