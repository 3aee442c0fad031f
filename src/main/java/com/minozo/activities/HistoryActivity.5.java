package com.minozo.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import com.minozo.asynctask.BackgroundTask;
import com.minozo.database.DataSource;
import com.minozo.interfaces.CompletionListener;
import com.minozo.interfaces.MarshmallowPermissionCallback;
import com.minozo.interfaces.UploadCompleteListener;
import com.minozo.service.ServiceUpload;
import com.minozo.service.TransferController;
import com.minozo.utility.Constants;
import com.minozo.utility.Logger;
import com.minozo.utility.Util;
import com.minozo.vo.Barcode;
import com.minozo.vo.ImageDetails;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends Activity implements View.OnClickListener,CompletionListener,UploadCompleteListener,AdapterView.OnItemClickListener,MarshmallowPermissionCallback  {

	ArrayList<Barcode> listBarcodeResults;
	private byte[] byteArrayBarcode;
	/**
	 * One Barcode instance is reused for every upload, so each run overwrites the previous values
	 * before inserting.
	 */
	Barcode barcode = new Barcode();
	SharedPreferences sharedPreferences;
	String barcodeNumber="",barcodeType="",dateOfScan="",macAddress="",oldBarcodeNumber="",containerNumber="";
	double latitude=0.0,longitude=0.0;
	DataSource dataSource;
	boolean isSingleSeal;
	private BroadcastReceiver broadcastReceiverS3Upload;
	private Uri uri;

	/**
	 * This is static, so the camera-scan image title is shared by all instances of this activity.
	 */
	protected static String mImageTitleCameraScan;

	protected String jobNumber;
	private String mImageTitleJobScan;
	private String primaryNumber;
	private static int i;

	String address = "";
	String remarks = "";
	String uniqueId = "";
	String uniqueIDForSeal;
	String strCountryCode;
	boolean isOnline = false;
	private boolean isHistoryVisible = true;
	String transactionID = "";
	private int taskID = -1;

	BackgroundTask backgroundTask;
	long startTime = 0;

	void uploadBarcodeDetails()
	{

		final boolean isContainer= Constants.IS_CONTAINER;

		startTime = new Date().getTime();

		Handler handler = new Handler();

		// The body runs later on this thread's looper, so it uses the field values present when it
		// runs, not when this method was called. Only isContainer is fixed at call time.
		handler.post(new Runnable()
		{
			@Override
			public void run() {



				barcode.setAddress(address);


				//Mega-App/ contains all images of cam scan and Job No scan
				File scannedImageFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Mega-App"+File.separator+mImageTitleCameraScan);

				uri =Uri.fromFile(scannedImageFile);
				Log.d("HistoryActivity", "uploadBarcodeDetails s3uriPath : "+scannedImageFile.getAbsolutePath());
				Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","uploadBarcodeDetails() : uploadBarcodeDetails s3uriPath :"+scannedImageFile.getAbsolutePath());
				barcode.setImageFilePath(scannedImageFile.getAbsolutePath());

				File jobNoImageFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Mega-App"+File.separator+mImageTitleJobScan);

				Log.i("HistoryActivity", "JOBNUMBER" + jobNumber);
				if(jobNumber != null && !jobNumber.isEmpty())
				{
					barcode.setJobNumber(jobNumber);


				}


				else
				{
					barcode.setJobNumber("N/A");
				}

				// Without a job image title, "N/A" is stored in place of a path.
				if(mImageTitleJobScan != null)
				{
					barcode.setJobImage(jobNoImageFile.getAbsolutePath());
				}
				else {
					barcode.setJobImage("N/A");
				}
				barcode.setS3Flag(true);



				// The job image goes to S3 only when both the job number and the job image title
				// are non-empty. An empty title still sets a job image path above but leaves this
				// flag false.
				if(jobNumber == null ||jobNumber.isEmpty() || mImageTitleJobScan == null || mImageTitleJobScan.isEmpty())
				{

					barcode.setJobImage_s3Flag(false);
				}
				else
				{

					barcode.setJobImage_s3Flag(true);
				}

				barcode.setS3ImagePath("");

				Log.i("HistoryActivity", "barcodeNumber: " + barcodeNumber);
				Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","uploadBarcodeDetails() :  barcodeNumber:" + barcodeNumber);
				barcode.setBarcodeNumber(barcodeNumber);
				barcode.setBarcodeType(barcodeType);
				barcode.setDate(dateOfScan + "");
				barcode.setLatitude(latitude + "");
				barcode.setLongitude(longitude + "");
				barcode.setMacAddress(macAddress);
				Log.d("HistoryActivity", "taskID" + taskID);
				Log.d("HistoryActivity","isContainer"+isContainer);
				Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","uploadBarcodeDetails() : taskID: " + taskID);
				Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","uploadBarcodeDetails() : isContainer: " + isContainer);
				// Only container scans keep the task id. All other scans store 0.
				if(isContainer) {
					barcode.setTaskId(taskID);
				}
				else {
					barcode.setTaskId(0);
				}
				isOnline = Util.isNetworkAvailable(HistoryActivity.this);
				Log.i("HistoryActivity", "While uploading isOnline : " + isOnline);
				Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","uploadBarcodeDetails() : While uploading isOnline : " + isOnline);

				barcode.setOnline(isOnline);
				barcode.setSynced(false);
				barcode.setReported(false);
				barcode.setRemarks(remarks);
				barcode.setOldBarcodeNumber(oldBarcodeNumber);
				barcode.setContainerNumber(containerNumber);
				barcode.setUniqueId(uniqueId);
				barcode.setUniq(uniqueIDForSeal);
				barcode.setContainer(isContainer);
				Log.i("HistoryActivity","transactionID :"+transactionID);
				Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","uploadBarcodeDetails() :  transactionID :" + transactionID);
				// Container scans always store transaction id "0". Other scans store "0" only when
				// no transaction id is set.
				if(isContainer) {
					barcode.setTransID("0");
				}
				else {
					barcode.setTransID(transactionID.isEmpty() ? "0" : transactionID);
				}
				barcode.setCountryName(strCountryCode);





				dataSource.open();
				dataSource.insertScannedResult(barcode);
				dataSource.close();
				primaryNumber = "";
				Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","uploadBarcodeDetails() :  Barcode Details inserted into Table:");


				Log.i("HistoryActivity", "Changing flag status taskID :" + taskID);
				// The task is marked done only after the scan row is inserted. taskID is then
				// reset to -1, so a later call without a new task id uses -1.
				dataSource.open();
				dataSource.changeTaskStatusFlag(2, taskID, "Done");
				dataSource.close();
				taskID = -1;
				setTaskCounter();

				Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","uploadBarcodeDetails() : isOnline :" + isOnline);
				Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","uploadBarcodeDetails() : isSingleSeal :" + isSingleSeal);
				// The direct JSON upload happens only for a single seal while online. Otherwise
				// the stored row waits for the S3 and service path.
				if(isOnline && isSingleSeal)
				{


					String strImgBase64 = "";
					// If encoding fails, for example with no image bytes, the image is sent as an
					// empty string.
					try {

						strImgBase64 = Base64.encodeToString(byteArrayBarcode, Base64.NO_WRAP);


					} catch (Exception e) {
						e.printStackTrace();
					}

					JSONObject jsonData = new JSONObject();
					try {
						jsonData.put("sessionId", sharedPreferences.getString("sessionId", ""));
						JSONArray jsonArray = new JSONArray();
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("latitude", latitude);
						jsonObject.put("longititude", longitude);
						jsonObject.put("address", address);
						jsonObject.put("barcode_number", barcodeNumber);
						jsonObject.put("contractor_remarks", remarks);
						jsonObject.put("scan_date", dateOfScan);
						jsonObject.put("image", strImgBase64);
						jsonObject.put("is_offline", !isOnline);
						jsonObject.put("macId", macAddress);
						if(Constants.IS_CONTAINER)
						{
							jsonObject.put("replacement_primary_number", oldBarcodeNumber);
						}
						else {
							jsonObject.put("replacement_seal_number", oldBarcodeNumber);
						}
						jsonObject.put("container_number",containerNumber);
						// A null country code leaves out countryName. "CN" is sent as "china" and
						// any other code is sent as it is.
						if(strCountryCode != null) {
							if(strCountryCode.equalsIgnoreCase("CN")) {
								jsonObject.put("countryName","china");
							}
							else {
								jsonObject.put("countryName", strCountryCode);
							}
						}
						jsonObject.put("isContainer",isContainer);
						jsonObject.put("transaId",transactionID);
						jsonArray.put(jsonObject);
						jsonData.put("scanBarcodes", jsonArray);

					} catch (JSONException e) {
						e.printStackTrace();
					}
					Object arrayOfObject[] = {jsonData};
					Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","uploadBarcodeDetails() : startBackgroundTask() for OPERATION_UPLOAD_BARCODE");
					// 14: barcode upload operation
					startBackgroundTask(arrayOfObject, 14);

				}
				// The number is cleared after each run, so a second post without a new scan
				// inserts an empty barcode number.
				barcodeNumber = "";


			}
		});




	}

	public void uploadBarcodeToS3() {

		broadcastReceiverS3Upload = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				Log.i("HistoryActivity", "S3 Uploaded");
				Log.i("TEST","broadcastReceiverS3Upload HistoryActivity  S3 Uploaded : ");
				Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","broadcastReceiverS3Upload uploadBarcodeToS3() : S3 Uploaded");
				String intentUri = intent.getStringExtra("image_uri");

				Log.i("HistoryActivity", "Image Uploaded to S3 uri : " + intentUri);
				Log.i("TEST","broadcastReceiverS3Upload HistoryActivity  Image Uploaded to S3 uri : " +intentUri);
				Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","broadcastReceiverS3Upload uploadBarcodeToS3() : Image Uploaded to S3 uri "+ intent);

				// The last path segment is the image file name, which getS3Link turns into the
				// stored S3 link. For ".../Mega-App/a.jpg" that is "a.jpg".
				String pathArray[] = intentUri.toString().split("/");

				String img = pathArray[pathArray.length - 1];

				Log.i("HistoryActivity","image"+img);
				Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","broadcastReceiverS3Upload uploadBarcodeToS3() : img "+ img);

				dataSource.open();
				try {
					// new URI and new File(URI) expect a file: URI. A malformed or non-file URI
					// falls into the catch blocks below, and dataSource is still closed.
					File imagePath = new File(new URI(intentUri));
					Log.d("HistoryActivity", imagePath.getAbsolutePath());
					Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","broadcastReceiverS3Upload uploadBarcodeToS3() : FilePath "+ imagePath.getAbsolutePath());


					//Update when S3 uri is received
					dataSource.updateBarcodeS3Results(imagePath.getAbsolutePath(), getS3Link(img));

					// The link is escaped and quoted so it can be used directly in the where
					// clause.
					ArrayList<Barcode> barcodes = dataSource.getBarcodeResults("_imagePathS3 = " + DatabaseUtils.sqlEscapeString(getS3Link(img)));

					Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","broadcastReceiverS3Upload uploadBarcodeToS3() : barcodes size "+ barcodes.size());

					Log.i("TEST","broadcastReceiverS3Upload HistoryActivity  barcodes.size : " +barcodes.size());
					// If any row for this S3 link still has a job image pending, that image is
					// queued and the receiver returns at once. The service check below runs only
					// on a later broadcast.
					for(Barcode barcodes1 : barcodes)
					{
						Log.i("TEST","broadcastReceiverS3Upload HistoryActivity  barcodes.getJobImage_s3Flag : " +barcodes1.getJobImage_s3Flag());
						if(barcodes1.getJobImage_s3Flag())
						{
							if (barcodes1.getJobImage_s3Flag()) {
								Uri uri = Uri.fromFile(new File(barcodes1.getJobImage()));
								TransferController.upload(HistoryActivity.this, uri, "S3_JOB_IMAGE_UPLOADED");
								Log.i("TEST","broadcastReceiverS3Upload HistoryActivity Uploading S3 Job image");
								Log.i("HistoryActivity", "Uploading S3 Job image");
								Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","broadcastReceiverS3Upload uploadBarcodeToS3() : Uploading s3 Job image  ");
							}
							return;
						}

					}


					// Separate DataSource instances are opened and closed here while the outer
					// dataSource stays open.
					DataSource dataSource = new DataSource(HistoryActivity.this);
					dataSource.open();
					// AND binds tighter than OR, so this selects rows that are unsynced with a
					// pending job image, plus every row with _s3Flag = 1 whatever its sync state.
					String s1 = "isSynced = 0 AND _job_image_s3_flag = 1 OR _s3Flag = 1";
					ArrayList<Barcode> listBarcodeResult = dataSource.getBarcodeResults(s1);
					dataSource.close();

					DataSource dataSource1 = new DataSource(HistoryActivity.this);
					dataSource1.open();
					// Image rows with no links yet count as pending, and they block the service
					// start.
					String s2 = "_image_links = '' OR _image_links IS NULL";
					ArrayList<ImageDetails> listTransactionImgResults1 = dataSource1.getImageDetails(s2);
					dataSource1.close();


					Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","broadcastReceiverS3Upload uploadBarcodeToS3() : listBarcodeResult size : " + listBarcodeResult.size());
					Log.i("TEST","broadcastReceiverS3Upload HistoryActivity listBarcodeResults.size() : " +listBarcodeResult.size());

					if (listBarcodeResult.size() == 0) {

							Log.i("HistoryActivity", "Uploading Barcode");
							Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","broadcastReceiverS3Upload uploadBarcodeToS3() : Uploading Barcode");
							Log.i("TEST","broadcastReceiverS3Upload HistoryActivity isHistoryVisible : " +isHistoryVisible);

									// The upload service starts only when no barcode or image row
									// is still waiting for S3, the history is visible and the
									// service is not already running.
									if (isHistoryVisible && listTransactionImgResults1.size() == 0) {

										if(!ServiceUpload.IS_SERVICE_RUNNING) {
											Intent intentUpload = new Intent(getApplicationContext(), ServiceUpload.class);
											intentUpload.putExtra("FromWhere", "From HistoryActivity");
											intentUpload.setAction("com.minozo.service.action.upload");
											Log.i("TEST", "broadcastReceiverS3Upload HistoryActivity ServiceUpload calling : ");
											Log.i("HistoryActivity", "intent 4: " + intentUpload);
											Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity", "broadcastReceiverS3Upload ServiceUpload called:");
											Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","broadcastReceiverS3Upload uploadBarcodeToS3() : intent 4 :" + intentUpload);
											startService(intentUpload);


										}

							}

					}




				} catch (URISyntaxException e) {
					Log.i("TEST","broadcastReceiverS3Upload HistoryActivity URISyntaxException ");
					Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","broadcastReceiverS3Upload URISyntaxException");
					e.printStackTrace();
				}
				catch (Exception e)
				{
					Log.i("TEST","broadcastReceiverS3Upload HistoryActivity Exception : " +e.getMessage());
					Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","broadcastReceiverS3Upload Exception "+e.getMessage());
					e.printStackTrace();
				}




									dataSource.close();
								}
							};

	}

	void startBackgroundTask(final Object[] arrayOfObject, final int operatoinCode) {
		{
			String strOpCode = operatoinCode +"";
			Log.i("HistoryActivity","operatoinCode : = " + strOpCode );
			Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","startBackgroundTask()  Opration Code  : " + operatoinCode);
			// Only one BackgroundTask runs at a time. A request made while one is still running is
			// logged and dropped, not queued.
			if(backgroundTask == null || backgroundTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
				backgroundTask = new BackgroundTask(getApplicationContext(), HistoryActivity.this, operatoinCode);
				backgroundTask.execute(arrayOfObject);
				Log.i("Upload","startBackgroundTask() startBackgroundTask called "+ operatoinCode);
			}
			else {
				Log.i("HistoryActivity", "Task is already running.");
				Log.i("Upload","startBackgroundTask() startBackgroundTask not called");
				Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","startBackgroundTask() Opration Code : Task is already running");
			}
		}
	}

	/**
	 * Clears the per-scan fields only. transactionID, taskID, uniqueId, jobNumber and the image
	 * titles keep their values.
	 */
	void resetBarcodeValues() {
		barcodeNumber = "";
		barcodeType = "";
		dateOfScan = "";
		macAddress = "";
		oldBarcodeNumber = "";
		containerNumber = "";
		latitude = 0;
		longitude = 0;
		address = "";
		remarks = "";
		isOnline = false;
		byteArrayBarcode = null;
		startTime = 0;

	}
}
