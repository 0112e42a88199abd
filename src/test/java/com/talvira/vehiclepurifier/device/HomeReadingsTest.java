/*
 * Checks the home screen as it links to a bound purifier, shows and stores the readings the
 * purifier pushes, refreshes on a pull, follows a purifier that only advertises, and plays voice
 * prompts. The tests share the simulated purifier and the bound-MAC setup from the base class.
 * Most tests link first with advertiseUntilLinked and then poll with waitUntil, because replies
 * arrive through posted work.
 */
package com.talvira.vehiclepurifier.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.talvira.lib.CDApplication;
import com.talvira.lib.util.db.DBTool;
import com.talvira.vehiclepurifier.PurifierTestCase;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.activity.MainActivity;
import com.talvira.vehiclepurifier.activity.SetupActivity;
import com.talvira.vehiclepurifier.entity.AirData;
import com.talvira.vehiclepurifier.service.BluetoothService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stub.device.Purifier;

/**
 * The purifier's readings on the home screen: auto-link, pushed readings, pulling to refresh,
 * a purifier only followed by its adverts, and the voice prompts.
 */
public class HomeReadingsTest extends PurifierTestCase {

	/**
	 * Reads a label inside the home fragment's frame layout, trimmed so padding around the text
	 * does not affect the comparison.
	 */
	private static String home(MainActivity main, int id) {
		return text(view(main, R.id.framelayout, id)).trim();
	}

	@Test
	public void boundPurifierLinksItselfAndItsReadingsShowAndAreKept() throws Exception {
		MainActivity main = home(MAC);
		advertiseUntilLinked();
		// The connected label uses the bluetooth_name the backend holds for the first bound
		// device.
		String alias = devices().getJSONObject(0).getString("bluetooth_name");
		assertEquals(alias + "已连接", home(main, R.id.fragment_main_deviceName));
		// Asks the backend stub what the app uploaded for this device once linked, using the
		// signed-in member's token and device id.
		JSONObject uploaded = post("device/intro", "member_id=" + memberId + "&token="
				+ CDApplication.userInfo.getToken() + "&device_id=" + CDApplication.userInfo.getMyDevice().getDeviceId())
				.getJSONObject("data");
		assertEquals("1.0", uploaded.getString("hard_version"));
		assertEquals(80, uploaded.getInt("power"));

		purifier.pm25 = 160;
		purifier.wind = 8;
		purifier.pushReading();
		waitUntil(() -> "160".equals(home(main, R.id.fragment_main_numtxt)));
		assertEquals("空气重度污染", home(main, R.id.fragment_main_airName));
		assertEquals("强风", home(main, R.id.newmain_bright_glass));
		assertEquals(View.VISIBLE, view(main, R.id.framelayout, R.id.iv_circle_cha).getVisibility());
		byte[] ack = purifier.lastReceived(0x42);
		assertEquals(0xac, ack[0] & 0xff);
		// Rebuilds a big-endian 32-bit seconds value from acknowledgement bytes 2 to 5. For
		// example, 65 00 00 01 gives 0x65000001. The first byte is masked as a long so a top bit
		// of 1 is not sign-extended.
		long sent = ((ack[2] & 0xffL) << 24) | ((ack[3] & 0xff) << 16) | ((ack[4] & 0xff) << 8) | (ack[5] & 0xff);
		// The echoed time must fall within a minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - sent) < 60); // the reading's clock, echoed
		// The readings table is checked for the same PM and wind values that were pushed.
		List<AirData> kept = DBTool.getInstance().SearchAirData(CDApplication.userInfo.getMyDevice().getDeviceId());
		assertEquals(160, kept.get(0).getPM25in());
		assertEquals(8, kept.get(0).getWinSpeed());
	}

