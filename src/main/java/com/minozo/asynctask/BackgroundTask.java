/*
 * Runs one numbered operation off the main thread and hands its result to the listener that
 * created the task: a server call, a map image fetch, or a read, delete or update of stored scans.
 * The code given at construction drives three switches. onPreExecute picks the progress text and,
 * for the database codes 16, 17, 18 and 20, opens a DataSource. doInBackground does the work.
 * onPostExecute closes that source, dismisses the dialog, and then either shows an alert or calls
 * onComplete. The listener must be an Activity, since it is cast to one for both the dialog and
 * the data source.
 */
package com.minozo.asynctask;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.minozo.R;
import com.minozo.database.DataSource;
import com.minozo.interfaces.CompletionListener;
import com.minozo.servercommunication.APICalls;
import com.minozo.utility.Logger;
import com.minozo.utility.Util;
import com.minozo.utility.UtilDialog;
import com.minozo.vo.Barcode;

import java.util.ArrayList;

import org.json.JSONObject;

public class BackgroundTask extends AsyncTask<Object, Void, Object> {

	private static final String TAG = "BackgroundTask";
	
	
	private Context mContext;
	private CompletionListener completionListener;
	private int operationCode;

	UtilDialog utilDialog;

	/**
	 * Opened in onPreExecute only for codes 16, 17, 18 and 20 and closed in onPostExecute; other
	 * codes leave it null, so their branches must not touch it.
	 */
	DataSource dataSource;
	
	/**
	 * Start of doInBackground in milliseconds; onPostExecute subtracts it and divides by 1000 in
	 * integer math, so a run of 1999 ms logs as 1.
	 */
	long sTime = 0;

	/** What a database operation threw; shown instead of handing on a result. */
	private Exception databaseError;

