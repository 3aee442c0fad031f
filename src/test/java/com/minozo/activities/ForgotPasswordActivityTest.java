package com.minozo.activities;

import android.content.Context;

import com.minozo.R;
import com.minozo.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.minozo.activities.LoginActivityTest.alert;
import static com.minozo.activities.LoginActivityTest.waitForAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void forgotPasswordShowsTheServersAnswerAndCancelCloses() throws Exception {
		TestHost.backend();
		ForgotPasswordActivity a = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
		a.editEmail.setText("anna.berg@example.com");
		a.btnSubmit.performClick();
		// The answer comes from background work, so the alert is polled for rather than read at
		// once.
		waitForAlert("Your password has been sent to anna.berg@example.com.");
		a.editEmail.setText("nobody@example.com");
		a.btnSubmit.performClick();
		waitForAlert("This e-mail address is not registered with us.");
		a.btnCancel.performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void emptyOrMalformedEmailSendsNothing() {
		ForgotPasswordActivity a = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
		a.btnSubmit.performClick();
		assertEquals(app.getString(R.string.please_fill_all_the_fields), alert());
		// No dot after the @ makes the address malformed for this screen.
		a.editEmail.setText("anna.berg@example");
		a.btnSubmit.performClick();
		assertEquals(app.getString(R.string.please_enter_a_valid_email_id), alert());
		// Both rejections happen before a background task is created, so the field stays null.
		assertNull(a.backgroundTask);
	}
}
