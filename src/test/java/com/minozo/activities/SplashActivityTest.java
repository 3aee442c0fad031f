/*
 * Checks where the launcher screen goes after its delay, for three preference states built up one
 * after another. routeAfterSplash builds a fresh splash each time, so each call reads the
 * preferences as they stand.
 */
package com.minozo.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private Intent routeAfterSplash() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The main looper is paused under Robolectric, so idleFor moves the clock forward and runs
		// what became due; the route must not start within 1900 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull("the splash waits its time out", shadowOf(splash).peekNextStartedActivity());
		// By 2100 ms the splash has started its next screen and is finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void launcherRoutesFirstRunLoggedOutAndLoggedIn() {
		// With no flags stored the first run goes to language selection.
		assertEquals(LanguageActivity.class.getName(), routeAfterSplash().getComponent().getClassName());

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("IsFirstTime", false).commit();
		// With IsFirstTime false and no login, the route is the login screen.
		assertEquals(LoginActivity.class.getName(), routeAfterSplash().getComponent().getClassName());

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("IsLoggedIn", true).commit();
		// IsFirstTime stays false, and with IsLoggedIn true the route is the history screen.
		assertEquals(HistoryActivity.class.getName(), routeAfterSplash().getComponent().getClassName());
	}
}
