package com.minozo.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.minozo.R;
import com.minozo.interfaces.CompletionListener;
import com.minozo.interfaces.MarshmallowPermissionCallback;
import com.minozo.interfaces.UploadCompleteListener;
import com.minozo.location.MyLocationService;
import com.minozo.utility.Constants;
import com.minozo.utility.Logger;
import com.minozo.utility.SortList;
import com.minozo.utility.Util;
import com.minozo.utility.UtilDialog;
import com.minozo.vo.Barcode;
import com.minozo.vo.Header;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that lists scanned seals grouped by unique ID and collects new seals through a barcode
 * dialog. Its own onClick handles the option menu buttons.
 */
public class HistoryActivity extends Activity implements View.OnClickListener, CompletionListener, UploadCompleteListener, AdapterView.OnItemClickListener, MarshmallowPermissionCallback {

    private static int i = 0;
    SharedPreferences sharedPreferences;
    UtilDialog utilDialog;

    ImageButton btnDelete, btnOptionMenu;
    Button btnCheckDelete;
    ExpandableListView listViewHistory;
    ArrayList<Barcode> listBarcodeResults;
    ArrayList<Barcode> listBarcodeResultsSync;
    MyLocationService myLocationService;

    String strCountryCode;

    protected String jobNumber;
    Barcode barcode = new Barcode();
    String barcodeNumber = "";
    String oldBarcodeNumber = "";
    String containerNumber = "";
    String remarks = "";
    String uniqueIDForSeal, uniqueId = "";

    private BroadcastReceiver broadcastReceiverS3Upload;
    private BroadcastReceiver broadcastReceiverJobS3Upload;
    private ArrayList<String> mImageUIDList;
    private BroadcastReceiver addPhotoS3Uploadbroadcast;
    Gallery mGallery;
    private ImageAdapter mAdapter;
    Button btnAddSeal, btnDeleteCurrentSeal, btnMsgTop, btnMsgBottom, btnDone;
    private ArrayList<Bitmap> mBitmapList;
    TextView mNoPhoto;
    private int mIntaddPhoto = 0;
    private boolean isHistoryVisible = true;
    boolean isDeleteClicked;
    boolean isGrpCheckInVisible;
    private int addedSeal;
    ArrayList<Header> listContainerNumber = new ArrayList<>();
    ArrayList<String> uniqueIDList = new ArrayList<>();
    HashMap<String, List<Barcode>> hashListData = new HashMap<>();
    ExpandableListAdapter expAdapter;
    String transactionID = "";
    private int taskID = -1;
    private EditText editJobNumber;
    protected boolean jobScan = false;
    private String mImageTitleJobScan;

    ArrayList<String> listDeletableIDs;

    Dialog customDialog;
    private String primaryNumber;
    Bitmap bitmapBarcode;

    /**
     * Rebuilds both views of listBarcodeResults, clearing first so a repeat call does not
     * duplicate groups. Example: IDs A, B, A give headers [A, B], with A mapped to two barcodes
     * and B to one. An empty list leaves both structures empty.
     */
    private void prepareContainerList() {
        listContainerNumber.clear();
        uniqueIDList.clear();
        for (Barcode barcode : listBarcodeResults) {
            // The first barcode seen for an ID decides that header's container number. Later
            // barcodes with a different container number do not change it.
            if (!uniqueIDList.contains(barcode.getUniqueId())) {
                Header head_obj = new Header(barcode.getUniqueId(), barcode.getContainerNumber(), false);
                uniqueIDList.add(barcode.getUniqueId());
                listContainerNumber.add(head_obj);
            }
        }

        hashListData.clear();
        // The local i shadows the static field, so this loop leaves the static field unchanged.
        // Groups follow the header order, and each group is sorted with SortList(false).
        for (int i = 0; i <= uniqueIDList.size() - 1; i++) {
            String uniqueNo = uniqueIDList.get(i);
            ArrayList<Barcode> listdata = new ArrayList<>();
            for (Barcode barcode : listBarcodeResults) {
                if (uniqueNo.equals(barcode.getUniqueId()))
                    listdata.add(barcode);
            }
            Collections.sort(listdata, new SortList(false));

            hashListData.put(uniqueNo, listdata);
        }

    }