	@Test
	public void pullingDownRefreshesTheReadingUnlessBusy() throws Exception {
		MainActivity main = home(MAC);
		advertiseUntilLinked();
		View pull = view(main, R.id.framelayout, R.id.fragment_main_pulltoscrollview);
		BluetoothService.isCan = false; // another operation under way
		pullDown(pull);
		// While isCan is false, the pull only raises this toast and sends nothing.
		assertEquals("设备正忙！请稍后再试", ShadowToast.getTextOfLatestToast());

		BluetoothService.isCan = true;
		purifier.pm25 = 88;
		pullDown(pull);
		// The scroll offset goes negative while the refresh header shows. It returns to 0 once the
		// 0x21 reply is handled.
		assertTrue(pull.getScrollY() < 0); // refreshing
		waitUntil(() -> pull.getScrollY() == 0);
		// The request the purifier last got for 0x21 carries 0x21 at index 1.
		assertEquals(0x21, purifier.lastReceived(0x21)[1]);
		assertEquals("88", home(main, R.id.fragment_main_numtxt));
		assertEquals("空气轻度污染", home(main, R.id.fragment_main_airName));
		assertEquals(MAC + "已连接", home(main, R.id.fragment_main_deviceName));
	}

	@Test
	public void purifierOnlyAdvertisingIsFollowedUntilItFallsSilent() throws Exception {
		MainActivity main = home();
		purifier.pm25 = 57;
		// Advertises again on each poll until the name label shows the followed state. If the
		// advertise call returns false, the label is not checked on that poll.
		waitUntil(() -> purifier.advertise() && (MAC + "已关注").equals(home(main, R.id.fragment_main_deviceName)));
		assertEquals("57", home(main, R.id.fragment_main_numtxt));
		assertEquals("空气质量良", home(main, R.id.fragment_main_airName));
		// After 121 simulated seconds with no advert, the label changes to the failed state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		assertEquals(MAC + "关注失败", home(main, R.id.fragment_main_deviceName));
	}

	@Test
	public void pushedEventPlaysItsPromptWhileTheVoiceSwitchIsOn() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects the shadow of every MediaPlayer the app creates, so prompts can be counted and
		// their states read.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		home(MAC);
		advertiseUntilLinked();
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		setup.findViewById(R.id.setup_yyimg).performClick(); // voice off
		purifier.pushReading();
		waitUntil(() -> purifier.lastReceived(0x42) != null);
		// The reading was acknowledged, yet no player was created while the switch was off.
		assertTrue(players.isEmpty());

		setup.findViewById(R.id.setup_yyimg).performClick(); // voice on
		purifier.pushReading();
		waitUntil(() -> players.size() == 1);
		// it started, so assets/<event>.mp3 (1.mp3) opened
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // played to its end
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState()); // and released

		purifier.event = 2; // a prompt the app has no sound for
		purifier.pushReading();
		// Event 2 still creates a player.
		waitUntil(() -> players.size() == 2);
		purifier.event = 1; // does not silence the next one
		purifier.pushReading();
		waitUntil(() -> players.size() == 3);
		// The next event 1 prompt still starts.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(2).getState());
	}

	@Test
	public void anotherBoundPurifierHeardWhileOneIsLinkingIsLeftAlone() throws Exception {
		// A second bound purifier at another MAC. Both are passed to home so both are bound.
		Purifier other = new Purifier("C4:7F:51:0A:3B:5D");
		home(MAC, other.mac);
		awaitServiceIdle(); // neither near at start: the service listens for them
		purifier.advertise();
		other.advertise(); // heard before the first link is through
		// A 0x11 write reaching the first purifier shows that its link went through. The second,
		// heard meanwhile, stays unconnected.
		waitUntil(() -> purifier.lastReceived(0x11) != null);
		assertTrue(purifier.isConnected());
		assertFalse(other.isConnected());
	}

	@Test
	public void theServiceStoppedWithTheHomeScreenListensNoMore() throws Exception {
		MainActivity main = home(MAC);
		awaitServiceIdle(); // the purifier is away: the service listens for it
		// Recreating the first home activity stands in for a rotation and must stop
		// BluetoothService.
		homes.get(0).recreate(); // the phone turned: the home screen is made anew
		assertEquals(BluetoothService.class.getName(),
				shadowOf(main).getNextStoppedService().getComponent().getClassName());
		// Destroys the service so the test can check that no LE scan it started remains.
		service.destroy();
		assertFalse(purifier.advertise()); // no scan of the stopped service is left
	}
}
