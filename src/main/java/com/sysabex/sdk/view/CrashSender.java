package com.sysabex.sdk.view;

import android.content.Context;

import com.sysabex.sdk.model.Crash;
import com.sysabex.sdk.webaccess.IWebListener;
import com.sysabex.sdk.webaccess.WebClient;
import com.sysabex.sdk.webaccess.parameters.Response;

import org.json.JSONObject;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends a crash report while the app is going down, then passes the crash on to the default handler.
 */
public class CrashSender {
	private static final long WAIT_SECONDS = 5;

	/**
	 * Waits up to 5 s for the server's answer, so that the report goes out before the app ends.
	 */
	public void send(UncaughtExceptionHandler defHandler, Thread thread, Throwable ex, String report,
			Context context) {
		try {
			Crash crash = Crash.desiarialize(new JSONObject(report));
			if (crash != null) {
				final CountDownLatch latch = new CountDownLatch(1);
				WebClient.postCrash(crash, context, new IWebListener() {
					@Override
					public void onResponse(Response response) {
						latch.countDown();
					}
				});
				latch.await(WAIT_SECONDS, TimeUnit.SECONDS);
			}
		} catch (Exception e) {
		}

		if (defHandler != null)
			defHandler.uncaughtException(thread, ex);
	}
}
