/*
 * Runs the sign-in screen: once the e-mail field holds a valid address, a BackgroundTask with code
 * 11 looks up that user's companies, and onComplete fills the spinner and the name-to-ID map from
 * the reply. login() checks the fields, then sends a code 12 request with the chosen company's ID
 * and the push token held in regid. On a successful reply it writes the contractor's details to
 * the default shared preferences, opens HistoryActivity and closes this screen. Only one
 * BackgroundTask runs at a time, and lookedUpEmailID lets onComplete throw away a company list for
 * an address the user has since changed. onResume loads the push registration ID saved under
 * "deviceToken", and registers a new one when none is saved.
 */
package com.minozo.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valrino.mb_badgelibrary.ShortcutBadger;
import com.minozo.R;
import com.minozo.asynctask.BackgroundTask;
import com.minozo.database.DataSource;
import com.minozo.interfaces.CompletionListener;
import com.minozo.interfaces.MarshmallowPermissionCallback;
import com.minozo.utility.Util;
import com.minozo.utility.UtilDialog;
import com.minozo.vo.TaskDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener, CompletionListener, View.OnKeyListener,
		MarshmallowPermissionCallback{

	private static final String TAG = "LoginActivity";

	EditText editEmail, editPassword;

	TextView tvForgotPassword;

	Spinner spinnerCompanies;

	Button btnSubmit;

	UtilDialog utilDialog;

	BackgroundTask backgroundTask;

	/**
	 * Holds the message from the latest validateFields call, or the last network warning; login()
	 * shows it when validation fails.
	 */
	String warningMessage = "This is warning message.";

	/**
	 * Set by login() and read again in onComplete code 12, where they are saved as the session's
	 * company, so they must not change between the request and its reply.
	 */
	String companyName = "", companyID = "";

	/** The e-mail address of the latest company lookup that was started. */
	String lookedUpEmailID;

	/**
	 * This is the list object that the spinner adapters wrap, so clearing or adding to it changes
	 * what the spinner shows.
	 */
	ArrayList<String> listCompanies;
	
	/**
	 * Maps a displayed company name to its ID; if two companies share a name, the later one's ID
	 * is kept.
	 */
	HashMap<String, String> mapCompanyIDs;

	SharedPreferences sharedPreferences;
	
	
	// GCM Support
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Stays null if checkPlayServices fails, and is "" until registerGcm finishes when nothing was
	 * saved; login() sends whatever it holds at that moment.
	 */
	private String regid;
	private GoogleCloudMessaging gcm = null;
	/**
	 * A single editor is shared by registerGcm and the login reply, so each commit also writes any
	 * puts still pending from the other.
	 */
	SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		// -------Setting Badge Count---------
		DataSource dataSource = new DataSource(this);
		dataSource.open();
		List<TaskDetails> details = dataSource.getTaskDetails(new String[]{"Pending"});
		dataSource.close();
		int badgeCount = details.size();
		ShortcutBadger.with(getApplicationContext()).count(badgeCount);
		// ----------------------------------
		
		initParameters();
		initViews();

	}

	/**
	 * Initialize Parameters
	 */
	void initParameters() {

		utilDialog = new UtilDialog(this);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sharedPreferences.edit();
		
		listCompanies = new ArrayList<String>();
		mapCompanyIDs = new HashMap<String, String>();
	}

	/**
	 * Initialize views
	 */
	void initViews() {

		editEmail = (EditText) findViewById(R.id.login_et_email);

		editPassword = (EditText) findViewById(R.id.login_et_password);

		editEmail.setOnKeyListener(this);
		editPassword.setOnKeyListener(this);

		// Runs on every keystroke, but only a text that passes validateEmailAddress starts a
		// lookup. While a lookup is still running, startBackgroundTask drops the request, and
		// onComplete catches up with the latest text.
		editEmail.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {

					String enteredEmailID = s.toString();

					if (!Util.isNetworkAvailable(LoginActivity.this)) {

						warningMessage = getResources().getString(R.string.not_connected_to_internet);

						utilDialog.showDialog(warningMessage, UtilDialog.ALERT_DIALOG);

					} else {

						if (Util.validateEmailAddress(enteredEmailID)) {

							// email id is valid

							JSONObject objectEmailID = new JSONObject();
							objectEmailID.put("username", enteredEmailID);

							startBackgroundTask(objectEmailID, 11);

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		spinnerCompanies = (Spinner) findViewById(R.id.login_spinner_companies);
		
		
			// The adapter starts out empty and is replaced whenever a company lookup returns.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_textview, listCompanies);
			adapter.setDropDownViewResource(R.layout.spinner_drop_down_textview);
			spinnerCompanies.setAdapter(adapter);
		

		btnSubmit = (Button) findViewById(R.id.login_btn_submit);

		btnSubmit.setOnClickListener(this);

		tvForgotPassword = (TextView) findViewById(R.id.login_tv_forgot_password);

		tvForgotPassword.setOnClickListener(this);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		switch (v.getId()) {
		case R.id.login_et_email:

			// Checking for ACTION_DOWN keeps the Enter key's release from starting a second
			// lookup.
			if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
				try {

					String enteredEmailID = editEmail.getText().toString();

					if (!Util.isNetworkAvailable(LoginActivity.this)) {

						warningMessage = getResources().getString(R.string.not_connected_to_internet);

						utilDialog.showDialog(warningMessage, UtilDialog.ALERT_DIALOG);

					} else {

						if (Util.validateEmailAddress(enteredEmailID)) {

							// email id is valid

							JSONObject objectEmailID = new JSONObject();
							objectEmailID.put("username", enteredEmailID);

							startBackgroundTask(objectEmailID, 11);

						} else {
							warningMessage = getResources().getString(R.string.please_enter_a_valid_email_id);

							utilDialog.showDialog(warningMessage, UtilDialog.ALERT_DIALOG);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			break;

		case R.id.login_et_password:
			if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
				login();
			}
			break;

		default:
			break;
		}

		// Returning false leaves the key to the field's own handling as well.
		return false;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.login_btn_submit:

			login();

			break;

		case R.id.login_tv_forgot_password:
			Intent intent = new Intent(this, ForgotPasswordActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}

	}

	/**
	 * Function to login
	 */
	void login() {

		try {

			String emailAddress = editEmail.getText().toString(), password = editPassword.getText().toString();

			// getSelectedItem is null when the spinner is empty; companyName then keeps its
			// earlier value, which is "" at first and is rejected by validateFields.
			Object objectCompany = spinnerCompanies.getSelectedItem();
			if (objectCompany != null) {

				companyName = objectCompany.toString();
			}

			if (validateFields(emailAddress, password, companyName)) {

				// Set companyId from hashMap with companyName as key

				companyID = mapCompanyIDs.get(companyName);

				JSONObject objectLogin = new JSONObject();
				objectLogin.put("companyId", companyID);
				objectLogin.put("username", emailAddress);
				objectLogin.put("password", password);
				objectLogin.put("deviceToken", regid);
				objectLogin.put("deviceType", "Android");

				startBackgroundTask(objectLogin, 12);

			} else {

				utilDialog.showDialog(warningMessage, UtilDialog.ALERT_DIALOG);
			}

		} catch (Exception e) {
			utilDialog.showDialog("" + e.getMessage(), UtilDialog.ALERT_DIALOG);
			e.printStackTrace();
		}

	}

	/**
	 * Function to start background task
	 * 
	 * @param object
	 * @param operatoinCode
	 */
	void startBackgroundTask(JSONObject object, int operatoinCode) {

		// Starts a new task only when none has been created or the last one is FINISHED; any other
		// request is dropped after a toast.
		if ((backgroundTask == null) || (backgroundTask.getStatus().equals(AsyncTask.Status.FINISHED))) {

			if (operatoinCode == 11) {
				// Records which address this lookup is for, so onComplete can tell whether the
				// field still matches it.
				lookedUpEmailID = object.optString("username");
			}
			backgroundTask = new BackgroundTask(getApplicationContext(), this, operatoinCode);
			backgroundTask.execute(object);

		} else {
			Toast.makeText(this, "Task is already running.", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Function to validate fields
	 * 
	 * @param emailAddress
	 * @param password
	 * @param companyName
	 * @return boolean value
	 */
	boolean validateFields(String emailAddress, String password, String companyName) {

		boolean success = false;

		if (!Util.isNetworkAvailable(LoginActivity.this)) {

			warningMessage = getResources().getString(R.string.not_connected_to_internet);

		} else if (emailAddress.equals("") || password.equals("") || companyName.equals("")) {

			warningMessage = getResources().getString(R.string.please_fill_all_the_fields);

		} else if (!Util.validateEmailAddress(emailAddress)) {

			warningMessage = getResources().getString(R.string.please_enter_a_valid_email_id);

		} else if (password.contains(" ")) {

			warningMessage = getResources().getString(R.string.please_enter_correct_current_password);

		} else {

			warningMessage = getResources().getString(R.string.information_filled_properly);

			success = true;
		}

		return success;
	}

	@Override
	public void onComplete(Object response, int operationCode) {

		switch (operationCode) {

		case 11:
			
			// If the field now holds a different address that is still valid, this result is
			// discarded. If the new text is not a valid address, the result is applied.
			String enteredEmailID = editEmail.getText().toString();
			if (!enteredEmailID.equals(lookedUpEmailID) && Util.validateEmailAddress(enteredEmailID)) {
				// The address changed while this lookup ran: the latest one is looked up instead,
				// once this task has finished.
				try {
					final JSONObject objectEmailID = new JSONObject().put("username", enteredEmailID);
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							startBackgroundTask(objectEmailID, 11);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}

			// The old companies are cleared before parsing, so a failed status or a parse error
			// leaves both collections empty.
			listCompanies.clear();
			mapCompanyIDs.clear();

			JSONObject objCompanies = (JSONObject) response;

			try {

				boolean status = objCompanies.getBoolean("status");

				if (status) {
					JSONArray arrayCompanies = objCompanies.getJSONArray("companyList");

					if (arrayCompanies.length() > 0) {
						for (int i = 0; i < arrayCompanies.length(); i++) {
							JSONObject objectCompany = arrayCompanies.getJSONObject(i);

							// ------ set company ID and company Name------
							String companyID = objectCompany.getString("companyId"), 
									companyName = objectCompany.getString("company_name");
							
							// Right after the clear, index i equals the list's size, so this call
							// adds to the end.
							listCompanies.add(i, companyName);
							mapCompanyIDs.put(companyName, companyID);

							// The adapter is rebuilt on each pass; the one set on the final pass
							// shows every company.
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_textview, listCompanies);
							adapter.setDropDownViewResource(R.layout.spinner_drop_down_textview);
							spinnerCompanies.setAdapter(adapter);
							
							

						}

					} else {
						
						// Show the emptied list
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_textview, listCompanies);
						adapter.setDropDownViewResource(R.layout.spinner_drop_down_textview);
						spinnerCompanies.setAdapter(adapter);
						
						Log.i(TAG, ("No companies found for email ID : " + editEmail.getText().toString()));
					}

				} else {
					// get companyList API call has failed
					String message = objCompanies.getString("message");
					Log.i(TAG, ("status : " + status + " message : " + message));

					utilDialog.showDialog(message, UtilDialog.ALERT_DIALOG);
				}
			} catch (Exception e) {
				e.printStackTrace();
				utilDialog.showDialog("" + e.getMessage(), UtilDialog.ALERT_DIALOG);
			}

			break;

		case 12:

			JSONObject objLogin = (JSONObject) response;

			try {

				boolean status = objLogin.getBoolean("status");

				if (status) {

					// If any expected key is missing, getJSONObject or getString throws, and the
					// catch below shows the exception message instead of logging in.
					JSONObject objectUser = objLogin.getJSONObject("contractorDeatail");

					String contractorID = objectUser.getString("contractorId"), contractorName = objectUser
							.getString("contractor_name"), contact = objectUser.getString("contact"), emailID = objectUser.getString("username"),

							password = objectUser.getString("password");

					String sessionID = objectUser.getString("sessionId");
					
					boolean isImageLogo = objectUser.getBoolean("image_logo");
					
					String mImgLogo="";
					try{
						// The logo is optional. When it is absent, getString throws and mImgLogo
						// stays "", so any stored imgLogoUrl is removed below.
						mImgLogo = objLogin.getString("logo");
					}catch (Exception e) {
						Log.i(TAG, ""+e);
					}
					
					
					editor.putString("contractorId", contractorID);
					editor.putString("contractor_name", contractorName);
					editor.putString("contact", contact);
					editor.putString("username", emailID);
					// Util.hashPassword is applied to the password from the reply before it is
					// stored.
					editor.putString("password", Util.hashPassword(password));
					
					editor.putString("sessionId", sessionID);
					
					// These come from the fields set by login(), not from the reply.
					editor.putString("companyId", companyID);
					editor.putString("companyName", companyName);
					
					editor.putBoolean("IsLoggedIn", true);
					
					editor.putBoolean("image_logo", isImageLogo);
					
					if(mImgLogo != null)
					{
					if(mImgLogo.isEmpty()==false)
					{
						editor.putString("imgLogoUrl", mImgLogo);
					}
					else
					{
						editor.remove("imgLogoUrl");
					}
					}
					// commit writes before HistoryActivity starts, so the next screen can read
					// these values.
					editor.commit();

					Intent intent = new Intent(this, HistoryActivity.class);
					startActivity(intent);
					// Finishing removes the login screen from the back stack.
					finish();

				} else {

					String message = objLogin.getString("message");
					utilDialog.showDialog(message, UtilDialog.ALERT_DIALOG);
				}
			} catch (Exception e) {
				e.printStackTrace();

				utilDialog.showDialog("" + e.getMessage(), UtilDialog.ALERT_DIALOG);
			}

			break;

		default:
			break;
		}

	}
	
	/**
	 * Function to Check Google Play Services Availability
	 * 
	 * @return boolean value
	 */
	private boolean checkPlayServices() {

		// Returns true only on SUCCESS. A recoverable error shows the Play Services dialog, and
		// any other error closes the activity.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		if (resultCode != ConnectionResult.SUCCESS) {

			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();

			} else {
				Log.d(TAG, "This device is not supported - Google Play Services.");
				finish();

			}

			return false;
		}

		return true;
	}

	/**
	 * Loads the stored GCM registration ID, registering a new one if none is stored
	 */
	@Override
	protected void onResume() {

		super.onResume();

		if (checkPlayServices()) {

			gcm = GoogleCloudMessaging.getInstance(this);
			// This runs on every resume, but a new registration starts only when no token is
			// saved.
			regid = getRegistrationId(this);

			if (regid.isEmpty()) {

				// IF NO Registration key, Register A new Registration ID
				new registerGcm().execute();
			}

		}

	}

	/**
	 * Function to Get Registration ID
	 * 
	 * @param context
	 * @return Registration Key for Device
	 */
	private String getRegistrationId(Context context) {
		
		// The default "" means no token has been saved yet.
		String registrationId = sharedPreferences.getString("deviceToken", "");
		
		if (registrationId.isEmpty())
		{
			Log.d(TAG, "Registration ID not found.");
			return "";
		}
		
		return registrationId;
	}

	public class registerGcm extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			try {

				if (gcm == null) {

					gcm = GoogleCloudMessaging.getInstance(LoginActivity.this);
				}

				// register blocks, so it runs in doInBackground. On an IOException, regid keeps
				// its earlier value.
				regid = gcm.register("YOUR_GCM_SENDER_ID");

				Log.d(TAG, ("Current Device's Registration ID is: " + regid));

			} catch (IOException ex) {
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread after the attempt and saves whatever regid holds, even after a
			// failure.
			editor.putString("deviceToken", regid);
			editor.commit();
		}

	}

	/**
	 * Both permission callbacks are left empty.
	 */
	@Override
	public void permissionGranted(int requestCode, String[] permissions, int[] grantResults) {
	
	}

	@Override
	public void permissionRevoked() {
	
	}

}
