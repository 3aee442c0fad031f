package com.minozo.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.minozo.R;
import com.minozo.TestHost;
import com.minozo.asynctask.BackgroundTask;
import com.minozo.stubs.BackendStandIn;
import com.minozo.utility.Logger;
import com.minozo.utility.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The same default preferences the activities write, so assertions read exactly what the app
	 * stored.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** The message of the alert on screen, or null. */
	static String alert() {
		// The latest dialog may already be dismissed, so only a dialog still showing counts;
		// otherwise the result is null.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : null;
	}

	static void waitForAlert(final String message) throws Exception {
		// Used for alerts raised by a background reply, which may not be on screen yet when the
		// click returns.
		TestHost.waitFor(message, () -> message.equals(alert()));
	}

	private LoginActivity lookUp(String email, final int companies) throws Exception {
		final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		a.editEmail.setText(email);
		// Waiting for the count alone is not enough: a lookup that is still running could change
		// the spinner or the task after the caller moves on.
		TestHost.waitFor(companies + " companies", () -> a.spinnerCompanies.getCount() == companies
				&& a.backgroundTask.getStatus() == BackgroundTask.Status.FINISHED);
		return a;
	}

	@Test
	public void companyLookupFillsAndEmptiesTheSpinner() throws Exception {
		TestHost.backend();
		final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// typed on while the lookup of the shorter address still runs: the longer one is looked up after it
		a.editEmail.setText("ravi.kumar@example.co");
		a.editEmail.getText().append("m");
		TestHost.waitFor("3 companies", () -> a.spinnerCompanies.getCount() == 3);
		assertEquals("Harbour Seal Services", a.spinnerCompanies.getItemAtPosition(0));
		assertEquals("Eastgate Freight", a.spinnerCompanies.getItemAtPosition(2));

		a.editEmail.setText("nobody@example.com");
		TestHost.waitFor("no companies", () -> a.spinnerCompanies.getCount() == 0);

		// With the network off, the alert appears during setText itself, so the next line asserts
		// with no waiting.
		TestHost.network(false);
		a.editEmail.setText("anna.berg@example.com");
		assertEquals(app.getString(R.string.not_connected_to_internet), alert());
		TestHost.network(true);
		// Enter in the e-mail field asks again
		a.editEmail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		TestHost.waitFor("anna's company", () -> a.spinnerCompanies.getCount() == 1);
		assertEquals("Harbour Seal Services", a.spinnerCompanies.getSelectedItem());
	}

	@Test
	public void loginStoresTheContractorAndOpensHistory() throws Exception {
		BackendStandIn backend = TestHost.backend();
		final LoginActivity a = lookUp("ravi.kumar@example.com", 3);
		// Login is sent only after a device token is stored, so that the final assertion can
		// compare it with what the backend received.
		TestHost.waitFor("device token", () -> !prefs.getString("deviceToken", "").isEmpty());
		// Position 1 is the company whose id "2" and name are asserted below.
		a.spinnerCompanies.setSelection(1);
		a.editPassword.setText("northline12");
		a.btnSubmit.performClick();
		TestHost.waitFor("history", () -> shadowOf(a).peekNextStartedActivity() != null);

		assertEquals(HistoryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		assertEquals("12", prefs.getString("contractorId", ""));
		assertEquals("Ravi Kumar", prefs.getString("contractor_name", ""));
		assertEquals("+44 7700 900112", prefs.getString("contact", ""));
		assertEquals("ravi.kumar@example.com", prefs.getString("username", ""));
		// the password is kept hashed, and written to no log
		String kept = prefs.getString("password", "");
		// The stored value is passed as the failure message, so a failing run shows what was kept.
		assertTrue(kept, Util.checkPassword("northline12", kept) && !kept.contains("northline12"));
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, String.valueOf(item.msg).contains("northline12"));
		// Checks the app's own log file in internal storage as well as the Android log.
		assertFalse(new String(Files.readAllBytes(new File(app.getFilesDir(), Logger.LOG_FILE_NAME).toPath())).contains("northline12"));
		// Only the length of the session id is fixed.
		assertEquals(32, prefs.getString("sessionId", "").length());
		assertEquals("2", prefs.getString("companyId", ""));
		assertEquals("Northline Container Checks", prefs.getString("companyName", ""));
		assertTrue(prefs.getBoolean("IsLoggedIn", false) && prefs.getBoolean("image_logo", false));
		assertEquals("https://backend.example/logo/2.png", prefs.getString("imgLogoUrl", ""));
		// the device token registered through GCM went to the server with the login
		assertEquals(prefs.getString("deviceToken", ""), backend.deviceTokenOf("12"));
	}

	@Test
	public void invalidFieldsSendNothingAndServerRefusalsAreShown() throws Exception {
		TestHost.backend();
		// A fresh screen with both fields empty is refused before any lookup or login.
		Robolectric.buildActivity(LoginActivity.class).setup().get().btnSubmit.performClick();
		assertEquals(app.getString(R.string.please_fill_all_the_fields), alert());

		final LoginActivity a = lookUp("ravi.kumar@example.com", 3);
		a.editPassword.setText("harbour11");
		// Dropping ".com" makes the address invalid; the alert is local and shown at once.
		a.editEmail.setText("ravi.kumar@example");
		a.btnSubmit.performClick();
		assertEquals(app.getString(R.string.please_enter_a_valid_email_id), alert());
		a.editEmail.getText().append(".com");
		// The lookup restarted by the append is remembered, so it can be checked later that the
		// refused submit started no new background task.
		BackgroundTask lookup = a.backgroundTask;
		TestHost.waitFor("lookup", () -> a.backgroundTask.getStatus() == BackgroundTask.Status.FINISHED);
		// A password containing a space is refused locally.
		a.editPassword.setText("harbour 11");
		a.btnSubmit.performClick();
		assertEquals(app.getString(R.string.please_enter_correct_current_password), alert());
		assertSame(lookup, a.backgroundTask);

		a.editPassword.setText("harbour12");
		a.btnSubmit.performClick();
		waitForAlert("Invalid password. Please try again.");
		assertTrue(!prefs.getBoolean("IsLoggedIn", false) && shadowOf(a).peekNextStartedActivity() == null);
	}
}
