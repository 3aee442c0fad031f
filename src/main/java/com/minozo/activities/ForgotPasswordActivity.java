/*
 * Screen that takes an email address and asks the server to reset that account's password. A valid
 * address is wrapped in a JSON object under the key "username" and sent by a BackgroundTask tagged
 * with operation code 21. The reply comes back through onComplete, which shows the server's
 * message in an alert dialog. validateFields sets warningMessage as a side effect, so
 * requestPasswordReset reads it only after calling validateFields.
 */
package com.minozo.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.minozo.R;
import com.minozo.asynctask.BackgroundTask;
import com.minozo.interfaces.CompletionListener;
import com.minozo.utility.Util;
import com.minozo.utility.UtilDialog;

import org.json.JSONObject;

public class ForgotPasswordActivity extends Activity implements View.OnClickListener, CompletionListener {

	private static final String TAG="ForgotPasswordActivity";

	EditText editEmail;
	Button btnSubmit, btnCancel;
	BackgroundTask backgroundTask;

	UtilDialog utilDialog;

	/**
	 * Overwritten on every validateFields call; requestPasswordReset shows it when validation
	 * fails.
	 */
	String warningMessage="This is warning message.";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);
		initParameters();
		initViews();
	}

	void initParameters() {
		utilDialog=new UtilDialog(this);
	}

	void initViews() {
		editEmail=(EditText)findViewById(R.id.forgot_password_edit_email);

		btnSubmit=(Button)findViewById(R.id.forgot_password_btn_submit);
		btnSubmit.setOnClickListener(this);
		btnCancel=(Button)findViewById(R.id.forgot_password_btn_cancel);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		// Clicks from views other than the two buttons fall through and do nothing.
		switch (v.getId()) {
			case R.id.forgot_password_btn_cancel:
				finish();
				break;
			case R.id.forgot_password_btn_submit:
				requestPasswordReset();
				break;
		}

	}

	void requestPasswordReset() {

		try {
			String emailAddress=editEmail.getText().toString();

			if (validateFields(emailAddress)) {
				JSONObject objectEmail=new JSONObject();
				objectEmail.put("username", emailAddress);
				// 21 is the code onComplete switches on to recognise this reply.
				startBackgroundTask(objectEmail, 21);
			} else
				utilDialog.showDialog(warningMessage, UtilDialog.ALERT_DIALOG);
		} catch (Exception e) {
			// Concatenating with "" turns a null exception message into the text "null", so the
			// dialog never gets a null string.
			utilDialog.showDialog("" + e.getMessage(), UtilDialog.ALERT_DIALOG);
			e.printStackTrace();
		}

	}

	void startBackgroundTask(final JSONObject obj, final int operatoinCode) {
		// A previous task that is still pending or running blocks a new request. A finished one is
		// replaced, because an AsyncTask instance can execute only once.
		if (backgroundTask!=null&&!backgroundTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			Toast.makeText(this, "Task is already running.", Toast.LENGTH_SHORT).show();
		} else {
			backgroundTask=new BackgroundTask(getApplicationContext(), this, operatoinCode);
			backgroundTask.execute(obj);
		}
	}

	// validating views information provided by the user
	boolean validateFields(final String emailAddress) {
		// Checks run in order and the first failure sets the message. For example, an offline user
		// with an empty field sees the network warning, not the fill-all-fields one.
		boolean isValid=false;

		if (!Util.isNetworkAvailable(this)) {
			warningMessage="You are not connected to network.\n"+"Please check your internet connection.";
		} else if (emailAddress.equals("")) {
			warningMessage=getString(R.string.please_fill_all_the_fields);
		} else if (!Util.isEmailValid(emailAddress)) {
			warningMessage=getString(R.string.please_enter_a_valid_email_id);
		} else {
			isValid=true;
			warningMessage="Information filled properly.";
		}

		return isValid;
	}

	@Override
	public void onComplete(final Object response, final int operationCode) {
		// Only code 21 is handled; replies with any other code are ignored.
		switch (operationCode) {
			case 21:
				JSONObject objResponse=(JSONObject)response;
				try {
					objResponse.getBoolean("status");
					String message=objResponse.getString("message");
					// The message is shown whatever the status value is. A reply missing "status"
					// or "message" makes org.json throw, and that exception's text is shown
					// instead.
					utilDialog.showDialog(message, UtilDialog.ALERT_DIALOG);
				} catch (Exception e) {
					e.printStackTrace();
					utilDialog.showDialog(""+e.getMessage(), UtilDialog.ALERT_DIALOG);
				}
				break;

		}

	}
}
