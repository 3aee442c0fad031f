package com.sysabex.sdk.model;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * One crash: when it happened, the stack trace and the device. CrashLogger writes it to the crash
 * file as JSON (serialize) and the next start reads it back (desiarialize).
 */
public class Crash {
	private long _time;
	private String _stackTrace;
	private String _device;
	private String _osVersion;

	private Crash() {
	}

	public Crash(Throwable ex) {
		StringWriter writer = new StringWriter();
		ex.printStackTrace(new PrintWriter(writer));
		_time = System.currentTimeMillis();
		_stackTrace = writer.toString();
		_device = Build.MANUFACTURER + " " + Build.MODEL;
		_osVersion = Build.VERSION.RELEASE;
	}

	public JSONObject serialize() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("time", _time);
		json.put("stack_trace", _stackTrace);
		json.put("device", _device);
		json.put("os_version", _osVersion);
		return json;
	}

	/**
	 * Returns null when the object holds no stack trace.
	 */
	public static Crash desiarialize(JSONObject json) {
		String stackTrace = json.optString("stack_trace", "");
		if (stackTrace.length() == 0)
			return null;

		Crash crash = new Crash();
		crash._time = json.optLong("time");
		crash._stackTrace = stackTrace;
		crash._device = json.optString("device", null);
		crash._osVersion = json.optString("os_version", null);
		return crash;
	}
}
