package com.minozo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.valrino.mb_badgelibrary.ShortcutBadger;
import com.minozo.R;
import com.minozo.database.DataSource;
import com.minozo.interfaces.CompletionListener;
import com.minozo.interfaces.MarshmallowPermissionCallback;
import com.minozo.interfaces.UploadCompleteListener;
import com.minozo.location.MyLocationService;
import com.minozo.service.ServiceUpload;
import com.minozo.utility.Constants;
import com.minozo.utility.Logger;
import com.minozo.utility.NetworkUtil;
import com.minozo.utility.Util;
import com.minozo.utility.UtilDialog;
import com.minozo.vo.Barcode;
import com.minozo.vo.Header;
import com.minozo.vo.ImageDetails;
import com.minozo.vo.TaskDetails;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HistoryActivity extends Activity implements View.OnClickListener, CompletionListener, UploadCompleteListener, AdapterView.OnItemClickListener, MarshmallowPermissionCallback {
    public static Context context;
    ArrayList<String> listDeletableIDs;
    ArrayList<Barcode> listBarcodeResults;
    ArrayList<Header> listContainerNumber = new ArrayList<>();
    ExpandableListView listViewHistory;
    boolean isGrpCheckInVisible;
    Button btnCheckDelete;
    SharedPreferences sharedPreferences;
    TextView tvSealNumber;
    Gallery mGallery;
    TextView mNoPhoto;
    ImageView ivBarcode;
    ImageView ivMap;
    ImageView ivActionHome;
    ImageView ivSyncIndicator;
    Barcode barcode = new Barcode();
    String barcodeNumber = "";
    String containerNumber = "";
    String uniqueId = "";
    boolean isSingleSeal;
    boolean isScanning;
    boolean isDeletable = false;
    boolean isDeleteClicked;
    DataSource dataSource;
    private int mIntaddPhoto = 0;
    private ArrayList<String> mImageUIDList;
    private ImageAdapter mAdapter;
    private ArrayList<Bitmap> mBitmapList;
    private int addedSeal;
    private String mSealNumber;
    private boolean isUnsyncSelected = false;
    private Uri uri;
    private int sdImageCounter;
    private static int i;
    private static int j;
    private boolean isHistoryVisible = true;
    ExpandableListAdapter expAdapter;
    Dialog customDialog;
    private BroadcastReceiver broadcastReceiverS3Upload;
    private BroadcastReceiver broadcastReceiverJobS3Upload;
    private BroadcastReceiver addPhotoS3Uploadbroadcast;
    TextView mTvTaskCounter;
    ImageButton btnDelete;
    String transactionID = "";
    MyLocationService myLocationService;
    ImageButton btnOptionMenu;
    UtilDialog utilDialog;
    private int taskID = -1;
    boolean mS3UplaodedFlag = true;
    String imageUrl;

    @Override
    protected void onResume() {
        Util.Logging(true, "HistoryActivity", "onResume");
        Log.i("TEST", "onResume() HistoryActivity called");
        super.onResume();
        setTaskCounter();
        myLocationService = new MyLocationService(this);
        IntentFilter badgeReceiverFilter = new IntentFilter();
        badgeReceiverFilter.addAction("badgeCounterBroadcast");
        registerReceiver(badgeReceiver, badgeReceiverFilter);

        IntentFilter ifServiceStatus = new IntentFilter();
        ifServiceStatus.addAction("com.minozo.service.broadcast.status");
        registerReceiver(uploadReceiver, ifServiceStatus);

        IntentFilter addPhotoFilter = null;
        addPhotoFilter = new IntentFilter("image_uploaded");
        uploadImageReceiver();
        registerReceiver(addPhotoS3Uploadbroadcast, addPhotoFilter);

        IntentFilter filter = new IntentFilter("S3_image_uploaded");
        uploadBarcodeToS3();
        registerReceiver(broadcastReceiverS3Upload, filter);

        //broadcastReceiverJobS3Upload
        IntentFilter jobfilter = new IntentFilter("S3_job_image_uploaded");
        uploadJobScanToS3();
        registerReceiver(broadcastReceiverJobS3Upload, jobfilter);

        boolean isImageUrl = sharedPreferences.getBoolean("image_logo", false);
        imageUrl=sharedPreferences.getString("imgLogoUrl", "");
        if(!imageUrl.isEmpty())
        {
            if ((imageUrl != null) && (isImageUrl == true)) {
                Picasso.with(getApplicationContext()).load(imageUrl).resize(150, 100).centerInside().into(ivActionHome);
            }
        }
        else {
            ivActionHome.setVisibility(View.GONE);
        }
        NetworkUtil.BACK_TRACK_RUNNING = true;
    }

    private void uploadJobScanToS3() {
        broadcastReceiverJobS3Upload = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                Log.i("HistoryActivity", "Job Image S3 Uploaded");
                Log.i("TEST", "broadcastReceiverJobS3Upload HistoryActivity called :");
                Log.i("TEST", "broadcastReceiverJobS3Upload HistoryActivity Job Image S3 Uploaded :");
                Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity", "broadcastReceiverJobS3Upload Job Image S3 Uploaded");
                String intentUri = intent.getStringExtra("image_uri");
                Log.i("HistoryActivity", "Job Image Uploaded to S3 uri : " + intentUri);
                Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity", "broadcastReceiverJobS3Upload Job Image Uploaded to S3 uri : " + intentUri);

                String[] segments = intentUri.toString().split("/");
                String image = segments[segments.length - 1];
                Log.i("HistoryActivity", "image" + image);
                Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity", "broadcastReceiverJobS3Upload image  : " + image);
                dataSource.open();
                try {
                    File file = new File(new URI(intentUri));
                    Log.d("HistoryActivity", file.getAbsolutePath());
                    dataSource.updateJobImageS3Results(file.getAbsolutePath(), getS3Link(image));
                    Uri uri = Uri.fromFile(file);
                    deleteSDImage(uri);
                } catch (URISyntaxException e) {

                    e.printStackTrace();
                }
                dataSource.close();

                DataSource dsc = new DataSource(HistoryActivity.this);
                dsc.open();
                String selection = "isSynced = 0 AND _job_image_s3_flag = 1 OR _s3Flag = 1";
                ArrayList<Barcode> listBarcodeResults = dsc.getBarcodeResults(selection);
                dsc.close();
                Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity", "broadcastReceiverJobS3Upload listBarcodeResults size  : " + listBarcodeResults.size());
                Log.i("TEST", "broadcastReceiverJobS3Upload HistoryActivity  listBarcodeResults.size() : " + listBarcodeResults.size());

                if (listBarcodeResults.size() == 0) {
                    Log.i("TEST", "broadcastReceiverJobS3Upload HistoryActivity  isHistoryVisible : " + isHistoryVisible);
                    // start the upload service only while the history screen is visible
                    if (isHistoryVisible) {
                        Toast.makeText(context, "Starting syncing service", Toast.LENGTH_SHORT).show();
                        Intent intentUploadService = new Intent(getApplicationContext(), ServiceUpload.class);
                        intentUploadService.putExtra("FromWhere", "From HistoryActivity");
                        intentUploadService.setAction("com.minozo.service.action.upload");
                        Log.i("HistoryActivity", "intent 3 " + intentUploadService);
                        Log.i("TEST", "broadcastReceiverJobS3Upload HistoryActivity  ServiceUpload Calling : ");
                        Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity", "broadcastReceiverJobS3Upload intent 3  : " + intentUploadService);
                        startService(intentUploadService);
                    }

                }

            }
        };

    }

    private void setTaskCounter() {
        DataSource dataSource = new DataSource(this);
        dataSource.open();
        List<TaskDetails> arrTaskDetails = dataSource.getTaskDetails(new String[]{"Pending"});
        dataSource.close();

        int iTaskCount = arrTaskDetails.size();
        ShortcutBadger.with(getApplicationContext())
                .count(iTaskCount);
        mTvTaskCounter.setText("" + iTaskCount);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_delete_this:
                prepareTaskDialog(107);
                break;
            case R.id.btn_delete_all:
                prepareTaskDialog(108);
                break;
            case R.id.btn_option_cancel:
                customDialog.dismiss();
                break;
            case R.id.history_and_details_btn_delete:
                isUnsyncSelected = false;
                for (Barcode bc : listBarcodeResults) {
                    if (bc.isDeletable() && !bc.isSynced()) {
                        isUnsyncSelected = true;
                        break;
                    }
                }
                prepareTaskDialog(17);
                break;
            case R.id.history_and_details_btn_done:
                taskID = -1;
                if (isScanning) {
                    Toast.makeText(this, "Scanning..", Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.i("Upload", "Submit Button clicked");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Logger.addRecordToLog(this, "HistoryActivity", "Submit Button OnCliCk() :  Time : " + sdf.format(Calendar.getInstance().getTime()));
                Logger.addRecordToLog(this, "HistoryActivity", "Submit Button OnCliCk() :  isOnline : " + Util.isNetworkAvailable(this));
                if (!Constants.uniqueId.isEmpty()) {
                    Log.i("HistoryActivity", "Constants.uniqueId : " + Constants.uniqueId);
                    if (dataSource == null)
                        dataSource = new DataSource(this);
                    dataSource.open();
                    dataSource.updateScannedResultOnlineStatus(Constants.uniqueId, Util.isNetworkAvailable(this));
                    dataSource.close();
                }
                addedSeal = 0;
                mS3UplaodedFlag = true;
                if (!Constants.scannedPrimaryNumber.isEmpty() && !Constants.uniqueId.isEmpty() && !transactionID.isEmpty()) {
                    Constants.scannedPrimaryNumber = "";
                    Constants.uniqueId = "";
                    transactionID = "";
                }
                Constants.IS_CONTAINER = false;
                containerNumber = null;
                i = j = 0;
                if ((mBitmapList != null) && (!mBitmapList.isEmpty())) {
                    mImageUIDList.clear();
                    mBitmapList.clear();
                    mAdapter.notifyDataSetChanged();

                    mNoPhoto.setVisibility(View.VISIBLE);
                    mGallery.setVisibility(View.GONE);

                }
                showHistory();
                break;
            case R.id.ib_option_menu:
                optionMenuFunction();
                break;
            case R.id.history_and_details_iv_barcode:
                prepareLargeImageDialog(ivBarcode);
                break;
            case R.id.history_and_details_iv_add_photo:
                Log.d("HistoryActivity", "mIntaddPhoto : " + mIntaddPhoto);
                if (mIntaddPhoto < 7) {
                    mSealNumber = tvSealNumber.getText().toString();
                    Log.i("HistoryActivity", "Sub Seal: " + mSealNumber);
                    takePhoto();
                    Logger.addRecordToLog(this, "HistoryActivity", "Take Photo Button Clicked : Take Photo Method called...");
                } else {
                    utilDialog.showDialog(getResources().getString(R.string.add_seal_max_messages), 13);
                }
                break;
            case R.id.history_and_details_iv_map:
                prepareLargeImageDialog(ivMap);
                break;
            case R.id.history_and_details_image_button_scan:
                mIntaddPhoto = 0;
                i = 0;
                if (sdImageCounter == 0) {
                    List<ImageDetails> uriList = new ArrayList<>();
                    dataSource.open();
                    uriList = dataSource.getPhotoURI();
                    dataSource.close();
                    for (int i = 0; i < uriList.size(); i++) {
                        Uri olduri = Uri.parse(uriList.get(i).getImageURI());
                        deleteSDImage(olduri);
                    }
                    dataSource.open();
                    List<Barcode> barcodeList = new ArrayList<>();
                    String selection = "_s3Flag = 0 AND isSynced = 1";
                    barcodeList = dataSource.getBarcodeResults(selection);
                    dataSource.close();
                    Log.d("HistoryActivity", "" + barcodeList.size());
                    for (Barcode barcode : barcodeList) {
                        Log.d("HistoryActivity", "barcode.getImageFilePath() :" + barcode.getImageFilePath());
                        File file = new File(barcode.getImageFilePath());
                        Uri olduri = Uri.fromFile(file);
                        deleteSDImage(olduri);

                    }
                }
                resetBarcodeValues();
                transactionID = "0";
                Constants.IS_CONTAINER = true;
                isSingleSeal = false;
                if (isDeleteClicked && btnCheckDelete != null) {
                    isDeleteClicked = false;
                    isGrpCheckInVisible = true;
                    btnCheckDelete.setVisibility(View.INVISIBLE);
                    btnDelete.setVisibility(View.INVISIBLE);
                    btnOptionMenu.setVisibility(View.VISIBLE);
                    int count = expAdapter.getGroupCount();
                    for (int position = 0; position < count; position++) {
                        listViewHistory.collapseGroup(position);
                    }
                    for (int position = 0; position < listBarcodeResults.size(); position++) {
                        listBarcodeResults.get(position).setDeletable(false);
                    }
                    for (int position = 0; position < listContainerNumber.size(); position++) {
                        listContainerNumber.get(position).setIsChecked(false);
                    }
                    Log.i("HistoryActivity", "listContainerNumber : " + listContainerNumber.size());
                    Log.i("HistoryActivity", "listBarcodeResults : " + listBarcodeResults.size());
                    listDeletableIDs.clear();
                    Log.i("HistoryActivity", "listDeletableIDs : " + listDeletableIDs.size());
                }
                startScanning();
                break;
            case R.id.history_and_details_image_button_tasks:
                if (isDeleteClicked && btnCheckDelete != null) {
                    isDeleteClicked = false;
                    isGrpCheckInVisible = true;
                    btnCheckDelete.setVisibility(View.INVISIBLE);
                    btnDelete.setVisibility(View.INVISIBLE);
                    btnOptionMenu.setVisibility(View.VISIBLE);
                    int count = expAdapter.getGroupCount();
                    for (int position = 0; position < count; position++) {
                        listViewHistory.collapseGroup(position);
                    }
                    for (int position = 0; position < listBarcodeResults.size(); position++) {
                        listBarcodeResults.get(position).setDeletable(false);
                    }
                    for (int position = 0; position < listContainerNumber.size(); position++) {
                        listContainerNumber.get(position).setIsChecked(false);
                    }
                    Log.i("HistoryActivity", "listContainerNumber : " + listContainerNumber.size());
                    Log.i("HistoryActivity", "listBarcodeResults : " + listBarcodeResults.size());
                    listDeletableIDs.clear();
                    Log.i("HistoryActivity", "listDeletableIDs : " + listDeletableIDs.size());
                }
                Intent intentTasks = new Intent(this, TasksActivity.class);
                intentTasks.putExtra("FromWhere", "HistoryActivity");
                startActivityForResult(intentTasks, 7);
                break;
            case R.id.history_and_details_btn_seal:
                taskID = -1;
                if (isScanning) {
                    Toast.makeText(this, "Scanning..", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!Constants.scannedPrimaryNumber.isEmpty() && !Constants.uniqueId.isEmpty()) {
                    barcodeNumber = "";
                    Constants.IS_CONTAINER = false;
                    startScanning();
                }
                break;
            case R.id.history_and_details_btn_seal_delete:
                optionDeleteSeals();
                break;
            case R.id.btn_menu_delete:
                customDialog.dismiss();
                if (btnCheckDelete != null) {
                    btnCheckDelete.setVisibility(View.INVISIBLE);
                    ivSyncIndicator.setVisibility(View.GONE);
                } else {
                    Toast.makeText(getApplicationContext(), "No item to delete.", Toast.LENGTH_SHORT).show();
                }
                isDeleteClicked = true;
                isGrpCheckInVisible = false;
                if (expAdapter != null) {
                    expAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.btn_menu_setting:
                customDialog.dismiss();
                finish();
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.btn_menu_sync:
                customDialog.dismiss();
                if (isDeleteClicked && btnCheckDelete != null) {
                    isDeleteClicked = false;
                    isGrpCheckInVisible = true;
                    btnCheckDelete.setVisibility(View.INVISIBLE);
                    btnDelete.setVisibility(View.INVISIBLE);
                    btnOptionMenu.setVisibility(View.VISIBLE);
                    int count = expAdapter.getGroupCount();
                    for (int position = 0; position < count; position++) {
                        listViewHistory.collapseGroup(position);
                    }
                    for (int position = 0; position < listBarcodeResults.size(); position++) {
                        listBarcodeResults.get(position).setDeletable(false);
                    }
                    for (int position = 0; position < listContainerNumber.size(); position++) {
                        listContainerNumber.get(position).setIsChecked(false);
                    }
                    Log.i("HistoryActivity", "listContainerNumber : " + listContainerNumber.size());
                    Log.i("HistoryActivity", "listBarcodeResults : " + listBarcodeResults.size());
                    listDeletableIDs.clear();
                    Log.i("HistoryActivity", "listDeletableIDs : " + listDeletableIDs.size());
                }
                prepareTaskDialog(19, getResources().getString(R.string.do_you_want_to_sync_data), false);
                break;
        }
    }

    private void alertDialogforScan() {
        String mMessage = getResources().getString(R.string.scanning_text);
        final AlertDialog.Builder dialogScanningType = new AlertDialog.Builder(this);
        dialogScanningType.setMessage(mMessage)
                .setCancelable(false);
        dialogScanningType.setPositiveButton(R.string.primary_seal, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                transactionID = "0";
                Constants.IS_CONTAINER = true;
                isSingleSeal = false;
                startScanning();
            }
        });

        dialogScanningType.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogScanningType.setCancelable(true);
            }
        });
        dialogScanningType.create();
        dialogScanningType.show();
    }

    private void startScanning() {
        isScanning = true;
        Intent i = new Intent(this, ScanActivityNew.class);
        i.putExtra("SCAN_MODES", new int[]{8, 128, 13, 25, 64, 39});
        if (taskID > 0) {
            i.putExtra("TasksScreen", true);
        }
        startActivityForResult(i, 9999);

    }
}
