package com.minozo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.minozo.database.DataSource;

import com.minozo.stubs.BackendStandIn;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the backend stand-in, fresh for each test, and waiting on the app's background work. */
public final class TestHost {

	private static NetworkInfo network;

	private TestHost() {
	}

	/** Gives the app the host's network, or takes it away. */
	public static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (network == null)
			network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(on ? network : null);
	}

	/** Empties the app's tables: the database file is named once per class load (DBConstants), so it outlives a test. */
	public static void clearDatabase() {
		DataSource ds = new DataSource(RuntimeEnvironment.getApplication());
		ds.open();
		ds.deleteAllResults();
		ds.close();
	}

	/** The backend stand-in, back at its seed data. */
	public static BackendStandIn backend() throws Exception {
		BackendStandIn backend = BackendStandIn.start(80);
		backend.reset();
		return backend;
	}

	/** Runs the main looper on (its clock too) until the condition holds, while background threads work. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}
}
