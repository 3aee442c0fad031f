package com.sysabex.sdk.tools;

/**
 * The SDK's log, written to android.util.Log only while enabled (enabled until setEnable(false)).
 * A null message is logged as "null".
 */
public final class Log {
	private static boolean _isEnabled = true;

	public static void setEnable(boolean isEnabled) {
		_isEnabled = isEnabled;
	}

	public static void i(String tag, String message) {
		if (_isEnabled)
			android.util.Log.i(tag, String.valueOf(message));
	}

	public static void w(String tag, String message) {
		if (_isEnabled)
			android.util.Log.w(tag, String.valueOf(message));
	}

	public static void e(String tag, String message) {
		if (_isEnabled)
			android.util.Log.e(tag, String.valueOf(message));
	}
}
