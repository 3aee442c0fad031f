package com.minozo.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.valrino.mb_badgelibrary.ShortcutBadger;
import com.minozo.R;
import com.minozo.database.DataSource;
import com.minozo.interfaces.CompletionListener;
import com.minozo.interfaces.MarshmallowPermissionCallback;
import com.minozo.interfaces.UploadCompleteListener;
import com.minozo.service.ServiceUpload;
import com.minozo.service.TransferController;
import com.minozo.utility.Constants;
import com.minozo.utility.Logger;
import com.minozo.utility.SortList;
import com.minozo.utility.Util;
import com.minozo.utility.UtilDialog;
import com.minozo.vo.Barcode;
import com.minozo.vo.Header;
import com.minozo.vo.ImageDetails;
import com.minozo.vo.TaskDetails;
import com.minozo.vo.UploadParalalFiles;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the results of the background operations started through startBackgroundTask and
 * handles each by its operation code. The flow chains codes: 16 loads the rows, then 22 checks the
 * session. During a sync, 16 leads to the upload and then to 20 and back to 16. During logout it
 * ends with 18.
 */
public class HistoryActivity extends Activity implements View.OnClickListener, CompletionListener, UploadCompleteListener,
		AdapterView.OnItemClickListener, MarshmallowPermissionCallback {

	/**
	 * This flag is static, so it is shared by every instance. It decides whether a code 16 result
	 * is synced or displayed, and which path a code 14 success takes.
	 */
	public static boolean isSyncing = false;
	Button btnAddSeal, btnMsgTop, btnMsgBottom, btnDeleteCurrentSeal;
	ImageButton btnOptionMenu, btnDelete;
	ExpandableListView listViewHistory;
	ArrayList<String> listDeletableIDs;
	ArrayList<Barcode> listBarcodeResults;
	ArrayList<Barcode> listBarcodeResultsSync;
	SharedPreferences sharedPreferences;
	ExpandableListAdapter expAdapter;
	TextView mTvTaskCounter;
	private TextView mTvCompanyName;
	ImageView ivActionHome;
	private boolean isUnsyncSelected = false;
	private boolean isLoggingOut = false;
	ImageView ivMap;
	SharedPreferences.Editor editor;
	private byte[] byteArrayBarcode;

	ArrayList<Header> listContainerNumber = new ArrayList<Header>();
	ArrayList<String> uniqueIDList = new ArrayList<String>();
	HashMap<String, List<Barcode>> hashListData = new HashMap<String, List<Barcode>>();

	String address = "";
	String transactionID = "";
	private boolean syncFlag = false;


	// Barcode object to hold scanned details
	Barcode barcode = new Barcode();
	private static int i =0;
	protected String jobNumber;
	DataSource dataSource;
	long startTime = 0;
	private String primaryNumber;

	private TransferUtility transferUtility;    // Uploading variables
	private CognitoCachingCredentialsProvider credentialsProvider;

	private AmazonS3 s3;

	private UploadParalalFiles paralalFiles;
	String imageUrl;
	boolean isScanning;
	UtilDialog utilDialog;



	// Implemented method from the interface
	@SuppressWarnings("unchecked")
	@Override
	public void onComplete(Object response, int operationCode) {
		// The response is cast by operation code: JSONObject for 23, 14 and 22, Bitmap for 15, and
		// ArrayList of Barcode for 16. Any other type fails the cast.
		Logger.addRecordToLog(
				this,
				"HistoryActivity ",
				" onComplete() : response : " + response
						+ " \n Operation Code : " + operationCode);
		ArrayList<ImageDetails> list;
		switch (operationCode) {

			case 23: // OPERATION_GET_TASKS

				Log.i("HistoryActivity", "OPERATION_GET_TASKS" );

				if (response != null) {
					// The stored tasks are wiped before the new ones are parsed. A missing
					// "taskDetails" array therefore leaves the table empty and does not refresh
					// the counter.
					DataSource dataSource = new DataSource(this);
					dataSource.open();
					dataSource.deleteAllTasks();
					dataSource.close();
					JSONObject objTask = (JSONObject) response;
					try {
						if (objTask.has("taskDetails")) {
							JSONArray arrayTaskDetails = objTask.getJSONArray("taskDetails");

							DataSource dataSource1 = new DataSource(this);
							dataSource1.open();

							for (int index = 0; index < arrayTaskDetails.length(); index++) {

								JSONObject objTaskDetails = arrayTaskDetails.getJSONObject(index);
								// These locals hide the fields with the same names, so the fields
								// keep their values. A missing key throws JSONException and ends
								// parsing at this entry. Entries inserted before it stay stored,
								// and setTaskCounter is not reached.
								String address = objTaskDetails.getString("address");
								String primaryNumber = objTaskDetails.getString("primaryNumber");
								String taskCreationTime = objTaskDetails.getString("createTime");
								int taskId = objTaskDetails.getInt("taskId");


								String jobNumber = objTaskDetails.getString("jobNumber");

								int clientId = objTaskDetails.getInt("clientId");
								String comment = objTaskDetails.getString("comment");
								int contractorId = objTaskDetails.getInt("contractorId");

								String status = objTaskDetails.getString("status");

								boolean isExist = dataSource1.getTaskDetailsForId(taskId);

								// A task is inserted only when getTaskDetailsForId returns true
								// for its id.
								if (isExist) {
									TaskDetails taskDetails = new TaskDetails();
									taskDetails.setAddress(address);
									taskDetails.setPrimaryNumber(primaryNumber);
									taskDetails.setTaskTime(taskCreationTime);
									taskDetails.setTaskId(taskId);

									taskDetails.setClientId(clientId);
									taskDetails.setComment(comment);
									taskDetails.setContractorId(contractorId);
									taskDetails.setTaskStatus(status);
									taskDetails.setJobNumber(jobNumber);

									dataSource1.insertFetchedTasks(taskDetails);
								}
							}
							dataSource1.close();
							setTaskCounter();

						}
					} catch (JSONException e) {

						e.printStackTrace();
					}
				}
			break;

			case 18: // logout finished

				// Finishing this activity keeps Back from returning to it once the login screen is
				// open.
				Intent intent = new Intent(HistoryActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
				break;

			case 15: // OPERATION_MAP_BITMAP

				Log.i("HistoryActivity", "OPERATION_MAP_BITMAP");
				Logger.addRecordToLog(this, "History Activity onComplete()", "OPERATION_MAP_BITMAP");
				Bitmap bitmapMap = (Bitmap) response;

				Log.i("HistoryActivity", "bitmapMap : " + bitmapMap);
				Logger.addRecordToLog(
						this,
						"History Activity onComplete() OPERATION_MAP_BITMAP",
						" bitmap : " + bitmapMap);

				// Both outcomes re-enable the buttons. The barcode upload follows the map result,
				// whether a map was found or not.
				if (bitmapMap != null) {

					btnAddSeal.setEnabled(true);
					btnDeleteCurrentSeal.setEnabled(true);
					ivMap.setImageBitmap(bitmapMap);
				} else {
					ivMap.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.no_map_found));
					btnAddSeal.setEnabled(true);
					btnDeleteCurrentSeal.setEnabled(true);
				}
				isScanning = false;
				uploadBarcodeDetails();

				break;

			case 14: // OPERATION_UPLOAD_BARCODE
				Log.i("HistoryActivity", "OPERATION_UPLOAD_BARCODE");
				// Integer division truncates to whole seconds, so 2500 ms is logged as 2 seconds.
				Log.i("HistoryActivity", "Total time taken : " + ((new Date()).getTime() - startTime) / 1000 + " seconds");

				Logger.addRecordToLog(
						this,
						"History Activity onComplete() OPERATION_UPLOAD_BARCODE",
						" Total time taken : " + ((new Date()).getTime() - startTime) / 1000 + " seconds");

				// The barcode values are reset before the response is checked, so they are cleared
				// on both success and failure.
				resetBarcodeValues();

				if (response != null) {
					JSONObject objUpload = (JSONObject) response;
					try {
						boolean status = objUpload.getBoolean("status");
						// The value is discarded, but a missing "message" key still throws and
						// skips the rest of this case.
						objUpload.getString("message");
						if (status) {

							String transId = objUpload.getString("transaId");
							Log.i("HistoryActivity", "Constants.IS_CONTAINER :" + Constants.IS_CONTAINER);
							Logger.addRecordToLog(
									this,
									"History Activity onComplete() OPERATION_UPLOAD_BARCODE",
									" Constants.IS_CONTAINER : : " + Constants.IS_CONTAINER);

							// The transaction id is kept only for container scans.
							if (Constants.IS_CONTAINER) {
								transactionID = transId;

							}
							Log.i("HistoryActivity", "transId :" + transId);
							Logger.addRecordToLog(
									this,
									"History Activity onComplete() OPERATION_UPLOAD_BARCODE",
									" transId : " + transId);

							// The next step is posted, so it runs after this callback returns.
							// Logout clears the preferences first and then runs code 18. Otherwise
							// the synced rows are marked through code 20.
							if (isSyncing) {
								new Handler().post(new Runnable() {
									@Override
									public void run() {

										if (isLoggingOut) {
											editor.clear();
											editor.commit();
											startBackgroundTask(null,
													18);
										} else {
											startBackgroundTask(
													new Object[]{listBarcodeResults},
													20);
										}
									}
								});
							} else {
								Log.i("HistoryActivity", "Date : " + barcode.getDate());
								Logger.addRecordToLog(
										this,
										"History Activity onComplete() OPERATION_UPLOAD_BARCODE",
										" Date : " + barcode.getDate());
								dataSource.open();
								// The stored row is picked by the date of the barcode just
								// uploaded.
								dataSource.updateScannedResult("-99",
										barcode.getDate());
								dataSource.close();

								byteArrayBarcode = null;
							}
						} else {
							// Clearing the flag makes the next code 16 result go to the display
							// path instead of syncing again.
							isSyncing = false;
							String message1 = getResources().getString(R.string.failed_to_upload_barcode_details_please_try_again);

							Logger.addRecordToLog(
									this,
									"History Activity onComplete() OPERATION_UPLOAD_BARCODE",
									" message  : " + message1);
							// No failure dialog is shown while logging out.
							if (!isLoggingOut) {

								utilDialog.showDialog(
										"" + message1,
										13);
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					utilDialog.showDialog("" + getResources().getString(R.string.failed_to_upload_barcode_details_please_try_again), 13);
				}
				Logger.addRecordToLog(
						this,
						"History Activity onComplete() OPERATION_UPLOAD_BARCODE",
						" message  : Failed to upload barcode details.\\nPlease try again.");

				break;

			case 17: // OPERATION_DATABASE_DELETE

				Log.i("HistoryActivity", "OPERATION_DATABASE_DELETE");
				// Once rows are deleted, the selection and the delete mode are reset, and the list
				// is reloaded through code 16.
				listDeletableIDs.clear();
				isUnsyncSelected = false;

				btnDelete.setEnabled(false);
				btnDelete.setVisibility(View.INVISIBLE);
				btnOptionMenu.setVisibility(View.VISIBLE);

				// postAtTime takes an absolute uptimeMillis value. 100 is already past, so the
				// runnable runs on the next loop pass, as with post().
				new Handler().postAtTime(new Runnable() {

					@Override
					public void run() {

						startBackgroundTask(
								new Object[]{false},
								16);
					}
				}, 100);
				break;

			case 20: // OPERATION_DATABASE_UPDATE

				Log.i("HistoryActivity", "OPERATION_DATABASE_UPDATE");
				Logger.addRecordToLog(this, "HistoryActivity ", " onComplete() : OPERATION_DATABASE_UPDATE");
				// The flag is cleared before the reload so that code 16 shows the list rather than
				// starting another sync.
				isSyncing = false;

				new Handler().post(new Runnable() {

					@Override
					public void run() {

						startBackgroundTask(
								new Object[]{false},
								16);
					}
				});
				break;

			case 16: // OPERATION_DATABASE_SELECT

				Log.i("HistoryActivity", "OPERATION_DATABASE_SELECT");
				Log.i("HistoryActivity", "isSyncing : " + isSyncing);
				Log.i("Upload", "onComplete() called ");
				Logger.addRecordToLog(this, "HistoryActivity ",
						" onComplete() : OPERATION_DATABASE_SELECT  : ");
				Logger.addRecordToLog(
						this,
						"HistoryActivity ",
						" onComplete() : OPERATION_DATABASE_SELECT   isSyncing : "
								+ isSyncing);
				if (isSyncing) {
					listBarcodeResultsSync = (ArrayList<Barcode>) response;

					// An empty or null result shows the nothing-to-sync dialog and leaves
					// isSyncing set.
					if (listBarcodeResultsSync != null
							&& listBarcodeResultsSync.size() > 0) {
						new Handler().post(new Runnable() {
							@Override
							public void run() {

								syncBarcodeData();
							}
						});
					} else {

						utilDialog.showDialog(
								getResources().getString(
										R.string.you_dont_have_any_items_to_sync),
								13);
					}
				} else {
					listBarcodeResults = (ArrayList<Barcode>) response;
					Logger.addRecordToLog(
							this,
							"HistoryActivity ",
							" onComplete() : OPERATION_DATABASE_SELECT  : listBarcodeResults size : "
									+ listBarcodeResults.size());

					// Rows are sorted before prepareContainerList groups them, so each group keeps
					// this order.
					Collections.sort(listBarcodeResults, new SortList(true));

					prepareContainerList();


					// The adapter is built only on the first load, from hashListData,
					// listContainerNumber and uniqueIDList. Later loads only call
					// notifyDataSetChanged, so they show new data only when those same collections
					// are updated.
					if (expAdapter == null) {
						expAdapter = new ExpandableListAdapter(hashListData, listContainerNumber, uniqueIDList, this);    
					}
					Logger.addRecordToLog(
							this,
							"HistoryActivity ",
							" onComplete() : OPERATION_DATABASE_SELECT  :  expAdapter == null : "
									+ (expAdapter == null));

					Logger.addRecordToLog(
							this,
							"HistoryActivity ",
							" onComplete() : OPERATION_DATABASE_SELECT  :  expAdapter.isEmpty() : "
									+ (expAdapter.isEmpty()));


					if (expAdapter != null && (!expAdapter.isEmpty())) {
						btnMsgBottom.setVisibility(View.GONE);
						btnMsgTop.setVisibility(View.GONE);

						listViewHistory.setAdapter(expAdapter);

						mTvCompanyName.setVisibility(View.VISIBLE);
						mTvCompanyName.setText(sharedPreferences.getString("companyName", null));

						Logger.addRecordToLog(
								this,
								"HistoryActivity ",
								" onComplete() : OPERATION_DATABASE_SELECT  :  ExpandableListview set Adapter");

					} else {
						btnMsgBottom.setVisibility(View.VISIBLE);
						btnMsgTop.setVisibility(View.VISIBLE);
						listViewHistory.setVisibility(View.GONE);

						mTvCompanyName.setVisibility(View.GONE);
					}


					if (expAdapter != null) {

						expAdapter.notifyDataSetChanged();

						Logger.addRecordToLog(this, "HistoryActivity ",
								" onComplete() : OPERATION_DATABASE_SELECT  :  ExpandableListview notifydatasetChanged called...");
					}

					// The session id is a credential, so only whether it is present is logged.
					final String sessionID = sharedPreferences.getString("sessionId", "");
					// The session id itself is a credential, so only its presence is logged
					boolean hasSessionID = sessionID != null && !sessionID.isEmpty();
					Log.i("HistoryActivity", "sessionID present : " + hasSessionID);

					Logger.addRecordToLog(this,
							"HistoryActivity ",
							" onComplete() : OPERATION_DATABASE_SELECT  :  sessionID present : " + hasSessionID);

					// The session check, and the pending-upload handling that follows it, run only
					// while a network is available.
					if (Util.isNetworkAvailable(this)) {

						new Handler().post(new Runnable() {
							@Override
							public void run() {

								JSONObject objectSession = new JSONObject();
								try {
									objectSession.put("sessionId", sessionID);

									startBackgroundTask(
											new Object[]{objectSession},
											22);
									Log.i("Upload", "onComplete()  startBackgroundTask OPERATION_SESSION_ID");
									Logger.addRecordToLog(
											HistoryActivity.this,
											"HistoryActivity ",
											" onComplete() : OPERATION_DATABASE_SELECT  :  startBackgroundTask()  OPERATION_SESSION_ID");

								} catch (JSONException e) {
									Util.Logging(
											true,
											"HistoryActivity",
											"Exception: "
													+ e.getMessage());

								}
							}
						});
					}
				}
				break;

			case 22: // OPERATION_SESSION_ID
				Log.i("HistoryActivity", "OPERATION_SESSION_ID");

				Logger.addRecordToLog(this, "HistoryActivity ", " onComplete() : OPERATION_SESSION_ID ");
				Log.i("TEST", "onComplete() response : " + response);
				Log.i("Upload", "onComplete() OPERATION_SESSION_ID called :");
				Log.i("Upload", "onComplete() OPERATION_SESSION_ID response :"
						+ response);
				if (response != null) {
					JSONObject objResponse = (JSONObject) response;
					try {
						boolean status = objResponse.getBoolean("status");

						String message = objResponse.getString("message");
						Log.i("HistoryActivity", "status : " + status);
						Log.i("HistoryActivity", "message : " + message);

						Logger.addRecordToLog(this, "HistoryActivity ",
								" onComplete() : OPERATION_SESSION_ID  : status : "
										+ status);
						Logger.addRecordToLog(this, "HistoryActivity ",
								" onComplete() : OPERATION_SESSION_ID : message : "
										+ message);

						Log.i("TEST", "onComplete() status : " + status);
						Log.i("TEST", "onComplete() message : " + message);

						Log.i("Upload", "onComplete() OPERATION_SESSION_ID status :"
								+ status);

						if (status) {

							Log.i("TEST", "onComplete() Constants.IMG_URL_KEY : " + objResponse.has("logo"));

							if (objResponse.has("logo")) {

								// The key "true" records whether the last response carried a logo.
								editor.remove("imgLogoUrl");
								editor.putBoolean("true", true);
								imageUrl = objResponse.getString("logo");

								// The task count is read only when a logo is present. A missing
								// "taskCount" key throws and skips the commit below.
								int taskCount = objResponse.getInt("taskCount");
								ShortcutBadger.with(getApplicationContext()).count(taskCount);
								mTvTaskCounter.setText(""+taskCount);

								Picasso.with(getApplicationContext()).load(imageUrl).resize(150, 100).centerInside().into(ivActionHome);
							} else {
								ivActionHome.setVisibility(View.GONE);
								editor.putBoolean("true", false);

							}
							// imageUrl is a field, so a response without a logo may store the URL
							// kept from an earlier response.
							if (imageUrl != null && !imageUrl.isEmpty()) {

								editor.putString("imgLogoUrl",imageUrl);
							}
							editor.commit();

							Log.i("TEST", "onComplete() isNetworkAvailable : " + Util.isNetworkAvailable(this));

							if (Util.isNetworkAvailable(this)) {

								DataSource dataSource = new DataSource(this);
								dataSource.open();
								// This local list hides the field, so the displayed rows are not
								// changed.
								ArrayList<Barcode> listBarcodeResults = dataSource.getScannedResults(true, "S3SERVER");
								dataSource.close();

								Log.i("HistoryActivity", "No of unsync items : " + listBarcodeResults.size());
								Logger.addRecordToLog(this, "HistoryActivity ",
										" onComplete() : OPERATION_SESSION_ID :  No of unsync items : "
												+ listBarcodeResults.size());
								Log.i("TEST", "onComplete() listBarcodeResults.size() : " + listBarcodeResults.size());

								Log.i("Upload", "onComplete() OPERATION_SESSION_ID listBarcodeResults.size() :"
										+ listBarcodeResults.size());
								if (listBarcodeResults.size() > 0) {
									syncFlag = true;
									for (Barcode barcode : listBarcodeResults) {
										dataSource.open();
										// The selection does not depend on the current barcode.
										// Every pass reads the same images that have no links and
										// starts another parallel upload for them.
										String selection = "_image_links = '' OR _image_links IS NULL";
										list = dataSource.getImageDetails(selection);
										dataSource.close();
										Log.i("HistoryActivity", "lis : "
												+ list.size());

										Logger.addRecordToLog(
												this,
												"HistoryActivity ",
												" onComplete() : OPERATION_SESSION_ID : lis.size() : "
														+ list.size());

										Log.i("Upload", "onComplete() OPERATION_SESSION_ID lis.size() :"
												+ list.size());
										if (list.size() > 0) {
											ArrayList<Uri> uris = new ArrayList<Uri>();
											for (ImageDetails details : list) {
												if (details.getImageLinks() == null
														|| details.getImageLinks().isEmpty()) {
													Uri syncUri = Uri.fromFile(new File(details.getImageURI()));
													uris.add(syncUri);


													Log.i("Upload",
															"onComplete() OPERATION_SESSION_ID  TransferController.upload() called:");
													Log.i("Upload",
															"onComplete() OPERATION_SESSION_ID  synncUri : "
																	+ syncUri);
													Log.i("Upload",
															"onComplete() OPERATION_SESSION_ID  tag : IMAGE_UPLOADED");
													Log.i("HistoryActivity", "Uploading Started");

													Logger.addRecordToLog(
															this,
															"HistoryActivity ",
															" onComplete() : OPERATION_SESSION_ID : image details uploading started : ");

												}

											}
											// Initialize the Amazon Cognito credentials provider
											credentialsProvider = new CognitoCachingCredentialsProvider(
													getApplicationContext(),
													"YOUR_COGNITO_IDENTITY_POOL_ID", // Identity Pool ID
													Regions.US_EAST_1 // Region
											);

											s3 = new AmazonS3Client(credentialsProvider);
											s3.setRegion(Region.getRegion(Regions.US_EAST_1));

											transferUtility = new TransferUtility(s3, getApplicationContext());

											Logger.addRecordToLog(this,
													"HistoryActivity ",
													" onComplete() : OPERATION_SESSION_ID : uris.size(): " + uris.size());

											paralalFiles = new UploadParalalFiles(this, uris, transferUtility, "IMAGE_UPLOADED");
											paralalFiles.upload();
											// While any image still lacks links, the per-barcode
											// uploads below are skipped for this barcode.
											continue;
										} else {

											// The image file takes priority over the job image, so
											// at most one S3 upload starts per barcode in each
											// pass.
											if (barcode.getS3Flag()) {
												Uri syncUri = Uri.fromFile(new File(barcode.getImageFilePath()));

												TransferController.upload(this, syncUri, "S3_IMAGE_UPLOADED");

												Log.i("HistoryActivity", "Uploading S3 image");
												Logger.addRecordToLog(
														this,
														"HistoryActivity ",
														" onComplete() : OPERATION_SESSION_ID : Uploading S3 image");
											} else if (barcode.getJobImage_s3Flag()) {

												Uri syncUri = Uri.fromFile(new File(barcode.getJobImage()));

												TransferController.upload(this, syncUri, "S3_JOB_IMAGE_UPLOADED");
												Log.i("HistoryActivity", "Uploading S3 Job image");
												Log.i("TEST", "onComplete() Uploading s3 Job image");
												Logger.addRecordToLog(
														this,
														"HistoryActivity ",
														" onComplete() : OPERATION_SESSION_ID : Uploading S3 Job image");
											}

											// ServiceUpload is started only for barcodes with
											// neither S3 flag set.
											if (!barcode.getJobImage_s3Flag() && !barcode.getS3Flag()) {

												Intent intent1 = new Intent(getApplicationContext(), ServiceUpload.class);
												intent1.putExtra("FromWhere", "From HistoryActivity");
												// ServiceUpload is expected to match on this action
												// string.
												intent1.setAction("com.minozo.service.action.upload");

												Log.i("HistoryActivity", "intent1: " + intent1);
												Log.i("TEST", "onComplete() Service Upload Calling");

												Logger.addRecordToLog(
														this,
														"HistoryActivity ",
														" onComplete() : OPERATION_SESSION_ID : intent1 : " + intent1);

												startService(intent1);

											}

										}
									}

								}
							}
						} else {
							// Session is no longer valid
							showLogout();

						}
					} catch (Exception exc) {
						// This catches any Exception, including runtime failures from the database
						// and upload calls, so none of them reach the caller.
						exc.printStackTrace();
					}
				}

				break;

			default:
				break;

		}

	}

}