	public BackgroundTask(Context context,
			CompletionListener completionListener, int operationCode) {
		this.mContext = context;
		this.completionListener = completionListener;
		this.operationCode = operationCode;

		// The listener doubles as the Activity that owns the dialog, so a listener that is not an
		// Activity makes this cast throw ClassCastException before the task ever runs.
		utilDialog = new UtilDialog((Activity) this.completionListener);
		Logger.addRecordToLog(mContext, TAG + " ", " Opration Code : "+operationCode);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		String message = "";
		switch (operationCode) {

		case 11:
			message = "Checking...";
			break;

		case 12:
			message = "Logging in...";
			break;
		case 13:
			message = "Changing password...";
			break;
		case 14:
			message = "Uploading barcode details...";
			Logger.addRecordToLog(mContext,TAG + " ",	"onPreExecute  OPERATION_UPLOAD_BARCODE");
			break;
		case 15:
			message = "Loading map...";
			break;
		case 16:
			// The source is opened here, on the main thread, so that doInBackground can use it;
			// codes 17, 18 and 20 do the same.
			dataSource = new DataSource((Activity) completionListener);
			dataSource.open();
			message = mContext.getResources().getString(R.string.fetching_scanned_results);
			Logger.addRecordToLog(mContext,	TAG + " ","onPreExecute OPERATION_DATABASE_SELECT ");
			Log.i("Upload", "onPreExecute() OPERATION_DATABASE_SELECT called");
			break;
		case 17:
			dataSource = new DataSource((Activity) completionListener);
			dataSource.open();
			message = "Deleting data...";
			break;
		case 18:
			message = "Logging out...";
			dataSource = new DataSource((Activity) completionListener);
			dataSource.open();
			break;
		case 20:
			dataSource = new DataSource((Activity) completionListener);
			dataSource.open();
			message = "Updating data...";
			Logger.addRecordToLog(mContext,TAG + " ","onPreExecute OPERATION_DATABASE_UPDATE ");
			break;
		case 21:
			message = "Processing...";
			break;
		case 22:
			message = "Checking session...";
			Logger.addRecordToLog(mContext,TAG + " ","onPreExecute OPERATION_SESSION_ID");
			Log.i("Upload", "onPreExecute() OPERATION_SESSION_ID called");
			break;
		case 23:
			message = mContext.getResources().getString(R.string.fetching_scanned_results);
			break;
		}

		// the session check uses its own dialog id
		if (operationCode == 22) {
			utilDialog.showDialog(message, UtilDialog.ONLY_PROGRESS);
		} else {
			utilDialog.showDialog(message, UtilDialog.PROGRESS_DIALOG);
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		Object response = null;
		sTime = System.currentTimeMillis();
		try {
			switch (operationCode) {
			case 11:
				JSONObject jsonCompanyList = (JSONObject) params[0];

				response = APICalls.companyList(jsonCompanyList);
				break;

			case 15:
				// Code 15 expects two Doubles and then a country code String. A null Double fails
				// on unboxing and the catch leaves response null. Because 15 counts as a database
				// operation in onPostExecute, the listener receives that null instead of an alert.
				double latitude = (Double) params[0];
				double longitude = (Double) params[1];

				response = Util.getMapBitmap(latitude, longitude);
				String strCountryCode = (String) params[2];
				response = Util.getMapBitmap(mContext, latitude, longitude, strCountryCode);
				break;

			case 12:
				JSONObject jsonLogin = (JSONObject) params[0];

				response = APICalls.login(jsonLogin);
				break;
			case 13:
				JSONObject jsonChangePass = (JSONObject) params[0];
				response = APICalls.changePassword(jsonChangePass);
				break;
			case 16:
				boolean upload = (Boolean) params[0];
				response = dataSource.getScannedResults(upload, "");
				Logger.addRecordToLog(mContext,	TAG + " ",	"doInBackground() OPERATION_DATABASE_SELECT response : "+ response);
				Log.i("Upload","doInBackground() OPERATION_DATABASE_SELECT called");
				break;
			case 17:
				@SuppressWarnings("unchecked")
				ArrayList<String> listIDs = (ArrayList<String>) params[0];
				Log.i(TAG, "Deletable items : " + listIDs.size());

				for (String id : listIDs) {
					Log.i(TAG, "id : " + id);
					// Each id's rows are read first so that any linked task (task id above 0) gets
					// changeTaskFlag with 0 and Pending before deleteScannedResult runs for that
					// id.
					ArrayList<Barcode> barcodeList = dataSource.getBarcodeResults("id = " + id);
					
					for(Barcode barcode : barcodeList)
					{
						if(barcode.getTaskId() > 0)
						{
							//change the id task flag to 0
						dataSource.changeTaskFlag(0, barcode.getTaskId(), "Pending");
						}
						dataSource.deleteScannedResult(id);
					}
				}
				dataSource.close();
				break;
			case 20:
				@SuppressWarnings("unchecked")
				ArrayList<Barcode> listBarcodes = (ArrayList<Barcode>) params[0];
				Log.i(TAG, "Deletable items : " + listBarcodes.size());
				for (Barcode barcode : listBarcodes) {
					Log.i(TAG, "id : " + barcode.getId());
					// No response is set for this code, so onComplete receives null; that is
					// allowed because 20 counts as a database operation.
					dataSource.updateScannedResult(barcode.getId(), null);
				}
				   Logger.addRecordToLog(mContext,	TAG + " ",	"doInBackground() OPERATION_DATABASE_UPDATE :"
		+ " " + " listBarcodes.size: " +listBarcodes.size());
				break;

			case 21:
				JSONObject jsonForgotPassword = (JSONObject) params[0];

				response = APICalls.forgotPassword(jsonForgotPassword);
				break;

			case 14:
				JSONObject jsonUploaData = (JSONObject) params[0];

				response = APICalls.uploadBarcodes(jsonUploaData);
				Logger.addRecordToLog(mContext,	TAG + " ", "doInBackground() OPERATION_UPLOAD_BARCODE response : "+ response);
				break;

			case 22:
				JSONObject jsonseesion = (JSONObject) params[0];

				response = APICalls.checkSession(jsonseesion, mContext);
				Logger.addRecordToLog(mContext,		TAG + " ",	"doInBackground() OPERATION_SESSION_ID : response : "+ response);
				
				Log.i("Upload","doInBackground() OPERATION_SESSION_ID called");
				break;
				
			case 23:
				JSONObject getTasksJson = (JSONObject) params[0];
				response = APICalls.getTasks(getTasksJson);
				break;

			case 18:
				// Local results are cleared before the logout call; if clearing throws, logOut is
				// skipped and the stored error is shown instead.
				dataSource.deleteAllResults();
				JSONObject jsonLogout = (JSONObject) params[0];
				response = APICalls.logOut(jsonLogout);
				break;

			}
		} catch (Exception e) {
			Log.i(TAG, "Error at doInBackground");
			e.printStackTrace();
			// Only database codes keep the exception, so that onPostExecute can show its message.
			// For the other codes, a failure before response is set leaves null, which leads to
			// the server error alert.
			if (operationCode == 16 || operationCode == 17 || operationCode == 18 || operationCode == 20) {
				databaseError = e;
			}
		}

		return response;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		
		boolean isDBOperation = false;
		Log.i(TAG, "ResponseTime: "
				+ operationCode
				+ ", "
				+ ((System.currentTimeMillis() - sTime) / 1000));
		Logger.addRecordToLog(mContext,	TAG + " ",	"onPostExecute()  : ResponseTime "
								+ operationCode
								+ " , "
								+ ((System.currentTimeMillis() - sTime) / 1000));
		
		switch (operationCode) {
		case 16:
			isDBOperation = true;
			dataSource.close();
			Logger.addRecordToLog(mContext,	TAG + " ",	"onPostExecute() result : "+result);
			Log.i("Upload","onPostExecute() OPERATION_DATABASE_SELECT called");
			break;
		case 17:
			isDBOperation = true;
			dataSource.close();
			break;
		case 20:
			isDBOperation = true;
			dataSource.close();
			Logger.addRecordToLog(mContext,	TAG + " ",	"onPostExecute() OPERATION_DATABASE_UPDATE");
			break;
		case 18:
			isDBOperation = true;
			dataSource.close();
			break;
		// The map code is grouped with the database codes only so that a null bitmap reaches the
		// listener rather than the server error alert; it has no data source to close.
		case 15:
			isDBOperation = true;
			break;
		}

		// only the result's type is logged: a server's answer may hold a password
		String resultType = result == null ? null : result.getClass().getSimpleName();
		Log.i(TAG, "result : " + resultType);
		Log.d(TAG, "Operation Code : " + operationCode);
		Logger.addRecordToLog(mContext,	TAG + " ",	"onPostExecute()  : result "+ resultType);
		Logger.addRecordToLog(mContext,	TAG + " onPostExecute()",	" Opration Code : "+operationCode);
				
		// Dismiss must name the same dialog kind that onPreExecute showed, hence the same code 22
		// test.
		if (operationCode == 22) {
			utilDialog.dismissDialog(UtilDialog.ONLY_PROGRESS);
		} else {
			utilDialog.dismissDialog(UtilDialog.PROGRESS_DIALOG);
		}

		Log.i("Upload","onPostExecute() result : "+resultType);
		Log.i("Upload","onPostExecute() operationCode : "+operationCode);
		
		// A stored database error comes first. Next, a null result from a network code shows
		// APICalls.serverErrorMessage. Anything else, including null for database codes, goes to
		// onComplete. String.valueOf turns a null exception message into the text null.
		if (databaseError != null) {
			utilDialog.showDialog(String.valueOf(databaseError.getMessage()), UtilDialog.ALERT_DIALOG);
		} else if (result == null && !isDBOperation) {
			utilDialog.showDialog(APICalls.serverErrorMessage,
					UtilDialog.ALERT_DIALOG);
		} else {
			completionListener.onComplete(result, operationCode);
		}

	}

}
