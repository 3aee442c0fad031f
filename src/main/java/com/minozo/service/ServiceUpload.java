/*
 * Uploads unsynced scan records from the local database to a server as JSON over HTTP POST, then
 * reports the outcome through one shared notification and a broadcast. An upload intent runs
 * containerUpload, which starts one ContainerUploadTask per unsynced container row. If there are
 * no container rows, it starts a SingleBarcodesUploadTask in single-only mode instead. When
 * containerCounter reaches noOfContainers, the container task that gets there either uploads the
 * pending single barcodes or reports the collected transaction ids, and the report task ends the
 * run with broadcastCompleted. The tasks share listTransIDs, containerCounter, serverErrorMessage
 * and the static IS_SERVICE_RUNNING flag, which stops a second intent from starting a run until a
 * completion or error path clears it.
 */
package com.minozo.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.minozo.R;
import com.minozo.database.DataSource;
import com.minozo.utility.Logger;
import com.minozo.utility.Util;
import com.minozo.utility.UtilDialog;
import com.minozo.vo.Barcode;
import com.minozo.vo.ImageDetails;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceUpload extends IntentService {

	/**
	 * Last UploadTask started by startUploadTask, kept so a new one is not launched while this one
	 * has not reached FINISHED.
	 */
	UploadTask uploadTask;
	SharedPreferences preferences;
	/**
	 * Start time in milliseconds, set by postContainerToServer just before each POST and read by
	 * uploadBarcodes to log the elapsed seconds.
	 */
	long sTime;
	/**
	 * Number of unsynced container rows found by containerUpload; ContainerUploadTask compares
	 * containerCounter against it to decide when the container phase is over.
	 */
	int noOfContainers = 0;
    /**
     * Transaction ids collected from successful container responses and, when singles follow the
     * containers, from the pending single barcodes. Ids already present are not added again.
     * reportContainers sends this list, and the no-singles path clears it after reporting.
     */
    private ArrayList<String> listTransIDs = new ArrayList<String>();

	private static final String TAG = ServiceUpload.class.getSimpleName();
	private UtilDialog utilDialog;

	// Used for notification
	private NotificationCompat.Builder notification;
	private NotificationManager notificationManager;
	private MyUploadNotificationConfig notificationConfig;
	/**
	 * Reset to 0 each time an upload action is handled.
	 */
	private int lastPublishedProgress;

	/**
	 * Counts successful container responses in the current run. It is static, so it is shared by
	 * every instance, and it is reset by containerUpload and again when it reaches noOfContainers.
	 */
	static int containerCounter = 0;

    /**
     * Result broadcasts use BROADCAST_ACTION as their action, except syncBroadcast, which replaces
     * it with SYNC_BROADCAST. broadcastCompleted puts its status and message under the STATUS and
     * SERVER_RESPONSE_MESSAGE keys.
     */
    public static final String BROADCAST_ACTION = "com.minozo.service.broadcast.status";
    public static final String SYNC_BROADCAST = "com.minozo.sync.status";
    public static final String SERVER_RESPONSE_CODE = "serverResponseCode";
    public static final String SERVER_RESPONSE_MESSAGE = "serverResponseMessage";
    public static final String STATUS = "status";
    public static final String ERROR_EXCEPTION = "errorException";
    public static final String PROGRESS = "progress";
    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_COMPLETED = 2;
    public static final int STATUS_ERROR = 3;
    /**
     * Fallback message broadcast when a response cannot be read. postContainerToServer sets it
     * from the exception, and the tasks set it from resource strings for the empty-list cases.
     */
    public static String serverErrorMessage = "";
    /**
     * Static run guard: set when an upload intent is accepted, and cleared by broadcastCompleted,
     * broadcastError, syncBroadcast and the exception handlers.
     */
    public static boolean IS_SERVICE_RUNNING = false;

    public ServiceUpload() {
		// IntentService uses this name for its worker thread.
		super(TAG);
	}

	@Override
	public void onCreate() {
		// Everything set up here lives as long as this service instance. Every notification method
		// reuses the same builder and notification id 0, so each update replaces the last one.
		super.onCreate();

		utilDialog = new UtilDialog(this);

		notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new NotificationCompat.Builder(this);

		notificationConfig = new MyUploadNotificationConfig(
                R.drawable.mega_logo,
				"Mega-App",
				getResources().getString(R.string.uploading_barcode_details),
				getResources().getString(R.string.barcode_uploaded_successfully) ,
				getResources().getString(R.string.failed_to_upload_barcode_details_please_try_again),
				false);

		// Default shared preferences supply the sessionId and contractorId written into every
		// request; a missing key becomes an empty string.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time. Only the upload action starts
	 * work, and only when no run is already marked as running.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        Util.Logging(true, TAG, "IS_SERVICE_RUNNING: " + IS_SERVICE_RUNNING);
        Logger.addRecordToLog(this, "ServiceUpload", "onHandleIntent() : IS_SERVICE_RUNNING : " + IS_SERVICE_RUNNING);
        Log.i("TEST", "onHandleIntent() ServiceUpload  called: ");
        Log.i("TEST", "onHandleIntent() ServiceUpload  IS_SERVICE_RUNNING : " + IS_SERVICE_RUNNING);
        if(intent != null){
            Log.i(TAG, "onHandleIntent() ServiceUpload from where : " + intent.getStringExtra("FromWhere"));
        }
        // While a run is marked as running, this intent is only logged and nothing else happens.
        if(IS_SERVICE_RUNNING){
            Log.i("ServiceUpload", "onHandleIntent() ServiceUpload IS_SERVICE_RUNNING : " + IS_SERVICE_RUNNING);
        }
        else {
            // The flag is set before the intent and its action are checked.
            IS_SERVICE_RUNNING = true;
            Log.i("ServiceUpload", "onHandleIntent() ServiceUpload IS_SERVICE_RUNNING : " + IS_SERVICE_RUNNING);
		Log.i(TAG, "intent : " + intent);
            Logger.addRecordToLog(this, "ServiceUpload", "onHandleIntent() : intent : " + intent);
            Log.i("TEST", "onHandleIntent() ServiceUpload  intent : " + intent);
        if (null != intent) {
                String fromWhere = intent.getStringExtra("FromWhere");
                Log.i(TAG, "fromWhere : " + fromWhere);
                Logger.addRecordToLog(this, "ServiceUpload", "onHandleIntent() : fromWhere : " + fromWhere);

                String action = intent.getAction();
                Log.i("TEST", "onHandleIntent() ServiceUpload  intent action : " + action);

                if ("com.minozo.service.action.upload".equals(action)) {
                    // Progress starts again from zero for each upload action.
                    lastPublishedProgress = 0;
                    // containerUpload returns once it has launched its async tasks, so this catch
                    // only sees failures while querying and launching. Failures inside the tasks
                    // are reported by their own onPostExecute methods.
                    try {
                        containerUpload();
                        Log.i("TEST", "onHandleIntent() ServiceUpload  container Upload calling");
                        Logger.addRecordToLog(this, TAG, "Call containerUpload()");
                    } catch (Exception e) {
                        Log.i("TEST", "onHandleIntent() ServiceUpload  container Upload calling Exception");
                        IS_SERVICE_RUNNING = false;
                        Log.i("ServiceUpload", "onHandleIntent() ServiceUpload container Upload calling Exception IS_SERVICE_RUNNING : " + IS_SERVICE_RUNNING);
                        broadcastError(e);
                    }
                }
            }
        }
	}

	/**
	 * Starts a fresh UploadTask unless a previous one exists and has not finished; a finished task
	 * cannot be executed again, so a new instance is created each time.
	 */
	void startUploadTask() {
		if (uploadTask != null
				&& !uploadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			Log.i(TAG, "Task is already running.");
			Toast.makeText(this, "Task is already running.", Toast.LENGTH_SHORT)
					.show();
		} else {
			uploadTask = new UploadTask();
			uploadTask.execute();
		}
	}

    /**
     * Shows the error notification and sends a BROADCAST_ACTION intent without STATUS or message
     * extras, then clears the run flag so the next intent can start a run.
     */
    private void broadcastError(Exception e) {
        updateNotificationError();
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.setAction(BROADCAST_ACTION);
        sendBroadcast(intent);
        IS_SERVICE_RUNNING = false;
        Log.i("ServiceUpload", "broadcastError() ServiceUpload  IS_SERVICE_RUNNING : " + IS_SERVICE_RUNNING);
    }

    private void syncBroadcast() {
        updateNotificationError();
        Intent intent = new Intent(BROADCAST_ACTION);
        // setAction replaces the action given to the constructor, so this broadcast goes out as
        // SYNC_BROADCAST rather than BROADCAST_ACTION.
        intent.setAction(SYNC_BROADCAST);
        sendBroadcast(intent);
        IS_SERVICE_RUNNING = false;
    }

	/**
	 * Gathers every record returned by getScannedResults(true, "") into one request and posts it.
	 * onPostExecute then broadcasts the server's status and message.
	 */
	class UploadTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {

			// The response stays null when the list is empty or an exception occurs. onPostExecute
			// then fails on result.getBoolean and broadcasts failure with serverErrorMessage.
			JSONObject response = null;

			try {

				DataSource datasource = new DataSource(ServiceUpload.this);
				datasource.open();
                // The data source is opened and closed around each query rather than held open for
                // the task.
                ArrayList<Barcode> listSync = datasource.getScannedResults(true, "");
				datasource.close();

				Log.i(TAG, "No of unsync items : " + listSync.size());

				// With no items, only the "nothing to sync" text is stored; the failure broadcast
				// in onPostExecute carries it to receivers.
				if (listSync.size() > 0) {

					createNotification();

					JSONObject objectSync = new JSONObject();

					objectSync.put("sessionId",
							preferences.getString("sessionId", ""));

					JSONArray jsonArray = new JSONArray();
					for (int i = 0; i < listSync.size(); i++) {
						Barcode barcode = listSync.get(i);
						JSONObject objectBarcode = new JSONObject();

						objectBarcode.put("contractorId", preferences.getString(
								"contractorId", ""));
						objectBarcode.put("latitude", barcode.getLatitude());
						objectBarcode.put("longititude", barcode.getLongitude());
						objectBarcode.put("address", barcode.getAddress());
						objectBarcode.put("barcode_number",
								barcode.getBarcodeNumber());
						objectBarcode.put("contractor_remarks",
								barcode.getRemarks());
						objectBarcode.put("scan_date", barcode.getDate());

						// Without an S3 image path, the scanned results are queried again and the
						// entry at the same index i replaces barcode, so every field written after
						// this point comes from the re-read record.
						if (barcode.getS3ImagePath() != null) {
							objectBarcode
									.put("image", barcode.getS3ImagePath());
						} else {
                            ArrayList<Barcode> listSyncImage = datasource
									.getScannedResults(true, "");
							barcode = listSyncImage.get(i);
							objectBarcode
									.put("image", barcode.getS3ImagePath());
						}

						// Here every item is marked offline, unlike getBarcodeObject, which
						// derives the flag from isOnline.
						objectBarcode.put("is_offline", true);
						objectBarcode.put("macId", barcode.getMacAddress());
						objectBarcode.put("replacement_seal_number",
								barcode.getOldBarcodeNumber());
						objectBarcode.put("container_number",
								barcode.getContainerNumber());
						objectBarcode.put("isContainer", barcode.isContainer());
						objectBarcode.put("transaId",
								barcode.getTransID());
						objectBarcode.put("jobNumber",
								barcode.getJobNumber());
						objectBarcode.put("jobImage",
								barcode.getJobImage());
						jsonArray.put(objectBarcode);
					}
					objectSync.put("scanBarcodes", jsonArray);
					Log.d(TAG, "UploadBarcodes1 objectSync barcodes:"
							+ jsonArray.length());
					Logger.addRecordToLog(ServiceUpload.this, TAG,
							"Uploaded Barcode Data barcodes = " + jsonArray.length());

					Log.i(TAG, "UploadTask doInBackground() uploadBarcodes");

					// uploadBarcodes returns null when the request or JSON parsing fails.
					response = uploadBarcodes("https://upload-server.example/UploadBarcode?",
							objectSync);

				} else {
					serverErrorMessage = getResources().getString(
							R.string.you_dont_have_any_items_to_sync);
				}
			} catch (Exception e) {
			    IS_SERVICE_RUNNING = false;
                Log.i("ServiceUpload", "uploadtask ServiceUpload Upload Task doInBackgroud calling Exception IS_SERVICE_RUNNING : " + IS_SERVICE_RUNNING);
				e.printStackTrace();
			}

			return response;
		}

		/**
		 * Runs on the main thread. It expects a boolean "status" and a string "message"; a null
		 * result or a missing key lands in the catch, which broadcasts failure.
		 */
		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				super.onPostExecute(result);

				boolean status = result.getBoolean("status");
				String message = result.getString("message");

				broadcastCompleted(status, message);

			} catch (Exception e) {
			    IS_SERVICE_RUNNING = false;
                Log.i("ServiceUpload", "uploadtask ServiceUpload Upload Task onPostExecute calling Exception IS_SERVICE_RUNNING : " + IS_SERVICE_RUNNING);
				e.printStackTrace();
				broadcastCompleted(false, serverErrorMessage);
			}
		}
	}

	/**
	 * Uploads one container row. params[0] is the prepared request, and params[1] is the row's
	 * unique id, used afterwards to update that row. On success it records the transaction id and
	 * advances containerCounter, and the task that completes the count starts the next phase.
	 */
	class ContainerUploadTask extends AsyncTask<Object, Void, JSONObject> {

		/**
		 * Set in doInBackground and read in onPostExecute to identify the local row this upload
		 * belongs to.
		 */
		private String uniqueID;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Object... params) {
			JSONObject response = null;
			try {
				JSONObject objectSync = (JSONObject) params[0];
				Log.d(TAG, "uploadBarcodes  objectSync fields:" + objectSync.names());
				Logger.addRecordToLog(ServiceUpload.this, TAG,
						"Uploaded Barcode Data fields: " + objectSync.names());
				// If params[0] is not a JSONObject, the cast throws before this line and uniqueID
				// stays null.
				uniqueID = params[1].toString();
				Log.i(TAG, "ContainerUploadTask doInBackground() uploadBarcodes");
				response = uploadBarcodes("https://upload-server.example/UploadBarcode?", objectSync);
			} catch (Exception e) {
			    IS_SERVICE_RUNNING = false;
                Log.i("ServiceUpload", "ContainerUploadTask ServiceUpload doInBackground Exception IS_SERVICE_RUNNING : " + IS_SERVICE_RUNNING);
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				super.onPostExecute(result);

				boolean status = result.getBoolean("status");
				String message = result.getString("message");

				Util.Logging(true, TAG, "ContainerUploadTask : " + status
						+ " : " + uniqueID + " : " + message);
				Logger.addRecordToLog(ServiceUpload.this, TAG,
						"ContainerUploadTask.onPostExecute() : status : "
								+ status);
				Logger.addRecordToLog(ServiceUpload.this, TAG,
						"ContainerUploadTask.onPostExecute() : message : "
								+ message);
				Log.i("Database", "status : " + status);

				if (status) {

                    Logger.addRecordToLog(ServiceUpload.this, TAG,
                            "In ContainerUploadTask()-1");

					// getString throws when "transaId" is absent, which sends a successful-looking
					// response to the outer catch and a failure broadcast.
					String transId = result.getString("transaId");

					// Each transaction id is reported once, even when several containers share it.
					if (transId != null && !listTransIDs.contains(transId)) {
						listTransIDs.add(transId);
					}

					// Stores the server's transaction id against the uploaded row, found by its
					// unique id.
					DataSource datasource = new DataSource(ServiceUpload.this);
					datasource.open();
					datasource.updateBarcodeResults(uniqueID, false,
                            transId);
					datasource.close();

                    // This lookup of synced rows with the same unique id only feeds the two log
                    // records. Its failures are caught here so they cannot stop the counter update
                    // below.
                    try {
                        // quotes are doubled so the id stays inside the SQL literal
                        String selection = "isSynced = 1 AND unique_id = '"
                                + uniqueID.replace("'", "''") + "'";
                        DataSource ds = new DataSource(ServiceUpload.this);
                        ds.open();
                        ArrayList<Barcode> allListSync = ds.getBarcodeResults(selection);
                        ds.close();

                        Logger.addRecordToLog(ServiceUpload.this, TAG,
                                "ContainerUploadTask.onPostExecute() : "
                                        + " ContainerUploadTask : uniqueID : "
                                        + uniqueID);
                        Logger.addRecordToLog(ServiceUpload.this, TAG,
                                "ContainerUploadTask.onPostExecute() : "
                                        + " ContainerUploadTask : list.size() : "
                                        + allListSync.size());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Logger.addRecordToLog(ServiceUpload.this, TAG,
                                "ContainerUploadTask.onPostExecute() : "
                                        + " ContainerUploadTask : exception : "
                                        + ex.getMessage());
                    }

					// Only successful responses advance the counter; a failed container ends the
					// run in the outer else branch instead.
					containerCounter++;

					Util.Logging(true, TAG, "ContainerUploadTask : "
							+ "containerCounter : " + containerCounter);
					Logger.addRecordToLog(ServiceUpload.this, TAG,
							"ContainerUploadTask.onPostExecute() : "
									+ " ContainerUploadTask : containerCounter : "
									+ containerCounter);
					Logger.addRecordToLog(ServiceUpload.this, TAG,
							"ContainerUploadTask.onPostExecute() : "
									+ " ContainerUploadTask : no of Container : "
									+ noOfContainers);

					// The message must match exactly. For that message the run ends here with the
					// given status, even though the counter was already advanced.
					if (!message.equals("You had already done this task.")) {
						// start Single barcode sync

						if (containerCounter >= noOfContainers) {

							containerCounter = 0;
                            Logger.addRecordToLog(ServiceUpload.this, TAG,
                                    "In ContainerUploadTask()-2");

							Util.Logging(true, TAG, "Inside loop containerCounter : " + containerCounter
								);

							Logger.addRecordToLog(ServiceUpload.this, TAG,
									"ContainerUploadTask.onPostExecute() : "
											+ " Inside loop containerCounter :  "
											+ containerCounter);

							DataSource datasource1 = new DataSource(
									ServiceUpload.this);
							datasource1.open();
							String selection = "isSynced = 0 AND isContainer = 0";
							ArrayList<Barcode> listSync = datasource1
									.getBarcodeResults(selection);
							datasource1.close();

							Log.i(TAG, "No of unsync single barcode items : "
									+ listSync.size());

							Logger.addRecordToLog(ServiceUpload.this, TAG,
									"ContainerUploadTask.onPostExecute() : "
											+ "  No of unsync single barcode items :  "
											+ listSync.size());

							// Pending singles are uploaded with singleOnly false, so their
							// transaction ids join the report that task sends. With no singles,
							// the containers are reported straight away.
							if (listSync.size() > 0) {

								Object[] params = { false };
                                Logger.addRecordToLog(ServiceUpload.this, TAG,
                                        "In ContainerUploadTask()-3");
								new SingleBarcodesUploadTask()
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												params);

							} else {
                                Logger.addRecordToLog(ServiceUpload.this, TAG,
                                        "In ContainerUploadTask()-4");
								reportContainers(listTransIDs);
								// reportContainers builds the request JSON before it returns, so
								// clearing the list afterwards does not empty the report already
								// queued.
								listTransIDs.clear();
							}
						}

						Util.Logging(true, TAG, "Outside loop containerCounter : " + containerCounter);
						Logger.addRecordToLog(ServiceUpload.this, TAG,
								"ContainerUploadTask.onPostExecute() : "
										+ " Outside loop containerCounter : "
										+ " :  " + containerCounter);

                        Logger.addRecordToLog(ServiceUpload.this, TAG,
                                "In ContainerUploadTask()-5");

						// end single barcode sync
					} else {
						// Ends the run for the exact-match message with the server's status and
						// message.
						broadcastCompleted(status, message);
						Logger.addRecordToLog(ServiceUpload.this, TAG,
								"Call broadcastCompleted()");
                        Log.i("TEST", "onPostExecute() ServiceUpload  broadcastCompleted() Calling");
					}
				} else {
					// A false status ends the run with the server's message and an error
					// notification.
					broadcastCompleted(status, message);
				}
			} catch (Exception e) {
			    IS_SERVICE_RUNNING = false;
                Log.i("ServiceUpload", "ContainerUploadTask ServiceUpload onPostExecute Exception IS_SERVICE_RUNNING : " + IS_SERVICE_RUNNING);
				broadcastCompleted(false, serverErrorMessage);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uploads every unsynced non-container row in one request. In single-only mode it ends the run
	 * itself; otherwise it hands off to reportContainers.
	 */
	class SingleBarcodesUploadTask extends AsyncTask<Object, Void, JSONObject> {

		/**
		 * True when started by containerUpload because no containers were found, false when it
		 * follows a completed container phase.
		 */
		boolean singleOnly = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Object... params) {
			JSONObject response = null;
			try {
				// A missing or non-Boolean params[0] throws here, and the null response leads to
				// broadcastError in onPostExecute.
				singleOnly = (Boolean) params[0];

				DataSource datasource = new DataSource(ServiceUpload.this);
				datasource.open();
				String selection = "isSynced = 0 AND isContainer = 0";
				ArrayList<Barcode> listSync = datasource
						.getBarcodeResults(selection);
				datasource.close();

				Log.i(TAG, "No of unsync single barcode items : "
						+ listSync.size());

				if (listSync.size() > 0) {

					JSONObject objectSync = new JSONObject();

					objectSync.put("sessionId",
							preferences.getString("sessionId", ""));

					JSONArray jsonArray = new JSONArray();
					for (int i = 0; i < listSync.size(); i++) {
						Barcode barcode = listSync.get(i);

						String transID = barcode.getTransID();
						Log.i(TAG, "transID: " + transID);

						// Ids are collected only after a container phase, so that the container
						// completion report covers the singles too.
						if (!singleOnly && !listTransIDs.contains(transID)) {
							Log.i(TAG, "Adding transID: " + transID);
							// Check whether the transId is already
							// added or not...
							// Dont add if it is already available
							// adding for reporting
							listTransIDs.add(transID);
						}

						// Passing false keeps taskId out of single-barcode entries.
						jsonArray.put(getBarcodeObject(barcode, false));
					}
					objectSync.put("scanBarcodes", jsonArray);
					Log.i(TAG,
							"SingleBarcodesUploadTask doInBackground uploadBarcodes");
					response = uploadBarcodes("https://upload-server.example/UploadBarcode?",
							objectSync);
				} else {
					serverErrorMessage = getResources().getString(
							R.string.barcode_uploaded_successfully);
					response = new JSONObject();
					response.put("status", true);
					response.put("message", serverErrorMessage);
				}
			} catch (Exception e) {
			    IS_SERVICE_RUNNING = false;
                Log.i("ServiceUpload", "SingleBarcodesUploadTask ServiceUpload doInBackground Exception IS_SERVICE_RUNNING : " + IS_SERVICE_RUNNING);
				e.printStackTrace();
				response = null;
			}
			return response;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				super.onPostExecute(result);
				boolean status = result.getBoolean("status");
				String message = result.getString("message");

				Util.Logging(true, TAG, "SingleBarcodesUploadTask : " + status
						+ " : " + message);

				// In single-only mode the server's result is broadcast directly. Otherwise the
				// container report is sent, and the report task's result decides the final
				// broadcast.
				if (singleOnly) {
					broadcastCompleted(status, message);
				} else {
					reportContainers(listTransIDs);
				}

			} catch (Exception e) {
                IS_SERVICE_RUNNING = false;
                Log.i("ServiceUpload", "SingleBarcodesUploadTask ServiceUpload onPostExecute Exception IS_SERVICE_RUNNING : " + IS_SERVICE_RUNNING);
				e.printStackTrace();
				broadcastError(e);
			}
		}
	}

	/**
	 * Posts the collected transaction ids to the container-completion endpoint, and ends the run
	 * with the server's status and message.
	 */
	class ReportContainerUploadTask extends AsyncTask<Object, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Object... params) {
			JSONObject objectReport = (JSONObject) params[0];
			// Unlike the other tasks, there is no try here; uploadBarcodes already turns failures
			// into a null result, which onPostExecute handles.
			return uploadBarcodes("https://upload-server.example/ContainerCompleted?",
					objectReport);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				super.onPostExecute(result);

				boolean status = result.getBoolean("status");
				String message = result.getString("message");

				Util.Logging(true, TAG, "ReportContainerUploadTask : " + status
						+ " : " + message);
				Logger.addRecordToLog(ServiceUpload.this, TAG,
						"ReportContainerUploadTask.onPostExecute() : "
								+ " Status = " + status);
				Logger.addRecordToLog(ServiceUpload.this, TAG,
						"ReportContainerUploadTask.onPostExecute() : "
								+ " messages  = " + message);
                Log.i("Container", "ReportContainerUploadTask.onPostExecute Status : " + status);
                Log.i("Container", "ReportContainerUploadTask.onPostExecute message : " + message);
                Logger.addRecordToLog(ServiceUpload.this, TAG, "Container ReportContainerUploadTask.onPostExecute Status :" + status);
                Logger.addRecordToLog(ServiceUpload.this, TAG, "Container ReportContainerUploadTask.onPostExecute message :" + message);
				// This broadcast ends the whole container run, and on success it also triggers the
				// bulk update in broadcastCompleted.
				broadcastCompleted(status, message);
			} catch (Exception e) {
                IS_SERVICE_RUNNING = false;
                Log.i("ServiceUpload", "ReportContainerUploadTask ServiceUpload onPostExecute calling Exception IS_SERVICE_RUNNING : " + IS_SERVICE_RUNNING);
                Logger.addRecordToLog(ServiceUpload.this, TAG,
                        "ReportContainerUploadTask ServiceUpload onPostExecute calling Exception : "+e );
                // A null result or missing key ends the run as a failure with the stored fallback
                // message.
                broadcastCompleted(false, serverErrorMessage);
                e.printStackTrace();
			}
		}
	}

	/**
	 * Uploads the barcode details and image details to the server
	 */
	public JSONObject uploadBarcodes(String url, JSONObject objectData) {
		// Returns the parsed server reply or null. When the POST fails, postContainerToServer
		// returns an empty string rather than null; new JSONObject("") then throws JSONException,
		// the catch clears the run flag, and null is returned.
		JSONObject response = null;
		try {

			Log.i(TAG, "objectData fields = " + objectData.names());
			Logger.addRecordToLog(ServiceUpload.this, TAG,
					"uploadBarcodes() : objectData fields = " + objectData.names());
			Logger.addRecordToLog(ServiceUpload.this, TAG,
					"uploadBarcodes() : url = " + url);
			Log.i(TAG, "uploadBarcodes url = " + url);
            Log.i("Container", "uploadBarcodes() url : " + url);
            Log.i("Container", "uploadBarcodes() objectData fields : " + objectData.names());
            Logger.addRecordToLog(ServiceUpload.this, TAG, "Container uploadBarcodes() url :" + url);
            Logger.addRecordToLog(ServiceUpload.this, TAG, "Container uploadBarcodes() objectData fields : " + objectData.names());
            // sending the request to the server with the json object
			String responseJson = postContainerToServer(url, objectData);
            Log.i("Container", "uploadBarcodes() response : " + responseJson);
            Logger.addRecordToLog(ServiceUpload.this, TAG, "Container uploadBarcodes() response : " + responseJson);
            // Whole seconds since the last POST started, using integer division: 2500 ms is logged
            // as 2.
            Log.i(TAG, "ResponseTime = "
					+ ((System.currentTimeMillis() - sTime) / 1000));
			Logger.addRecordToLog(
					ServiceUpload.this,
					TAG,
					"uploadBarcodes() : ResponseTime = "
							+ ((System.currentTimeMillis() - sTime) / 1000));

			Log.i(TAG, "response = " + responseJson);
			Logger.addRecordToLog(ServiceUpload.this, TAG,
					"uploadBarcodes() : response = " + responseJson);

			// A null check alone lets an empty or non-JSON body reach the parser, where it throws
			// and is handled by the catch below.
			if (responseJson != null) {
				response = new JSONObject(responseJson);
			}
		} catch (JSONException e) {
		    IS_SERVICE_RUNNING = false;
            Log.i("ServiceUpload", "uploadBarcodes() ServiceUpload calling exception IS_SERVICE_RUNNING : " + IS_SERVICE_RUNNING);
			e.printStackTrace();
			response = null;
		}
		return response;
	}

	/**
	 * Sends the object to the server using post method and then returns the
	 * response from the server
	 */
	public String postContainerToServer(String url, JSONObject jsonObject) {
		Log.i(TAG, "url = " + url);
		Logger.addRecordToLog(ServiceUpload.this, TAG,
				"postContainerToServer() : " + " url : " + url);
		// Recorded before the request so uploadBarcodes can log how long the round trip took.
		sTime = System.currentTimeMillis();
		// Stays empty when the response is null or any exception occurs, which callers later read
		// as a failure.
		String result = "";
		try {

			HttpClient httpClient = new DefaultHttpClient();
			// 10000 ms applies only to opening the connection; this code sets no read timeout.
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					10000);
			HttpPost httpPost = new HttpPost(url);

			// The JSON text is sent as the request body, with the content type set on the entity
			// itself.
			StringEntity se = new StringEntity(jsonObject.toString());

			se.setContentType(new BasicHeader("Content-Type",
					"application/json"));

			httpPost.setEntity(se);

			// The body is read whatever the HTTP status code is, so an error page becomes the
			// result and then fails JSON parsing in uploadBarcodes.
			HttpResponse response = httpClient.execute(httpPost);

			if (response != null) {
				result = EntityUtils.toString(response.getEntity());
			}

			Logger.addRecordToLog(ServiceUpload.this, TAG,
					"postContainerToServer() : " + " url : " + url);
			Logger.addRecordToLog(ServiceUpload.this, TAG,
					"postContainerToServer() : " + " result : " + result);

		} catch (Exception e) {
		    IS_SERVICE_RUNNING = false;
            Log.i("ServiceUpload", "postContainerToServer() ServiceUpload calling exception IS_SERVICE_RUNNING : " + IS_SERVICE_RUNNING);
			e.printStackTrace();
			result = "";
			Logger.addRecordToLog(ServiceUpload.this, TAG,
					"postContainerToServer() : " + " exception url : " + url);
			Logger.addRecordToLog(ServiceUpload.this, TAG,
					"postContainerToServer() : " + " Exception  : " + e.getMessage());

			// String.valueOf turns a null exception message into "null", so the contains checks
			// cannot throw. Timeouts and refused connections get the localized no-connection text;
			// any other exception's raw message is stored, and that may be null.
			if(String.valueOf(e.getMessage()).contains("timed out") || String.valueOf(e.getMessage()).contains("refused")){
				serverErrorMessage = getResources().getString(R.string.not_connected_to_internet);
				Logger.addRecordToLog(ServiceUpload.this, TAG,
						"postContainerToServer() Time Out : " + " serverErrorMessage : " + serverErrorMessage);
			} else {
				serverErrorMessage = e.getMessage();
				Logger.addRecordToLog(ServiceUpload.this, TAG,
						"postContainerToServer() : " + " serverErrorMessage : " + serverErrorMessage);
			}
		}

		return result;
	}

	/**
	 * The common end point for each task's result. It clears the run flag, updates the
	 * notification and, on success, marks all scanned results through updateAllScannedResult. It
	 * always broadcasts BROADCAST_ACTION with the status and message.
	 */
	private void broadcastCompleted(boolean status, String responseMessage) {
        Util.Logging(true, TAG, "responseMessage: " + responseMessage);
        Logger.addRecordToLog(ServiceUpload.this, TAG,
                "broadcastCompleted() : responseMessage = "
                        + responseMessage);
        IS_SERVICE_RUNNING = false;
        Log.i("ServiceUpload", "broadcastCompleted() ServiceUpload IS_SERVICE_RUNNING : " + IS_SERVICE_RUNNING);
		Logger.addRecordToLog(this, TAG, "broadcastCompleted called");
		Logger.addRecordToLog(this, TAG, "broadcastCompleted status : " + status);
        Log.i("Container", "broadcastCompleted() Status : " + status);
        Logger.addRecordToLog(this, TAG, "Container broadcastCompleted status : " + status);
		if (status) {
			updateNotificationCompleted();
			// A database failure here is only logged; the success broadcast below is still sent.
			try {
			DataSource datasource = new DataSource(ServiceUpload.this);
			datasource.open();
			datasource.updateAllScannedResult();
			datasource.close();}
			catch (Exception e){
                Log.i("Container", "broadcastCompleted() Update  : " + e.getMessage());
                Logger.addRecordToLog(this, TAG, "broadcastCompleted() Update  : " + e.getMessage());
			}
		} else {
			updateNotificationError();
		}

		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra(STATUS, status);
		intent.putExtra(SERVER_RESPONSE_MESSAGE, responseMessage);
		sendBroadcast(intent);

	}

	/**
	 * Shows notification 0 with an indeterminate progress bar while uploads are under way.
	 */
	private void createNotification() {
		notification.setContentTitle(notificationConfig.getTitle())
				.setContentText(notificationConfig.getMessage())
				.setSmallIcon(notificationConfig.getIconResourceID())
				.setProgress(100, 0, true);
		notificationManager.notify(0,
				notification.build());
	}

	/**
	 * Shows a determinate bar on a 0 to 100 scale, replacing notification 0.
	 */
	private void updateNotificationProgress(int progress) {
		notification.setContentTitle(notificationConfig.getTitle())
				.setContentText(notificationConfig.getMessage())
				.setSmallIcon(notificationConfig.getIconResourceID())
				.setProgress(100, progress, false);
		notificationManager.notify(0,
				notification.build());
	}

	private void updateNotificationCompleted() {
        Log.i("Container", "updateNotificationCompleted()");
        Logger.addRecordToLog(ServiceUpload.this, TAG, "Container updateNotificationCompleted() called : ");
        Logger.addRecordToLog(ServiceUpload.this, TAG, "updateNotificationCompleted() called : ");
        Logger.addRecordToLog(ServiceUpload.this, TAG, "updateNotificationCompleted()  : notificationConfig.isAutoClearOnSuccess() :" + notificationConfig.isAutoClearOnSuccess());
        Log.i("Container", "updateNotificationCompleted() notificationConfig.isAutoClearOnSuccess() :" + notificationConfig.isAutoClearOnSuccess());
        Logger.addRecordToLog(ServiceUpload.this, TAG, "Container updateNotificationCompleted() notificationConfig.isAutoClearOnSuccess() :" + notificationConfig.isAutoClearOnSuccess());
        try {
            // With auto-clear on, notification 0 is removed. Otherwise it shows the completed
            // text, and setProgress(0, 0, false) removes the bar.
            if (notificationConfig.isAutoClearOnSuccess()) {
                notificationManager.cancel(0);
            } else {
                notification.setContentTitle(notificationConfig.getTitle())
                        .setContentText(notificationConfig.getCompleted())
                        .setSmallIcon(notificationConfig.getIconResourceID())
                        .setProgress(0, 0, false);
                notificationManager.notify(0,
                        notification.build());
            }
        } catch (Exception e){
            // Notification failures are logged only, so broadcastCompleted still goes on to update
            // the database and broadcast.
            Logger.addRecordToLog(ServiceUpload.this, TAG, "Container updateNotificationCompleted() exception :" + e.getMessage());}
	}

	private void updateNotificationError() {
		// Same notification id 0, with the error text and no progress bar.
		notification.setContentTitle(notificationConfig.getTitle())
				.setContentText(notificationConfig.getError())
				.setSmallIcon(notificationConfig.getIconResourceID())
				.setProgress(0, 0, false);
		notificationManager.notify(0,
				notification.build());
	}

	/**
	 * Runs on the worker thread: it reads unsynced container rows, shows the progress notification
	 * and launches one ContainerUploadTask per row on the thread pool. With no containers, it goes
	 * straight to the single barcodes.
	 */
	void containerUpload() {
        Log.i("TEST", "containerUpload() ServiceUpload called");
        // launching upload in a different asyncTask.
		DataSource datasource = new DataSource(

		ServiceUpload.this);
		datasource.open();

		String selection = "isSynced = 0 AND isContainer = 1";

        Log.i(TAG, "Selection : " + selection);
        Logger.addRecordToLog(ServiceUpload.this, "ServiceUpload ", "containerUpload() : Selection : " + selection);

		ArrayList<Barcode> listContainerResults = datasource.getBarcodeResults(selection);
		datasource.close();

		createNotification();

		// Both values are set before any task starts, so the first completion compares against the
		// final count.
		noOfContainers = listContainerResults.size();
		containerCounter = 0;
        Logger.addRecordToLog(ServiceUpload.this, "ServiceUpload", "containerUpload() : noOfContainers : " + noOfContainers);
        Log.i(TAG, "noOfContainers : " + noOfContainers);
        Log.i("TEST", "containerUpload() ServiceUpload  listContainerResults.size() : " + listContainerResults.size());
		if (listContainerResults.size() > 0) {

			try {
				for (Barcode barcode : listContainerResults) {
					// Each container gets its own request, holding the session id and a
					// one-element barcode array.
					JSONObject objectSync = new JSONObject();
					objectSync.put("sessionId",
							preferences.getString("sessionId", ""));

					JSONArray jsonArray = new JSONArray();
					jsonArray.put(getBarcodeObject(barcode, true));

					objectSync.put("scanBarcodes", jsonArray);

					// The unique id goes with the request so the task can update the right row
					// after the server replies.
					Object[] params = { objectSync, barcode.getUniqueId() };
                    Logger.addRecordToLog(ServiceUpload.this, TAG, "Call ContainerUploadTask()");
                    Log.i("TEST", "containerUpload() ServiceUpload  ContainerUploadTask() is calling :");
					new ContainerUploadTask()
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, params);

					// Blocks the worker thread for two seconds between launches, staggering the
					// requests; with 5 containers, onHandleIntent returns after about 10 seconds.
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
                        IS_SERVICE_RUNNING = false;
                        Log.i("ServiceUpload", "containerUpload() ServiceUpload Thread Exception IS_SERVICE_RUNNING : " + IS_SERVICE_RUNNING);
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
                IS_SERVICE_RUNNING = false;
                Log.i("ServiceUpload", "containerUpload() ServiceUpload  IS_SERVICE_RUNNING : " + IS_SERVICE_RUNNING);
				e.printStackTrace();
			}
		} else {
			// true marks the single-only mode, in which the single-barcode task ends the run
			// itself instead of reporting containers.
			Object[] params = { true };
            Log.i("TEST", "containerUpload() ServiceUpload  SingleBarcodesUploadTask() is calling :");
            new SingleBarcodesUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
	}

	/**
	 * Builds the JSON entry for one record. Any exception is caught, and the object is returned
	 * with only the keys added before the failure.
	 */
	JSONObject getBarcodeObject(Barcode barcode, boolean isContainer) {

		JSONObject objectBarcode = new JSONObject();

		try {
			objectBarcode.put("contractorId",
					preferences.getString("contractorId", ""));
			objectBarcode.put("latitude", barcode.getLatitude());
			objectBarcode.put("longititude", barcode.getLongitude());
			objectBarcode.put("address", barcode.getAddress());
			objectBarcode.put("barcode_number", barcode.getBarcodeNumber());
			objectBarcode.put("contractor_remarks", barcode.getRemarks());
			objectBarcode.put("scan_date", barcode.getDate());
			objectBarcode.put("image", barcode.getS3ImagePath());
            Log.d(TAG, "barcode.getS3ImagePath() : " + barcode.getS3ImagePath());
            Logger.addRecordToLog(ServiceUpload.this, "ServiceUpload", " getBarcodeObject() : barcode.getS3ImagePath() : " + barcode.getS3ImagePath());
			// Written as the inverse of isOnline: an online record gives is_offline false.
			objectBarcode.put("is_offline", barcode.isOnline() ? false : true);
			objectBarcode.put("macId", barcode.getMacAddress());
			objectBarcode.put("jobNumber", barcode.getJobNumber());
			objectBarcode.put("jobImage", barcode.getJobImage());

			String oldBarcodeNumber = barcode.getOldBarcodeNumber();

			// The key for the replaced number depends on the record's own container flag, not on
			// the isContainer parameter.
			if (barcode.isContainer()) {
				objectBarcode
						.put("replacement_primary_number", oldBarcodeNumber);
			} else {
				objectBarcode.put("replacement_seal_number", oldBarcodeNumber);
			}

			objectBarcode.put("container_number", barcode.getContainerNumber());

			// taskId is sent only for container uploads with a positive id; 0 or a negative id
			// leaves the key out.
			if (isContainer) {
				if (barcode.getTaskId() > 0) {
					objectBarcode.put("taskId",barcode.getTaskId());
				}
			}

			objectBarcode.put("isContainer", barcode.isContainer());
			objectBarcode.put("transaId", barcode.getTransID());
			objectBarcode.put("countryName", barcode.getCountryName());

            JSONArray jsArrayImgDetails = new JSONArray();

            // Each image becomes an object holding its link and comment, and an empty list gives
            // an empty array. A null list throws, leaving barcodeImages out of the returned
            // object.
            for(ImageDetails imDetails:barcode.getImgDetailsList()){
                JSONObject jsObjImgDetails = new JSONObject();
                jsObjImgDetails.put("image_url", imDetails.getImageLinks());
                jsObjImgDetails.put("image_comment" , imDetails.getComments());
                jsArrayImgDetails.put(jsObjImgDetails);
            }
            objectBarcode.put("barcodeImages", jsArrayImgDetails);

			Util.Logging(true, TAG, "UniqueId: " + barcode.getUniqueId()
					+ ", ContainerNumber: " + barcode.getContainerNumber()
					+ ", TransID: " + barcode.getTransID());

            Logger.addRecordToLog(ServiceUpload.this, "ServiceUpload", " getBarcodeObject() : UniqueId : " + barcode.getUniqueId());
            Logger.addRecordToLog(ServiceUpload.this, "ServiceUpload", " getBarcodeObject() : ContainerNumber : " + barcode.getContainerNumber());
            Logger.addRecordToLog(ServiceUpload.this, "ServiceUpload", " getBarcodeObject() : TransID : " + barcode.getTransID());

        } catch (Exception e) {
            IS_SERVICE_RUNNING = false;
            Log.i("ServiceUpload", "getBarcodeObject ServiceUpload calling Exception IS_SERVICE_RUNNING : " + IS_SERVICE_RUNNING);
            e.printStackTrace();
        }
		return objectBarcode;
	}

	/**
	 * Sends the transaction ids as one completion report. An empty list sends nothing and
	 * broadcasts nothing, so the run flag and notification stay as they are.
	 */
	void reportContainers(ArrayList<String> listTransIDs) {
		try {
			int noOfTransactionIDs = listTransIDs.size();
			Log.i(TAG, "noOfTransactionIDs: " + noOfTransactionIDs);
			Logger.addRecordToLog(ServiceUpload.this, "ServiceUpload", " reportContainers : noOfTransactionIDs : " + noOfTransactionIDs);
			if (listTransIDs.size() > 0) {
				JSONObject objectReport = new JSONObject();

				objectReport.put("sessionId",
						preferences.getString("sessionId", ""));

				JSONArray arrayTrans = new JSONArray();

				// Each id becomes its own object under "transaId" in the request array.
				for (String transID : listTransIDs) {
					JSONObject objectTrans = new JSONObject();
					objectTrans.put("transaId", transID);
					arrayTrans.put(objectTrans);
				}

				objectReport.put("transaIdArray", arrayTrans);

				// The report is posted on the thread pool; the request JSON is already complete,
				// so callers may clear the list right after this returns.
				new ReportContainerUploadTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, objectReport);
			}
		} catch (JSONException e) {
            IS_SERVICE_RUNNING = false;
            Log.i("ServiceUpload", "reportContainers ServiceUpload calling Exception IS_SERVICE_RUNNING : " + IS_SERVICE_RUNNING);
			e.printStackTrace();
		}
	}
}
