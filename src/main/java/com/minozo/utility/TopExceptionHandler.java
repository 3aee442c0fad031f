/*
 * Turns a Throwable into a plain-text crash report and offers it for sending by email.
 * uncaughtException hands the error to submit, which can also be called directly. submit builds
 * the text with getDebugReport, writes it to a private app file with saveDebugReport, then has the
 * Activity run this object on its UI thread. run calls sendDebugReportToAuthor(), which reads the
 * file back, logs it, starts an ACTION_SEND activity and deletes the file only when such an
 * activity was found.
 */
package com.minozo.utility;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler, Runnable {

	/**
	 * One name is shared by the write, the read-back and the delete, which is what links the
	 * crash-time save to the later send.
	 */
	public final static String ExceptionReportFilename = "HelpStack.trace";

	public static final String CLASSTAG = TopExceptionHandler.class.getSimpleName();
	private static final String MSG_SendTo = "";
	private static final String MSG_Subject_Tag = "Exception Report";
	private static final String MSG_BODY = "Please help by sending this email. No personal information is being sent (you can check by reading the rest of the email).";

	// application context
	private Activity app = null;
	/**
	 * Holds the default handler that existed at construction; null means there was none and
	 * nothing is chained.
	 */
	private Thread.UncaughtExceptionHandler defaultUEH;

	public TopExceptionHandler(Activity app) {
		this.app = app;
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

	}

	/**
	 * Reporting runs first, so the report file is written before the earlier handler gets the
	 * error.
	 */
	public void uncaughtException(Thread t, Throwable e) {
		submit(e);
		if (defaultUEH != null) {
			defaultUEH.uncaughtException(t, e);
		}
	}

	public String getDebugReport(final Throwable aException) {
		String theErrReport = "";

		// The trailing point in the pattern forces a separator, so frame index 0 prints as "1."
		// and then a tab.
		NumberFormat theFormatter = new DecimalFormat("#0.");
		theErrReport += app.getPackageName();
		theErrReport += " generated the following exception:\n";
		theErrReport += aException.toString() + "\n\n";

		StackTraceElement[] theStackTrace = aException.getStackTrace();

		if (theStackTrace.length > 0) {
			theErrReport += "--------- Stack trace ---------\n";
			for (int i = 0; i < theStackTrace.length; i++) {
				theErrReport += theFormatter.format(i + 1) + "\t"
						+ theStackTrace[i].toString() + "\n";
			}
			theErrReport += "-------------------------------\n\n";
		}

		// Only the direct cause is printed, not its own cause; the Cause heading appears even when
		// the cause has no frames.
		Throwable theCause = aException.getCause();
		if (theCause != null) {
			theErrReport += "----------- Cause -----------\n";
			theErrReport += theCause.toString() + "\n\n";
			theStackTrace = theCause.getStackTrace();
			for (int i = 0; i < theStackTrace.length; i++) {
				theErrReport += theFormatter.format(i + 1) + "\t"
						+ theStackTrace[i].toString() + "\n";
			}
			theErrReport += "-----------------------------\n\n";
		}
		// used to add App info if available else placeholder values
		PackageManager pm = app.getPackageManager();
		PackageInfo pi;
		try {
			// If the lookup fails, a blank PackageInfo with placeholder version values keeps the
			// App line below printable.
			pi = pm.getPackageInfo(app.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			pi = new PackageInfo();
			pi.versionName = "unknown";
			pi.versionCode = 69;
		}

		Date theDate = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss_zzz");

		theErrReport += "-------- Environment --------\n";
		theErrReport += "Time	="
				+ sdf.format(theDate) + "\n";
		theErrReport += "Device	=" + Build.FINGERPRINT + "\n";
		try {
			// MANUFACTURER is read by reflection; if any of the caught exceptions occurs, the Make
			// line is left out and the report goes on.
			Field manuf = Build.class.getField("MANUFACTURER");
			Object val = manuf.get(null);
			theErrReport += "Make	=" + val + "\n";
		} catch (SecurityException e) {
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}

		theErrReport += "Model	=" + Build.MODEL + "\n";
		theErrReport += "Product	=" + Build.PRODUCT + "\n";
		theErrReport += "App		=" + app.getPackageName() + ", version "
				+ pi.versionName + " (build " + pi.versionCode + ")\n";
		theErrReport += "Locale=" + app.getResources().getConfiguration().locale.getDisplayName() + "\n";
		theErrReport += "-----------------------------\n\n";
		theErrReport += "END REPORT.";

		return theErrReport;
	}

	/**
	 * MODE_PRIVATE replaces any earlier report, so the file only ever holds the latest one.
	 */
	protected void saveDebugReport(String aReport) {
		// Open file to write the report to
		try {
			FileOutputStream theFile = app.openFileOutput(ExceptionReportFilename,
					android.content.Context.MODE_PRIVATE);

			// Write the report to the file
			theFile.write(aReport.getBytes());
			theFile.close();
		} catch (IOException e) {
		}
	}

	/**
	 * When no report file exists, FileNotFoundException is caught and nothing happens. When no
	 * sending activity is found, the file stays, so a later call picks it up again.
	 */
	public void sendDebugReportToAuthor() {
		String theBugReport = "";

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					app.openFileInput(ExceptionReportFilename)));
			String line = null;
			// Each line gets a newline appended, so the rebuilt text ends with one after END
			// REPORT.
			while ((line = br.readLine()) != null) {
				theBugReport = theBugReport + line + "\n";
			}
			br.close();
			writeBugReportToFile(theBugReport);
			Boolean success = sendDebugReportToAuthor(theBugReport);
			if (success) {
				// Remove file if report was correctly sent
				app.deleteFile(ExceptionReportFilename);
			}
			return;
		} catch (FileNotFoundException e) {
			// NOOP
		} catch (IOException e) {
			// NOOP
		}
	}

	/**
	 * Returns true for a null report without sending anything. Otherwise it returns true only when
	 * some activity accepts the text/plain ACTION_SEND intent, which is then started; true means
	 * the handoff happened, not that mail went out.
	 */
	public Boolean sendDebugReportToAuthor(String aReport) {
		Boolean theHandled = true;

		if (aReport != null) {
			Intent theIntent = new Intent(Intent.ACTION_SEND);
			String theSubject = app.getTitle() + " " + MSG_Subject_Tag;
			String theBody = "\n" + MSG_BODY + "\n\n" + aReport + "\n\n";

			theIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { MSG_SendTo });
			theIntent.putExtra(Intent.EXTRA_TEXT, theBody);
			theIntent.putExtra(Intent.EXTRA_SUBJECT, theSubject);
			theIntent.setType("text/plain");

			// Checking first keeps startActivity from being called with no handler, which would
			// throw ActivityNotFoundException.
			Boolean hasSendRecipients = app.getPackageManager()
					.queryIntentActivities(theIntent, 0).size() > 0;

			theHandled = hasSendRecipients;

			if (hasSendRecipients) {
				app.startActivity(theIntent);
			}
		}

		return theHandled;
	}

	/**
	 * Wraps the report in banner lines and writes it to the log at info level under CLASSTAG.
	 */
	private void writeBugReportToFile(String bugReport) {
		StringBuffer StackTraceData = new StringBuffer();

		StackTraceData
				.append("\n **************************************************** \n");
		StackTraceData.append("Custom Crash Log - Start of Stack Trace \n");
		StackTraceData
				.append("---------------------------------------------------- \n\n");
		StackTraceData.append(bugReport + "\n\n");
		StackTraceData
				.append("---------------------------------------------------- \n");
		StackTraceData.append("Custom Crash Log - End of Stack Trace \n");
		StackTraceData
				.append("**************************************************** \n");
		Log.i(CLASSTAG, StackTraceData.toString());

	}

	public void run() {
		// Report it - this is called from app main thread.
		sendDebugReportToAuthor();
	}

	/*
	 * Call this to submit from anywhere
	 */
	public void submit(Throwable e) {
		// get the debug report in plain text
		String theErrReport = getDebugReport(e);

		// write it to a file
		saveDebugReport(theErrReport);

		// runOnUiThread runs this at once when already on the UI thread and otherwise posts it
		// there.
		app.runOnUiThread(this);
	}

}
