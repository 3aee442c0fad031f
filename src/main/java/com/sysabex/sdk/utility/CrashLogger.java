package com.sysabex.sdk.utility;

import com.sysabex.sdk.Sysabex;
import com.sysabex.sdk.model.Crash;

import java.io.File;
import java.io.FileWriter;
import java.lang.Thread.UncaughtExceptionHandler;

/**
 * Catches uncaught exceptions: writes the crash as JSON to crashfile.txt in the app's data folder
 * (read back by Sysabex on the next start), then calls the listener's onCrash with that report.
 */
public final class CrashLogger implements UncaughtExceptionHandler {
	private static final String CRASH_FILE = "crashfile.txt";
	private static CrashLogger _instance;

	private final IListener _listener;
	private final UncaughtExceptionHandler _defaultHandler;
	private final boolean _swallow;

	private CrashLogger(IListener listener, UncaughtExceptionHandler defaultHandler, boolean swallow) {
		_listener = listener;
		_defaultHandler = defaultHandler;
		_swallow = swallow;
	}

	/**
	 * Installs the handler in front of the current default one. The listener gets that default
	 * handler and may pass the crash on to it. If it doesn't, the crash is passed on after onCrash
	 * returns, unless swallow is true (then the app is left running).
	 */
	public static synchronized void enableCrashLogging(IListener listener, boolean swallow) {
		disableCrashLogging();
		_instance = new CrashLogger(listener, Thread.getDefaultUncaughtExceptionHandler(), swallow);
		Thread.setDefaultUncaughtExceptionHandler(_instance);
	}

	/**
	 * Puts back the handler found by enableCrashLogging, if no one replaced this one since.
	 */
	public static synchronized void disableCrashLogging() {
		if (_instance != null) {
			if (Thread.getDefaultUncaughtExceptionHandler() == _instance)
				Thread.setDefaultUncaughtExceptionHandler(_instance._defaultHandler);
			_instance = null;
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String report = "";
		try {
			report = new Crash(ex).serialize().toString();
			FileWriter writer = new FileWriter(new File(Sysabex.getApplicationDir(), CRASH_FILE));
			writer.write(report);
			writer.close();
		} catch (Exception e) {
		}

		final boolean[] passedOn = { false };
		UncaughtExceptionHandler passOn = new UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				passedOn[0] = true;
				if (_defaultHandler != null)
					_defaultHandler.uncaughtException(t, e);
			}
		};
		try {
			if (_listener != null)
				_listener.onCrash(passOn, thread, ex, report);
		} catch (Throwable e) {
		}

		if (!passedOn[0] && !_swallow && _defaultHandler != null)
			_defaultHandler.uncaughtException(thread, ex);
	}

	public interface IListener {
		void onCrash(UncaughtExceptionHandler defHandler, Thread thread, Throwable ex, String report);
	}
}
