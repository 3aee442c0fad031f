package com.minozo.utility;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends one line per record ("time tag : message") to the app's log file in its private files
 * folder. Calls with no context, and write errors, are ignored.
 */
public class Logger {

	public static final String LOG_FILE_NAME = "minozo_log.txt";

	private static final String TAG = "Logger";

	public static synchronized void addRecordToLog(Context context, String tag, String message) {
		if (context == null) {
			return;
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		FileWriter writer = null;
		try {
			File logFile = new File(context.getFilesDir(), LOG_FILE_NAME);
			writer = new FileWriter(logFile, true);
			writer.write(time + " " + tag + " : " + message + "\n");
		} catch (Exception e) {
			Log.e(TAG, "addRecordToLog", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
