package com.minozo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.minozo.R;
import com.minozo.asynctask.BackgroundTask;
import com.minozo.database.DataSource;
import com.minozo.interfaces.CompletionListener;
import com.minozo.interfaces.MarshmallowPermissionCallback;
import com.minozo.interfaces.UploadCompleteListener;
import com.minozo.location.MyLocationService;
import com.minozo.utility.Constants;
import com.minozo.utility.Logger;
import com.minozo.utility.Util;
import com.minozo.utility.UtilDialog;
import com.minozo.vo.Barcode;
import com.minozo.vo.Header;
import com.minozo.vo.ImageDetails;
import com.minozo.vo.UploadParalalFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends Activity implements View.OnClickListener, CompletionListener, UploadCompleteListener, AdapterView.OnItemClickListener, MarshmallowPermissionCallback
{
    // Adapter showing the captured photos in the gallery
    public class ImageAdapter extends BaseAdapter {
        private Context context;

        public ImageAdapter(Context c) {
            context = c;
        }

        @Override
        public int getCount() {
            // The gallery's size follows mBitmapList. That list is created in initParameters, so
            // the adapter must not be queried before that runs.
            return mBitmapList.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns the position itself, not the bitmap. Callers needing the image must
            // read mBitmapList.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView is created on every call and convertView is never reused. Each view
            // is 200 by 180 raw pixels, not density-scaled.
            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(mBitmapList.get(position));
            imageView.setLayoutParams(new Gallery.LayoutParams(200, 180));
            return imageView;
        }
    }

    private static final String TAG = "HistoryActivity";
    /**
     * These static fields are shared by every instance of this activity and survive it being
     * recreated.
     */
    public static boolean isSyncing = false;
    public static Context context;
    private CognitoCachingCredentialsProvider credentialsProvider;
    private TransferUtility transferUtility;
    private AmazonS3 s3;
    private BroadcastReceiver broadcastReceiverS3Upload, broadcastReceiverJobS3Upload, addPhotoS3Uploadbroadcast;
    AlertDialog alertDialog;
    BackgroundTask backgroundTask;
    TextView tvAddress, tvOldSealNumber, tvSealNumber, tvPrimaryNumber, tvRemarks, tvHeader, tvReplacePrimaryNumber, mTvTaskCounter;
    private TextView tvJobNumber;
    ImageButton btnDelete, btnOptionMenu, imgBtnHistory, imgBtnSync, imgBtnSettings, imgBtnScan;
    Button btnMsgTop, btnMsgBottom, btnAddSeal, btnDeleteCurrentSeal, btnDone, btnCheckDelete;
    ExpandableListView listViewHistory;
    ExpandableListAdapter expAdapter;
    DataSource dataSource;
    FrameLayout layoutTab;
    ImageView ivActionHome, ivBarcode, ivMap, ivSyncIndicator, mIvAddPhoto;
    ScrollView scrollViewDetails;
    private EditText editJobNumber;
    String strCountryCode, strComments;
    Dialog customDialog;
    ViewHolder holder;

    private ArrayList<Bitmap> mBitmapList;
    private ArrayList<String> mImageUIDList;
    private ImageAdapter mAdapter;
    private static int i = 0;
    private static int j = 0;
    private static String uriPath;

    public static String mImageTitle;
    protected static String mImageTitleCameraScan;
    private String mImageTitleJobScan;
    private String imageName;
    private String s3uriPath;

    Gallery mGallery;
    TextView mNoPhoto;

    private int addedSeal;

    private Bitmap bitmapBarcodeJobScan;
    private Bitmap addPhotoBitmap;
    private UploadParalalFiles paralalFiles;
    private Uri selectedImageUri;
    private Uri uriPhoto;

    MyLocationService myLocationService;
    Barcode barcode = new Barcode();
    ImageDetails imageDetails = new ImageDetails();
    private String primaryNumber;
    String barcodeNumber = "", barcodeType = "", dateOfScan = "", macAddress = "", oldBarcodeNumber = "", containerNumber = "", address = "", remarks = "",
            uniqueId = "";
    double latitude = 0.0, longitude = 0.0;
    boolean isOnline = false, isDeletable = false;
    private int mIntaddPhoto = 0;
    private boolean isUnsyncSelected = false;

    private boolean isHistoryVisible = true;
    String warningMessage = "";
    private boolean isLoggingOut = false;
    private boolean isCmntEdited = false;
    ArrayList<Header> listContainerNumber = new ArrayList<>();
    ArrayList<Barcode> listBarcodeResults;
    ArrayList<Barcode> listBarcodeResultsSync;
    ArrayList<String> uniqueIDList = new ArrayList<>(), listDeletableIDs;
    HashMap<String, List<Barcode>> hashListData = new HashMap<>();
    protected String jobNumber;
    String imageUrl, transactionID = "", uniqueIDForSeal;

    private String mSealNumber;
    private TextView mTvCompanyName;
    private ImageButton imgBtnTask;

    SharedPreferences.Editor editor;

    Bitmap bitmapBarcode;


    boolean isbroadcastRegistered = false;
    boolean mS3UplaodedFlag = true;
    private boolean syncFlag = false;

    private final BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("badgeCounterBroadcast")) {
                // The counter shows 0 when the broadcast carries no badgeCounter extra.
                int badgeCounter = intent.getIntExtra("badgeCounter", 0);
                mTvTaskCounter.setText(badgeCounter + "");

                JSONObject objTaskRequest = new JSONObject();
                try {
                    // sharedPreferences is assigned in initParameters. Missing session or
                    // contractor values are sent as empty strings.
                    objTaskRequest.put("sessionId", sharedPreferences.getString("sessionId",""));
                    objTaskRequest.put("contractorId", sharedPreferences.getString("contractorId",""));

                    // Task 23 is started only when a network is available. Otherwise the counter
                    // is updated and no request is sent.
                    if (Util.isNetworkAvailable(HistoryActivity.this)) {
                        startBackgroundTask(new Object[]{objTaskRequest}, 23);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    private String strOldCmnt;
    private String strNewComment;
    private Uri uri;

    private int sdImageCounter;
    UtilDialog utilDialog;
    private byte[] byteArrayBarcode;
    private int taskID = -1;
    private Bitmap decodedbitmap = null;
    long startTime = 0L;
    long endTime = 0L;


    SharedPreferences sharedPreferences;


    boolean isSingleSeal, isGrpCheckInVisible, isDeleteClicked, isScanning;


    protected LocationManager locationManager;
    protected boolean jobScan = false;
    protected static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 0;
    private boolean isGPSEnable;
    private final static int CAMERA_CAPTURE = 11;

    private final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "uploadReceiver intent : " + intent);
            Log.i("TEST", "uploadReceiver HistoryActivity intent : " + intent);
            Logger.addRecordToLog(HistoryActivity.this, TAG, "BroadcastReceiver() : uploadReceiver intent  :" + intent);
            Log.i("TEST", "uploadReceiver HistoryActivity intent.getAction() : " + intent.getAction());
            // When the status is true the history is refreshed. The "already done" server message
            // is still shown even though the status reports success. A failure with a null or
            // empty message shows the generic timeout text. The task counter is updated after
            // every status broadcast, whatever the outcome.
            if (intent.getAction().equals("com.minozo.service.broadcast.status")) {
                String message = intent.getStringExtra("serverResponseMessage");
                boolean status = intent.getBooleanExtra("status", false);
                Log.i(TAG, "uploadReceiver message : " + message);
                Log.i(TAG, "uploadReceiver status : " + status);
                Log.i("TEST", "uploadReceiver HistoryActivity message  : " + message);
                Log.i("TEST", "uploadReceiver HistoryActivity status : " + status);
                Logger.addRecordToLog(HistoryActivity.this, TAG, "BroadcastReceiver() : uploadReceiver message :" + message);
                Logger.addRecordToLog(HistoryActivity.this, TAG, "BroadcastReceiver() : uploadReceiver status :" + status);
                if (status) {
                    showHistory();
                    if (message != null && !message.isEmpty() && message.equals("You had already done this task.")) {
                        utilDialog.showDialog(message, 13);
                    }
                } else if (message != null && !message.isEmpty()) {
                    utilDialog.showDialog(message, 13);
                } else {
                    utilDialog.showDialog("Connection timeout.\n Please try again", 13);
                }
                setTaskCounter();
            }
            // This is checked separately rather than with else, so each action is matched on its
            // own. A sync status broadcast only refreshes the history.
            if (intent.getAction().equals("com.minozo.sync.status")) {
                showHistory();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.Logging(true,TAG,"onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_and_details);
        // The static field holds the application context rather than the activity, so keeping it
        // statically does not hold on to this screen.
        context = getApplicationContext();

        //delete if image is already present on SD Card
        Intent intent = getIntent();
        if(intent!=null){
            boolean start_scan = intent.getBooleanExtra("START_SCAN",false);
            // If the extra is missing, taskID becomes 0, which overwrites the field's initial -1.
            taskID = intent.getIntExtra("taskID",0);
            primaryNumber = intent.getStringExtra("primaryNumber");
            jobNumber = intent.getStringExtra("jobNumber");
            Log.d(TAG,"taskID : "+taskID+", primaryNumber : "+primaryNumber+", Job Number : "+jobNumber);
            // This branch runs before initParameters and initViews, so the fields they set
            // (dataSource, sharedPreferences, the views, the bitmap lists) are still null here.
            // That is why it opens its own local DataSource.
            if(start_scan){
                mIntaddPhoto = 0;

                ArrayList<ImageDetails> imageDetailsList = new ArrayList<>();
                DataSource dataSource = new DataSource(this);
                dataSource.open();
                List<ImageDetails> sdImageList = dataSource.getPhotoURI();
                dataSource.close();

                for (int i = 0; i < sdImageList.size(); i++) {

                    // Only photos with a non-empty image link have their stored file deleted.
                    // Photos without a link keep their file.
                    if (sdImageList.get(i).getImageLinks() != null && !sdImageList.get(i).getImageLinks().isEmpty()) {
                        Uri uri = Uri.parse(sdImageList.get(i).getImageURI());
                        deleteSDImage(uri);
                    }
                }

                // delete synced images from external storage
                dataSource.open();
                ArrayList<Barcode> listBarcodeResults = new ArrayList<>();
                // Rows whose barcode is synced (isSynced = 1) but whose _s3Flag is 0 are the ones
                // whose local image files get removed.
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
                        // Only the last path segment of the job image is kept, and the file is
                        // looked up by that name under Mega-App. For example, "jobs/12/a.jpg"
                        // resolves to Mega-App/a.jpg.
                        String[] str = barcode.getJobImage().split("/");
                        File file1 = new File(Environment.getExternalStorageDirectory() + File.separator + "Mega-App" + File.separator + str[str.length-1]);
                        Uri jobUri = Uri.fromFile(file1);
                        deleteSDImage(jobUri);
                    }
                }

                // These steps put the screen into container scanning mode with transactionID "0"
                // before the scan starts.
                resetBarcodeValues();
                transactionID = "0";
                Constants.IS_CONTAINER = true;
                isSingleSeal = false;
                startScanning();
            }

        }

        initParameters();

        initViews();
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // GPS availability is read once at creation and is not refreshed if the user changes it
        // later.
        isGPSEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.i("TEST","onCreate() HistoryActivity called");
    }



    void initParameters() {
        mBitmapList = new ArrayList<>();
        mImageUIDList = new ArrayList<>();
        utilDialog = new UtilDialog(this);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPreferences.edit();
        dataSource = new DataSource(this);
        myLocationService = new MyLocationService(HistoryActivity.this);
        Log.i("HistoryActivity","canGetLocation : "+ myLocationService.canGetLocation());
        // Coordinates are read once here. When no location can be obtained, the settings alert is
        // shown and latitude and longitude stay 0.0.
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
     * Creates the Mega-App folder on external storage when it is mounted, otherwise falls back to
     * the app's cache directory. The result of mkdirs is not checked.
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
     * Builds the logout prompt. If any history item is unsynced, the suspension message is
     * replaced by a warning that unsynced data will be lost. The flag is passed on to dialog type
     * 18.
     */
    void showLogout() {
        DataSource dataSource = new DataSource(HistoryActivity.this);
        dataSource.open();
        String message = getResources().getString(R.string.your_account_has_been_suspended_you_will_be_logged_out_of_the_app);
        boolean hasUnsyncData = dataSource.hasUnsyncData();

        if (hasUnsyncData) {
            message = getResources().getString(R.string.there_are_few_unsynced_items_in_your_history_please_sync_them_by_clicking_sync_button_before_logging_out_else_your_data_will_be_lost_still_want_to_log_out);
        }

        // The DataSource is closed before the dialog is prepared, so the dialog code does not rely
        // on this connection.
        dataSource.close();
        prepareTaskDialog(18, message, hasUnsyncData);
    }

    void initViews() {
        tvHeader = (TextView) findViewById(R.id.history_and_details_tv_header);

        btnMsgTop = (Button) findViewById(R.id.ib_top_msg);
        btnMsgBottom = (Button) findViewById(R.id.ib_bottom_msg);
        btnDelete = (ImageButton) findViewById(R.id.history_and_details_btn_delete);
        btnOptionMenu = (ImageButton) findViewById(R.id.ib_option_menu);
        mTvTaskCounter = (TextView) findViewById(R.id.history_and_details_task_counter);

        btnOptionMenu.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnDelete.setEnabled(false);
        btnDelete.setVisibility(View.INVISIBLE);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        listViewHistory = (ExpandableListView) findViewById(R.id.history_and_details_list_view_history);
        listViewHistory.setIndicatorBounds(30, 30);


        // History Company Name Added to TextView
        mTvCompanyName = (TextView) findViewById(R.id.tv_company_name);
        // With a non-empty adapter the history header with the company name is shown. Otherwise
        // the message buttons are shown and the list is hidden.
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
        // Whatever the branch above decided, the list is made visible and the details panel hidden
        // here.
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


        // Seal, photo and done controls start hidden. Only the history list is usable until a
        // record is opened.
        btnAddSeal.setVisibility(View.GONE);
        btnDeleteCurrentSeal.setVisibility(View.GONE);

        mIvAddPhoto.setVisibility(View.GONE);

        btnDone.setVisibility(View.GONE);
        // Background task 16 starts only after every view has been bound, so its results can be
        // applied to them.
        startBackgroundTask(new Object[]{false}, 16);
    }


    /**
     * Despite the parameter name, the input is in dips. For example, 3 dp at density 1.5 gives 4.5
     * + 0.5 = 5.0, which becomes 5 px. Adding 0.5 rounds positive values to the nearest pixel.
     */
    public int getPixelFromDips(float pixels) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (pixels * scale + 0.5f);
    }

}
