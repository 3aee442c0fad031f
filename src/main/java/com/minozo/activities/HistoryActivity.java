/*
 * Runs the scan history screen. Stored scan rows are listed in an expandable list grouped by
 * unique id, a scanner activity or the camera captures new barcodes, and a details view lets seals
 * and photos be added to the group that the last container submit opened. Database and network
 * work goes through BackgroundTask, which reports to onComplete by operation code. A code 16 load
 * either fills the list or, while the static isSyncing flag is set, feeds syncBarcodeData; online,
 * each list load is followed by a code 22 session check that can push pending images and rows.
 * Image uploads start through TransferController or UploadParalalFiles, and their results return
 * as broadcasts whose receivers store the S3 link through DataSource and start ServiceUpload once
 * nothing is pending. The current group lives in static Constants fields (IS_CONTAINER, uniqueId,
 * scannedPrimaryNumber) and static counters here, so Add seal works only after a container submit,
 * and Done clears the group before history returns.
 */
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
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.minozo.R;
import com.minozo.asynctask.BackgroundTask;
import com.minozo.database.DataSource;
import com.minozo.interfaces.CompletionListener;
import com.minozo.interfaces.MarshmallowPermissionCallback;
import com.minozo.interfaces.UploadCompleteListener;
import com.minozo.location.MyLocationService;
import com.minozo.service.ServiceUpload;
import com.minozo.service.TransferController;
import com.minozo.utility.Constants;
import com.minozo.utility.Logger;
import com.minozo.utility.NetworkUtil;
import com.minozo.utility.SortList;
import com.minozo.utility.Util;
import com.minozo.utility.UtilDialog;
import com.minozo.vo.Barcode;
import com.minozo.vo.Header;
import com.minozo.vo.ImageDetails;
import com.minozo.vo.TaskDetails;
import com.minozo.vo.UploadParalalFiles;
import com.squareup.picasso.Picasso;
import com.valrino.mb_badgelibrary.ShortcutBadger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.sourceforge.zbar.Symbol;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends Activity implements View.OnClickListener, CompletionListener, UploadCompleteListener, AdapterView.OnItemClickListener, MarshmallowPermissionCallback
{
    // Adapter showing the captured photos in the gallery
    public class ImageAdapter extends BaseAdapter {
        /**
         * Used only to construct the ImageViews in getView; the activity passes itself in both
         * places that build this adapter.
         */
        private Context context;

        public ImageAdapter(Context c) {
            context = c;
        }

        @Override
        public int getCount() {
            // Reads the outer activity's mBitmapList directly, so the adapter holds no copy of its
            // own. Callers change that list and then call notifyDataSetChanged or build a new
            // adapter, and the count follows at once.
            return mBitmapList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the bitmap. onItemClick works from the
            // position too, and zoomImage uses it to index both mBitmapList and mImageUIDList.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh ImageView is built on every call and convertView is never reused.
            // Gallery.LayoutParams gives each cell a fixed 200 by 180 pixel size whatever the
            // bitmap's own size.
            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(mBitmapList.get(position));
            imageView.setLayoutParams(new Gallery.LayoutParams(200, 180));
            return imageView;
        }
    }

    private static final String TAG = "HistoryActivity";
    /**
     * This flag is static, so it is shared by every instance. startSyncing sets it and showHistory
     * clears it. It decides whether a code 16 result is synced or displayed, and which path a code
     * 14 success takes.
     */
    public static boolean isSyncing = false;
    /**
     * Static and set to the application context in onCreate. The sync dialog's upload setup passes
     * it to the Cognito provider, TransferUtility and UploadParalalFiles. Inside the receivers the
     * onReceive parameter named context shadows this field, so a Toast there uses the receiver's
     * context.
     */
    public static Context context;
    /**
     * Rebuilt, together with s3 and transferUtility, each time a batch of photos without links is
     * handed to UploadParalalFiles; no other code here reads them between batches.
     */
    private CognitoCachingCredentialsProvider credentialsProvider;
    private TransferUtility transferUtility;    // Uploading variables
    private AmazonS3 s3;
    /**
     * Created by the three create...Receiver methods and registered in onResume for the actions
     * S3_image_uploaded, S3_job_image_uploaded and image_uploaded; onDestroy unregisters each one
     * that is not null.
     */
    private BroadcastReceiver broadcastReceiverS3Upload, broadcastReceiverJobS3Upload, addPhotoS3Uploadbroadcast;
    AlertDialog alertDialog;
    /**
     * Holds the last started task. startBackgroundTask replaces it only once its status is
     * FINISHED, so at most one BackgroundTask from this activity runs at a time and later requests
     * in the meantime are lost.
     */
    BackgroundTask backgroundTask;
    TextView tvAddress, tvOldSealNumber, tvSealNumber, tvPrimaryNumber, tvRemarks, tvHeader, tvReplacePrimaryNumber, mTvTaskCounter;
    private TextView tvJobNumber;
    ImageButton btnDelete, btnOptionMenu, imgBtnHistory, imgBtnSync, imgBtnSettings, imgBtnScan;
    Button btnMsgTop, btnMsgBottom, btnAddSeal, btnDeleteCurrentSeal, btnDone, btnCheckDelete;
    ExpandableListView listViewHistory;
    /**
     * Built once, on the first non-sync code 16 result, over this activity's own
     * listContainerNumber, uniqueIDList and hashListData. Later loads refill those collections in
     * place and only call notifyDataSetChanged, so they must never be reassigned to new objects.
     */
    ExpandableListAdapter expAdapter;
    DataSource dataSource;
    FrameLayout layoutTab;
    ImageView ivActionHome, ivBarcode, ivMap, ivSyncIndicator, mIvAddPhoto;
    ScrollView scrollViewDetails;
    private EditText editJobNumber;
    String strCountryCode, strComments;
    /**
     * Shared by the option menu and the delete-seal dialog; the onClick cases for their buttons
     * dismiss whichever of the two was shown last.
     */
    Dialog customDialog;
    /**
     * Set in getChildView whenever a new row view is inflated. Each row keeps its own holder as a
     * view tag, so this field only ever points at the most recent one.
     */
    ViewHolder holder;

    /**
     * Bitmaps of the photos on the current seal, index-aligned with mImageUIDList. The add, remove
     * and clear paths change both lists together, and zoomImage relies on the shared index to find
     * a photo's database row by its id.
     */
    private ArrayList<Bitmap> mBitmapList;
    private ArrayList<String> mImageUIDList;
    private ImageAdapter mAdapter;
    // Number of the photo shown in the add photo dialog
    private static int photoNumber = 0;
    // Counter used in the file names of captured images
    private static int imageFileCounter = 0;
    // Camera
    private static String uriPath;

    /**
     * File name of the last photo requested in takePhoto; public and static, so it is visible
     * outside this class.
     */
    public static String mImageTitle = null;
    /**
     * File name, inside the image directory on external storage, of the current barcode image. It
     * comes from Constants.FILE_NAME after a scanner result or from a new timestamped name before
     * a camera capture, and getCapturedBitmap, decodeBitmap and uploadBarcodeDetails read it while
     * jobScan is false.
     */
    protected static String mImageTitleCameraScan = null;
    /**
     * Counterpart for the job number image, read while jobScan is true. showHistory resets it to
     * null, and a null value makes uploadBarcodeDetails store N/A as the job image and leave the
     * job image upload flag off.
     */
    private String mImageTitleJobScan = null;
    private String imageName;
    private String s3uriPath;

    Gallery mGallery;
    TextView mNoPhoto;

    /**
     * Rows submitted in the current group through the barcode dialog. optionDeleteSeals offers
     * Delete this only above one, a cancelled barcode capture returns to the task list only while
     * it is zero, Done and Delete all reset it, and Delete this subtracts the removed rows.
     */
    private int addedSeal;

    /**
     * Scaled, upright bitmap of the job number image returned by getCapturedBitmap.
     */
    private Bitmap bitmapBarcodeJobScan;
    private Bitmap addPhotoBitmap;
    private UploadParalalFiles paralalFiles;
    private Uri selectedImageUri;
    private Uri uriPhoto;

    /**
     * Replaced with a fresh instance on every onResume; showBarcodeDetails reads coordinates from
     * it and onDestroy stops its GPS use.
     */
    MyLocationService myLocationService;
    /**
     * One Barcode instance is reused for every upload, so each run overwrites the previous values
     * before inserting.
     */
    // Barcode object to hold scanned details
    Barcode barcode = new Barcode();
    /**
     * Like barcode, one ImageDetails object is reused for every added photo, so each OK in
     * addPhotoDialog overwrites the previous photo's values. Setters skipped by a null check leave
     * the previous photo's value in place for the new insert.
     */
    ImageDetails imageDetails = new ImageDetails();
    private String primaryNumber;
    /**
     * Working values for the scan being entered. resetBarcodeValues blanks them except uniqueId,
     * and the barcode dialog turns empty entries into N/A before showBarcodeDetails reads them.
     */
    String barcodeNumber = "", barcodeType = "", dateOfScan = "", macAddress = "", oldBarcodeNumber = "", containerNumber = "", address = "", remarks = "",
            uniqueId = "";
    /**
     * Zero until a location is read; resetBarcodeValues puts both back to zero, and the stored row
     * gets them as text.
     */
    double latitude = 0.0, longitude = 0.0;
    boolean isOnline = false, isDeletable = false;
    /**
     * Photos counted on the current seal; onClick refuses to open the camera once it reaches 7.
     */
    private int mPhotoCount = 0;
    /**
     * Set by the delete button handler when any checked row is unsynced, so prepareTaskDialog(17)
     * shows the data-loss warning instead of the plain delete question.
     */
    private boolean isUnsyncSelected = false;

    /**
     * True while the history list is shown and false while scan details are shown. Every change is
     * copied to shared preferences under isHistoryVisible, the upload receivers start
     * ServiceUpload only while it is true, and onBackPressed goes back to history while it is
     * false.
     */
    private boolean isHistoryVisible = true;
    String warningMessage = "";
    /**
     * Set when logout chooses to sync first. A successful sync upload then clears preferences and
     * starts logout code 18 instead of the code 20 update, and a failed upload shows no dialog
     * while it is set.
     */
    private boolean isLoggingOut = false;
    private boolean isCmntEdited = false;
    /**
     * Group headers, one per distinct unique id, in order of first appearance in the sorted
     * history. Entry i matches uniqueIDList entry i, which is also the key of that group's child
     * list in hashListData.
     */
    ArrayList<Header> listContainerNumber = new ArrayList<>();
    /**
     * Rows from the last non-sync code 16 load. The adapter's checkbox listeners and the
     * delete-mode reset loops change their deletable flags in place, and the delete button handler
     * reads those flags.
     */
    ArrayList<Barcode> listBarcodeResults;
    /**
     * Rows returned by a code 16 load while isSyncing is set; syncBarcodeData turns each into one
     * entry of the upload request.
     */
    ArrayList<Barcode> listBarcodeResultsSync;
    // history
    ArrayList<String> uniqueIDList = new ArrayList<>(), listDeletableIDs;
    HashMap<String, List<Barcode>> hashListData = new HashMap<>();
    protected String jobNumber;
    /**
     * transactionID is set to 0 when a container scan starts and replaced by the server's transaId
     * after a successful container upload, so later seal rows of the group store it.
     * uniqueIDForSeal is regenerated on each dialog submit and ties that row and its later photos
     * together.
     */
    String imageUrl, transactionID = "", uniqueIDForSeal;

    /**
     * Seal number text shown in the details view when the camera was opened; addPhotoDialog stores
     * it on each photo added afterwards.
     */
    private String mSealNumber;
    private TextView mTvCompanyName;
    private ImageButton imgBtnTask;

    /**
     * Editor of the default shared preferences. isHistoryVisible, the logo values and the logout
     * clearing are all committed through it.
     */
    SharedPreferences.Editor editor;

    /**
     * Barcode image returned by getCapturedBitmap; the barcode dialog shows it next to the entry
     * fields.
     */
    Bitmap bitmapBarcode;


    /**
     * Guards registration in onResume so each receiver is registered once per instance. It is
     * never cleared; onDestroy does the unregistering.
     */
    boolean isbroadcastRegistered = false;
    boolean mS3UplaodedFlag = true;
    /**
     * Set when the session check finds unsynced rows. getChildView then paints unsynced rows blue
     * outside delete mode, and onPause clears it.
     */
    private boolean syncFlag = false;

    /**
     * Updates the task counter from a badgeCounter broadcast, which defaults to 0 when the extra
     * is missing. When the network is up it also refetches tasks with code 23; that request is
     * dropped if another BackgroundTask is still running.
     */
    private final BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("badgeCounterBroadcast")) {
                int badgeCounter = intent.getIntExtra("badgeCounter", 0);
                mTvTaskCounter.setText(badgeCounter + "");

                JSONObject objTaskRequest = new JSONObject();
                try {
                    objTaskRequest.put("sessionId", sharedPreferences.getString("sessionId",""));
                    objTaskRequest.put("contractorId", sharedPreferences.getString("contractorId",""));

                    // The session and contractor ids fall back to empty strings when preferences
                    // hold none; the request is still built but sent only when online.
                    if (Util.isNetworkAvailable(HistoryActivity.this)) {
                        startBackgroundTask(new Object[]{objTaskRequest}, 23);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Comment text before an edit in zoomImage; strNewComment holds the text saved on OK.
     */
    private String strOldCmnt;
    private String strNewComment;
    private Uri uri;

    /**
     * Photos confirmed since the last Delete all. While it is zero, the scan button first deletes
     * leftover photo files and synced barcode images from storage.
     */
    private int sdImageCounter;
    UtilDialog utilDialog;
    /**
     * Barcode bytes that uploadBarcodeDetails encodes to Base64 for the single-seal upload;
     * resetBarcodeValues and a successful non-sync upload set it back to null.
     */
    private byte[] byteArrayBarcode;
    /**
     * Values of 0 or below mean no task, and a missing extra gives 0. A positive value ties the
     * next container row to that task and makes the scanner open with the TasksScreen extra;
     * uploadBarcodeDetails sets it to -1 after each row.
     */
    private int taskID = -1;
    /**
     * Bitmap last written by decodeBitmap for a normal scan; showBarcodeDetails puts it in the
     * barcode image view.
     */
    private Bitmap decodedbitmap = null;
    /**
     * Set when uploadBarcodeDetails starts; code 14 completion logs the elapsed whole seconds
     * before resetBarcodeValues zeroes it.
     */
    long startTime = 0L;
    long endTime = 0L;


    SharedPreferences sharedPreferences;


    /**
     * isDeleteClicked and isGrpCheckInVisible together decide whether child checkboxes show;
     * isScanning blocks Done and Add seal while the scanner is open; isSingleSeal gates the
     * immediate upload in uploadBarcodeDetails.
     */
    boolean isSingleSeal, isGrpCheckInVisible, isDeleteClicked, isScanning;


    protected LocationManager locationManager;
    /**
     * Makes getCapturedBitmap, decodeBitmap and the 9999 result handling work on the job number
     * image instead of the barcode image. The job scan button sets it, and Submit or Retake clears
     * it.
     */
    protected boolean jobScan = false;
    protected static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 0;
    private boolean isGPSEnable;
    /**
     * Request code for the photo capture in takePhoto; it differs from 7, 1111 and 9999, so
     * onActivityResult can tell the four launches apart.
     */
    private final static int CAMERA_CAPTURE = 11;

    /**
     * Handles two actions. A service status broadcast reloads history on success and otherwise
     * shows the server's message or a timeout text; a sync status broadcast only reloads history.
     */
    private final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "uploadReceiver intent : " + intent);
            Log.i("TEST", "uploadReceiver HistoryActivity intent : " + intent);
            Logger.addRecordToLog(HistoryActivity.this, TAG, "BroadcastReceiver() : uploadReceiver intent  :" + intent);
            Log.i("TEST", "uploadReceiver HistoryActivity intent.getAction() : " + intent.getAction());
            if (intent.getAction().equals("com.minozo.service.broadcast.status")) {
                String message = intent.getStringExtra("serverResponseMessage");
                boolean status = intent.getBooleanExtra("status", false);
                Log.i(TAG, "uploadReceiver message : " + message);
                Log.i(TAG, "uploadReceiver status : " + status);
                Log.i("TEST", "uploadReceiver HistoryActivity message  : " + message);
                Log.i("TEST", "uploadReceiver HistoryActivity status : " + status);
                Logger.addRecordToLog(HistoryActivity.this, TAG, "BroadcastReceiver() : uploadReceiver message :" + message);
                Logger.addRecordToLog(HistoryActivity.this, TAG, "BroadcastReceiver() : uploadReceiver status :" + status);
                // On success the list is reloaded, and a dialog appears only for the exact
                // already-done message; any other success message is ignored.
                if (status) {
                    showHistory();
                    if (message != null && !message.isEmpty() && message.equals("You had already done this task.")) {
                        utilDialog.showDialog(message, UtilDialog.ALERT_DIALOG);
                    }
                } else if (message != null && !message.isEmpty()) {
                    utilDialog.showDialog(message, UtilDialog.ALERT_DIALOG);
                } else {
                    utilDialog.showDialog("Connection timeout.\n Please try again", UtilDialog.ALERT_DIALOG);
                }
                // The task counter is refreshed after every service status broadcast, successful
                // or not.
                setTaskCounter();
            }
            // Checked separately, so one intent carrying both actions could not happen but each
            // action is handled on its own.
            if (intent.getAction().equals("com.minozo.sync.status")) {
                showHistory();
            }
        }
    };


    /**
     * Reads any task extras, optionally removes stale image files and opens the scanner at once,
     * then builds state and views. The scanner's result arrives through onActivityResult only
     * after onCreate returns, so the views created below already exist when it is handled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.Logging(true,TAG,"onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_and_details);
        // Stored in the static field that the sync dialog's upload setup reads.
        context = getApplicationContext();

        //delete if image is already present on SD Card
        Intent intent = getIntent();
        if(intent!=null){
            boolean start_scan = intent.getBooleanExtra("START_SCAN",false);
            // A missing taskID extra gives 0, which startScanning treats as no task.
            taskID = intent.getIntExtra("taskID",0);
            primaryNumber = intent.getStringExtra("primaryNumber");
            jobNumber = intent.getStringExtra("jobNumber");
            Log.d(TAG,"taskID : "+taskID+", primaryNumber : "+primaryNumber+", Job Number : "+jobNumber);
            // START_SCAN launches a container scan straight away, after removing image files that
            // are no longer needed.
            if(start_scan){
                mPhotoCount = 0;

                ArrayList<ImageDetails> imageDetailsList = new ArrayList<>();
                DataSource dataSource = new DataSource(this);
                dataSource.open();
                List<ImageDetails> sdImageList = dataSource.getPhotoURI();
                dataSource.close();

                for (int i = 0; i < sdImageList.size(); i++) {

                    // Only photos whose rows already hold an upload link lose their file; photos
                    // still waiting for upload keep theirs.
                    if (sdImageList.get(i).getImageLinks() != null && !sdImageList.get(i).getImageLinks().isEmpty()) {
                        Uri uri = Uri.parse(sdImageList.get(i).getImageURI());
                        deleteSDImage(uri);
                    }
                }

                // delete synced images from external storage
                dataSource.open();
                ArrayList<Barcode> listBarcodeResults = new ArrayList<>();
                // Synced rows whose image flag is cleared no longer need the barcode image kept on
                // disk, so their image files are deleted.
                String selection = "_s3Flag = 0 AND isSynced = 1";

                List<Barcode> barcodeList = dataSource.getBarcodeResults(selection);
                dataSource.close();
                Log.d(TAG, "" + barcodeList.size());

                for (Barcode barcode : barcodeList) {
                    Log.d(TAG, "barcode.getImageFilePath() :" + barcode.getImageFilePath());
                    File file = new File(barcode.getImageFilePath());
                    Uri uri = Uri.fromFile(file);
                    deleteSDImage(uri);
                    // delete job scan images from external storage

                    if (barcode.getJobImage() != null) {
                        // Only the last path segment of the stored job image path is used, and the
                        // file is looked up under the image directory on external storage.
                        String[] pathSegments = barcode.getJobImage().split("/");
                        File jobImageFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Mega-App" + File.separator + pathSegments[pathSegments.length-1]);
                        Uri jobUri = Uri.fromFile(jobImageFile);
                        deleteSDImage(jobUri);
                    }
                }

                // Same preparation as the scan button: clear the working values, set transaction
                // id 0 and mark the next scan as a container scan.
                resetBarcodeValues();
                transactionID = "0";
                Constants.IS_CONTAINER = true;
                isSingleSeal = false;
                startScanning();
            }

        }

        // initParameters must run before initViews, because initViews starts the first code 16
        // load and its completion reads sharedPreferences, which is set up there.
        initParameters();

        initViews();
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        isGPSEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.i("TEST","onCreate() HistoryActivity called");
    }



    /**
     * Creates the photo lists, dialog helper, preferences, database access and location service,
     * then takes a first location fix and makes sure the image directory exists.
     */
    void initParameters() {
        mBitmapList = new ArrayList<>();
        mImageUIDList = new ArrayList<>();
        utilDialog = new UtilDialog(this);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPreferences.edit();
        dataSource = new DataSource(this);
        myLocationService = new MyLocationService(HistoryActivity.this);
        Log.i("HistoryActivity","canGetLocation : "+ myLocationService.canGetLocation());
        // Without a location source the settings prompt is shown and latitude and longitude stay
        // at their current values.
        if (myLocationService.canGetLocation()) {
            latitude = myLocationService.getLatitude();
            longitude = myLocationService.getLongitude();
            Log.i("HistoryActivity","latitude : " + latitude );
            Log.i("HistoryActivity","longitude : " + longitude );

        } else {
            myLocationService.showSettingsAlert();
        }

        initDirectory();
        listDeletableIDs = new ArrayList<>();
    }

    /**
     * On mounted external storage the directory is a folder under the storage root, otherwise the
     * app cache directory is used; every other path in this class is built under external storage
     * regardless.
     */
    void initDirectory() {
        File cacheDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            cacheDir = new File(android.os.Environment.getExternalStorageDirectory(), "Mega-App");
        else
            cacheDir = getCacheDir();
        if (!cacheDir.exists())
            cacheDir.mkdirs();
    }

    /**
     * Chooses the logout text by whether unsynced rows remain and shows it through
     * prepareTaskDialog with opcode 18, whose single Okay button clears preferences, deletes the
     * image directory, zeroes the badge and opens LoginActivity.
     */
    void showLogout() {
        DataSource dataSource = new DataSource(HistoryActivity.this);
        dataSource.open();
        String message = getResources().getString(R.string.your_account_has_been_suspended_you_will_be_logged_out_of_the_app);
        boolean hasUnsyncData = dataSource.hasUnsyncData();

        if (hasUnsyncData) {
            message = getResources().getString(R.string.there_are_few_unsynced_items_in_your_history_please_sync_them_by_clicking_sync_button_before_logging_out_else_your_data_will_be_lost_still_want_to_log_out);
        }

        dataSource.close();
        prepareTaskDialog(18, message, hasUnsyncData);
    }

    /**
     * Binds the history and details views, wires click handlers to onClick, hides the details-only
     * controls and starts the first history load.
     */
    void initViews() {
        tvHeader = (TextView) findViewById(R.id.history_and_details_tv_header);

        btnMsgTop = (Button) findViewById(R.id.ib_top_msg);
        btnMsgBottom = (Button) findViewById(R.id.ib_bottom_msg);
        btnDelete = (ImageButton) findViewById(R.id.history_and_details_btn_delete);
        btnOptionMenu = (ImageButton) findViewById(R.id.ib_option_menu);
        mTvTaskCounter = (TextView) findViewById(R.id.history_and_details_task_counter);

        btnOptionMenu.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        // The delete button stays hidden and disabled until a child checkbox selects a row.
        btnDelete.setEnabled(false);
        btnDelete.setVisibility(View.INVISIBLE);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        listViewHistory = (ExpandableListView) findViewById(R.id.history_and_details_list_view_history);
        // Left and right indicator bounds of 30 and 30 pixels give the group indicator zero width.
        listViewHistory.setIndicatorBounds(30, 30);


        // History Company Name Added to TextView
        mTvCompanyName = (TextView) findViewById(R.id.tv_company_name);
        // On a new activity expAdapter is still null, so this branch shows the empty-history
        // buttons; the code 16 completion sets the final visibility.
        if (expAdapter != null && !expAdapter.isEmpty()) {
            btnMsgBottom.setVisibility(View.GONE);
            btnMsgTop.setVisibility(View.GONE);
            mTvCompanyName.setVisibility(View.VISIBLE);
            mTvCompanyName.setText(sharedPreferences.getString("companyName", null));

        } else {
            btnMsgBottom.setVisibility(View.VISIBLE);
            btnMsgTop.setVisibility(View.VISIBLE);
            listViewHistory.setVisibility(View.GONE);
            mTvCompanyName.setVisibility(View.GONE);
        }

        scrollViewDetails = (ScrollView) findViewById(R.id.history_and_details_scrollview_barcdoe_details);
        // The list is made visible here whatever the branch above chose, with the details view
        // hidden.
        listViewHistory.setVisibility(View.VISIBLE);
        scrollViewDetails.setVisibility(View.GONE);

        // Gallery image initalization

        mGallery = (Gallery) findViewById(R.id.gallery_view);
        mNoPhoto = (TextView) findViewById(R.id.tv_no_photo);

        imgBtnScan = (ImageButton) findViewById(R.id.history_and_details_image_button_scan);
        imgBtnTask = (ImageButton) findViewById(R.id.history_and_details_image_button_tasks);


        imgBtnScan.setOnClickListener(this);
        imgBtnTask.setOnClickListener(this);


        ivBarcode = (ImageView) findViewById(R.id.history_and_details_iv_barcode);
        ivBarcode.setOnClickListener(this);
        ivMap = (ImageView) findViewById(R.id.history_and_details_iv_map);
        ivMap.setOnClickListener(this);
        tvSealNumber = (TextView) findViewById(R.id.history_and_details_tv_seal_number);
        tvOldSealNumber = (TextView) findViewById(R.id.history_and_details_tv_old_seal_number);
        tvPrimaryNumber = (TextView) findViewById(R.id.history_and_details_tv_primary_number);
        tvReplacePrimaryNumber = (TextView) findViewById(R.id.history_and_details_tv_replace_primary_number);
        tvJobNumber = (TextView) findViewById(R.id.history_and_details_tv_jobNumber);
        tvRemarks = (TextView) findViewById(R.id.history_and_details_tv_remarks);
        tvAddress = (TextView) findViewById(R.id.history_and_details_tv_address);
        mIvAddPhoto = (ImageView) findViewById(R.id.history_and_details_iv_add_photo);
        mIvAddPhoto.setImageResource(R.drawable.add_image);
        ivActionHome = (ImageView) findViewById(R.id.history_and_details_iv_logo);
        layoutTab = (FrameLayout) findViewById(R.id.history_and_details_linear_layout_tabs);
        btnAddSeal = (Button) findViewById(R.id.history_and_details_btn_seal);
        btnDeleteCurrentSeal = (Button) findViewById(R.id.history_and_details_btn_seal_delete);

        btnDone = (Button) findViewById(R.id.history_and_details_btn_done);


        btnAddSeal.setOnClickListener(this);
        btnDeleteCurrentSeal.setOnClickListener(this);
        mIvAddPhoto.setOnClickListener(this);
        btnDone.setOnClickListener(this);


        // Seal, photo and Done controls appear only after a scan result switches to the details
        // view.
        btnAddSeal.setVisibility(View.GONE);
        btnDeleteCurrentSeal.setVisibility(View.GONE);

        mIvAddPhoto.setVisibility(View.GONE);

        btnDone.setVisibility(View.GONE);
        // First history load; its completion in onComplete builds the adapter and, when online,
        // runs the session check.
        startBackgroundTask(new Object[]{false}, 16);
    }


    /**
     * For example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5 px. Adding 0.5
     * rounds positive values to the nearest pixel.
     */
    public int getPixelFromDips(float dips) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dips * scale + 0.5f);
    }

    @Override
    protected void onResume() {
        Util.Logging(true, "HistoryActivity", "onResume");
        Log.i("TEST", "onResume() HistoryActivity called");
        super.onResume();
        // The counter is recomputed from stored Pending tasks each time the screen comes back.
        setTaskCounter();
        myLocationService = new MyLocationService(this);

        // The badge and upload receivers stay registered until onDestroy, so they are registered
        // on the first resume only; registering again on each resume would handle every broadcast
        // once more.
        if (!isbroadcastRegistered) {
            isbroadcastRegistered = true;
            IntentFilter badgeReceiverFilter = new IntentFilter();
            badgeReceiverFilter.addAction("badgeCounterBroadcast");
            registerReceiver(badgeReceiver, badgeReceiverFilter);

            IntentFilter ifServiceStatus = new IntentFilter();
            ifServiceStatus.addAction("com.minozo.service.broadcast.status");
            ifServiceStatus.addAction("com.minozo.sync.status");
            registerReceiver(uploadReceiver, ifServiceStatus);

            IntentFilter addPhotoFilter = new IntentFilter("image_uploaded");
            createPhotoUploadReceiver();
            registerReceiver(addPhotoS3Uploadbroadcast, addPhotoFilter);

            IntentFilter filter = new IntentFilter("S3_image_uploaded");
            createBarcodeS3UploadReceiver();
            registerReceiver(broadcastReceiverS3Upload, filter);

            //broadcastReceiverJobS3Upload
            IntentFilter jobfilter = new IntentFilter("S3_job_image_uploaded");
            createJobImageS3UploadReceiver();
            registerReceiver(broadcastReceiverJobS3Upload, jobfilter);
        }

        // The logo is loaded only when the image_logo flag is set and a URL is stored; an empty
        // stored URL hides the logo view instead.
        boolean isImageUrl = sharedPreferences.getBoolean("image_logo", false);
        imageUrl=sharedPreferences.getString("imgLogoUrl", "");
        if(!imageUrl.isEmpty())
        {
            if ((imageUrl != null) && (isImageUrl == true)) {
                // Picasso fits the logo inside 150 by 100 pixels, keeping its aspect ratio through
                // centerInside.
                Picasso.with(getApplicationContext()).load(imageUrl).resize(150, 100).centerInside().into(ivActionHome);
            }
        }
        else {
            ivActionHome.setVisibility(View.GONE);
        }
        // Static flag in NetworkUtil that is true while this screen is in the foreground; onPause
        // clears it.
        NetworkUtil.BACK_TRACK_RUNNING = true;
    }

    /**
     * Handles a finished job image upload: stores the S3 link for the local file and deletes that
     * file, then, when no row is still waiting for an image upload and history is visible, starts
     * ServiceUpload to send the rows.
     */
    private void createJobImageS3UploadReceiver() {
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

                // The last segment of the uploaded URI is the file name used in the S3 link; for a
                // URI ending in /img_1.png it is img_1.png.
                String[] segments = intentUri.split("/");
                String image = segments[segments.length - 1];
                Log.i("HistoryActivity", "image" + image);
                Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity", "broadcastReceiverJobS3Upload image  : " + image);
                dataSource.open();
                try {
                    // A URI string that fails to parse throws URISyntaxException, which skips both
                    // the database update and the file delete; the database is still closed
                    // afterwards.
                    File file = new File(new URI(intentUri));
                    Log.d("HistoryActivity", file.getAbsolutePath());
                    // The link is stored against the file's absolute path, so the row must hold
                    // the same absolute path that uploadBarcodeDetails recorded.
                    dataSource.updateJobImageS3Results(file.getAbsolutePath(), getS3Link(image));
                    Uri uri = Uri.fromFile(file);
                    deleteSDImage(uri);
                } catch (URISyntaxException e) {

                    e.printStackTrace();
                }
                dataSource.close();

                DataSource dsc = new DataSource(HistoryActivity.this);
                dsc.open();
                // SQL binds AND before OR, so this matches unsynced rows with a pending job image
                // plus any row whose image flag is set, synced or not.
                String selection = "isSynced = 0 AND _job_image_s3_flag = 1 OR _s3Flag = 1";
                ArrayList<Barcode> listBarcodeResults = dsc.getBarcodeResults(selection);
                dsc.close();
                Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity", "broadcastReceiverJobS3Upload listBarcodeResults size  : " + listBarcodeResults.size());
                Log.i("TEST", "broadcastReceiverJobS3Upload HistoryActivity  listBarcodeResults.size() : " + listBarcodeResults.size());

                // Only an empty result starts the upload service; with rows still pending nothing
                // more happens in this receiver.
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

    /**
     * Counts stored tasks with status Pending and shows the count on both the launcher badge,
     * through ShortcutBadger, and the counter text.
     */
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

    /**
     * Routes clicks from the screen, the option menu and the delete-seal dialog by view id.
     * Deletes (17, 107, 108) and sync (19) go through confirmation dialogs first.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Delete this and Delete all come from the dialog built in optionDeleteSeals; both
            // open a confirmation before anything is removed.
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
                // The selected rows are checked for any unsynced one, which switches the
                // confirmation to the data-loss warning.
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
                // Done closes the current group; taskID is cleared first, and the click is
                // otherwise ignored while the scanner is still open.
                taskID = -1;
                if (isScanning) {
                    Toast.makeText(this, "Scanning..", Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.i("Upload", "Submit Button clicked");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Logger.addRecordToLog(this, "HistoryActivity", "Submit Button OnCliCk() :  Time : " + sdf.format(Calendar.getInstance().getTime()));
                Logger.addRecordToLog(this, "HistoryActivity", "Submit Button OnCliCk() :  isOnline : " + Util.isNetworkAvailable(this));
                // The group's rows get the current network state before the group identity is
                // cleared.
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
                // The group identity is cleared only when primary number, unique id and
                // transaction id are all set; otherwise all three keep their values.
                if (!Constants.scannedPrimaryNumber.isEmpty() && !Constants.uniqueId.isEmpty() && !transactionID.isEmpty()) {
                    Constants.scannedPrimaryNumber = "";
                    Constants.uniqueId = "";
                    transactionID = "";
                }
                Constants.IS_CONTAINER = false;
                containerNumber = null;
                // Both static counters return to zero, so the next capture's file name ends in _1
                // again.
                photoNumber = imageFileCounter = 0;
                // The gallery is emptied only when photos exist; the adapter is notified so the
                // empty lists show at once.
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
                Log.d("HistoryActivity", "mIntaddPhoto : " + mPhotoCount);
                // Up to 7 photos per seal: with mPhotoCount from 0 to 6 the camera opens, and at 7
                // the limit message is shown instead.
                if (mPhotoCount < 7) {
                    mSealNumber = tvSealNumber.getText().toString();
                    Log.i("HistoryActivity", "Sub Seal: " + mSealNumber);
                    takePhoto();
                    Logger.addRecordToLog(this, "HistoryActivity", "Take Photo Button Clicked : Take Photo Method called...");
                } else {
                    utilDialog.showDialog(getResources().getString(R.string.add_seal_max_messages), UtilDialog.ALERT_DIALOG);
                }
                break;
            case R.id.history_and_details_iv_map:
                prepareLargeImageDialog(ivMap);
                break;
            case R.id.history_and_details_image_button_scan:
                // The scan button starts a new group from history. Photo counters reset and, if no
                // photo has been confirmed since the last Delete all, stored photo files and
                // synced barcode images are deleted first.
                mPhotoCount = 0;
                photoNumber = 0;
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
                // Delete mode, if active, is left before scanning: checkboxes hidden, groups
                // collapsed, deletable and checked flags cleared, and the selected ids emptied.
                // The tasks button, the sync menu item and Back run the same reset.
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
            // Opens the task list for a result with request code 7; a chosen task comes back
            // through onActivityResult and starts a container scan.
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
            // Add seal scans another seal into the current group. It does nothing until a
            // container submit has set the scanned primary number and unique id.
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
                // Opens the Delete this, Delete all and Cancel dialog for the current group.
                optionDeleteSeals();
                break;
            // btnCheckDelete is set by getGroupView, so it stays null until at least one group row
            // has been drawn; then only a toast is shown, but delete mode is still switched on
            // below.
            case R.id.btn_menu_delete:
                customDialog.dismiss();
                if (btnCheckDelete != null) {
                    btnCheckDelete.setVisibility(View.INVISIBLE);
                    ivSyncIndicator.setVisibility(View.GONE);
                } else {
                    Toast.makeText(getApplicationContext(), "No item to delete.", Toast.LENGTH_SHORT).show();
                }
                // With isDeleteClicked set and the group checkboxes marked hidden, the notified
                // adapter shows a checkbox on every child row.
                isDeleteClicked = true;
                isGrpCheckInVisible = false;
                if (expAdapter != null) {
                    expAdapter.notifyDataSetChanged();
                }
                break;
            // The activity finishes before SettingsActivity starts; FLAG_ACTIVITY_CLEAR_TOP
            // removes activities above an existing SettingsActivity in the task.
            case R.id.btn_menu_setting:
                customDialog.dismiss();
                finish();
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            // Sync first leaves delete mode, then asks for confirmation through opcode 19.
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

    /**
     * Asks before a scan: the primary seal button prepares a container scan the same way the scan
     * button does, and the cancel button only marks the builder cancelable; either press closes
     * the dialog.
     */
    private void alertDialogforScan() {
        String message = getResources().getString(R.string.scanning_text);
        final AlertDialog.Builder dialogScanningType = new AlertDialog.Builder(this);
        dialogScanningType.setMessage(message)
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

    /**
     * isScanning stays true until the 1111 or 9999 result clears it, blocking Done and Add seal in
     * between. The scanner gets the six symbologies it may read and request code 9999.
     */
    private void startScanning() {
        isScanning = true;
        Intent scanIntent = new Intent(this, ScanActivityNew.class);
        scanIntent.putExtra("SCAN_MODES", new int[]{Symbol.EAN8, Symbol.CODE128, Symbol.EAN13, Symbol.I25, Symbol.QRCODE, Symbol.CODE39});
        // TasksScreen marks the scan as belonging to a task; it is sent only for a positive
        // taskID.
        if (taskID > 0) {
            scanIntent.putExtra("TasksScreen", true);
        }
        startActivityForResult(scanIntent, 9999);

    }


    /**
     * Builds the logout (18) and sync (19) confirmations. The confirming action sits on the
     * negative button labelled Yes, while the positive button is labelled No and only closes the
     * dialog; for 18 the positive button is labelled Okay and performs the logout itself.
     */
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

        dialogTask.setPositiveButton(posBtnTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                switch (opcode) {
                    case 18:
                        // Logout clears every preference, session included, deletes the whole
                        // image directory with its files, zeroes the badge and replaces this
                        // screen with LoginActivity.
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

        // Opcode 18 gets no Yes button, so its dialog has the single Okay action.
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
                        case 19:

                            // Offline, the sync stops with a warning and
                            // ServiceUpload.IS_SERVICE_RUNNING is set false; the barcode image
                            // receiver starts the service only while that flag is false.
                            if (!Util.isNetworkAvailable(HistoryActivity.this)) {
                                warningMessage = getResources().getString(R.string.not_connected_to_internet);
                                utilDialog.showDialog(warningMessage, UtilDialog.ALERT_DIALOG);

                                ServiceUpload.IS_SERVICE_RUNNING = false;
                            } else {
                                DataSource dataSource = new DataSource(HistoryActivity.this);
                                dataSource.open();

                                // getScannedResults(true, "S3SERVER") gives the rows the log calls
                                // unsynced; an empty list shows the nothing-to-sync message
                                // instead.
                                ArrayList<Barcode> listBarcodeResults = dataSource.getScannedResults(true, "S3SERVER");
                                dataSource.close();

                                Log.i("HistoryActivity", "No of unsync items : " + listBarcodeResults.size());

                                ArrayList<Uri> uris;
                                if (listBarcodeResults.size() > 0) {
                                    // For each unsynced row the pending-photo query runs first;
                                    // while any photo lacks a link, that photo batch is started
                                    // and the row's own uploads are not started in that pass.
                                    for (Barcode barcode : listBarcodeResults) {

                                        dataSource.open();
                                        String selection = "_image_links = '' OR _image_links IS NULL";
                                        ArrayList<ImageDetails> lis = dataSource.getImageDetails(selection);
                                        dataSource.close();
                                        Log.i("HistoryActivity", "lis : " + lis.size());
                                        if (lis.size() > 0) {
                                            uris = new ArrayList<>();
                                            // Only photos with no link are queued; the query
                                            // already selects those, and this check repeats the
                                            // test per entry.
                                            for (ImageDetails details : lis) {
                                                if (details.getImageLinks() == null || details.getImageLinks().isEmpty()) {
                                                    File file = new File(details.getImageURI());
                                                    Uri uri = Uri.fromFile(file);
                                                    uris.add(uri);

                                                    Log.i("HistoryActivity", "Uploading Started");

                                                }
                                            }

                                            // A Cognito credentials provider for US_EAST_1 backs a
                                            // new S3 client and TransferUtility for this batch.
                                            credentialsProvider = new CognitoCachingCredentialsProvider(
                                                    context,
                                                    "us-east-1:YOUR-IDENTITY-POOL-ID", // Identity Pool ID
                                                    Regions.US_EAST_1 // Region
                                            );

                                            s3 = new AmazonS3Client(credentialsProvider);
                                            // Set the region of your S3 bucket
                                            s3.setRegion(Region.getRegion(Regions.US_EAST_1));
                                            transferUtility = new TransferUtility(s3, context);

                                            // UploadParalalFiles sends every queued photo under
                                            // the tag IMAGE_UPLOADED.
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
                                } else {
                                    utilDialog.showDialog(getResources().getString(R.string.you_dont_have_any_items_to_sync), UtilDialog.ALERT_DIALOG);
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
     * Offline it only warns. Online it sets the static isSyncing flag and asks for a code 16 load
     * with true, whose completion hands the rows to syncBarcodeData instead of the list.
     */
    void startSyncing() {
        if (!Util.isNetworkAvailable(this)) {
            warningMessage = getResources().getString(R.string.not_connected_to_internet);

            utilDialog.showDialog(warningMessage, UtilDialog.ALERT_DIALOG);
        } else {
            isSyncing = true;
            startBackgroundTask(new Object[]{true}, 16);
        }
    }

    /**
     * Deletes a directory tree depth first and returns whether the top path itself was removed. A
     * missing path returns false, listFiles returning null returns true with nothing deleted, and
     * failures on inner files are not reported.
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
        // A plain file passed in is deleted here too, since exists succeeds and listFiles gives
        // null only for non-directories or I/O errors.
        return (path.delete());
    }

    /**
     * Switches to the history view: clears the job image name, keeps the job number only while a
     * task is set, ends any sync state, restores history controls and reloads rows with code 16.
     */
    void showHistory() {

        mImageTitleJobScan = null;
        // jobNumber is dropped only when taskID is negative, so a task's job number stays for the
        // scans that follow it.
        if (taskID < 0) {
            jobNumber = null;
        }

        // Clearing isSyncing makes the code 16 result requested below fill the list rather than
        // start an upload.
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

        // The visibility is persisted so other components reading the isHistoryVisible preference
        // see the same state.
        isHistoryVisible = true;
        editor.putBoolean("isHistoryVisible", isHistoryVisible);
        editor.commit();

        Util.Logging(true, "HistoryActivity", "showHistory isNetworkAvailable: " + Util.isNetworkAvailable(this));
        Logger.addRecordToLog(this, "HistoryActivity",
                "showHistory() :  isNetworkAvailable : " + Util.isNetworkAvailable(this));
        Log.i("Upload", "showHistory() called ");
        Logger.addRecordToLog(this, ".........", "............. .............. ............  .........");
        // The reload is dropped if another BackgroundTask is still running, leaving the list as it
        // was.
        startBackgroundTask(new Object[]{false}, 16);
        Log.i("Upload", "showHistory() startBackgroundTask  OPERATION_DATABASE_SELECT");
    }


    /**
     * Handles four request codes: 7 from the task list, CAMERA_CAPTURE from takePhoto, 1111 from a
     * manual camera capture of a barcode, and 9999 from the scanner.
     */
    @Override
    protected void onActivityResult(int RequestCode, int ResultCode, Intent data) {
        super.onActivityResult(RequestCode, ResultCode, data);

        Log.i("HistoryActivity", "onActivityResult: requestCode=" + RequestCode + ", resultCode=" + ResultCode);

        switch (RequestCode) {
            case 7: // task scan
                // taskID is reset first so a cancelled task pick leaves no task selected.
                taskID = -1;
                if (ResultCode == RESULT_OK) {
                    taskID = data.getIntExtra("taskID", 0);
                    Log.i("HistoryActivity", "taskID : " + taskID);
                    primaryNumber = data.getStringExtra("primaryNumber");
                    jobNumber = data.getStringExtra("jobNumber");
                    Log.d("HistoryActivity", "taskID : " + taskID + "primaryNumber : " + primaryNumber + "Job Number : " + jobNumber);

                    List<ImageDetails> sdImageList = new ArrayList<>();
                    dataSource.open();
                    sdImageList = dataSource.getPhotoURI();
                    dataSource.close();
                    Uri uri;

                    // All stored photo files are removed before the task's container scan starts.
                    for (int i = 0; i < sdImageList.size(); i++) {
                        uri = Uri.parse(sdImageList.get(i).getImageURI());
                        deleteSDImage(uri);
                    }

                    resetBarcodeValues();

                    transactionID = "0";

                    Constants.IS_CONTAINER = true;
                    isSingleSeal = false;

                    startScanning();
                }
                break;
            case CAMERA_CAPTURE:
                if (ResultCode == RESULT_OK) {
                    if (RequestCode == CAMERA_CAPTURE) {
                        Log.d("HistoryActivity", "CAMERA_CAPTURE uriPath : " + uriPath);
                        Logger.addRecordToLog(this, "HistoryActivity",
                                "onActivityResult  uriPath :" + uriPath);
                        // Util.getBitmap loads the file the camera just wrote; a null result skips
                        // the photo dialog, so nothing is stored for that capture.
                        addPhotoBitmap = Util.getBitmap(uriPath, getApplicationContext());
                        if (addPhotoBitmap != null) {
                            addPhotoDialog();
                        }
                    }
                }
                break;
            case 1111: // barcode scan
                // isScanning is cleared whatever the result code.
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

                        // A seal result with no group open shows the details with the history
                        // controls; otherwise the group editing controls appear and
                        // containerNumber is reset for the dialog to fill.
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
                        isHistoryVisible = false;
                        editor.putBoolean("isHistoryVisible", isHistoryVisible);
                        editor.commit();
                        // When jobScan is false the captured barcode photo is processed and the
                        // barcode dialog opened with scan type 1111, which leaves the number field
                        // editable for manual entry.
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

                            // getCapturedBitmap rewrites the camera file as a scaled, upright PNG
                            // and returns it; null means nothing usable was captured.
                            bitmapBarcode = getCapturedBitmap();
                            if (bitmapBarcode != null) {

                                Log.i("HistoryActivity", "bitmapBarcode : " + bitmapBarcode);
                                Log.e("HistoryActivity", "data Width : " + bitmapBarcode.getWidth() + " data Height : " + bitmapBarcode.getHeight());

                                decodeBitmap(bitmapBarcode, 1111);
                                prepareBarcodeDialog(1111);
                            } else {

                                // With no image the screen goes back to history; the progress
                                // dialog is shown and dismissed around that call.
                                utilDialog.showDialog("Scanning cancelled.", UtilDialog.PROGRESS_DIALOG);
                                showHistory();
                                utilDialog.dismissDialog(UtilDialog.PROGRESS_DIALOG);
                            }

                        } else if (jobScan) {

                            Log.d("HistoryActivity", "REQUEST_JOB_CAMERA_SCAN mImageTitleJobScan : " + mImageTitleJobScan);

                            // For a job number photo only the image is processed; no dialog opens
                            // here.
                            bitmapBarcodeJobScan = getCapturedBitmap();
                            Log.i("HistoryActivity", "bitmapBarcodeJobScan : " + bitmapBarcodeJobScan);
                            Log.e("HistoryActivity", "data Width : " + bitmapBarcodeJobScan.getWidth() + " data Height : " + bitmapBarcodeJobScan.getHeight());

                            decodeBitmap(bitmapBarcodeJobScan, 1111);
                        }

                    } else if (ResultCode == -100) {
                        utilDialog.showDialog("Scanning cancelled.", UtilDialog.ALERT_DIALOG);
                    } else if (ResultCode == RESULT_CANCELED) {

                        Log.i("HistoryActivity", "RESULT_CANCEL" + addedSeal);
                        // A cancelled capture with no row submitted yet on a task goes back to
                        // TasksActivity and forgets the task.
                        if (addedSeal <= 0 && taskID > 0) {
                            taskID = -1;

                            Intent intent = new Intent(HistoryActivity.this, TasksActivity.class);
                            startActivity(intent);
                        }
                    }

                } catch (Exception e) {
                    // Any exception in this case is logged and its message shown; the screen state
                    // reached so far stays.
                    Log.e("HistoryActivity", e.getMessage(), e);
                    utilDialog.showDialog("Errror" + e.getMessage(), UtilDialog.ALERT_DIALOG);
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

                        // A container scan, or a seal scan into an open group, gets the editing
                        // controls, and containerNumber takes the PrimaryNumber extra when data is
                        // present.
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
                            // The BarcodeNumber extra fills barcodeNumber; the 9999 dialog shows
                            // it in a locked field.
                            barcodeNumber = data.getStringExtra("BarcodeNumber");
                        }

                        if (!jobScan) {

                            Log.d("HistoryActivity", "Normal Scan");
                            // The scanner's image name is read from Constants.FILE_NAME; the
                            // barcode image name takes it, and uri and s3uriPath point at that
                            // file.
                            mImageTitleCameraScan = Constants.FILE_NAME;
                            File barcodeImageFile = new File(Environment.getExternalStorageDirectory() + File.separator
                                    + "Mega-App" + File.separator + mImageTitleCameraScan);

                            s3uriPath = barcodeImageFile.getPath();
                            Log.d("HistoryActivity", "REQUEST_BARCODE_SCAN s3uriPath : " + s3uriPath);
                            uri = Uri.fromFile(barcodeImageFile);
                            // Scale and rotate, write the PNG back, then open the dialog with scan
                            // type 9999.
                            bitmapBarcode = getCapturedBitmap();

                            //Here Decoding bitmap and set to scaled bitmap
                            decodeBitmap(bitmapBarcode, 9999);

                            prepareBarcodeDialog(9999);

                        } else {
                            Log.d("HistoryActivity", "Job Scan");
                            // A job number scan keeps its image name separately and fills the
                            // still-open dialog's job number field.
                            mImageTitleJobScan = Constants.FILE_NAME;
                            File barcodeImageFile = new File(Environment.getExternalStorageDirectory() + File.separator
                                    + "Mega-App" + File.separator + mImageTitleJobScan);

                            s3uriPath = barcodeImageFile.getPath();
                            Log.d("HistoryActivity", "REQUEST_JOB_SCAN s3uriPath : " + s3uriPath);
                            uri = Uri.fromFile(barcodeImageFile);

                            bitmapBarcodeJobScan = getCapturedBitmap();

                            //Here Decoding bitmap and set to scaled bitmap
                            decodeBitmap(bitmapBarcodeJobScan, 9999);

                            // For a container scan the job field takes the PrimaryNumber extra;
                            // otherwise it takes the scanned code.
                            if (Constants.IS_CONTAINER) {
                                editJobNumber.setText(containerNumber);
                            } else {
                                editJobNumber.setText(barcodeNumber);
                            }
                        }
                    } else if (ResultCode == -100) {
                        prepareTaskDialog(1111);
                    } else if (ResultCode == RESULT_CANCELED) {
                        taskID = -1;
                        primaryNumber = null;
                        jobNumber = null;
                    }
                } catch (Exception e) {
                    Log.e("HistoryActivity", e.getMessage(), e);
                    utilDialog.showDialog("" + e.getMessage(), UtilDialog.ALERT_DIALOG);
                }
                break;
        }
    }


	/**
	 * Loads the barcode or job number image chosen by jobScan, turns it upright by its EXIF
	 * orientation, scales it to 440 pixels wide, writes the result back over the same file as PNG
	 * and returns it. Any Exception returns null; an Error such as running out of memory also
	 * shows its message in a dialog before returning null.
	 */
	private Bitmap getCapturedBitmap() {
		File f;
		if (!jobScan) {
			f = new File(Environment.getExternalStorageDirectory()+ File.separator +"Mega-App" + File.separator+ mImageTitleCameraScan);

		}else {
			f = new File(Environment.getExternalStorageDirectory()+ File.separator+"Mega-App" + File.separator + mImageTitleJobScan);
		}

		Log.e("HistoryActivity", "file : " + f);
		Bitmap bitmapCaptured = null;
		Matrix matrix = null;
		int orientation = 0;
		int rotate = 0;
		try {
			// Unreadable EXIF data leaves orientation at 0, so no rotation is applied.
			ExifInterface exif = null;
			try {
				exif = new ExifInterface(f.getAbsolutePath());
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				Log.i("HistoryActivity", "orientation : " + orientation);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Only the three rotation tags map to angles; flips, transposes and normal all give 0
			// degrees. A ROTATE_90 photo scaled to 440 by 330 comes out 330 by 440.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				default:
					break;

			}

			matrix = new Matrix();
			matrix.postRotate(rotate);
			Log.i("HistoryActivity", "rotate: " + rotate);


			BitmapFactory.Options options = new BitmapFactory.Options();
			// The file is decoded at full resolution with 4 bytes per pixel before any scaling, so
			// very large photos need that much memory first.
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmapCaptured = BitmapFactory.decodeFile(f.getAbsolutePath(), options);

			// resize bitmap
			Bitmap scaledBitmap = resize(bitmapCaptured, 440, 440);

			// rotate bitmap, filtered
			scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

			// The original file is overwritten, so every later read of this path sees the reduced,
			// upright image.
			FileOutputStream out = new FileOutputStream(f);

			scaledBitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, out);

			out.close();
			Log.i("HistoryActivity", "scaledBitmap Height : " + scaledBitmap.getHeight() + " scaledBitmap Width : " + scaledBitmap.getWidth());
			return scaledBitmap;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			utilDialog.showDialog(e.getMessage(), UtilDialog.ALERT_DIALOG);
			e.printStackTrace();
		}
		return null;
	}

	// method to resize the bitmap
	private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
		// Resizes keeping the aspect ratio. With equal maxima ratioMax is 1, so the else branch
		// fixes the width at maxWidth and derives the height: 1000 by 500 at 440 gives 440 by 220,
		// and 500 by 1000 gives 440 by 880. Non-positive maxima return the image unchanged.
		if (maxHeight > 0 && maxWidth > 0) {
			int width = image.getWidth();
			int height = image.getHeight();
			float ratioBitmap = (float) width / (float) height;
			float ratioMax = (float) maxWidth / (float) maxHeight;

			int finalWidth = maxWidth;
			int finalHeight = maxHeight;
			// A box wider than tall fixes the height instead: at 600 by 300, a 1000 by 500 image
			// gives 600 by 300.
			if (ratioMax > 1) {
				finalWidth = (int) ((float)maxHeight * ratioBitmap);
			} else {
				finalHeight = (int) ((float)maxWidth / ratioBitmap);
			}
			image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
			return image;
		} else {
			return image;
		}
	}

	// Scales the bitmap to exactly the given width and height
	public static Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight) {
		// Stretches to exactly the target size by scaling each axis on its own about the origin,
		// so the aspect ratio is not kept: 100 by 50 into 200 by 200 uses factors 2 and 4. The
		// source bitmap is left unchanged.
		Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		float scaleX = newWidth / (float) bm.getWidth();
		float scaleY = newHeight / (float) bm.getHeight();
		float pivotX = 0;
		float pivotY = 0;

		Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);


		Canvas canvas = new Canvas(newBitmap);
		canvas.setMatrix(scaleMatrix);
		canvas.drawBitmap(bm, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

		return newBitmap;
	}

	/**
	 * Writes the given bitmap as PNG over the current barcode or job image file; for a normal scan
	 * it is also kept in decodedbitmap for the details view. Exceptions are printed and otherwise
	 * ignored.
	 */
	private void decodeBitmap(Bitmap bitmap, int imageCode) {
		Bitmap scaledBitmap = bitmap;

		try {
			File f;
			if (!jobScan) {
				f = new File(Environment.getExternalStorageDirectory()+ File.separator +"Mega-App" + File.separator + mImageTitleCameraScan);
				decodedbitmap = bitmap;
				scaledBitmap = bitmap;
				Log.i("HistoryActivity", "bitmap Height : " + bitmap.getHeight() + " bitmap Width : " + bitmap.getWidth());
			} else {
				f = new File(Environment.getExternalStorageDirectory()+ File.separator+"Mega-App" + File.separator + mImageTitleJobScan);
				scaledBitmap = bitmap;
				Log.i("HistoryActivity", "bitmap Height : " + bitmap.getHeight() + " bitmap Width : " + bitmap.getWidth());
			}
			FileOutputStream out = new FileOutputStream(f);

			// PNG is lossless, so the quality value 100 has no effect on the output.
			scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

			// Both logged sizes are in-memory sizes, bytes per row times rows; here both refer to
			// the same bitmap.
			Log.i("HistoryActivity", "Size : " + humanReadableByteCount(
					bitmap.getRowBytes() * bitmap.getHeight(), false));

			Log.i("HistoryActivity", "Size Scaled : " + humanReadableByteCount(
					scaledBitmap.getRowBytes() * scaledBitmap.getHeight(), false));
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Formats a byte count with one decimal. With si false, 1536 gives exponent 1 and 1.5 KiB;
	 * with si true, 1500 gives 1.5 kB. The exponent is the floor of the logarithm in the chosen
	 * unit.
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		// Counts below the unit print as plain bytes, such as 900 B, which also avoids indexing
		// the prefix string at -1.
		if (bytes < unit) return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}



	/**
	 * Fills the details view for the submitted row, then resolves location and address. With a
	 * location it fetches a map image as code 15, whose completion runs uploadBarcodeDetails;
	 * otherwise it stores the row directly.
	 */
	void showBarcodeDetails() {
		// Scan date, MAC address and network state are captured now and stored with the row later.
		dateOfScan = Util.getCurrentDate();
		macAddress = Util.getMacAddress(HistoryActivity.this);
		isOnline = Util.isNetworkAvailable(HistoryActivity.this);

		btnAddSeal.setEnabled(true);
		btnDeleteCurrentSeal.setEnabled(true);
		Log.i("HistoryActivity", "isOnline : " + isOnline);


		Logger.addRecordToLog(this, "HistoryActivity", "showBarcodeDetails() : isOnline : " + isOnline);

		// A normal scan shows the decoded barcode bitmap; a job scan leaves the image view as it
		// was.
		if (!jobScan) {
			ivBarcode.setImageBitmap(decodedbitmap);

		}
		// Container rows show N/A as the seal and the replaced primary number; seal rows show N/A
		// as replaced primary and both seal numbers.
		if (Constants.IS_CONTAINER) {
			tvSealNumber.setText("N/A");
			tvReplacePrimaryNumber.setText(oldBarcodeNumber);
		} else {
			tvReplacePrimaryNumber.setText("N/A");
			tvSealNumber.setText(barcodeNumber);
			tvOldSealNumber.setText(oldBarcodeNumber);
		}

		// An empty or missing job number is shown as N/A.
		if (jobNumber != null && !jobNumber.isEmpty()) {
			tvJobNumber.setText(jobNumber);
		} else {
			tvJobNumber.setText("N/A");
		}

		tvRemarks.setText(remarks);
		Log.i("HistoryActivity", "primaryNumber :" + containerNumber);

		tvPrimaryNumber.setText(containerNumber);
		Log.i("HistoryActivity", "canGetLocation : " + myLocationService.canGetLocation());
		latitude = myLocationService.getLatitude();
		longitude = myLocationService.getLongitude();
		Log.i("HistoryActivity", "latitude : " + latitude);
		Log.i("HistoryActivity", "longitude : " + longitude);

		// get address from location

		address = Util.getAddressFromLocation(this, latitude, longitude);
		if (address.length() > 0) {
		} else {
			address = "N/A";
			ivMap.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.no_map_found));
		}

		// With a location source the fix is refreshed and the address derived again, replacing the
		// first one.
		if (myLocationService.canGetLocation()) {
			myLocationService.getLocation();
			latitude = myLocationService.getLatitude();
			longitude = myLocationService.getLongitude();
			// get address from location
			address = Util.getAddressFromLocation(this, latitude, longitude);
			tvAddress.setText(address);
			if (address != null) {
				if (address.equals("")) {
				} else {
					// The text after the last space is cut off and the last two characters left
					// become the country code: "aaa, bbb, XY 123" becomes "aaa, bbb, XY" with
					// country code XY.
					int countryIndex = address.lastIndexOf(" ");
					// too short an address holds no country code to cut out
					if (countryIndex >= 2) {
						address = address.substring(0, countryIndex);
						strCountryCode = address.substring(address.length() - 2);
					}
				}
			}
			// Latitude, longitude and country code go to code 15, which returns the map bitmap to
			// onComplete.
			Object objMapImage[] = {latitude, longitude, strCountryCode};
			startBackgroundTask(objMapImage, 15);
		} else {
			// Without a location the row is stored at once and the scan marked finished.
			uploadBarcodeDetails();
			isScanning = false;
		}

		Log.i("HistoryActivity", "latitude : " + latitude);
		Log.i("HistoryActivity", "longitude : " + longitude);
		Log.i("HistoryActivity", "address : " + address);

		Logger.addRecordToLog(this, "HistoryActivity", "showBarcodeDetails() : latitude : " + latitude);
		Logger.addRecordToLog(this, "HistoryActivity", "showBarcodeDetails() : longitude : " + longitude);
		Logger.addRecordToLog(this, "HistoryActivity", "showBarcodeDetails() : address : " + address);
	}

	/**
	 * Saves the current scan as a new row and marks its task done; when online and in single-seal
	 * mode it also sends the row to the server as code 14. The work runs in a Runnable posted to a
	 * Handler on the calling thread's looper, so every value except isContainer is read when the
	 * Runnable runs.
	 */
	void uploadBarcodeDetails()
	{

		// Constants.IS_CONTAINER is read once here, before the post, so the row keeps the mode in
		// force when this method was called.
		final boolean isContainer= Constants.IS_CONTAINER;

		startTime = new Date().getTime();

		Handler handler = new Handler();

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
				// The barcode image path is recorded as an absolute path, which the S3 receivers
				// later match when they store the link.
				barcode.setImageFilePath(scannedImageFile.getAbsolutePath());

				File jobNoImageFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Mega-App"+File.separator+mImageTitleJobScan);

				Log.i("HistoryActivity", "JOBNUMBER" + jobNumber);
				// A missing or empty job number is stored as N/A.
				if(jobNumber != null && !jobNumber.isEmpty())
				{
					barcode.setJobNumber(jobNumber);


				}


				else
				{
					barcode.setJobNumber("N/A");
				}

				// Without a job image name the job image is stored as N/A.
				if(mImageTitleJobScan != null)
				{
					barcode.setJobImage(jobNoImageFile.getAbsolutePath());
				}
				else {
					barcode.setJobImage("N/A");
				}
				// The image flag starts set, so the sync paths upload this barcode image before
				// the row itself is sent.
				barcode.setS3Flag(true);



				// A job image is queued for upload only when both a job number and a job image
				// name exist.
				if(jobNumber == null ||jobNumber.isEmpty() || mImageTitleJobScan == null || mImageTitleJobScan.isEmpty())
				{

					barcode.setJobImage_s3Flag(false);
				}
				else
				{

					barcode.setJobImage_s3Flag(true);
				}

				// The S3 path stays empty until an upload records a link for this row.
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
				// Only container rows carry the task id; seal rows store 0.
				if(isContainer) {
					barcode.setTaskId(taskID);
				}
				else {
					barcode.setTaskId(0);
				}
				isOnline = Util.isNetworkAvailable(HistoryActivity.this);
				Log.i("HistoryActivity", "While uploading isOnline : " + isOnline);
				Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","uploadBarcodeDetails() : While uploading isOnline : " + isOnline);

				// Network state is sampled again here, so the row records the state at save time
				// rather than at submit time.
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
				// Container rows always store transaction id 0; seal rows store the current
				// transactionID, or 0 when it is empty.
				if(isContainer) {
					barcode.setTransID("0");
				}
				else {
					barcode.setTransID(transactionID.isEmpty() ? "0" : transactionID);
				}
				barcode.setCountryName(strCountryCode);





				dataSource.open();
				// Each call inserts one row. barcode is reused, so every field must be set above
				// before this point or it keeps the previous row's value.
				dataSource.insertScannedResult(barcode);
				dataSource.close();
				primaryNumber = "";
				Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","uploadBarcodeDetails() :  Barcode Details inserted into Table:");


				Log.i("HistoryActivity", "Changing flag status taskID :" + taskID);
				dataSource.open();
				// The current taskID is marked Done and then cleared, so only the first container
				// row after a task pick carries it.
				dataSource.changeTaskStatusFlag(2, taskID, "Done");
				dataSource.close();
				taskID = -1;
				setTaskCounter();

				Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","uploadBarcodeDetails() : isOnline :" + isOnline);
				Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","uploadBarcodeDetails() : isSingleSeal :" + isSingleSeal);
				// The immediate upload happens only when online and isSingleSeal are both true;
				// other rows wait for the sync paths.
				if(isOnline && isSingleSeal)
				{


					String strImgBase64 = "";
					try {

						// Encoded without line breaks; a failure leaves the image string empty and
						// the upload goes on without it.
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
						// is_offline is the inverse of isOnline, which is true on this path.
						jsonObject.put("is_offline", !isOnline);
						jsonObject.put("macId", macAddress);
						// The replaced number goes under the primary key for container scans and
						// the seal key otherwise, using the current Constants.IS_CONTAINER rather
						// than the captured isContainer.
						if(Constants.IS_CONTAINER)
						{
							jsonObject.put("replacement_primary_number", oldBarcodeNumber);
						}
						else {
							jsonObject.put("replacement_seal_number", oldBarcodeNumber);
						}
						jsonObject.put("container_number",containerNumber);
						if(strCountryCode != null) {
							// Country code CN is sent as china; other codes are sent as they are,
							// and a null code omits the key.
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
				// barcodeNumber is cleared after the insert so the next scan starts blank.
				barcodeNumber = "";


			}
		});




	}

	/**
	 * Handles a finished barcode image upload: records its S3 link for the local file, chains the
	 * row's job image upload if that is still pending, and otherwise starts ServiceUpload when no
	 * row, photo or running service is left.
	 */
	public void createBarcodeS3UploadReceiver() {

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

				// The file name used in the S3 link is the last path segment of the uploaded URI.
				String pathArray[] = intentUri.split("/");

				String img = pathArray[pathArray.length - 1];

				Log.i("HistoryActivity","image"+img);
				Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","broadcastReceiverS3Upload uploadBarcodeToS3() : img "+ img);

				dataSource.open();
				try {
					// The URI is turned back into a file so the row is matched by the same
					// absolute path uploadBarcodeDetails stored.
					File imagePath = new File(new URI(intentUri));
					Log.d("HistoryActivity", imagePath.getAbsolutePath());
					Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","broadcastReceiverS3Upload uploadBarcodeToS3() : FilePath "+ imagePath.getAbsolutePath());


					//Update when S3 uri is received
					dataSource.updateBarcodeS3Results(imagePath.getAbsolutePath(), getS3Link(img));

					// The rows now holding that link are looked up, with the link quoted by
					// DatabaseUtils.sqlEscapeString so quotes in it cannot break the selection.
					ArrayList<Barcode> barcodes = dataSource.getBarcodeResults("_imagePathS3 = " + DatabaseUtils.sqlEscapeString(getS3Link(img)));

					Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","broadcastReceiverS3Upload uploadBarcodeToS3() : barcodes size "+ barcodes.size());

					Log.i("TEST","broadcastReceiverS3Upload HistoryActivity  barcodes.size : " +barcodes.size());
					for(Barcode barcode : barcodes)
					{
						Log.i("TEST","broadcastReceiverS3Upload HistoryActivity  barcodes.getJobImage_s3Flag : " +barcode.getJobImage_s3Flag());
						// If any of them still has a job image pending, that upload is started and
						// the receiver returns; the job image receiver continues from its own
						// broadcast.
						if(barcode.getJobImage_s3Flag())
						{
							if (barcode.getJobImage_s3Flag()) {
								Uri uri = Uri.fromFile(new File(barcode.getJobImage()));
								TransferController.upload(HistoryActivity.this, uri, "S3_JOB_IMAGE_UPLOADED");
								Log.i("TEST","broadcastReceiverS3Upload HistoryActivity Uploading S3 Job image");
								Log.i("HistoryActivity", "Uploading S3 Job image");
								Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","broadcastReceiverS3Upload uploadBarcodeToS3() : Uploading s3 Job image  ");
							}
							return;
						}

					}


					DataSource barcodeDataSource = new DataSource(HistoryActivity.this);
					barcodeDataSource.open();
					// Same selection as in the job image receiver; SQL binds AND before OR.
					String barcodeSelection = "isSynced = 0 AND _job_image_s3_flag = 1 OR _s3Flag = 1";
					ArrayList<Barcode> listBarcodeResult = barcodeDataSource.getBarcodeResults(barcodeSelection);
					barcodeDataSource.close();

					DataSource imageDataSource = new DataSource(HistoryActivity.this);
					imageDataSource.open();
					String imageSelection = "_image_links = '' OR _image_links IS NULL";
					// Photos without links also hold back the service, so rows are sent only after
					// their photos.
					ArrayList<ImageDetails> pendingImages = imageDataSource.getImageDetails(imageSelection);
					imageDataSource.close();


					Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","broadcastReceiverS3Upload uploadBarcodeToS3() : listBarcodeResult size : " + listBarcodeResult.size());
					Log.i("TEST","broadcastReceiverS3Upload HistoryActivity listBarcodeResults.size() : " +listBarcodeResult.size());

					if (listBarcodeResult.size() == 0) {

							Log.i("HistoryActivity", "Uploading Barcode");
							Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","broadcastReceiverS3Upload uploadBarcodeToS3() : Uploading Barcode");
							Log.i("TEST","broadcastReceiverS3Upload HistoryActivity isHistoryVisible : " +isHistoryVisible);

									// ServiceUpload starts only when no row is pending, history is
									// visible, no photo lacks a link and the service flag is
									// false.
									if (isHistoryVisible && pendingImages.size() == 0) {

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
					// Any other failure is logged and the receiver ends without starting the
					// service.
					Log.i("TEST","broadcastReceiverS3Upload HistoryActivity Exception : " +e.getMessage());
					Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","broadcastReceiverS3Upload Exception "+e.getMessage());
					e.printStackTrace();
				}




									dataSource.close();
								}
							};

	}

	/**
	 * Starts one BackgroundTask for the operation code with this activity as listener. A request
	 * made while the previous task is pending or running is dropped, not queued. Follow-up
	 * requests inside onComplete are posted to a Handler so they run after the current callback
	 * returns.
	 */
	void startBackgroundTask(final Object[] arrayOfObject, final int operationCode) {
		{
			Log.i("HistoryActivity","operatoinCode : = " + operationCode );
			Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","startBackgroundTask()  Opration Code  : " + operationCode);
			// AsyncTask.Status.FINISHED is the only state that allows a new task; a never-started
			// field is null and also allowed.
			if(backgroundTask == null || backgroundTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
				backgroundTask = new BackgroundTask(getApplicationContext(), HistoryActivity.this, operationCode);
				backgroundTask.execute(arrayOfObject);
				Log.i("Upload","startBackgroundTask() startBackgroundTask called "+ operationCode);
			}
			else {
				Log.i("HistoryActivity", "Task is already running.");
				Log.i("Upload","startBackgroundTask() startBackgroundTask not called");
				Logger.addRecordToLog(HistoryActivity.this,"HistoryActivity","startBackgroundTask() Opration Code : Task is already running");
			}
		}
	}

	/**
	 * Blanks the per-scan values before a new group and after a code 14 upload; uniqueId,
	 * transactionID, taskID and jobNumber are left for their own handlers.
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



	// Implemented method from the interface
	@SuppressWarnings("unchecked")
	@Override
	public void onComplete(Object response, int operationCode) {
		// Receives every BackgroundTask result by operation code: 23 tasks, 18 logout, 15 map
		// image, 14 barcode upload, 17 delete, 20 update after sync, 16 history load and 22
		// session check. Follow-up tasks are posted to a Handler.
		Logger.addRecordToLog(
				this,
				"HistoryActivity ",
				" onComplete() : response : " + response
						+ " \n Operation Code : " + operationCode);
		ArrayList<ImageDetails> list;
		switch (operationCode) {

			case 23: // OPERATION_GET_TASKS

				Log.i("HistoryActivity", "OPERATION_GET_TASKS" );

				// A null response leaves stored tasks untouched; any non-null response first
				// deletes all of them, even one without taskDetails.
				if (response != null) {
					DataSource dataSource = new DataSource(this);
					dataSource.open();
					dataSource.deleteAllTasks();
					dataSource.close();
					JSONObject objTask = (JSONObject) response;
					try {
						if (objTask.has("taskDetails")) {
							JSONArray arrayTaskDetails = objTask.getJSONArray("taskDetails");

							DataSource taskDataSource = new DataSource(this);
							taskDataSource.open();

							// A missing key makes getString or getInt throw JSONException, ending
							// the loop at that entry; entries before it stay inserted.
							for (int index = 0; index < arrayTaskDetails.length(); index++) {

								JSONObject objTaskDetails = arrayTaskDetails.getJSONObject(index);
								String address = objTaskDetails.getString("address");
								String primaryNumber = objTaskDetails.getString("primaryNumber");
								String taskCreationTime = objTaskDetails.getString("createTime");
								int taskId = objTaskDetails.getInt("taskId");


								String jobNumber = objTaskDetails.getString("jobNumber");

								int clientId = objTaskDetails.getInt("clientId");
								String comment = objTaskDetails.getString("comment");
								int contractorId = objTaskDetails.getInt("contractorId");

								String status = objTaskDetails.getString("status");

								boolean isTaskMissing = taskDataSource.isTaskMissing(taskId);

								// A task is inserted only when no task with its id is stored.
								if (isTaskMissing) {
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

									taskDataSource.insertFetchedTasks(taskDetails);
								}
							}
							taskDataSource.close();
							// The badge and counter are recomputed from stored Pending tasks after
							// the refill.
							setTaskCounter();

						}
					} catch (JSONException e) {

						e.printStackTrace();
					}
				}
			break;

			case 18: // logout finished

				// Logout ends here by opening LoginActivity and closing this screen.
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

				// Either way the seal buttons are enabled; a null bitmap shows the no-map picture.
				if (bitmapMap != null) {

					btnAddSeal.setEnabled(true);
					btnDeleteCurrentSeal.setEnabled(true);
					ivMap.setImageBitmap(bitmapMap);
				} else {
					ivMap.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.no_map_found));
					btnAddSeal.setEnabled(true);
					btnDeleteCurrentSeal.setEnabled(true);
				}
				// The row is saved only after the map arrives, so the map image is the last step
				// before storing.
				isScanning = false;
				uploadBarcodeDetails();

				break;

			case 14: // OPERATION_UPLOAD_BARCODE
				Log.i("HistoryActivity", "OPERATION_UPLOAD_BARCODE");
				// Elapsed time in whole seconds by integer division, so 2500 ms logs as 2; this
				// must run before resetBarcodeValues zeroes startTime.
				Log.i("HistoryActivity", "Total time taken : " + ((new Date()).getTime() - startTime) / 1000 + " seconds");

				Logger.addRecordToLog(
						this,
						"History Activity onComplete() OPERATION_UPLOAD_BARCODE",
						" Total time taken : " + ((new Date()).getTime() - startTime) / 1000 + " seconds");

				// Working values are cleared before the response is read, whatever it holds.
				resetBarcodeValues();

				if (response != null) {
					JSONObject objUpload = (JSONObject) response;
					try {
						boolean status = objUpload.getBoolean("status");
						objUpload.getString("message");
						if (status) {

							// getString throws when transaId is missing, and the catch below skips
							// the rest of the success path.
							String transId = objUpload.getString("transaId");
							Log.i("HistoryActivity", "Constants.IS_CONTAINER :" + Constants.IS_CONTAINER);
							Logger.addRecordToLog(
									this,
									"History Activity onComplete() OPERATION_UPLOAD_BARCODE",
									" Constants.IS_CONTAINER : : " + Constants.IS_CONTAINER);

							// Only a container upload adopts the server transaction id, which the
							// later seal rows of the group store.
							if (Constants.IS_CONTAINER) {
								transactionID = transId;

							}
							Log.i("HistoryActivity", "transId :" + transId);
							Logger.addRecordToLog(
									this,
									"History Activity onComplete() OPERATION_UPLOAD_BARCODE",
									" transId : " + transId);

							// During a sync, success leads either to logout code 18 after clearing
							// preferences, or to database update code 20 with the loaded rows.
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
								// Outside a sync, the row with this scan date gets -99 through
								// updateScannedResult.
								dataSource.updateScannedResult("-99",
										barcode.getDate());
								dataSource.close();

								byteArrayBarcode = null;
							}
						} else {
							// Failure ends the sync, and the error dialog is suppressed while
							// logging out.
							isSyncing = false;
							String message = getResources().getString(R.string.failed_to_upload_barcode_details_please_try_again);

							Logger.addRecordToLog(
									this,
									"History Activity onComplete() OPERATION_UPLOAD_BARCODE",
									" message  : " + message);
							if (!isLoggingOut) {

								utilDialog.showDialog(
										"" + message,
										UtilDialog.ALERT_DIALOG);
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// A null response also shows the failure text.
					utilDialog.showDialog("" + getResources().getString(R.string.failed_to_upload_barcode_details_please_try_again), UtilDialog.ALERT_DIALOG);
				}
				Logger.addRecordToLog(
						this,
						"History Activity onComplete() OPERATION_UPLOAD_BARCODE",
						" message  : Failed to upload barcode details.\\nPlease try again.");

				break;

			case 17: // OPERATION_DATABASE_DELETE

				Log.i("HistoryActivity", "OPERATION_DATABASE_DELETE");
				// After a delete the selection is emptied, the delete button hidden and the option
				// menu shown again, then history reloads with code 16.
				listDeletableIDs.clear();
				isUnsyncSelected = false;

				btnDelete.setEnabled(false);
				btnDelete.setVisibility(View.INVISIBLE);
				btnOptionMenu.setVisibility(View.VISIBLE);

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
				// isSyncing is cleared before the reload so the result fills the list.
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
				// While isSyncing is set the rows go to syncBarcodeData instead of the list.
				if (isSyncing) {
					listBarcodeResultsSync = (ArrayList<Barcode>) response;

					// An empty or null result shows the nothing-to-sync dialog and ends the
					// sync, so the next load shows the list again.
					if (listBarcodeResultsSync != null
							&& listBarcodeResultsSync.size() > 0) {
						new Handler().post(new Runnable() {
							@Override
							public void run() {

								syncBarcodeData();
							}
						});
					} else {
						isSyncing = false;
						utilDialog.showDialog(
								getResources().getString(
										R.string.you_dont_have_any_items_to_sync),
								UtilDialog.ALERT_DIALOG);
					}
				} else {
					listBarcodeResults = (ArrayList<Barcode>) response;
					Logger.addRecordToLog(
							this,
							"HistoryActivity ",
							" onComplete() : OPERATION_DATABASE_SELECT  : listBarcodeResults size : "
									+ listBarcodeResults.size());

					// SortList(true) orders the whole list before grouping, so group order follows
					// the sorted rows.
					Collections.sort(listBarcodeResults, new SortList(true));

					prepareContainerList();


					// The adapter is created only once; it holds the same collections
					// prepareContainerList refills, so reloads only need notifyDataSetChanged.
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


					// With rows, the empty-history buttons hide and the list shows with the
					// company name; with none, the reverse.
					if (expAdapter != null && (!expAdapter.isEmpty())) {
						btnMsgBottom.setVisibility(View.GONE);
						btnMsgTop.setVisibility(View.GONE);

						listViewHistory.setAdapter(expAdapter);
						listViewHistory.setVisibility(View.VISIBLE);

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

					final String sessionID = sharedPreferences.getString("sessionId", "");
					boolean hasSessionID = sessionID != null && !sessionID.isEmpty();
					Log.i("HistoryActivity", "sessionID present : " + hasSessionID);

					Logger.addRecordToLog(this,
							"HistoryActivity ",
							" onComplete() : OPERATION_DATABASE_SELECT  :  sessionID present : " + hasSessionID);

					// The session check runs only when online; its request holds the stored
					// sessionId, which is empty if none is stored.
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
						// A false status means the session ended and leads to showLogout; any
						// exception ends this case silently.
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

							// With a logo in the response the old URL is removed, the new logo
							// loaded and the task count from the same response applied to badge
							// and counter; taskCount is read only on this branch.
							if (objResponse.has("logo")) {

								editor.remove("imgLogoUrl");
								editor.putBoolean("true", true);
								imageUrl = objResponse.getString("logo");

								int taskCount = objResponse.getInt("taskCount");
								ShortcutBadger.with(getApplicationContext()).count(taskCount);
								mTvTaskCounter.setText(""+taskCount);

								if (!imageUrl.isEmpty()) {
									Picasso.with(getApplicationContext()).load(imageUrl).resize(150, 100).centerInside().into(ivActionHome);
								}
							} else {
								ivActionHome.setVisibility(View.GONE);
								editor.putBoolean("true", false);

							}
							// A non-empty logo URL is stored under imgLogoUrl and committed with
							// the other changes.
							if (imageUrl != null && !imageUrl.isEmpty()) {

								editor.putString("imgLogoUrl",imageUrl);
							}
							editor.commit();

							Log.i("TEST", "onComplete() isNetworkAvailable : " + Util.isNetworkAvailable(this));

							if (Util.isNetworkAvailable(this)) {

								DataSource dataSource = new DataSource(this);
								dataSource.open();
								ArrayList<Barcode> listBarcodeResults = dataSource.getScannedResults(true, "S3SERVER");
								dataSource.close();

								Log.i("HistoryActivity", "No of unsync items : " + listBarcodeResults.size());
								Logger.addRecordToLog(this, "HistoryActivity ",
										" onComplete() : OPERATION_SESSION_ID :  No of unsync items : "
												+ listBarcodeResults.size());
								Log.i("TEST", "onComplete() listBarcodeResults.size() : " + listBarcodeResults.size());

								Log.i("Upload", "onComplete() OPERATION_SESSION_ID listBarcodeResults.size() :"
										+ listBarcodeResults.size());
								// Unsynced rows set syncFlag, which turns their indicators blue,
								// and start the same upload chain as the sync menu item.
								if (listBarcodeResults.size() > 0) {
									syncFlag = true;
									for (Barcode barcode : listBarcodeResults) {
										dataSource.open();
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
										// Pending photos take precedence: the batch is sent and
										// the loop moves to the next row with continue.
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
											continue;
										} else {

											// With no pending photos a row's barcode image goes up
											// first, else its job image.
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

											// A row with neither image flag set starts
											// ServiceUpload.
											if (!barcode.getJobImage_s3Flag() && !barcode.getS3Flag()) {

												Intent serviceIntent = new Intent(getApplicationContext(), ServiceUpload.class);
												serviceIntent.putExtra("FromWhere", "From HistoryActivity");
												serviceIntent.setAction("com.minozo.service.action.upload");

												Log.i("HistoryActivity", "intent1: " + serviceIntent);
												Log.i("TEST", "onComplete() Service Upload Calling");

												Logger.addRecordToLog(
														this,
														"HistoryActivity ",
														" onComplete() : OPERATION_SESSION_ID : intent1 : " + serviceIntent);

												startService(serviceIntent);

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
						exc.printStackTrace();
					}
				}

				break;

			default:
				break;

		}

	}

    /**
     * Rebuilds the group data in place: one Header per distinct unique id in order of first
     * appearance, then for each id the matching rows sorted with SortList(false). For rows with
     * ids A, B, A the headers are A and B, and group A holds two rows. Both passes scan the whole
     * list per id.
     */
    private void prepareContainerList() {
        listContainerNumber.clear();
        uniqueIDList.clear();
        for (Barcode barcode : listBarcodeResults) {
            if (!uniqueIDList.contains(barcode.getUniqueId())) {
                // The header takes the container number of the first row seen for that id and
                // starts unchecked.
                Header header = new Header(barcode.getUniqueId(), barcode.getContainerNumber(), false);
                uniqueIDList.add(barcode.getUniqueId());
                listContainerNumber.add(header);
            }
        }

        hashListData.clear();
        // Groups follow the header order, and each group is sorted with SortList(false).
        for (int i = 0; i <= uniqueIDList.size() - 1; i++) {
            String uniqueNo = uniqueIDList.get(i);
            ArrayList<Barcode> groupBarcodes = new ArrayList<>();
            for (Barcode barcode : listBarcodeResults) {
                if (uniqueNo.equals(barcode.getUniqueId()))
                    groupBarcodes.add(barcode);
            }
            Collections.sort(groupBarcodes, new SortList(false));

            hashListData.put(uniqueNo, groupBarcodes);
        }

    }

    /**
     * Builds one upload request from listBarcodeResultsSync, the session id plus one scanBarcodes
     * entry per row, and sends it as code 14, whose success during a sync moves on to code 20 or
     * logout.
     */
    void syncBarcodeData() {
        try {
            JSONObject oMasterJsonObject = new JSONObject();

            oMasterJsonObject.put("sessionId", sharedPreferences.getString("sessionId", ""));

            JSONArray jsonArray = new JSONArray();
            for (Barcode barcode : listBarcodeResultsSync) {
                JSONObject json = new JSONObject();
                json.put("contractorId", sharedPreferences.getString("contractorId", ""));
                json.put("latitude", barcode.getLatitude());
                json.put("longititude", barcode.getLongitude());
                json.put("address", barcode.getAddress());
                json.put("barcode_number", barcode.getBarcodeNumber());
                json.put("contractor_remarks", barcode.getRemarks());
                json.put("scan_date", barcode.getDate());
                // The image field carries the stored S3 path rather than image bytes.
                json.put("image", barcode.getS3ImagePath());
                // Rows sent by this path are always marked offline, unlike the single-seal upload,
                // which sends the inverse of isOnline.
                json.put("is_offline", true);
                json.put("macId", barcode.getMacAddress());
                json.put("replacement_seal_number", barcode.getOldBarcodeNumber());
                json.put("container_number", barcode.getContainerNumber());
                json.put("countryName", barcode.getCountryName());
                json.put("jobNumber", barcode.getJobNumber());
                json.put("jobImage", barcode.getJobImage());
                // isContainer, transaId and a non-null country code come from the activity's
                // current state, not from the row, so every entry gets the same values; the
                // country code replaces the row's own countryName.
                boolean isContainer = Constants.IS_CONTAINER;
                if (isContainer) {
                    // taskId is added only in container mode and only for a positive task id.
                    if (barcode.getTaskId() > 0)
                        json.put("taskId", barcode.getTaskId());
                }


                if (strCountryCode != null) {
                    if (strCountryCode.equalsIgnoreCase("CN"))
                        json.put("countryName", "china");
                    else
                        json.put("countryName", strCountryCode);
                }

                Log.i("HistoryActivity", "isContainer :" + isContainer);
                Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity", "syncBarcodeData() : isContainer : " + isContainer);
                json.put("isContainer", isContainer);
                json.put("transaId", transactionID);
                jsonArray.put(json);
            }
            oMasterJsonObject.put("scanBarcodes", jsonArray);

            Logger.addRecordToLog(this, "HistoryActivity", "syncBarcodeData() : startBackgroundTask OPERATION_UPLOAD_BARCODE");
            Object[] params = {oMasterJsonObject};
            startBackgroundTask(params, 14);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops GPS use and unregisters the receivers registered in onResume before calling super.
     */
    @Override
    protected void onDestroy() {
        myLocationService.stopUsingGPS();
        Util.Logging(true, "HistoryActivity", "onDestroy");

        Log.i("TEST", "onDestroy() History Activity called");
        unregisterReceiver(uploadReceiver);
        if (addPhotoS3Uploadbroadcast != null)
            unregisterReceiver(addPhotoS3Uploadbroadcast);
        if (broadcastReceiverS3Upload != null)
            unregisterReceiver(broadcastReceiverS3Upload);
        if (broadcastReceiverJobS3Upload != null)
            unregisterReceiver(broadcastReceiverJobS3Upload);
        unregisterReceiver(badgeReceiver);
        super.onDestroy();
    }

    /**
     * Opens the non-cancelable full-screen dialog where the user confirms or types the scanned
     * values. Submit stores them and moves on to showBarcodeDetails, Retake rescans, and Job scan
     * scans a job number into the still-open dialog.
     */
    private void prepareBarcodeDialog(final int scanType) {
        btnMsgBottom.setVisibility(View.GONE);
        btnMsgTop.setVisibility(View.GONE);
        Log.i("HistoryActivity", "Jobnumber : " + jobNumber + ", mImageTitleJobScan : " + mImageTitleJobScan);

        try {
            final Dialog dialogBarcode = new Dialog(HistoryActivity.this, R.style.ThemeDialogCustomFull);
            dialogBarcode.setCancelable(false);
            dialogBarcode.setContentView(R.layout.dialog_barcode_number);

            final EditText editTaskId = (EditText) dialogBarcode.findViewById(R.id.dialog_barcode_number_edit_task_id);
            // editJobNumber is a field so the 9999 job scan result can fill it while this dialog
            // stays open.
            editJobNumber = (EditText) dialogBarcode.findViewById(R.id.dialog_barcode_number_edit_job_number);
            final Button btnJobScan = (Button) dialogBarcode.findViewById(R.id.dialog_barcode_number_btn_job_scan);
            final Button btnSubmit = (Button) dialogBarcode.findViewById(R.id.dialog_barcode_number_btn_submit);
            final Button btnRetake = (Button) dialogBarcode.findViewById(R.id.dialog_barcode_number_btn_retake);
            final EditText editBarcodeNumber = (EditText) dialogBarcode.findViewById(R.id.dialog_barcode_number_edit_barcode_number);
            final EditText editOldBarcodeNumber = (EditText) dialogBarcode.findViewById(R.id.dialog_barcode_number_edit_old_barcode_number);
            final EditText editPrimaryNumber = (EditText) dialogBarcode.findViewById(R.id.dialog_barcode_number_edit_primary_number);
            final EditText editRemarks = (EditText) dialogBarcode.findViewById(R.id.dialog_barcode_number_edit_remarks);
            final ImageView ivScannedBarcode = (ImageView) dialogBarcode.findViewById(R.id.dialog_barcode_number_iv_camera_photo);
            ivScannedBarcode.setImageBitmap(bitmapBarcode);

            Log.i("HistoryActivity", "Container is:" + Constants.IS_CONTAINER);

            // A fresh unique id per dialog starts a new group; a seal scan into an open group
            // replaces it with Constants.uniqueId below.
            uniqueId = generateUniqueID();

            if (jobNumber != null)
                editJobNumber.setText(jobNumber);

            if (Constants.IS_CONTAINER) {

                Log.i("HistoryActivity", "primaryNumber :" + containerNumber + "\nbarcodeNumber :" + barcodeNumber);
                Log.i("HistoryActivity", "f : " + primaryNumber);

                // The primary number is prefilled from the scanned container number, else from the
                // task's primary number.
                if (containerNumber != null && !containerNumber.isEmpty())
                    editPrimaryNumber.setText(containerNumber);
                else if (primaryNumber != null && !primaryNumber.isEmpty())
                    editPrimaryNumber.setText(primaryNumber);

                if (taskID > 0) {
                    editTaskId.setVisibility(View.VISIBLE);
                    editTaskId.setEnabled(false);
                    Log.i("HistoryActivity", "taskID: " + taskID);
                    editTaskId.setText(taskID + "");
                }


                editOldBarcodeNumber.setHint(getResources().getString(R.string.replaced_primary_number));
                // Values from the scanner (9999) are locked; a manual capture (1111) leaves the
                // number editable.
                if (scanType == 9999) {
                    editBarcodeNumber.setEnabled(false);
                    editBarcodeNumber.setFocusable(false);
                }
                editBarcodeNumber.setText(barcodeNumber);
                Log.i("HistoryActivity", "1. BARCODE NUMBER: " + barcodeNumber);

                editBarcodeNumber.setVisibility(View.GONE);
            } else {

                // Without a job number the job image name is dropped for seal rows.
                if (jobNumber == null || jobNumber.isEmpty())
                    mImageTitleJobScan = null;

                // Job number entry and job scan are disabled for seal rows.
                editJobNumber.setEnabled(false);
                btnJobScan.setEnabled(false);
                btnJobScan.setClickable(false);
                editTaskId.setVisibility(View.GONE);
                // Inside an open group the seal row takes the group's unique id and a locked
                // primary number.
                if (!Constants.scannedPrimaryNumber.isEmpty() && !Constants.uniqueId.isEmpty()) {
                    uniqueId = Constants.uniqueId;
                    editPrimaryNumber.setText(Constants.scannedPrimaryNumber);
                    editPrimaryNumber.setEnabled(false);
                }

                editBarcodeNumber.setText(barcodeNumber);
                Log.i("HistoryActivity", "2. BARCODE NUMBER: " + barcodeNumber);
                if (scanType == 9999) {
                    editBarcodeNumber.setEnabled(false);
                    editBarcodeNumber.setFocusable(false);
                }
            }

            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each submit gets a new seal id, which uploadBarcodeDetails stores on the row
                    // and addPhotoDialog on its photos.
                    uniqueIDForSeal = generateUniqueID();
                    if (mBitmapList != null && !mBitmapList.isEmpty()) {
                        mImageUIDList.clear();
                        mBitmapList.clear();
                        mAdapter.notifyDataSetChanged();
                        mNoPhoto.setVisibility(View.VISIBLE);
                        mGallery.setVisibility(View.GONE);
                    }

                    jobScan = false;
                    mBitmapList.clear();
                    mPhotoCount = 0;
                    btnDone.setVisibility(View.VISIBLE);
                    btnAddSeal.setEnabled(true);
                    btnDeleteCurrentSeal.setEnabled(true);
                    jobNumber = editJobNumber.getText().toString().trim();
                    if (Constants.IS_CONTAINER) {
                        // A job number with no job image passes; a job image with no job number is
                        // refused.
                        if ((jobNumber == null || jobNumber.isEmpty()) && (mImageTitleJobScan == null || mImageTitleJobScan.isEmpty())) {

                        } else {
                            Log.i("HistoryActivity", "Jobnumber : " + jobNumber + ", mImageTitleJobScan : " + mImageTitleJobScan);

                            // A scanned job image requires a job number
                            if (mImageTitleJobScan != null && !mImageTitleJobScan.isEmpty()) {
                                if (jobNumber == null || jobNumber.isEmpty()) {
                                    utilDialog.showDialog(getResources().getString(R.string.please_enter_job_number), UtilDialog.ALERT_DIALOG);
                                    return;
                                }
                            }
                        }
                        // Constants.uniqueId and scannedPrimaryNumber take the dialog values
                        // before the empty check and keep them if it fails.
                        Constants.uniqueId = uniqueId;
                        containerNumber = editPrimaryNumber.getText().toString().trim();
                        Constants.scannedPrimaryNumber = containerNumber;
                        if (containerNumber.equals(""))
                            utilDialog.showDialog(getResources().getString(R.string.please_enter_primary_number), UtilDialog.ALERT_DIALOG);
                        else {
                            addedSeal++;
                            Log.i("HistoryActivity", "addedSeal : " + addedSeal);

                            dialogBarcode.dismiss();
                            // Container rows store N/A as barcode number; empty remarks and
                            // replaced numbers also become N/A.
                            barcodeNumber = "N/A";
                            oldBarcodeNumber = editOldBarcodeNumber.getText().toString().trim();
                            remarks = editRemarks.getText().toString().trim();
                            if (remarks.equals("")) remarks = "N/A";
                            if (oldBarcodeNumber.equals("")) oldBarcodeNumber = "N/A";
                            showBarcodeDetails();
                        }
                    } else {
                        // Seal rows require an item number; an empty primary number is stored as
                        // N/A.
                        barcodeNumber = editBarcodeNumber.getText().toString().trim();
                        containerNumber = editPrimaryNumber.getText().toString().trim();
                        if (barcodeNumber.equals("")) {
                            utilDialog.showDialog("Please enter Item number.", UtilDialog.ALERT_DIALOG);
                        } else {
                            addedSeal++;
                            Log.i("HistoryActivity", "addedSeal : " + addedSeal);

                            dialogBarcode.dismiss();
                            oldBarcodeNumber = editOldBarcodeNumber.getText().toString().trim();
                            remarks = editRemarks.getText().toString().trim();
                            Log.i("HistoryActivity", "containerNumber :" + containerNumber);
                            if (containerNumber.equals("")) containerNumber = "N/A";
                            if (remarks.equals("")) remarks = "N/A";
                            if (oldBarcodeNumber.equals("")) oldBarcodeNumber = "N/A";
                            showBarcodeDetails();
                        }
                    }
                }
            });

            // Retake returns a container scan to history first, then reopens the scanner, sending
            // TasksScreen only while a task is set and no row has been submitted.
            btnRetake.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    barcodeNumber = "";
                    jobScan = false;
                    dialogBarcode.dismiss();

                    if (Constants.IS_CONTAINER)
                        showHistory();
                    Intent intent = new Intent(HistoryActivity.this, ScanActivityNew.class);
                    if (addedSeal <= 0 && taskID > 0) {
                        Log.i("HistoryActivity", "taskID : " + taskID);
                        intent.putExtra("TasksScreen", true);
                    }
                    startActivityForResult(intent, 9999);
                }
            });

            // Job scan sets jobScan, so the 9999 result fills the job number and job image instead
            // of opening another dialog.
            btnJobScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    barcodeNumber = "";
                    jobScan = true;
                    Intent intent = new Intent(HistoryActivity.this, ScanActivityNew.class);
                    startActivityForResult(intent, 9999);
                }
            });

            dialogBarcode.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a random version 4 UUID in its 36-character text form.
     */
    String generateUniqueID() {
        UUID uniqueKey = UUID.randomUUID();
        String id = "" + uniqueKey;
        Log.i("HistoryActivity", "uniqueKey :" + id);
        return id;
    }

    /**
     * Back leaves the details view for history first, then leaves delete mode, and only then
     * finishes as usual.
     */
    @Override
    public void onBackPressed() {

        if (!isHistoryVisible) {
            showHistory();
        } else {
            if (isDeleteClicked) {
                // Delete mode is left only once a group view exists; otherwise Back does nothing
                // while isDeleteClicked is set.
                if (btnCheckDelete != null) {
                    isDeleteClicked = false;
                    isGrpCheckInVisible = true;
                    btnCheckDelete.setVisibility(View.INVISIBLE);
                    btnDelete.setVisibility(View.INVISIBLE);
                    btnOptionMenu.setVisibility(View.VISIBLE);

                    int count = expAdapter.getGroupCount();
                    Log.i("HistoryActivity", "count : " + count);

                    for (int i = 0; i < count; i++)
                        listViewHistory.collapseGroup(i);

                    for (int i = 0; i < listBarcodeResults.size(); i++)
                        listBarcodeResults.get(i).setDeletable(false);

                    for (int i = 0; i < listContainerNumber.size(); i++)
                        listContainerNumber.get(i).setIsChecked(false);

                    Log.i("HistoryActivity", "listContainerNumber : " + listContainerNumber.size());
                    Log.i("HistoryActivity", "listBarcodeResults : " + listBarcodeResults.size());
                    listDeletableIDs.clear();
                    Log.i("HistoryActivity", "listDeletableIDs : " + listDeletableIDs.size());
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Shows the menu as an untitled dialog anchored to the top right corner; its sync, delete and
     * settings buttons go to onClick.
     */
    private void optionMenuFunction() {

        customDialog = new Dialog(HistoryActivity.this);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setContentView(R.layout.layout_menu_dialog);
        customDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        customDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        WindowManager.LayoutParams wmlp = customDialog.getWindow().getAttributes();
        // With gravity TOP and RIGHT, x and y are offsets from that corner: 1 pixel in and 85
        // pixels down.
        wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
        wmlp.x = 1;   //x position
        wmlp.y = 85;   //y position
        customDialog.show();

        Button optBtnSync = (Button) customDialog.findViewById(R.id.btn_menu_sync);
        Button optBtnDelete = (Button) customDialog.findViewById(R.id.btn_menu_delete);
        Button optBtnSetting = (Button) customDialog.findViewById(R.id.btn_menu_setting);

        optBtnSync.setOnClickListener(this);
        optBtnDelete.setOnClickListener(this);
        optBtnSetting.setOnClickListener(this);
    }


	/**
	 * Shows the delete options at the bottom of the screen.
	 */
	private void optionDeleteSeals() {
		customDialog = new Dialog(this);

		customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		customDialog.setContentView(R.layout.dialog_delete_option);

		customDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		customDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		customDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		customDialog.show();

		Button optBtnDeleteThis = (Button) customDialog.findViewById(R.id.btn_delete_this);
		Button optBtnDeleteAll = (Button) customDialog.findViewById(R.id.btn_delete_all);
		Button optBtnCancel = (Button) customDialog.findViewById(R.id.btn_option_cancel);

		// Delete this appears only once more than one row has been submitted in the group.
		if (addedSeal > 1) {
			optBtnDeleteThis.setVisibility(View.VISIBLE);
		} else {
			optBtnDeleteThis.setVisibility(View.GONE);
		}
		optBtnDeleteThis.setOnClickListener(this);
		
		optBtnDeleteAll.setOnClickListener(this);
		optBtnCancel.setOnClickListener(this);

	}

	/**
	 * Builds confirmations for delete selected (17), delete last (107), delete group (108) and
	 * manual barcode capture (1111). As in the logout and sync dialog, Yes is the negative button
	 * and runs the action, while No only cancels.
	 */
	private void prepareTaskDialog(final int opcode) {
		String msg = "Task confirmation message.";
		if (opcode == 17) {
			if (isUnsyncSelected) {
				msg = getResources().getString(R.string.you_have_selected_the_unsynced_items_to_delete_these_items_are_not_present_on_the_server_and_history_will_be_lost_permanently_do_you_confirm_the_delete_action);
			} else {
				msg = getResources().getString(R.string.want_to_delete_data);
			}
		} else if (opcode == 1111) {
			msg = getResources().getString(R.string.please_take_a_photo_of_the_barcode_and_enter_its_code_in_the_text_box);
		} else if (opcode == 107) {
			msg = getResources().getString(R.string.you_have_selected_the_unsynced_items_to_delete_these_items_are_not_present_on_the_server_and_history_will_be_lost_permanently_do_you_confirm_the_delete_action);
		} else if (opcode == 108) {
			msg = getResources().getString(R.string.you_have_selected_the_unsynced_items_to_delete_these_items_are_not_present_on_the_server_and_history_will_be_lost_permanently_do_you_confirm_the_delete_action);
		}

		AlertDialog.Builder dialogTask = new AlertDialog.Builder(HistoryActivity.this);

		dialogTask.setMessage(msg).setCancelable(false);

		dialogTask.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		dialogTask.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				switch (opcode) {

				case 17:
					Log.i("HistoryActivity", "Deleteable ID:" + listDeletableIDs);
					startBackgroundTask(new Object[] { listDeletableIDs },
							17);
					break;

				// Delete this removes the row just shown: the seal number comes from the details
				// view and the seal id from the last unsynced row.
				case 107:

					utilDialog.showDialog("Please wait...", UtilDialog.ONLY_PROGRESS);
					String currentBarCode = tvSealNumber.getText().toString();
					customDialog.dismiss();

					dataSource.open();

					ArrayList<Barcode> unsyncedScans = dataSource.getScannedResults(true, "");

					dataSource.close();

					String uniqForSeal = unsyncedScans.get(unsyncedScans.size() > 0 ? unsyncedScans.size() - 1 : unsyncedScans.size()).getUniq();

					dataSource.open();
					dataSource.deleteImageDetailsForSealNumber(uniqForSeal, currentBarCode);
					dataSource.close();

					StringBuilder selection = new StringBuilder("_unique").append("=").append("'").append(uniqForSeal).append("'");
					// Quotes in the seal number are doubled before quoting, so A'1 is matched as
					// 'A''1'.
					selection.append(" AND ").append("barcode_number").append("=").append("'").append(currentBarCode.replace("'", "''")).append("'");

					dataSource.open();
					ArrayList<Barcode> barcodesList = dataSource.getBarcodeResults(selection.toString());

					// Delete SD images of the current scan
					for (Barcode barcode : barcodesList) {
						Log.d("HistoryActivity", "barcode.getImageFilePath() :"+barcode.getImageFilePath());
						File imageFile = new File(barcode.getImageFilePath());
						Uri uri = Uri.fromFile(imageFile);

						deleteSDImage(uri);
					}
					dataSource.close();

					dataSource.open();
					// deleteCount is the number of rows removed; it is subtracted from addedSeal
					// below.
					int deleteCount = dataSource.deleteCurrentScan(uniqForSeal, currentBarCode);
					dataSource.close();

					dataSource.open();

					unsyncedScans = dataSource.getScannedResults(true, "");
					// Get URI from DB

					// With no unsynced scan left there are no photos to show.
					ArrayList<ImageDetails> listImage = unsyncedScans.isEmpty() ? new ArrayList<ImageDetails>() : dataSource.getAddedPhotos(unsyncedScans.get(unsyncedScans.size() - 1).getUniq(),
							unsyncedScans.get(unsyncedScans.size() - 1).getBarcodeNumber());

					dataSource.close();

					Log.i("HistoryActivity", "No of unsync items : " + unsyncedScans.size());
					Log.i("HistoryActivity", "deleteCount : " + deleteCount + "addedSeal : " + addedSeal);

					if (deleteCount > 0) {
						addedSeal = addedSeal - deleteCount;
					}
					
					Log.i("HistoryActivity", "deleteCount : " + deleteCount + "addedSeal : " + addedSeal);
					// The new last unsynced row becomes the one shown; it is -1 when none is left,
					// and then updateUItoDeleteThis skips the row display because the list is
					// empty.
					int position = unsyncedScans.size() - 1;

					try {
						updateUItoDeleteThis(deleteCount, unsyncedScans, listImage, position);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}

					break;
					
				// Delete all removes every row and photo of the current group: task flags of its
				// container rows go back to Pending, image and job image files are deleted, then
				// the rows and photo rows.
				case 108:
					taskID = -1;
					customDialog.dismiss();
					
					dataSource.open();
					// Reset the task flag of the containers
					StringBuilder whereClause = new StringBuilder("unique_id");
					whereClause.append(" = '");
					whereClause.append(uniqueId);
					whereClause.append("'");
					whereClause.append(" AND ");
					whereClause.append("isContainer");
					whereClause.append(" = ");
					whereClause.append("1");
					
					ArrayList<Barcode> barcodeList = dataSource.getBarcodeResults(whereClause.toString());
					for(Barcode barcode : barcodeList){
						
						if(barcode.getTaskId() > 0){
							dataSource.changeTaskFlag(0, barcode.getTaskId(), "Pending");
						}
					}
					
					StringBuilder selectionClause = new StringBuilder("unique_id");
					selectionClause.append("=").append("'").append(uniqueId).append("'");

					
					dataSource.open();
					ArrayList<Barcode> containerScans = dataSource.getBarcodeResults(selectionClause.toString());

					for (Barcode barcode : containerScans) {
						Log.d("HistoryActivity", "barcode.getImageFilePath() :"+barcode.getImageFilePath());
						File imageFile = new File(barcode.getImageFilePath());
						Uri uri = Uri.fromFile(imageFile);
						
						// Delete Image from Mobile.
						deleteSDImage(uri);
						
						// Delete Job Image from Storage
						if (barcode.getJobImage() != null) {
							// The job image is looked up by its last path segment under the image
							// directory, as in onCreate.
							String[] jobPath = barcode.getJobImage().split("/");
							File destinationFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Mega-App" + File.separator + jobPath[jobPath.length - 1]);
							Uri jobUri = Uri.fromFile(destinationFile);
							deleteSDImage(jobUri);
						}
					}
					dataSource.close();
					
					
					// Rows are deleted before photo rows, both by the group's unique id.
					dataSource.open();
					// Delete Seal..
					dataSource.deleteAllScan(uniqueId);
					dataSource.close();
					
					dataSource.open();
					dataSource.deleteAllImageResults(uniqueId);
					dataSource.close();
					
					// History is shown and both counters return to zero, so the next scan starts
					// clean.
					showHistory();
					
					sdImageCounter = 0;
					addedSeal = 0;
					
					break;

				// Opcode 1111 opens the camera on a new timestamped file for the barcode or,
				// during a job scan, for the job number image; the result returns with request
				// code 1111.
				case 1111:	
					
					File file = null;
					if (!jobScan) {
						// imageFileCounter is static and shared with takePhoto, so two captures with
						// the same timestamp still get different file names.
						mImageTitleCameraScan = Util.getTimeStamp() + "_" + (++imageFileCounter) + ".png";
						Log.d("HistoryActivity", "REQUEST_CAMERA_SCAN mImageTitleCameraScan : " + mImageTitleCameraScan);
						file = new File(Environment.getExternalStorageDirectory() + File.separator + "Mega-App" + File.separator + mImageTitleCameraScan);
					} else {
						mImageTitleJobScan = Util.getTimeStamp() + "_" + (++imageFileCounter) + ".png";
						Log.d("HistoryActivity", "REQUEST_JOB_CAMERA_SCAN mImageTitleJobScan : " + mImageTitleJobScan);
						file = new File(Environment.getExternalStorageDirectory() + File.separator + "Mega-App" + File.separator + mImageTitleJobScan);
					}
					Log.d("HistoryActivity", "REQUEST_CAMERA_SCAN" + file.getAbsolutePath());
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					
					
					Log.i("HistoryActivity", "Uri.fromFile: " + Uri.fromFile(file));
					startActivityForResult(intent, 1111);
					break;
				}
			}
		});

		dialogTask.create();

		dialogTask.show();
	}

	/**
	 * Shows the given image view's current drawable as the background of a full-screen view;
	 * Cancel or Back closes it.
	 */
	void prepareLargeImageDialog(ImageView iv) {
		final Dialog dialogImage = new Dialog(this, R.style.ThemeDialogCustomFull);
		dialogImage.setCancelable(true);
		dialogImage.setContentView(R.layout.dialog_large_image);

		ImageView ivLarge = (ImageView) dialogImage.findViewById(R.id.dialog_large_image_iv_large);
		ivLarge.setBackgroundDrawable(iv.getDrawable());

		Button btnCancel = (Button) dialogImage.findViewById(R.id.dialog_large_image_btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogImage.dismiss();
			}
		});

		dialogImage.show();

	}

	/**
	 * Picks a decode sample size from the bounds in options: the smaller of the rounded height and
	 * width ratios, or 1 when the image already fits. 4000 by 3000 against 440 by 440 gives ratios
	 * 9 and 7, so 7.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			if (heightRatio < widthRatio)
				inSampleSize = heightRatio;
			else
				inSampleSize = widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * Clears the foreground flag and syncFlag, so blue sync indicators end when the screen is
	 * left.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Util.Logging(true, "HistoryActivity", "onPause");
		Log.i("TEST", "onPause() History Activity Called");
		NetworkUtil.BACK_TRACK_RUNNING = false;
		syncFlag = false;
	}

	
	/**
	 * Launches the camera for a new photo of the current seal; the OK button in addPhotoDialog
	 * stores it once the result comes back.
	 */
	private void takePhoto() {

		Log.i("HistoryActivity", "takePhoto()");
		Logger.addRecordToLog(this,"HistoryActivity", "takePhoto()");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The file name is timestamp, underscore, counter, then ".png". The camera writes to this
		// path and reports back with request code CAMERA_CAPTURE.
		mImageTitle = Util.getTimeStamp() + "_" + (++imageFileCounter) + ".png";
		File file = new File(Environment.getExternalStorageDirectory() + File.separator + "Mega-App" + File.separator + mImageTitle);
		uriPath = file.getPath();
		Log.d("HistoryActivity", "takePhoto uriPath : " + uriPath);
		Logger.addRecordToLog(this,"HistoryActivity", "takePhoto() uriPath :"+uriPath);
		uriPhoto  = Uri.fromFile(file);
		Log.i("HistoryActivity", "Image URI: " + uriPhoto);
		Logger.addRecordToLog(this,"HistoryActivity", "takePhoto() Image URI :"+uriPath);
		
		// The camera writes the full image to uriPhoto instead of returning a thumbnail.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uriPhoto);
		startActivityForResult(intent, CAMERA_CAPTURE);
	}

	
	/**
	 * Shows the captured photo with an editable comment prefilled as Photo n; OK stores the
	 * photo's row and refreshes the gallery, while Cancel discards the dialog but leaves the file
	 * on disk.
	 */
	private void addPhotoDialog() {


		// photoNumber is the number of the photo being added. With two photos already in the list,
		// the default comment is "Photo 3".
		photoNumber = mBitmapList.size()+1;

		// mPhotoCount starts at the current photo count and goes up by one for each confirmed
		// photo.
		mPhotoCount =mBitmapList.size();
		strComments = "Photo " + photoNumber;


		// Full-screen and non-cancelable, so only OK or Cancel closes it.
		final Dialog dialog = new Dialog(HistoryActivity.this, R.style.ThemeDialogCustomFull);
		dialog.setContentView(R.layout.layout_dialog_image);
		dialog.setCancelable(false);
		ImageView image = (ImageView) dialog.findViewById(R.id.iv_dialog);
		if (addPhotoBitmap != null) {
			image.setImageBitmap(addPhotoBitmap);
		}
		dialog.show();

		final EditText etComment = (EditText) dialog.findViewById(R.id.et_comments);
		// Comments are capped at 150 characters.
		etComment.setFilters(new InputFilter[] { new InputFilter.LengthFilter(150) });
		etComment.setText(strComments);

		Button btnCancle = (Button) dialog.findViewById(R.id.btn_cancle);
		Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Counters rise only on OK, so a cancelled photo changes none of them.
				mPhotoCount++;
				++photoNumber;
				++sdImageCounter;
				Log.i("HistoryActivity", "Image to be upload on S3 : " + sdImageCounter);
				Logger.addRecordToLog(HistoryActivity.this,"History Activity", "btnOk Clicked Image to be upload on S3 :" + sdImageCounter);
				// A new image id per photo; zoomImage later finds the comment and the row by it.
				String imageUID = Util.getUniqueID();

				File file = new File(uriPath);
				Log.d("HistoryActivity", "addPhotoDialog : " + uriPath);
				Logger.addRecordToLog(HistoryActivity.this,"History Activity", "btnOk Clicked addPhotoDialog :" + uriPath);
				uriPhoto  = Uri.fromFile(file);
				imageDetails.setImgUploadedOns3(false);
				imageDetails.setUri(uriPhoto);
				imageDetails.setImageURI(uriPath);
				Log.i("HistoryActivity", uriPhoto.toString());
				
				String pathSegments[] = uriPhoto.toString().split("/");
				imageName = pathSegments[pathSegments.length-1];
				Log.i("HistoryActivity", "Image Name : " + imageName);
				Logger.addRecordToLog(HistoryActivity.this,"History Activity", "btnOk Clicked Image Name :" + imageName);
				strComments = etComment.getText().toString();
				// The bitmap and id join the gallery only when Util.byteArray is not null; the
				// database row is inserted in both cases.
				if (Util.byteArray != null) {
					imageDetails.setImage(Util.byteArray);
					mBitmapList.add(addPhotoBitmap);
					mImageUIDList.add(imageUID);
					imageDetails.setImgUID(imageUID);
				}
				// The photo is tied to the group's unique id and the current seal id.
				if (uniqueId != null) {
					imageDetails.setUniqueID(uniqueId);
					imageDetails.setUniq(uniqueIDForSeal);
				}
				if (containerNumber != null) {
					imageDetails.setPrimaryNumber(containerNumber);
				}
				
				if(mSealNumber != null) {
					imageDetails.setSealNumber(mSealNumber);
				}
				
				
				if(strComments.matches("")){
					Log.i("HistoryActivity", "strComments matches: " + strComments);
					Logger.addRecordToLog(HistoryActivity.this,"History Activity", "btnOk Clicked strComments matches :" + strComments);
					imageDetails.setComments(strComments);
				}else{
					Log.i("HistoryActivity", "strComments: " + strComments);
					Logger.addRecordToLog(HistoryActivity.this,"History Activity", "btnOk Clicked strComments matches :" + strComments);
					imageDetails.setComments(strComments);
				}
				// The row is saved with imgUploadedOns3 false, so a failed upload stays recorded
				// as pending.
				dataSource.open();
				// Save image details in DB
				dataSource.insertImageDetails(imageDetails);
				dataSource.close();
				// The gallery is rebuilt from mBitmapList after the insert.
				refreshPhotoGallery();
				dialog.dismiss();
			}
		});

		btnCancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	
	/**
	 * UploadCompleteListener callback; it does nothing here.
	 */
	@Override 
	public void onComplete() { 
	} 

	/**
	 * Builds a new adapter over mBitmapList and shows the gallery when it has photos, otherwise
	 * the no-photo text.
	 */
	private void refreshPhotoGallery()
	{
		mAdapter = new ImageAdapter(this);
		if (mAdapter != null && !mAdapter.isEmpty()) {
			mNoPhoto.setVisibility(View.GONE);
			mGallery.setVisibility(View.VISIBLE);
			mGallery.setAdapter(mAdapter);
			mGallery.setOnItemClickListener(this);
		} else {
			mAdapter.notifyDataSetChanged();
			mNoPhoto.setVisibility(View.VISIBLE);
			mGallery.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles a finished photo batch: records each photo's S3 link by its file path, resends any
	 * photos still without a link, and when none remain starts the barcode image, job image or
	 * service upload for each unsynced row.
	 */
	private void createPhotoUploadReceiver(){
		addPhotoS3Uploadbroadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i("HistoryActivity", "Image Uploaded to S3");
				Log.i("Upload","addPhotoS3Uploadbroadcast HistoryActivity called");
				Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity","addPhotoS3Uploadbroadcast Image Uploaded to S3");
				ArrayList<String> urilist = intent.getStringArrayListExtra("image_uri");
				Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity","addPhotoS3Uploadbroadcast urilist.size() :"+(urilist != null ? urilist.size() : 0));
				// A missing or empty URI list skips straight to the pending checks.
				if(urilist != null && urilist.size()>0){
					for(String uri:urilist){
						String[] segments = uri.split("/");

						Log.i("HistoryActivity", "Amazon server s3 link : "+getS3Link(segments[segments.length-1]));
						Uri imageUri = Uri.parse(uri);
						dataSource.open();
						File file = new File(imageUri.getPath());
						String path = file.getPath();
						Log.i("HistoryActivity","Path : "+path);

						dataSource.updateImageLinksForImageUri(path,getS3Link(segments[segments.length-1]));
						dataSource.close();

						// Only the shared in-memory imageDetails object changes here; the stored
						// rows were updated above.
						imageDetails.setImgUploadedOns3(true);
					}
				}

				dataSource.open();
				String selection = "_image_links = '' OR _image_links IS NULL";
				ArrayList<ImageDetails> pendingImages = dataSource.getImageDetails(selection);

				dataSource.close();
				Log.i("HistoryActivity","lis : "+pendingImages.size());
				Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity","addPhotoS3Uploadbroadcast   lis size : "+pendingImages.size());
				Log.i("Upload","addPhotoS3Uploadbroadcast HistoryActivity lis.size() : "+pendingImages.size());
				// Remaining photos are sent as a new batch; the rows wait until a later batch
				// leaves none.
				if(pendingImages.size() > 0){
					ArrayList<Uri> uris = new ArrayList<>();
					for (ImageDetails im:pendingImages){
						if(im.getImageLinks() == null || im.getImageLinks().isEmpty()){
							uris.add(Uri.fromFile(new File(im.getImageURI())));
						}

					}

					credentialsProvider = new CognitoCachingCredentialsProvider(
							getApplicationContext(),
							"YOUR_COGNITO_IDENTITY_POOL_ID",
							Regions.US_EAST_1
					);
					s3 = new AmazonS3Client(credentialsProvider);
					s3.setRegion(Region.getRegion(Regions.US_EAST_1));
					transferUtility = new TransferUtility(s3, getApplicationContext());
					paralalFiles = new UploadParalalFiles(HistoryActivity.this,uris,transferUtility, "IMAGE_UPLOADED");
					paralalFiles.upload();
				}else{
					dataSource.open();
					ArrayList<Barcode> listBarcodeResults = dataSource.getScannedResults(true,"S3SERVER");
					dataSource.close();
					Log.i("HistoryActivity", "No of unsync items : "+listBarcodeResults.size());
					Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity","addPhotoS3Uploadbroadcast   No of unsync items :  listBarcodeResults.size(): "+listBarcodeResults.size());
					if(listBarcodeResults.size() > 0){
					// Per row, the barcode image comes first, then the job image, and a row with
					// neither flag starts ServiceUpload.
					for(Barcode barcode : listBarcodeResults)
					{
					  if(barcode.getS3Flag())
						  {
							  File imageFile = new File(barcode.getImageFilePath());
							  Uri syncUri = Uri.fromFile(imageFile);
							TransferController.upload(HistoryActivity.this, syncUri,"S3_IMAGE_UPLOADED"); 
						  Log.i("Upload","addPhotoS3Uploadbroadcast TransferController.upload called ");
							  Log.i("Upload","addPhotoS3Uploadbroadcast TransferController.upload tag : S3_IMAGE_UPLOADED "); 
							  Log.i("Upload","addPhotoS3Uploadbroadcast TransferController.upload syncUri : "+syncUri);
							  
							  Log.i("HistoryActivity","Uploading S3 image"); 
							  Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity","addPhotoS3Uploadbroadcast   Uploading s3 Image :");
						  } else if(barcode.getJobImage_s3Flag()) 
						  {
							  File jobImageFile = new File(barcode.getJobImage());
							  Uri syncUri = Uri.fromFile(jobImageFile);
							 TransferController.upload(HistoryActivity.this, syncUri,"S3_JOB_IMAGE_UPLOADED"); 
							 Log.i("Upload","addPhotoS3Uploadbroadcast TransferController.upload called ");
							  Log.i("Upload","addPhotoS3Uploadbroadcast TransferController.upload tag : S3_JOB_IMAGE_UPLOADED "); 
							  Log.i("Upload","addPhotoS3Uploadbroadcast TransferController.upload syncUri : "+syncUri);
							  
							  Log.i("HistoryActivity","Uploading S3 Job image");
							 Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity","addPhotoS3Uploadbroadcast   Uploading s3 Job Image :"); 
						 }
						  else if(!barcode.getJobImage_s3Flag() && !barcode.getS3Flag())
						  {
							  Intent serviceIntent = new Intent(getApplicationContext(),ServiceUpload.class);
							  serviceIntent.putExtra("FromWhere","From HistoryActivity");
							  serviceIntent.setAction("com.minozo.service.action.upload");
							  Log.i("HistoryActivity","intent 2: "+serviceIntent);
							  Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity","addPhotoS3Uploadbroadcast  intent 2 : "+serviceIntent);
							  startService(serviceIntent);
						  }
					 }
					}

				}
			}
        };
	}

	/**
	 * Deletes the file at the URI's path when it exists and logs the outcome; the media scan runs
	 * in every case and its completion callback does nothing.
	 */
	private void deleteSDImage(Uri imageUri) {
		boolean fileDeleted = false;
		File file = new File(imageUri.getPath());
		if (file.exists()) {
			fileDeleted = file.delete();
		if (fileDeleted)
			Log.i("HistoryActivity", "File Deleted : " + imageUri.toString());
		else
			Log.i("HistoryActivity", "File Not Deleted : " + imageUri.toString());
		}
		MediaScannerConnection.scanFile(
			this,
			new String[] { file.getAbsolutePath() }, null,
			new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
				}
		});
	}

        /**
         * Builds the object URL from the stored companyId and the file name, which forms its last
         * path part; a null name gives null.
         */
        private String getS3Link(String strImageName)
        {
                String strLink = null;
                if(strImageName != null)
                {
                        strImageName.trim();
                        strLink = "https://s3.amazonaws.com/example-bucket/New_Production/"+sharedPreferences.getString("companyId",null)+"/"+strImageName;
                }
                return strLink;
        }

	/**
	 * After Delete this, shows the row at position in the details view and reloads the gallery
	 * from listImage, then resets the photo counters.
	 */
	private void updateUItoDeleteThis(int deleteCount, ArrayList<Barcode> scans,ArrayList<ImageDetails> listImage, int position) throws FileNotFoundException
	{
		if(scans != null && !scans.isEmpty())
		{
			uniqueId = scans.get(position).getUniqueId();

			containerNumber = scans.get(position).getContainerNumber();
			tvPrimaryNumber.setText(scans.get(position).getContainerNumber());
			tvReplacePrimaryNumber.setText(scans.get(position).getOldBarcodeNumber());
			tvSealNumber.setText(scans.get(position).getBarcodeNumber());
			tvOldSealNumber.setText(scans.get(position).getOldBarcodeNumber());
			tvJobNumber.setText(scans.get(position).getJobNumber());
			tvRemarks.setText(scans.get(position).getRemarks());
			uniqueIDForSeal = scans.get(position).getUniq();


			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// The barcode image is decoded from its stored path; a missing file gives a null
			// bitmap and an empty image view.
			Bitmap bitmap = BitmapFactory.decodeFile(scans.get(position).getImageFilePath(), options);
			ivBarcode.setImageBitmap(bitmap);
		}

		// The gallery lists are cleared and rebuilt from listImage, keeping bitmaps and ids
		// index-aligned.
		if(listImage != null)
		{
			mBitmapList.clear();
			mImageUIDList.clear();
			for(int i=0; i<listImage.size(); i++)
			{
				String uri = listImage.get(i).getImageURI();
				addPhotoBitmap = Util.getBitmap(uri, getApplicationContext());
				mBitmapList.add(addPhotoBitmap);
				mImageUIDList.add(listImage.get(i).getImgUID());
			}
			// A new adapter replaces mAdapter only when it has photos.
			ImageAdapter newAdapter = new ImageAdapter(this);
			if(!newAdapter.isEmpty())
			{
				mNoPhoto.setVisibility(View.GONE);
				mGallery.setVisibility(View.VISIBLE);
				mGallery.setAdapter(newAdapter);
				mGallery.setOnItemClickListener(this);
				mAdapter = newAdapter;
			} else
			{
				mNoPhoto.setVisibility(View.VISIBLE);
				mGallery.setVisibility(View.GONE);
			}
			// The ONLY_PROGRESS dialog is dismissed on both branches, so it never stays open after
			// this call.
			utilDialog.dismissDialog(UtilDialog.ONLY_PROGRESS);

			// photoNumber is static, so all instances share it. It is set to the photo count plus
			// one: with 3 photos, photoNumber is 4 and mPhotoCount is 3.
			photoNumber = mBitmapList.size();
			photoNumber++;
			mPhotoCount = mBitmapList.size();
		} else
			utilDialog.dismissDialog(UtilDialog.ONLY_PROGRESS);
		
		
	}

	/**
	 * Shows the photo at position with its stored comment. Tapping the comment switches to an edit
	 * field, OK saves an edited comment by image id, and Delete removes the photo row and both
	 * list entries at that position.
	 */
	private void zoomImage(final int position) {

		final Dialog dialog = new Dialog(this,R.style.ThemeDialogCustomFull);
		dialog.setContentView(R.layout.layout_zoom_image);
		dialog.setCancelable(false);
		ImageView image = (ImageView) dialog.findViewById(R.id.iv_zoom_dialog);

		image.setImageBitmap(mBitmapList.get(position));
		dialog.show();

		Button btnZoomDelete, btnZoomOk;
		final TextView tvComments;
		final EditText etNewComment;
		btnZoomDelete = (Button) dialog.findViewById(R.id.btn_zoom_delete);
		btnZoomOk = (Button) dialog.findViewById(R.id.btn_zoom_ok);
		tvComments = (TextView) dialog.findViewById(R.id.tv_comments);
		etNewComment = (EditText) dialog.findViewById(R.id.et_edit_comments);
		etNewComment.setFilters(new InputFilter[] { new InputFilter.LengthFilter(150) });
		String cmnt="";

		dataSource.open();
		Log.i("HistoryActivity","mImageUIDList : "+mImageUIDList.size());
		Log.i("HistoryActivity","mBitmapList : "+mBitmapList.size());
		// The comment is looked up by the photo's id at the same index as its bitmap.
		cmnt = dataSource.getImageComments(mImageUIDList.get(position));
		dataSource.close();
		Log.i("HistoryActivity","Image Comments : "+cmnt);
		if (cmnt != null)
			tvComments.setText(cmnt);
		// The comment becomes editable only after a tap; isCmntEdited records that so OK knows
		// whether to save.
		tvComments.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				isCmntEdited = true;
				strOldCmnt = tvComments.getText().toString();

				tvComments.setVisibility(View.GONE);
				etNewComment.setVisibility(View.VISIBLE);
				etNewComment.setText(strOldCmnt,	TextView.BufferType.EDITABLE);

			}
		});
		btnZoomOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Without an edit, OK only closes the dialog.
				if (isCmntEdited) {
					isCmntEdited = false;

					strNewComment = etNewComment.getText().toString();
					etNewComment.setVisibility(View.GONE);
					tvComments.setVisibility(View.VISIBLE);
					tvComments.setText(strNewComment);
					//For Updating Comment
					dataSource.open();
					dataSource.updateImageComments(mImageUIDList.get(position),strNewComment);
					dataSource.close();
					dialog.dismiss();

				} else{
					isCmntEdited = false;
					dialog.dismiss();
				}
			}
		});
		//For Image Delete
		btnZoomDelete.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Counters fall by one so the next photo number follows the remaining count.
				mPhotoCount--;
				photoNumber--;
				isCmntEdited = false;
				dataSource.open();
				dataSource.deleteImageDetails(mImageUIDList.get(position));
				dataSource.close();

				mBitmapList.remove(position); // Update the BitmapList if the Image is deleted
				mImageUIDList.remove(position); // Update the ImageUIDList if the Image is deleted

				Log.i("HistoryActivity","mBitmapList : "+mBitmapList.size());
				Log.i("HistoryActivity","mImageUIDList : "+mImageUIDList.size());

				// With no photos left the placeholder text replaces the gallery.
				if (mBitmapList.size() <= 0) {
					mNoPhoto.setVisibility(View.VISIBLE);
					mGallery.setVisibility(View.GONE);
				}
				mAdapter.notifyDataSetChanged();// Refresh the Gallery
				dialog.dismiss();

			}
		});

	}

	/**
	 * A gallery tap opens the zoom dialog for that position.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,    long id) {

		zoomImage(position);

	}

	/**
	 * Permission callbacks required by MarshmallowPermissionCallback; both do nothing here.
	 */
	@Override
	public void permissionGranted(int requestCode, String permission[], int[] grantResults) 
	{}

	@Override
	public void permissionRevoked() 
	{}

    // Renders container groups and their barcode children, with checkbox selection for deletion.
    public class ExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * These are the activity's own collections, stored by reference; prepareContainerList
         * refills them and the adapter reads the new contents after notifyDataSetChanged.
         */
        HashMap<String, List<Barcode>> listChildData;
        ArrayList<Header> listContainerNumber;
        ArrayList<String> listUniqueNumber;
        Context context;

        public ExpandableListAdapter(HashMap<String, List<Barcode>> listChildData, ArrayList<Header> listContainerNumber, ArrayList<String> listUniqueNumber, Context context) {
            this.listChildData = listChildData;
            this.listContainerNumber = listContainerNumber;
            this.listUniqueNumber = listUniqueNumber;
            this.context = context;
        }

        @Override
        public int getGroupCount() {
            // One group per header.
            return this.listContainerNumber.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A group's children are found by its unique id at the same index, which
            // prepareContainerList keeps aligned with the headers.
            return this.listChildData.get(listUniqueNumber.get(groupPosition)).size();
        }

        @Override
        public Header getGroup(int groupPosition) {
            return this.listContainerNumber.get(groupPosition);
        }

        @Override
        public Barcode getChild(int groupPosition, int childPosition) {
            return this.listChildData.get(this.listUniqueNumber.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, so they are not stable across reloads.
            return false;
        }

        /**
         * Draws a group row with its container number, expand arrow and checkbox.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            LayoutInflater layoutInflater = (LayoutInflater) getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            final Header header = getGroup(groupPosition);

            if (convertView == null) {
                convertView = layoutInflater.inflate
                        (R.layout.histor_spinner_textview, null);
            }

            // Expanded groups use the selected card background.
            if (isExpanded) {
                convertView.setBackgroundResource(R.drawable.selected_card_shape);
            } else {
                convertView.setBackgroundResource(R.drawable.card_shape);
            }

            TextView tvGrp = (TextView) convertView.findViewById
                    (R.id.history_spinner_tv_container_no);
            ImageView ivIndicator = (ImageView) convertView.findViewById
                    (R.id.history_spinner_iv_grp_indicator);
            // ivSyncIndicator and btnCheckDelete are activity fields overwritten on every group
            // render, so they hold the views of the last group drawn.
            ivSyncIndicator = (ImageView) convertView.findViewById
                    (R.id.row_scanned_result_iv_online_status_group);
            btnCheckDelete = (Button) convertView.findViewById(R.id.history_spinner_btn_delete);

            btnCheckDelete.setBackgroundResource(header.getIsChecked() ?
                    R.drawable.selected_checkbox : R.drawable.unselected_checkbox);

            // The group checkbox toggles the header and the deletable flag of every row in the
            // group; listDeletableIDs is only changed by the child checkboxes.
            btnCheckDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    header.setIsChecked(!header.getIsChecked());

                    for (Barcode result : listBarcodeResults) {
                        String uniqueNumber = header.getUniqueId();
                        if (uniqueNumber.equals(result.getUniqueId())) {
                            result.setDeletable(header.getIsChecked());
                        }
                    }
                    notifyDataSetChanged();
                }
            });
            tvGrp.setText(header.getContainerNumber());
            ivIndicator.setImageDrawable(getResources().getDrawable(isExpanded ? R.drawable.up_arrow : R.drawable.arrow_down));

            return convertView;
        }

        /**
         * Draws one scan row and wires its delete checkbox to the shared selection state.
         */
        @Override
        public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            LayoutInflater layoutInflater = (LayoutInflater) getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            final Header header = this.getGroup(groupPosition);
            final Barcode barcode = this.getChild(groupPosition, childPosition);

            // New row views get a ViewHolder stored as their tag; recycled ones reuse it.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.row_scanned_result, null);
                holder = new ViewHolder();
                holder.tvBarcodeNumber = (TextView) convertView.findViewById(R.id.row_scanned_result_tv_barcode_number);
                holder.ivOnilneStatus = (ImageView) convertView.findViewById(R.id.row_scanned_result_iv_online_status);
                holder.checkBoxDelete = (CheckBox) convertView.findViewById(R.id.row_scanned_result_checkbox_delete);
                holder.tvLocation = (TextView) convertView.findViewById(R.id.row_scanned_result_tv_location);
                holder.tvTime = (TextView) convertView.findViewById
                        (R.id.row_scanned_result_tv_time);
                convertView.setTag(holder);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            // Child checkboxes show only in delete mode while the group checkboxes are marked
            // hidden.
            if (isDeleteClicked && !isGrpCheckInVisible) {
                viewHolder.checkBoxDelete.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkBoxDelete.setVisibility(View.GONE);
            }

            // The listener is replaced on every bind, before setChecked below, so a recycled
            // checkbox whose state differs fires it with this row's own stored state.
            viewHolder.checkBoxDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    barcode.setDeletable(isChecked);

                    // Checking a container row checks its header and marks every row of the group;
                    // unchecking clears only the header and this row.
                    if (barcode.isContainer()) {
                        header.setIsChecked(isChecked);

                        for (Barcode result : listBarcodeResults) {
                            String uniqueNumber = header.getUniqueId();
                            if (uniqueNumber.equals(result.getUniqueId()) && isChecked) {
                                result.setDeletable(isChecked);
                            }
                        }
                    } else {
                        // While the header is checked, the header takes this row's state too.
                        Boolean checked = header.getIsChecked();
                        if (checked) {
                            header.setIsChecked(isChecked);

                            // Only the first container entry of this group follows the row's state.
                            for (Barcode result : listBarcodeResults) {
                                String uniqueNumber = header.getUniqueId();
                                if (uniqueNumber.equals(result.getUniqueId()) && result.isContainer()) {
                                    result.setDeletable(isChecked);
                                    break;
                                }
                            }
                        }

                    }

                    // isDeletable becomes true once any row is deletable, and the delete button's
                    // enabled state follows it.
                    for (Barcode result : listBarcodeResults) {
                        if (result.isDeletable()) {
                            isDeletable = true;
                            break;
                        }
                    }
                    btnDelete.setEnabled(isDeletable);

                    // The id list gains this row when checked and loses it when unchecked, with no
                    // duplicates.
                    if (isChecked) {
                        if (!listDeletableIDs.contains(barcode.getId())) {
                            listDeletableIDs.add(barcode.getId());
                        }
                    } else {
                        if (listDeletableIDs.contains(barcode.getId())) {
                            listDeletableIDs.remove(barcode.getId());
                        }
                    }
                    // Any selection swaps the option menu for the delete button; an empty
                    // selection swaps them back.
                    if (listDeletableIDs.size() > 0) {
                        Log.i("HistoryActivity", "VISIBLE" + listDeletableIDs.size());
                        btnDelete.setVisibility(View.VISIBLE);
                        btnOptionMenu.setVisibility(View.INVISIBLE);
                    } else {
                        Log.i("HistoryActivity", "NOT VISIBLE" + listDeletableIDs.size());
                        btnDelete.setVisibility(View.INVISIBLE);
                        btnOptionMenu.setVisibility(View.VISIBLE);
                    }
                    for (String del : listDeletableIDs) {
                        Log.i("HistoryActivity", "deletableID : " + del);
                    }
                    Log.i("HistoryActivity", "listDeletableIDs : " + listDeletableIDs.size());
                    notifyDataSetChanged();
                }
            });
            Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity", "ExpandableListAdapter : Barcode Number = " + barcode.getBarcodeNumber());
            Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity", "ExpandableListAdapter : Barcode isSynced = " + barcode.isSynced());
            viewHolder.tvBarcodeNumber.setText(barcode.getBarcodeNumber());
            viewHolder.tvLocation.setText(barcode.getAddress());
            viewHolder.tvTime.setText(Util.changeDateFormat(barcode.getDate()));
            // Green marks synced rows and red unsynced ones; while syncFlag is set outside delete
            // mode, unsynced rows turn blue.
            if (barcode.isSynced()) {
                viewHolder.ivOnilneStatus.setImageResource(R.drawable.sync_indicator_green);
            } else {
                viewHolder.ivOnilneStatus.setImageResource(R.drawable.red);
            }

            if (syncFlag && !barcode.isSynced() && !isDeleteClicked) {
                viewHolder.ivOnilneStatus.setImageResource(R.drawable.unsync_indicator_blue);
            }

            // The checkbox shows the row's stored deletable flag on every bind.
            viewHolder.checkBoxDelete.setChecked(barcode.isDeletable());

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

}
