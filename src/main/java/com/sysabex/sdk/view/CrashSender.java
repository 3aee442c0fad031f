package com.sysabex.sdk.view;

import android.content.Context;

import com.sysabex.sdk.Sysabex;
import com.sysabex.sdk.model.Crash;
import com.sysabex.sdk.webaccess.IWebListener;
import com.sysabex.sdk.webaccess.WebClient;
import com.sysabex.sdk.webaccess.parameters.Response;

import org.json.JSONObject;

import java.io.File;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends a crash report while the app is going down, then passes the crash on to the default handler.
 */
public class CrashSender {
	private static final String CRASH_FILE = "crashfile.txt";
	private static final long WAIT_SECONDS = 5;

	/**
	 * Waits up to 5 s for the server. When it accepts the report, the crash file is deleted so the
	 * next start doesn't send it again; otherwise the file stays for that next start.
	 */
	public void send(UncaughtExceptionHandler defHandler, Thread thread, Throwable ex, String report,
			Context context) {
		try {
			Crash crash = Crash.desiarialize(new JSONObject(report));
			if (crash != null) {
				final CountDownLatch latch = new CountDownLatch(1);
				final boolean[] accepted = { false };
				WebClient.postCrash(crash, context, new IWebListener() {
					@Override
					public void onResponse(Response response) {
						accepted[0] = response.getResponceCode() == 0;
						latch.countDown();
					}
				});
				if (latch.await(WAIT_SECONDS, TimeUnit.SECONDS) && accepted[0])
					new File(Sysabex.getApplicationDir(), CRASH_FILE).delete();
			}
		} catch (Exception e) {
		}

		if (defHandler != null)
			defHandler.uncaughtException(thread, ex);
	}
}
