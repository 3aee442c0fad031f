package com.sysabex.sdk.utility;

import android.os.Handler;

/**
 * The SDK's log for the host app (Sysabex.logger()). init says where it lives (the app's data
 * folder), the timer and the Handler it works with; a second init replaces them.
 */
public final class Logger {
	private static Logger _instance;

	private String _appPath;
	private UberTimer _timer;
	private Handler _handler;

	public static synchronized Logger getInstance() {
		if (_instance == null)
			_instance = new Logger();
		return _instance;
	}

	public void init(String appPath, UberTimer timer, Handler handler) {
		_appPath = appPath;
		_timer = timer;
		_handler = handler;
	}
}
