package com.talvira.vehiclepurifier;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app from its launcher against the stand-in backend and prints each screen it reaches.
 * Run it alone: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
public class AppLauncher extends AppTestCase {

	@Test
	public void launch() throws Exception {
		Activity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		System.out.println("screen: " + screen.getClass().getSimpleName());
		Intent next = nextStarted(screen);
		screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
		System.out.println("screen: " + screen.getClass().getSimpleName());
	}
}
