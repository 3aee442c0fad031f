/*
 * Checks that the app's login and splash screens send a launcher badge broadcast whose count is
 * the number of Pending tasks in the local database. Both screens read the same four seeded tasks,
 * two of them Pending. The database is cleared before and after the test.
 */
package com.valrino.mb_badgelibrary;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.minozo.activities.LoginActivity;
import com.minozo.activities.SplashActivity;
import com.minozo.TestHost;
import com.minozo.database.DataSource;
import com.minozo.vo.TaskDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShortcutBadgerTest {

	/** The count of the last launcher badge broadcast, -1 when none was sent. */
	public static int badge() {
		// Later broadcasts overwrite earlier ones, so the last badge sent wins; a broadcast
		// without the count extra gives -1.
		int count = -1;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()))
				count = i.getIntExtra("badge_count", -1);
		return count;
	}

	@Test
	public void loginAndSplashShowThePendingTaskCount() {
		Application app = RuntimeEnvironment.getApplication();
		TestHost.clearDatabase();
		DataSource ds = new DataSource(app);
		ds.open();
		String[] statuses = {"Pending", "Done", "Pending", "Rejected"};
		for (int i = 0; i < statuses.length; i++) {
			TaskDetails t = new TaskDetails();
			t.setTaskId(i + 1);
			t.setTaskStatus(statuses[i]);
			ds.insertFetchedTasks(t);
		}
		ds.close();

		Robolectric.buildActivity(LoginActivity.class).setup();
		assertEquals(2, badge());

		// Cleared so that the next check sees only what the splash screen sends.
		shadowOf(app).clearBroadcastIntents();
		// These flags make the splash screen see a user who has been here before and is logged in.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("IsFirstTime", false).putBoolean("IsLoggedIn", true).commit();
		Robolectric.buildActivity(SplashActivity.class).setup();
		// 2.1 s of looper time lets the splash screen's delayed work run before the badge is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(2, badge());
		TestHost.clearDatabase();
	}
}