    /**
     * Builds one upload payload: the sessionId plus one entry per barcode in
     * listBarcodeResultsSync. An empty list still sends an empty scanBarcodes array. On
     * JSONException the trace is printed and nothing is started.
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
                json.put("image", barcode.getS3ImagePath());
                json.put("is_offline", true);
                json.put("macId", barcode.getMacAddress());
                json.put("replacement_seal_number", barcode.getOldBarcodeNumber());
                json.put("container_number", barcode.getContainerNumber());
                json.put("countryName", barcode.getCountryName());
                json.put("jobNumber", barcode.getJobImage());
                json.put("jobImage", barcode.getJobImage());
                // taskId is sent only in container mode and only when positive.
                boolean isContainer = Constants.IS_CONTAINER;
                if (isContainer) {
                    if (barcode.getTaskId() > 0)
                        json.put("taskId", barcode.getTaskId());
                }


                // JSONObject.put replaces the countryName set above. With a non-null country code,
                // "CN" in any case becomes "china" and any other code is sent as it is. With a
                // null code, the barcode's own country name stays.
                if (strCountryCode != null) {
                    if (strCountryCode.equalsIgnoreCase("CN"))
                        json.put("countryName", "china");
                    else
                        json.put("countryName", strCountryCode);
                }

                Log.i("HistoryActivity", "isContainer :" + isContainer);
                Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity", "syncBarcodeData() : isContainer : " + isContainer);
                json.put("isContainer", isContainer);
                // Every entry in one payload carries the same transactionID.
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

    @Override
    protected void onDestroy() {
        // uploadReceiver and badgeReceiver are unregistered without a check, so they must be
        // registered whenever this runs. unregisterReceiver throws for an unregistered receiver.
        // The other three are null-checked because they may never have been created.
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
     * Opens the entry dialog for a scan. A scanType of 9999 matches the request code used when
     * launching ScanActivityNew, and it locks the barcode field.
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

            // A fresh ID is made each time the dialog opens. In item mode it is replaced by
            // Constants.uniqueId when a primary number was already scanned, so later seals join
            // the same group.
            uniqueId = generateUniqueID();

            if (jobNumber != null)
                editJobNumber.setText(jobNumber);

            if (Constants.IS_CONTAINER) {

                Log.i("HistoryActivity", "primaryNumber :" + containerNumber + "\nbarcodeNumber :" + barcodeNumber);
                Log.i("HistoryActivity", "f : " + primaryNumber);

                // The container number, when non-empty, wins over primaryNumber.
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
                if (scanType == 9999) {
                    editBarcodeNumber.setEnabled(false);
                    editBarcodeNumber.setFocusable(false);
                }
                editBarcodeNumber.setText(barcodeNumber);
                Log.i("HistoryActivity", "1. BARCODE NUMBER: " + barcodeNumber);

                // In container mode the barcode field is hidden; submit stores "N/A" as the
                // barcode instead.
                editBarcodeNumber.setVisibility(View.GONE);
            } else {

                // Without a job number, any earlier job scan title is dropped so it does not carry
                // into this item entry.
                if (jobNumber == null || jobNumber.isEmpty())
                    mImageTitleJobScan = null;

                editJobNumber.setEnabled(false);
                btnJobScan.setEnabled(false);
                btnJobScan.setClickable(false);
                editTaskId.setVisibility(View.GONE);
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
                    // Each accepted or rejected submit draws a new per-seal ID and clears the
                    // photo gallery for the next seal.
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
                    mIntaddPhoto = 0;
                    btnDone.setVisibility(View.VISIBLE);
                    btnAddSeal.setEnabled(true);
                    btnDeleteCurrentSeal.setEnabled(true);
                    jobNumber = editJobNumber.getText().toString().trim();
                    if (Constants.IS_CONTAINER) {
                        // Both blank is accepted. A scanned job image without a job number is
                        // rejected and keeps the dialog open.
                        if ((jobNumber == null || jobNumber.isEmpty()) && (mImageTitleJobScan == null || mImageTitleJobScan.isEmpty())) {

                        } else {
                            Log.i("HistoryActivity", "Jobnumber : " + jobNumber + ", mImageTitleJobScan : " + mImageTitleJobScan);

                            // A scanned job image requires a job number
                            if (mImageTitleJobScan != null && !mImageTitleJobScan.isEmpty()) {
                                if (jobNumber == null || jobNumber.isEmpty()) {
                                    utilDialog.showDialog(getResources().getString(R.string.please_enter_job_number), 13);
                                    return;
                                }
                            }
                        }
                        // These are written before the empty check, so a rejected submit still
                        // stores the empty primary number and current ID.
                        Constants.uniqueId = uniqueId;
                        containerNumber = editPrimaryNumber.getText().toString().trim();
                        Constants.scannedPrimaryNumber = containerNumber;
                        if (containerNumber.equals(""))
                            utilDialog.showDialog(getResources().getString(R.string.please_enter_primary_number), 13);
                        else {
                            // addedSeal counts only accepted submits; Retake reads it to decide
                            // the TasksScreen extra.
                            addedSeal++;
                            Log.i("HistoryActivity", "addedSeal : " + addedSeal);

                            dialogBarcode.dismiss();
                            // Blank optional fields are stored as "N/A" rather than empty strings.
                            barcodeNumber = "N/A";
                            oldBarcodeNumber = editOldBarcodeNumber.getText().toString().trim();
                            remarks = editRemarks.getText().toString().trim();
                            if (remarks.equals("")) remarks = "N/A";
                            if (oldBarcodeNumber.equals("")) oldBarcodeNumber = "N/A";
                            showBarcodeDetails();
                        }
                    } else {
                        barcodeNumber = editBarcodeNumber.getText().toString().trim();
                        containerNumber = editPrimaryNumber.getText().toString().trim();
                        if (barcodeNumber.equals("")) {
                            utilDialog.showDialog("Please enter Item number.", 13);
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

            btnRetake.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing barcodeNumber keeps the retaken scan from being mixed with the old
                    // value.
                    barcodeNumber = "";
                    jobScan = false;
                    dialogBarcode.dismiss();

                    if (Constants.IS_CONTAINER)
                        showHistory();
                    Intent intent = new Intent(HistoryActivity.this, ScanActivityNew.class);
                    // The tasks flag goes only before the first seal of this session and only with
                    // a positive task ID.
                    if (addedSeal <= 0 && taskID > 0) {
                        Log.i("HistoryActivity", "taskID : " + taskID);
                        intent.putExtra("TasksScreen", true);
                    }
                    startActivityForResult(intent, 9999);
                }
            });

            btnJobScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is not dismissed here, so it stays open while the job scan runs.
                    // jobScan stays true until a submit or Retake resets it.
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
     * Returns a random UUID in its 36-character text form, used to group seals.
     */
    String generateUniqueID() {
        UUID uniqueKey = UUID.randomUUID();
        String id = "" + uniqueKey;
        Log.i("HistoryActivity", "uniqueKey :" + id);
        return id;
    }

    @Override
    public void onBackPressed() {

        // Back first leaves the detail view. Next, it leaves delete mode. Only after both does it
        // close the activity.
        if (!isHistoryVisible) {
            showHistory();
        } else {
            // Leaving delete mode collapses every group, unmarks all barcodes and headers, and
            // empties the pending delete IDs. It relies on expAdapter and listDeletableIDs being
            // set whenever btnCheckDelete exists.
            if (isDeleteClicked) {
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
     * Pop-up menu anchored at the top right, offset 1 px across and 85 px down. Its three buttons
     * report to this activity's onClick.
     */
    private void optionMenuFunction() {

        customDialog = new Dialog(HistoryActivity.this);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setContentView(R.layout.layout_menu_dialog);
        customDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        customDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        WindowManager.LayoutParams wmlp = customDialog.getWindow().getAttributes();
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
}
