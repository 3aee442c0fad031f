package com.minozo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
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
import com.minozo.utility.Util;
import com.minozo.utility.UtilDialog;
import com.minozo.vo.Barcode;
import com.minozo.vo.ImageDetails;
import com.minozo.vo.UploadParalalFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends Activity implements View.OnClickListener, CompletionListener,
        UploadCompleteListener, AdapterView.OnItemClickListener, MarshmallowPermissionCallback {

    public static Context context;
    /**
     * Static, so it is shared by every instance. startSyncing sets it and showHistory clears it.
     */
    public static boolean isSyncing = false;
    protected static String mImageTitleCameraScan;
    private static int i;
    private static String uriPath;
    ArrayList<Barcode> listBarcodeResults;
    Barcode barcode = new Barcode();
    FrameLayout layoutTab;
    TextView tvHeader;
    ImageButton btnDelete;
    ScrollView scrollViewDetails;
    ExpandableListView listViewHistory;
    Button btnMsgTop;
    Button btnMsgBottom;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    Button btnAddSeal;
    ImageButton btnOptionMenu;
    ImageView mIvAddPhoto;
    boolean isScanning;
    boolean isSingleSeal;
    Bitmap bitmapBarcode;
    DataSource dataSource;
    String barcodeNumber = "", containerNumber = "";
    Button btnDone;
    UtilDialog utilDialog;
    Button  btnDeleteCurrentSeal;
    private Bitmap bitmapBarcodeJobScan;
    private TextView mTvCompanyName;
    private boolean isHistoryVisible = true;
    String warningMessage = "";
    private boolean isLoggingOut = false;
    private String s3uriPath;

    private String mImageTitleJobScan;
    private Uri uri;

    String transactionID = "";

    /**
     * -1 means no task is selected. It is set from request 7's result and reset on cancel paths.
     */
    private int taskID = -1;
    private String primaryNumber;
    protected boolean jobScan = false;
    protected String jobNumber;
    private EditText editJobNumber;
    private UploadParalalFiles paralalFiles;
    private int addedSeal;

    private AmazonS3 s3;
    private TransferUtility transferUtility;

    private CognitoCachingCredentialsProvider credentialsProvider;
    private Bitmap addPhotoBitmap;


    private void prepareTaskDialog(final int opcode, String msg, final boolean hasUnsyncData) {

        AlertDialog.Builder dialogTask = new AlertDialog.Builder(this);
        dialogTask.setMessage(msg)
                .setCancelable(false);

        dialogTask.setCancelable(false);
        String posBtnTitle = getResources().getString(R.string.no);
        // 18: log out
        if (opcode == 18) {
            posBtnTitle = getResources().getString(R.string.okay);
        }

        // For every opcode except 18, this "positive" button carries the "no" label and only
        // closes the dialog. The confirming action sits on the negative button, which is labelled
        // "yes".
        dialogTask.setPositiveButton(posBtnTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                switch (opcode) {
                    // Logout clears all shared preferences, the whole Mega-App folder on external
                    // storage and the launcher badge count before opening the login screen.
                    // finish() then removes this screen.
                    case 18:
                        editor.clear();
                        editor.commit();
                        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "Mega-App");
                        deleteDirectory(file);
                        ShortcutBadger.with(getApplicationContext()).count(0);

                        Intent intentLogin = new Intent(HistoryActivity.this, LoginActivity.class);
                        startActivity(intentLogin);
                        finish();
                        break;
                }
            }
        });

        // Only opcodes other than 18 get a second button, and that button carries the affirmative
        // label.
        if (opcode != 18) {
            dialogTask.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch (opcode) {
                        case 18:
                            if (hasUnsyncData) {
                                isLoggingOut = true;
                                startSyncing();
                            } else {
                                editor.clear();
                                editor.commit();

                                startBackgroundTask(null, 18);
                            }

                            break;
                        // Opcode 19 pushes every pending upload. Without a network it only warns
                        // and clears the service's running flag, starting nothing.
                        case 19:

                            if (!Util.isNetworkAvailable(HistoryActivity.this)) {
                                warningMessage = getResources().getString(R.string.not_connected_to_internet);
                                utilDialog.showDialog(warningMessage, 13);

                                ServiceUpload.IS_SERVICE_RUNNING = false;
                            } else {
                                DataSource dataSource = new DataSource(HistoryActivity.this);
                                dataSource.open();

                                ArrayList<Barcode> listBarcodeResults = dataSource.getScannedResults(true, "S3SERVER");
                                dataSource.close();

                                // size() is called directly, so getScannedResults must return a
                                // list, never null.
                                Log.i("HistoryActivity", "No of unsync items : " + listBarcodeResults.size());

                                ArrayList<Uri> uris;
                                // The branches for each pending record are exclusive and checked
                                // in order. Images still lacking links in the image table come
                                // first, then the record's own S3 image, then its job image. Only
                                // a record with neither flag set hands off to ServiceUpload.
                                if (listBarcodeResults.size() > 0) {
                                    for (Barcode barcode : listBarcodeResults) {

                                        dataSource.open();
                                        // This matches rows whose link is empty or NULL. The loop
                                        // below checks the same condition again before queuing
                                        // each file.
                                        String selection = "_image_links = '' OR _image_links IS NULL";
                                        ArrayList<ImageDetails> lis = dataSource.getImageDetails(selection);
                                        dataSource.close();
                                        Log.i("HistoryActivity", "lis : " + lis.size());
                                        if (lis.size() > 0) {
                                            uris = new ArrayList<>();
                                            for (ImageDetails details : lis) {
                                                if (details.getImageLinks() == null || details.getImageLinks().isEmpty()) {
                                                    File file = new File(details.getImageURI());
                                                    Uri uri = Uri.fromFile(file);
                                                    uris.add(uri);

                                                    Log.i("HistoryActivity", "Uploading Started");

                                                }
                                            }

                                            // A new credentials provider, S3 client and
                                            // TransferUtility are built on each pass. The upload
                                            // then sends all collected URIs together under the tag
                                            // "IMAGE_UPLOADED".
                                            credentialsProvider = new CognitoCachingCredentialsProvider(
                                                    context,
                                                    "us-east-1:YOUR-IDENTITY-POOL-ID", // Identity Pool ID
                                                    Regions.US_EAST_1 // Region
                                            );

                                            s3 = new AmazonS3Client(credentialsProvider);
                                            // Set the region of your S3 bucket
                                            s3.setRegion(Region.getRegion(Regions.US_EAST_1));
                                            transferUtility = new TransferUtility(s3, context);

                                            paralalFiles = new UploadParalalFiles(context, uris, transferUtility, "IMAGE_UPLOADED");
                                            paralalFiles.upload();

                                        } else if (barcode.getS3Flag()) {
                                            File file = new File(barcode.getImageFilePath());
                                            Uri uri = Uri.fromFile(file);

                                            TransferController.upload(HistoryActivity.this, uri, "S3_IMAGE_UPLOADED");
                                            Log.i("HistoryActivity", "Uploading S3 image");
                                        } else if (barcode.getJobImage_s3Flag()) {
                                            File file = new File(barcode.getJobImage());
                                            Uri uri = Uri.fromFile(file);

                                            TransferController.upload(HistoryActivity.this, uri, "S3_JOB_IMAGE_UPLOADED");
                                            Log.i("HistoryActivity", "Uploading S3 Job image");
                                        } else if (!barcode.getJobImage_s3Flag() && !barcode.getS3Flag()) {
                                            ServiceUpload.IS_SERVICE_RUNNING = false;
                                            Intent serviceIntent = new Intent(getApplicationContext(), ServiceUpload.class);
                                            serviceIntent.putExtra("FromWhere", "From HistoryActivity");
                                            serviceIntent.setAction("com.minozo.service.action.upload");
                                            Log.i("HistoryActivity", "intent : " + serviceIntent);
                                            Log.i("TEST", "dialogTask.setNegativeButton() starts Service Upload Calling");
                                            startService(serviceIntent);
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        dialogTask.create();
        dialogTask.show();
    }

    /**
     * Without a network only a warning shows and isSyncing keeps its value. Otherwise background
     * operation 16 runs with true; showHistory passes false to the same operation.
     */
    void startSyncing() {
        if (!Util.isNetworkAvailable(this)) {
            warningMessage = getResources().getString(R.string.not_connected_to_internet);

            utilDialog.showDialog(warningMessage, 13);
        } else {
            isSyncing = true;
            startBackgroundTask(new Object[]{true}, 16);
        }
    }

    /**
     * Deletes the tree depth first and returns only whether the top path itself was removed.
     * Failed child deletes are not reported, but they leave the folder non-empty, so the final
     * delete then fails. A missing path gives false. When listFiles returns null, as it does for a
     * plain file, the method returns true and deletes nothing.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }

    /**
     * Returns to the list view and reloads it. The job number is kept only while a task is active
     * (taskID of 0 or more), and the visibility flag is written to preferences.
     */
    void showHistory() {

        mImageTitleJobScan = null;
        if (taskID < 0) {
            jobNumber = null;
        }

        isSyncing = false;
        layoutTab.setVisibility(View.VISIBLE);
        listViewHistory.setVisibility(View.VISIBLE);
        mTvCompanyName.setVisibility(View.VISIBLE);
        mTvCompanyName.setText(sharedPreferences.getString("companyName", null));
        btnOptionMenu.setVisibility(View.VISIBLE);
        scrollViewDetails.setVisibility(View.GONE);

        btnDelete.setVisibility(View.INVISIBLE);

        btnAddSeal.setVisibility(View.GONE);
        btnDeleteCurrentSeal.setVisibility(View.GONE);
        mIvAddPhoto.setVisibility(View.GONE);

        btnDone.setVisibility(View.GONE);

        tvHeader.setText(R.string.history);

        isHistoryVisible = true;
        editor.putBoolean("isHistoryVisible", isHistoryVisible);
        editor.commit();

        Util.Logging(true, "HistoryActivity", "showHistory isNetworkAvailable: " + Util.isNetworkAvailable(this));
        Logger.addRecordToLog(this, "HistoryActivity",
                "showHistory() :  isNetworkAvailable : " + Util.isNetworkAvailable(this));
        Log.i("Upload", "showHistory() called ");
        Logger.addRecordToLog(this, ".........", "............. .............. ............  .........");
        // Operation 16 with false is logged as the database select; startSyncing passes true for
        // the same operation.
        startBackgroundTask(new Object[]{false}, 16);
        Log.i("Upload", "showHistory() startBackgroundTask  OPERATION_DATABASE_SELECT");
    }


    @Override
    protected void onActivityResult(int RequestCode, int ResultCode, Intent data) {
        super.onActivityResult(RequestCode, ResultCode, data);

        Log.i("HistoryActivity", "onActivityResult: requestCode=" + RequestCode + ", resultCode=" + ResultCode);

        switch (RequestCode) {
            // Reset first, so any result other than OK leaves no task selected.
            case 7: // task scan
                taskID = -1;
                if (ResultCode == RESULT_OK) {
                    // A missing extra gives 0. That counts as a task here, where below 0 means
                    // none, but not in the cancel check of the barcode branch, which needs taskID
                    // above 0.
                    taskID = data.getIntExtra("taskID", 0);
                    Log.i("HistoryActivity", "taskID : " + taskID);
                    primaryNumber = data.getStringExtra("primaryNumber");
                    jobNumber = data.getStringExtra("jobNumber");
                    Log.d("HistoryActivity", "taskID : " + taskID + "primaryNumber : " + primaryNumber + "Job Number : " + jobNumber);

                    // Photos listed by getPhotoURI are deleted from storage before the new scan,
                    // so a task starts without the previous photos.
                    List<ImageDetails> sdImageList = new ArrayList<>();
                    dataSource.open();
                    sdImageList = dataSource.getPhotoURI();
                    dataSource.close();
                    Uri uri;

                    for (int i = 0; i < sdImageList.size(); i++) {
                        uri = Uri.parse(sdImageList.get(i).getImageURI());
                        deleteSDImage(uri);
                    }

                    resetBarcodeValues();

                    // Switches to container mode with transaction "0", then opens the scanner.
                    transactionID = "0";

                    Constants.IS_CONTAINER = true;
                    isSingleSeal = false;

                    startScanning();
                }
                break;
            case 11: // camera capture
                if (ResultCode == RESULT_OK) {
                    if (RequestCode == 11) {
                        Log.d("HistoryActivity", "CAMERA_CAPTURE uriPath : " + uriPath);
                        Logger.addRecordToLog(this, "HistoryActivity",
                                "onActivityResult  uriPath :" + uriPath);
                        // uriPath is static, so the value set before the camera launched is shared
                        // across instances. The dialog opens only when a bitmap could be loaded
                        // from it.
                        addPhotoBitmap = Util.getBitmap(uriPath, getApplicationContext());
                        if (addPhotoBitmap != null) {
                            addPhotoDialog();
                        }
                    }
                }
                break;
            case 1111: // barcode scan
                // Cleared for every outcome, including exceptions caught below.
                isScanning = false;
                try {
                    if (ResultCode == RESULT_OK) {
                        listViewHistory.setVisibility(View.GONE);
                        mTvCompanyName.setVisibility(View.GONE);

                        btnMsgBottom.setVisibility(View.GONE);
                        btnMsgTop.setVisibility(View.GONE);
                        scrollViewDetails.setVisibility(View.VISIBLE);
                        btnDelete.setVisibility(View.INVISIBLE);
                        Util.Logging(true, "HistoryActivity", "IS_CONTAINER: " + Constants.IS_CONTAINER +
                                " scannedPrimaryNumber: " + !Constants.scannedPrimaryNumber.isEmpty());

                        // Plain scans without a primary number keep the history controls.
                        // Container scans, or scans that have a primary number, switch to the
                        // seal-entry controls and clear containerNumber.
                        if (!Constants.IS_CONTAINER && Constants.scannedPrimaryNumber.isEmpty()) {
                            layoutTab.setVisibility(View.VISIBLE);
                            btnOptionMenu.setVisibility(View.VISIBLE);
                            btnAddSeal.setVisibility(View.GONE);
                            btnDeleteCurrentSeal.setVisibility(View.GONE);
                            mIvAddPhoto.setVisibility(View.GONE);
                            btnDone.setVisibility(View.GONE);
                        } else {
                            layoutTab.setVisibility(View.GONE);
                            btnOptionMenu.setVisibility(View.GONE);
                            btnAddSeal.setVisibility(View.VISIBLE);
                            btnDeleteCurrentSeal.setVisibility(View.VISIBLE);
                            mIvAddPhoto.setVisibility(View.VISIBLE);

                            btnAddSeal.setOnClickListener(this);
                            btnDeleteCurrentSeal.setOnClickListener(this);
                            mIvAddPhoto.setOnClickListener(this);
                            btnDone.setOnClickListener(this);

                            containerNumber = null;
                        }

                        tvHeader.setText(getResources().getString(R.string.barcode_details));
                        // Persisted so that the stored flag matches what is on screen.
                        isHistoryVisible = false;
                        editor.putBoolean("isHistoryVisible", isHistoryVisible);
                        editor.commit();
                        if (!jobScan) {


                            if (data != null) {

                                File mediaFile = new File(Environment.getExternalStorageDirectory() + File.separator
                                        + "Mega-App" + File.separator + mImageTitleCameraScan);

                                Log.d("HistoryActivity", "the destination for image file is: " + mediaFile);

                                if (data.getExtras() != null) {
                                    Bitmap bitmap;
                                    bitmap = (Bitmap) data.getExtras().get("data");

                                }

                            }

                            // The captured bitmap is decoded before the dialog opens. A null
                            // bitmap is treated as a cancelled scan and returns to history.
                            bitmapBarcode = getCapturedBitmap();
                            if (bitmapBarcode != null) {

                                Log.i("HistoryActivity", "bitmapBarcode : " + bitmapBarcode);
                                Log.e("HistoryActivity", "data Width : " + bitmapBarcode.getWidth() + " data Height : " + bitmapBarcode.getHeight());

                                decodeBitmap(bitmapBarcode, 1111);
                                prepareBarcodeDialog(1111);
                            } else {

                                utilDialog.showDialog("Scanning cancelled.", 12);
                                showHistory();
                                utilDialog.dismissDialog(12);
                            }

                        } else if (jobScan) {

                            Log.d("HistoryActivity", "REQUEST_JOB_CAMERA_SCAN mImageTitleJobScan : " + mImageTitleJobScan);

                            bitmapBarcodeJobScan = getCapturedBitmap();
                            Log.i("HistoryActivity", "bitmapBarcodeJobScan : " + bitmapBarcodeJobScan);
                            Log.e("HistoryActivity", "data Width : " + bitmapBarcodeJobScan.getWidth() + " data Height : " + bitmapBarcodeJobScan.getHeight());

                            decodeBitmap(bitmapBarcodeJobScan, 1111);
                        }

                    } else if (ResultCode == -100) {
                        // -100 is a custom result code, separate from RESULT_CANCELED. Here it
                        // only reports a cancelled scan.
                        utilDialog.showDialog("Scanning cancelled.", 13);
                    } else if (ResultCode == RESULT_CANCELED) {

                        Log.i("HistoryActivity", "RESULT_CANCEL" + addedSeal);
                        // Returns to the task list only when a task is active (taskID above 0) and
                        // no seal has been added yet. Otherwise the details screen stays.
                        if (addedSeal <= 0 && taskID > 0) {
                            taskID = -1;

                            Intent intent = new Intent(HistoryActivity.this, TasksActivity.class);
                            startActivity(intent);
                        }
                    }

                } catch (Exception e) {
                    // Any exception in this branch ends in dialog 13 showing its message instead
                    // of escaping the callback.
                    Log.e("HistoryActivity", e.getMessage(), e);
                    utilDialog.showDialog("Errror" + e.getMessage(), 13);
                }
                break;


            case 9999: // job scan

                isScanning = false;
                try {
                    if (ResultCode == RESULT_OK) {
                        listViewHistory.setVisibility(View.GONE);
                        mTvCompanyName.setVisibility(View.GONE);

                        btnMsgBottom.setVisibility(View.GONE);
                        btnMsgTop.setVisibility(View.GONE);
                        scrollViewDetails.setVisibility(View.VISIBLE);
                        btnDelete.setVisibility(View.INVISIBLE);

                        // The same split as in the barcode branch, written with the condition
                        // reversed. Container or primary-number scans get the seal-entry controls
                        // and take containerNumber from the "PrimaryNumber" extra.
                        if (Constants.IS_CONTAINER || !Constants.scannedPrimaryNumber.isEmpty()) {
                            layoutTab.setVisibility(View.GONE);
                            btnOptionMenu.setVisibility(View.GONE);
                            btnAddSeal.setVisibility(View.VISIBLE);
                            btnDeleteCurrentSeal.setVisibility(View.VISIBLE);
                            mIvAddPhoto.setVisibility(View.VISIBLE);

                            if (data != null) {
                                containerNumber = data.getStringExtra("PrimaryNumber");
                            }

                        } else {
                            layoutTab.setVisibility(View.VISIBLE);
                            btnOptionMenu.setVisibility(View.VISIBLE);
                            btnAddSeal.setVisibility(View.GONE);
                            btnDeleteCurrentSeal.setVisibility(View.GONE);
                            mIvAddPhoto.setVisibility(View.GONE);
                            btnDone.setVisibility(View.GONE);

                        }

                        tvHeader.setText(R.string.barcode_details);
                        isHistoryVisible = false;
                        editor.putBoolean("isHistoryVisible", isHistoryVisible);
                        editor.commit();

                        if (data != null) {
                            // Stays at its previous value when the result carries no intent.
                            barcodeNumber = data.getStringExtra("BarcodeNumber");
                        }

                        if (!jobScan) {

                            Log.d("HistoryActivity", "Normal Scan");
                            // Both branches point s3uriPath and uri at
                            // Mega-App/<Constants.FILE_NAME>. They differ only in which title
                            // field they fill.
                            mImageTitleCameraScan = Constants.FILE_NAME;
                            File barcodeImageFile = new File(Environment.getExternalStorageDirectory() + File.separator
                                    + "Mega-App" + File.separator + mImageTitleCameraScan);

                            s3uriPath = barcodeImageFile.getPath();
                            Log.d("HistoryActivity", "REQUEST_BARCODE_SCAN s3uriPath : " + s3uriPath);
                            uri = Uri.fromFile(barcodeImageFile);
                            bitmapBarcode = getCapturedBitmap();

                            //Here Decoding bitmap and set to scaled bitmap
                            decodeBitmap(bitmapBarcode, 9999);

                            prepareBarcodeDialog(9999);

                        } else {
                            Log.d("HistoryActivity", "Job Scan");
                            mImageTitleJobScan = Constants.FILE_NAME;
                            File barcodeImageFile = new File(Environment.getExternalStorageDirectory() + File.separator
                                    + "Mega-App" + File.separator + mImageTitleJobScan);

                            s3uriPath = barcodeImageFile.getPath();
                            Log.d("HistoryActivity", "REQUEST_JOB_SCAN s3uriPath : " + s3uriPath);
                            uri = Uri.fromFile(barcodeImageFile);

                            bitmapBarcodeJobScan = getCapturedBitmap();

                            //Here Decoding bitmap and set to scaled bitmap
                            decodeBitmap(bitmapBarcodeJobScan, 9999);

                            // Container mode fills the job number with the container number,
                            // otherwise with the scanned barcode number. Either can be null when
                            // the result intent lacked that extra.
                            if (Constants.IS_CONTAINER) {
                                editJobNumber.setText(containerNumber);
                            } else {
                                editJobNumber.setText(barcodeNumber);
                            }
                        }
                    } else if (ResultCode == -100) {
                        // Here -100 opens a task dialog rather than the cancel message shown for
                        // request 1111.
                        prepareTaskDialog(1111);
                    } else if (ResultCode == RESULT_CANCELED) {
                        // Cancelling a job scan drops the task along with its primary and job
                        // numbers.
                        taskID = -1;
                        primaryNumber = null;
                        jobNumber = null;
                    }
                } catch (Exception e) {
                    Log.e("HistoryActivity", e.getMessage(), e);
                    utilDialog.showDialog("" + e.getMessage(), 13);
                }
                break;
        }
    }
}
