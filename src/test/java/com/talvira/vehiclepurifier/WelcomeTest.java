/*
 * Robolectric tests of the launch path: WelcomeActivity routes to the guide, login or main. The
 * route depends on the saved preferences and the stored version code, and each test checks it
 * through the next intent that launch returns. A first start also caches the region data in the
 * preferences and in AppTool. Setting the static isWelcome flag to true stands for a new start of
 * the process, so launch can run more than once in a test.
 */
package com.talvira.vehiclepurifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.talvira.lib.CDApplication;
import com.talvira.vehiclepurifier.activity.GuideActivity;
import com.talvira.vehiclepurifier.activity.LoginActivity;
import com.talvira.vehiclepurifier.activity.MainActivity;
import com.talvira.vehiclepurifier.manager.PreferenceManager;
import com.talvira.vehiclepurifier.tool.AppTool;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starting the app: the splash, the guide on a first start, login or main afterwards.
 */
public class WelcomeTest extends AppTestCase {

	private PreferenceManager prefs() {
		return PreferenceManager.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds the welcome screen through resume and returns the first screen it started.
	 */
	private Intent launch() throws Exception {
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		return nextStarted(welcome);
	}

	@Test
	public void firstStartCachesRegionsShowsGuideThenLogin() throws Exception {
		Intent guide = launch();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		// The region data is both kept in the preferences and parsed into AppTool for the address
		// picker.
		assertNotNull(prefs().getAddressJSON());
		assertTrue(AppTool.mProvinceDatas.length > 0);

		GuideActivity guideActivity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
		ViewPager pager = (ViewPager) guideActivity.findViewById(R.id.guide_viewpager);
		// Jumps to page index 3 with no animation, so the fake drags start from there.
		pager.setCurrentItem(3, false);
		for (int drag = 0; drag < 2; drag++) { // onto the last page, then past it
			pager.beginFakeDrag();
			pager.fakeDragBy(-100);
			pager.endFakeDrag();
		}
		Intent login = nextStarted(guideActivity);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Leaving the guide clears the first-start flag, so the next launch skips the guide.
		assertTrue(!prefs().isFirst());

		CDApplication.isWelcome = true; // a new start of the process
		assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void savedSignInRestoresSessionAndOpensMain() throws Exception {
		// With auto-login on, a saved token and id, and the current version stored, a launch
		// restores the session and opens main.
		prefs().setFirst(false);
		prefs().setAutoLogin(true);
		prefs().setToken("t-42");
		prefs().setMyUID(42);
		prefs().setMyNickName("小明");
		prefs().setVersion(AppTool.getVersionCode(RuntimeEnvironment.getApplication()));

		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
		assertEquals("t-42", CDApplication.userInfo.getToken());
		assertEquals(42, CDApplication.userInfo.getUserId());
		assertEquals("小明", CDApplication.userInfo.getNickName());

		prefs().setVersion(0); // an update installed since: the guide shows once
		CDApplication.isWelcome = true;
		assertEquals(GuideActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void noServerStillMovesOn() throws Exception {
		// Without the server, no region data is cached, yet a first start still goes to the guide.
		server.stop();
		assertEquals(GuideActivity.class.getName(), launch().getComponent().getClassName());
		assertNull(prefs().getAddressJSON());

		// Once first start is cleared, the same server-less launch goes to login.
		prefs().setFirst(false);
		CDApplication.isWelcome = true;
		assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
	}
}
