package com.minozo.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.minozo.R;
import com.minozo.TestHost;
import com.minozo.asynctask.BackgroundTask;
import com.minozo.database.DataSource;
import com.minozo.servercommunication.APICalls;
import com.minozo.stubs.BackendStandIn;
import com.minozo.utility.Util;
import com.minozo.vo.Barcode;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.minozo.activities.LoginActivityTest.alert;
import static com.minozo.activities.LoginActivityTest.waitForAlert;
import static com.valrino.mb_badgelibrary.ShortcutBadgerTest.badge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * Both activities and tests read these default preferences; every edit below uses commit(), so
	 * the values are written before the next activity is built.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private BackendStandIn backend;
	/**
	 * Held apart from the preferences because tests overwrite or remove the stored sessionId,
	 * while the logout test still needs the original id.
	 */
	private String session;

	/** Ravi logged in for Harbour Seal Services (2 pending tasks on the server), as LoginActivity stores it; no local rows. */
	@Before
	public void logIn() throws Exception {
		backend = TestHost.backend();
		// An empty database keeps rows from an earlier test from counting as unsynced history.
		TestHost.clearDatabase();
		JSONObject login = APICalls.login(new JSONObject().put("companyId", "1").put("username", "ravi.kumar@example.com")
				.put("password", "harbour11").put("deviceToken", "token-11"));
		// Later server calls and the screen's session check send this id.
		session = login.getJSONObject("contractorDeatail").getString("sessionId");
		// The password is stored as a hash, and the change-password rules compare the typed
		// current password against it, so it must match what was typed at login.
		prefs.edit().putString("sessionId", session).putString("contractorId", "11").putString("username", "ravi.kumar@example.com")
				.putString("password", Util.hashPassword("harbour11")).putString("companyName", "Harbour Seal Services").putString("deviceToken", "token-11")
				.putBoolean("IsLoggedIn", true).putBoolean("IsFirstTime", false).commit();
	}

	/** Settings opened, its session check done. */
	private SettingsActivity settings() throws Exception {
		// setup() runs create, start and resume, and the screen starts its backgroundTask during
		// that.
		final SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Waits until the task exists and has FINISHED; a click before that could meet the check's
		// dialog or see its results arrive afterwards.
		TestHost.waitFor("session check", () -> s.backgroundTask != null && s.backgroundTask.getStatus() == BackgroundTask.Status.FINISHED);
		return s;
	}

	private static String started(android.app.Activity a) {
		// getNextStartedActivity removes the intent it returns, so each call sees the next started
		// screen.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	private static void submitPassword(SettingsActivity s, String old, String password, String confirm) {
		// The click shows dialogChangePassword, and the three fields are looked up inside it, so
		// it must come first.
		s.btnChangePassword.performClick();
		((EditText) s.dialogChangePassword.findViewById(R.id.dialog_change_password_edit_old_password)).setText(old);
		((EditText) s.dialogChangePassword.findViewById(R.id.dialog_change_password_edit_new_password)).setText(password);
		((EditText) s.dialogChangePassword.findViewById(R.id.dialog_change_password_edit_confirm_password)).setText(confirm);
		// Submit runs the checks; the result appears as an alert that alert() and waitForAlert
		// read.
		s.dialogChangePassword.findViewById(R.id.dialog_change_password_btn_submit).performClick();
	}

	/** "Yes" of the logout confirmation (its negative button). */
	private static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the work the click posted before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sessionCheckShowsLogoStoresItsUrlAndSetsTheBadge() throws Exception {
		final SettingsActivity s = settings();
		// The logo loads asynchronously, so the test waits for a drawable before it checks the
		// stored URL.
		TestHost.waitFor("logo", () -> s.ivIcon.getDrawable() != null);
		assertEquals("https://backend.example/logo/1.png", prefs.getString("imgLogoUrl", ""));
		// The badge equals the server's pending count, which is 2 for this contractor.
		assertEquals(2, badge());

		// the same check from the history screen
		prefs.edit().remove("imgLogoUrl").commit();
		Robolectric.buildActivity(HistoryActivity.class).setup();
		TestHost.waitFor("history's check", () -> badge() == 2 && prefs.contains("imgLogoUrl"));

		// a logo flag without a logo's address shows none
		prefs.edit().remove("imgLogoUrl").putBoolean("true", true).commit();
		// Built without waiting for the session check, so the visibility reflects the preferences
		// alone.
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(android.view.View.GONE, again.ivIcon.getVisibility());
	}

	@Test
	public void refusedSessionAsksToLogOut() throws Exception {
		prefs.edit().putString("sessionId", "ended").commit();
		settings();
		// The settings screen answers a refused session with the logout question.
		assertEquals(app.getString(R.string.do_you_want_to_log_out), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		Robolectric.buildActivity(HistoryActivity.class).setup();
		// The history screen answers the same refusal with the suspension message instead.
		waitForAlert(app.getString(R.string.your_account_has_been_suspended_you_will_be_logged_out_of_the_app));
	}

	@Test
	public void changePasswordStoresTheNewOneAndARefusalSaysItFailed() throws Exception {
		SettingsActivity s = settings();
		submitPassword(s, "harbour11", "seals2027", "seals2027");
		// On success the dialog closes, the stored value is a hash that matches the new password
		// without holding its plain text, and the server has the new password.
		waitForAlert(app.getString(R.string.password_changed_successfully));
		assertFalse(s.dialogChangePassword.isShowing());
		String kept = prefs.getString("password", "");
		assertTrue(kept, Util.checkPassword("seals2027", kept) && !kept.contains("seals2027"));
		assertEquals("seals2027", backend.passwordOf("11"));

		// the server checks the current password too: a copy on the device that is out of date passes only here
		prefs.edit().putString("password", Util.hashPassword("harbour11")).commit();
		submitPassword(s, "harbour11", "seals2028", "seals2028");
		waitForAlert(app.getString(R.string.failed_to_change_password));
		// After the refusal the server still holds the password from the first change.
		assertEquals("seals2027", backend.passwordOf("11"));

		// The local hash is current again, but the refused session makes the server say no, and
		// the stored hash stays as it was.
		prefs.edit().putString("password", kept).putString("sessionId", "ended").commit();
		submitPassword(s, "seals2027", "seals2028", "seals2028");
		waitForAlert(app.getString(R.string.failed_to_change_password));
		assertEquals(kept, prefs.getString("password", ""));
	}

	@Test
	public void passwordRulesSendNothing() throws Exception {
		SettingsActivity s = settings();
		// Kept so that assertSame can show no new BackgroundTask replaced it, meaning no request
		// was sent.
		BackgroundTask check = s.backgroundTask;
		// Each row holds the current, new and confirm entries, then the name of the expected
		// string: empty fields, a 5-character password, a mismatched confirmation, a wrong current
		// password, and a new password equal to the old one.
		String[][] cases = {
			{"harbour11", "", "", "please_fill_all_the_fields"},
			{"harbour11", "abc12", "abc12", "password_must_have_minimum_6_characters"},
			{"harbour11", "seals2027", "seals2028", "please_confirm_password_correctly"},
			{"harbour12", "seals2027", "seals2027", "please_enter_correct_current_password"},
			{"harbour11", "harbour11", "harbour11", "new_password_can_not_same"},
		};
		for (String[] c : cases) {
			submitPassword(s, c[0], c[1], c[2]);
			// getIdentifier turns the resource name into its id; the name also serves as the
			// assertion message.
			assertEquals(c[3], app.getString(app.getResources().getIdentifier(c[3], "string", app.getPackageName())), alert());
		}
		// With the network off, input that passes every rule stops at the connection check.
		TestHost.network(false);
		submitPassword(s, "harbour11", "seals2027", "seals2027");
		assertEquals(app.getString(R.string.not_connected_to_internet), alert());
		assertSame(check, s.backgroundTask);
		// The server password is unchanged, which confirms nothing was sent.
		assertEquals("harbour11", backend.passwordOf("11"));
	}

	@Test
	public void changeLanguageOpensTheLanguageScreenAndComesBack() throws Exception {
		SettingsActivity s = settings();
		s.btnChangeLanguage.performClick();
		// The intent the button started is used to build the language screen, so that screen sees
		// what settings sent.
		Intent language = shadowOf(s).getNextStartedActivity();
		LanguageActivity l = Robolectric.buildActivity(LanguageActivity.class, language).setup().get();
		l.btnDone.performClick();
		assertEquals(SettingsActivity.class.getName(), started(l));
	}

	@Test
	public void aboutUsOpensAndGoesBack() throws Exception {
		SettingsActivity s = settings();
		s.btnAboutUs.performClick();
		Intent about = shadowOf(s).getNextStartedActivity();
		assertEquals(AboutUs.class.getName(), about.getComponent().getClassName());
		AboutUs a = Robolectric.buildActivity(AboutUs.class, about).setup().get();
		a.btnBack.performClick();
		// Back from the about screen finishes only that screen; settings stays open beneath it.
		assertTrue(a.isFinishing() && !s.isFinishing());
	}

	@Test
	public void logoutClearsEverythingAndOpensLogin() throws Exception {
		DataSource ds = new DataSource(app);
		ds.open();
		// One stored scan row is enough for logout to warn about unsynced history.
		ds.insertScannedResult(new Barcode());
		ds.close();
		File folder = new File(Environment.getExternalStorageDirectory(), "Mega-App");
		// mkdirs returns true only if it created the folders, so they did not exist before.
		assertTrue(new File(folder, "scans").mkdirs());
		final SettingsActivity s = settings();
		s.btnLogout.performClick();
		assertEquals(app.getString(R.string.there_are_few_unsynced_items_in_your_history_please_sync_them_by_clicking_sync_button_before_logging_out_else_your_data_will_be_lost_still_want_to_log_out),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		yes();
		// The login screen opens only after the logout request is answered.
		TestHost.waitFor("login", () -> shadowOf(s).peekNextStartedActivity() != null);

		assertEquals(LoginActivity.class.getName(), started(s));
		// Logout empties every preference, deletes the app folder, sets the badge to 0, drops the
		// device token on the server and ends the session there.
		assertTrue(prefs.getAll().isEmpty());
		assertFalse(folder.exists());
		assertEquals(0, badge());
		assertNull(backend.deviceTokenOf("11"));
		assertFalse(APICalls.checkSession(new JSONObject().put("sessionId", session), app).getBoolean("status"));
	}

	@Test
	public void logoutWithoutNetworkWarnsAndARefusedLogoutSaysSo() throws Exception {
		final SettingsActivity s = settings();
		TestHost.network(false);
		s.btnLogout.performClick();
		// Offline, the confirmation still appears, and "yes" leads to the connection alert.
		yes();
		assertEquals(app.getString(R.string.not_connected_to_internet), alert());

		TestHost.network(true);
		// Without a session id the server refuses the logout, which the screen reports in a toast.
		prefs.edit().remove("sessionId").commit();
		s.btnLogout.performClick();
		yes();
		TestHost.waitFor("refusal", () -> "Logout failed".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal the user stays logged in and no screen opens.
		assertTrue(prefs.getBoolean("IsLoggedIn", false) && shadowOf(s).peekNextStartedActivity() == null);
	}

	@Test
	public void backAndTheBackButtonReturnToTheHistory() throws Exception {
		SettingsActivity s = settings();
		s.btnBack.performClick();
		// Both the back button and the system back open the history screen and finish settings.
		assertEquals(HistoryActivity.class.getName(), started(s));
		assertTrue(s.isFinishing());
		// A new settings screen is needed because the first one is finishing.
		s = settings();
		s.onBackPressed();
		assertEquals(HistoryActivity.class.getName(), started(s));
		assertTrue(s.isFinishing());
	}
}
