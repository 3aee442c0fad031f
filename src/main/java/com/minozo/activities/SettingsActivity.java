/*
 * Runs the settings screen for a signed-in user: it greets them by username and company, shows a
 * stored logo, checks the stored session with the server, and offers back, change password,
 * language, about and logout actions. All server calls go through startBackgroundTask, which runs
 * one BackgroundTask at a time tagged with an integer operation code. The task reports back
 * through onComplete, which switches on that code to update preferences, show dialogs or post the
 * next task. Logout is confirmed in prepareTaskDialog, then clears the default preferences and
 * deletes a folder on external storage. A second section builds a selectable language list from a
 * string-array resource, saves the choice and restarts the activity.
 */
package com.minozo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrino.mb_badgelibrary.ShortcutBadger;
import com.minozo.R;
import com.minozo.asynctask.BackgroundTask;
import com.minozo.database.DataSource;
import com.minozo.interfaces.CompletionListener;
import com.minozo.utility.NetworkUtil;
import com.minozo.utility.Util;
import com.minozo.utility.UtilDialog;
import com.minozo.vo.Barcode;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as click listener for its own buttons and as the CompletionListener that each
 * BackgroundTask started here calls when it ends.
 */
public class SettingsActivity extends Activity implements OnClickListener,
        CompletionListener {

    private static final String TAG = "SettingsActivity";

    Button btnBack;
    Button btnChangePassword;
    Button btnLogout;
    Button btnAboutUs;
    ImageView ivIcon;
    private TextView tvText;
    Button btnChangeLanguage;

    /**
     * Built once per initViews call by preparePasswordDialog and reused on every show.
     */
    Dialog dialogChangePassword;

    UtilDialog utilDialog;

    SharedPreferences sharedPreferences;
    /**
     * Shared by every onComplete branch; nothing it holds reaches storage until commit is called.
     */
    SharedPreferences.Editor editor1;
    /**
     * Filled by the code 16 result, then read by syncBarcodeData and by the code 14 follow-up, so
     * it must stay set between those callbacks.
     */
    ArrayList<Barcode> listBarcodeResults;

    /**
     * Overwritten by validateFields and by the network checks in prepareTaskDialog; this default
     * shows only if neither has run.
     */
    String warningMessage = "This is warning message.";

    /**
     * The task last started; startBackgroundTask refuses a new one until this one's status is
     * FINISHED.
     */
    BackgroundTask backgroundTask = null;

    /**
     * Holds the requested password between sending code 13 and its response, so onComplete can
     * hash and store it; it is reset to empty once the response is handled.
     */
    String newPassword = "";

    /**
     * Logo URL from the last session response in this instance; onResume uses its own local of the
     * same name read from preferences.
     */
    private String imageUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.Logging(true, TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        // initParameters must run first because the greeting below and the session check both read
        // sharedPreferences.
        initParameters();
        initViews();

        // If either key is missing, getString returns null and the concatenation shows the text
        // "null".
        tvText.setText("You are logged in as "
                + sharedPreferences.getString("username", null)
                + " for "
                + sharedPreferences.getString("companyName", null));

        // Without a network no session request is sent and the cached logo settings stay as they
        // are.
        if (Util.isNetworkAvailable(this)) {
            // Posting defers the request until the main thread's queue reaches it, after onCreate
            // has returned.
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    // check the stored session with the server
                    JSONObject objectSession = new JSONObject();
                    try {
                        // An empty string is sent when no session id is stored; the server's
                        // status in the reply decides what happens next.
                        objectSession.put("sessionId", sharedPreferences
                                .getString("sessionId", ""));
                        Object[] params = {objectSession};
                        // The reply is handled by onComplete case 22.
                        startBackgroundTask(params, 22);
                    } catch (JSONException e) {
                        Util.Logging(true, TAG, "Exception: " + e.getMessage());
                    }
                }
            });
        }
    }

    private void initParameters() {
        // The same default preference store that the language section opens as preferences, so
        // keys written there are cleared by logout too.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor1 = sharedPreferences.edit();
        utilDialog = new UtilDialog(this);
    }

    void initViews() {
        btnBack = (Button) findViewById(R.id.settings_btn_back);
        // lvLanguage is a field of the language section; it is looked up here so
        // prepareLanguageList has a view to attach its adapter to.
        lvLanguage = (ListView) findViewById(R.id.activity_language_lv);
        btnChangePassword = (Button) findViewById(R.id.settings_btn_change_password);
        btnChangeLanguage = (Button) findViewById(R.id.settings_btn_change_language);
        btnLogout = (Button) findViewById(R.id.settings_btn_logout);
        btnAboutUs = (Button) findViewById(R.id.settings_btn_about_us);
        ivIcon = (ImageView) findViewById(R.id.settings_iv_logo);
        tvText = (TextView) findViewById(R.id.settings_tv_text);
        // Made visible here; onResume hides it again when no usable logo is stored.
        ivIcon.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        btnChangePassword.setOnClickListener(this);
        btnChangeLanguage.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
        btnAboutUs.setOnClickListener(this);
        // Each call builds a new dialog, so calling initViews again replaces the previous one.
        preparePasswordDialog();
    }


    @Override
    protected void onResume() {
        super.onResume();
        Util.Logging(true, TAG, "onResume");
        // This screen sets the static flag true on resume and false on pause.
        NetworkUtil.BACK_TRACK_RUNNING = true;
        Util.Logging(true, TAG, "BACK_TRACK_RUNNING: " + NetworkUtil.BACK_TRACK_RUNNING);

        String imageUrl = sharedPreferences.getString("imgLogoUrl", "");
        // The logo loads only when a non-empty URL is stored and the boolean under key "true" is
        // set; both are written by onComplete case 22.
        boolean hasLogo = sharedPreferences.getBoolean("true", false);

        if (imageUrl != null && !imageUrl.isEmpty() && hasLogo) {
            // centerInside with resize scales the image to fit inside 240 by 190 while keeping its
            // aspect ratio.
            Picasso.with(getApplicationContext()).load(imageUrl).resize(240, 190).
                    centerInside().into(ivIcon);
        } else {
            ivIcon.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Util.Logging(true, TAG, "onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Util.Logging(true, TAG, "onPause");
        NetworkUtil.BACK_TRACK_RUNNING = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_btn_back:
                Intent intent = new Intent(this, HistoryActivity.class);
                // With CLEAR_TOP, an existing HistoryActivity in the task has the activities above
                // it removed and comes to the front; finish also removes this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.settings_btn_change_password:
                dialogChangePassword.show();
                break;

            case R.id.settings_btn_change_language:
                Intent intentLanguage = new Intent(this, LanguageActivity.class);
                // The extra tells LanguageActivity which screen opened it.
                intentLanguage.putExtra("FromWhere", "SettingsActivity");
                startActivity(intentLanguage);
                break;
            case R.id.settings_btn_about_us:
                Intent intentAboutUs = new Intent(this, AboutUs.class);
                startActivity(intentAboutUs);
                break;

            case R.id.settings_btn_logout:
                // The database is opened only to ask whether unsynced rows exist, which swaps in
                // the stronger warning, and is closed before the dialog appears.
                DataSource dataSource = new DataSource(this);
                dataSource.open();

                String message = getResources().getString(R.string.do_you_want_to_log_out);
                if (dataSource.hasUnsyncData()) {
                    message = getResources().getString(R.string.there_are_few_unsynced_items_in_your_history_please_sync_them_by_clicking_sync_button_before_logging_out_else_your_data_will_be_lost_still_want_to_log_out);
                }
                dataSource.close();

                // No request is sent here; the logout request starts only after confirmation in
                // the dialog.
                prepareTaskDialog(18, message);
                break;
            default:
                break;
        }
    }


    private void preparePasswordDialog() {
        try {
            // Cancelable, so the back key or a touch outside dismisses it like the cancel button.
            dialogChangePassword = new Dialog(this, R.style.ThemeDialogCustomFull);
            dialogChangePassword.setCancelable(true);
            dialogChangePassword.setContentView(R.layout.dialog_change_password);
            final Button btnSubmit = (Button) dialogChangePassword.findViewById(R.id.dialog_change_password_btn_submit);
            Button btnCancel = (Button) dialogChangePassword.findViewById(R.id.dialog_change_password_btn_cancel);
            final EditText editOldPassword = (EditText) dialogChangePassword.findViewById(R.id.dialog_change_password_edit_old_password);
            final EditText editNewPassword = (EditText) dialogChangePassword.findViewById(R.id.dialog_change_password_edit_new_password);
            final EditText editConfirmPassword = (EditText) dialogChangePassword.findViewById(R.id.dialog_change_password_edit_confirm_password);

            // Fields are cleared only when the dialog is built, not each time it is shown.
            editOldPassword.setText("");
            editNewPassword.setText("");
            editConfirmPassword.setText("");

            btnSubmit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String oldPassword = editOldPassword.getText().toString();
                    String newPassword = editNewPassword.getText().toString();
                    String confirmPassword = editConfirmPassword.getText().toString();
                    // Reads the text at click time, so each submit uses what is currently typed.
                    changePassword(oldPassword, newPassword, confirmPassword);
                }
            });

            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogChangePassword.cancel();
                }
            });
        } catch (Exception e) {
            // Any failure while building is only printed, and the listeners after the failing step
            // are not attached.
            e.printStackTrace();
        }
    }

    void changePassword(String oldPassword, String newPassword,
                        String confirmPassword) {
        // validateFields sets warningMessage as a side effect, so it must run before the message
        // is shown.
        if (!validateFields(oldPassword, newPassword, confirmPassword)) {
            Log.i(TAG, "warningMessage = " + warningMessage);
            utilDialog.showDialog(warningMessage, UtilDialog.ALERT_DIALOG);
        } else {
            JSONObject objectPassword = new JSONObject();
            try {
                objectPassword
                        .put("sessionId", sharedPreferences.getString("sessionId", ""));
                objectPassword.put("oldPassword", oldPassword);
                objectPassword.put("newPassword", newPassword);

                // Stored in the field before the task starts so case 13 can hash it later; the
                // parameter shadows the field, hence this.
                this.newPassword = newPassword;
                Object[] params = {objectPassword};
                // The reply is handled by onComplete case 13.
                startBackgroundTask(params,
                        13);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs checks in a fixed order and the first failing one sets warningMessage and returns
     * false; for example, with network up, new "abc123" and confirm "abc124" the length check
     * passes and the mismatch message is chosen.
     */
    boolean validateFields(String oldPassword, String newPassword,
                           String confirmPassword) {
        // Only the final else branch sets this true, so every failed check returns false.
        boolean isValid = false;
        String currentPassword = sharedPreferences.getString(
                "password", "");
        if (!Util.isNetworkAvailable(this)) {
            warningMessage = getResources().getString(
                    R.string.not_connected_to_internet);
        } else if (currentPassword.equals("") || newPassword.equals("")
                || confirmPassword.equals("")) {

            warningMessage = getResources().getString(
                    R.string.please_fill_all_the_fields);
        } else if (currentPassword.length() < 6 || newPassword.length() < 6
                || confirmPassword.length() < 6) {
            warningMessage = getResources().getString(
                    R.string.password_must_have_minimum_6_characters);
        } else if (!newPassword.equals(confirmPassword)) {
            warningMessage = getResources().getString(
                    R.string.please_confirm_password_correctly);
        } else if (!Util.checkPassword(oldPassword, currentPassword)) {
            warningMessage = getResources().getString(
                    R.string.please_enter_correct_current_password);
        } else if (oldPassword.equals(newPassword)) {
            warningMessage = getResources().getString(
                    R.string.new_password_can_not_same);
        } else {
            warningMessage = getResources().getString(
                    R.string.information_filled_properly);
            isValid = true;
        }
        return isValid;
    }

    /**
     * Only one task runs at a time; while one is running the toast shows and the params are
     * dropped, not queued.
     */
    void startBackgroundTask(Object[] params, int operatoinCode) {
        if (backgroundTask != null
                && !backgroundTask.getStatus().equals(
                AsyncTask.Status.FINISHED)) {
            Toast.makeText(this, "Task is already running.",
                    Toast.LENGTH_SHORT).show();
        } else {
            // A new instance each time, since an AsyncTask can execute only once; the application
            // context is passed along with this activity as listener.
            backgroundTask = new BackgroundTask(getApplicationContext(), this,
                    operatoinCode);
            backgroundTask.execute(params);
        }
    }

    @Override
    public void onComplete(Object response, int operationCode) {
        String message;
        switch (operationCode) {
            case 13:
                JSONObject object = (JSONObject) response;
                try {
                    // getBoolean throws JSONException when status is missing or not a boolean,
                    // which lands in the catch with the generic problem message.
                    boolean status = object.getBoolean("status");
                    if (status) {
                        dialogChangePassword.dismiss();
                        // The hash is stored so later validations compare against the new
                        // password; commit writes synchronously before the dialog shows.
                        editor1.putString("password", Util.hashPassword(newPassword));
                        editor1.commit();

                        message = getResources().getString(
                                R.string.password_changed_successfully);
                    } else {
                        message = getResources().getString(
                                R.string.failed_to_change_password);
                    }
                    // Cleared on both success and failure so the requested password does not stay
                    // in memory.
                    newPassword = "";
                    utilDialog.showDialog(message,
                            UtilDialog.ALERT_DIALOG);
                } catch (JSONException e) {
                    e.printStackTrace();
                    utilDialog.showDialog(getResources().getString(
                                    R.string.problem_while_changing_password),
                            UtilDialog.ALERT_DIALOG);
                }
                break;
            case 16:
                listBarcodeResults = (ArrayList<Barcode>) response;
                // A null or empty list shows the nothing-to-sync message and starts no upload.
                if (listBarcodeResults != null && listBarcodeResults.size() > 0) {
                    // Posting runs syncBarcodeData after this callback returns; when onComplete is
                    // called from onPostExecute, AsyncTask marks the task FINISHED only after that
                    // returns, so a direct call would hit the already-running check.
                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {
                            syncBarcodeData();
                        }
                    });
                } else {
                    utilDialog
                            .showDialog(
                                    getResources().getString(
                                            R.string.you_dont_have_any_items_to_sync),
                                    UtilDialog.ALERT_DIALOG);
                }
                break;
            case 14:
                JSONObject objUpload = (JSONObject) response;
                try {
                    boolean status = objUpload.getBoolean("status");
                    // The value is not used, but a missing message key throws and sends the reply
                    // to the failure dialog.
                    objUpload.getString("message");
                    if (status) {
                        message = getResources().getString(
                                R.string.barcode_uploaded_successfully);
                        // Deferred for the same reason as case 16, then starts code 20 with the
                        // list that was just uploaded.
                        new Handler().post(new Runnable() {

                            @Override
                            public void run() {
                                Object[] param = {listBarcodeResults};
                                startBackgroundTask(
                                        param,
                                        20);
                            }
                        });
                    } else {
                        message = getResources()
                                .getString(
                                        R.string.failed_to_upload_barcode_details_please_try_again);
                    }
                    // Shown at once, while the code 20 task starts after this callback.
                    utilDialog
                            .showDialog(message,
                                    UtilDialog.ALERT_DIALOG);
                } catch (JSONException e) {
                    e.printStackTrace();
                    utilDialog
                            .showDialog(
                                    getResources()
                                            .getString(
                                                    R.string.failed_to_upload_barcode_details_please_try_again),
                                    UtilDialog.ALERT_DIALOG);
                }
                break;
            case 20:
                // Code 20 only confirms with a toast; its response is not read.
                Toast.makeText(this, "Data updated.", Toast.LENGTH_SHORT)
                        .show();
                break;
            case 22:

                Log.i(TAG, "OPERATION_SESSION_ID");
                // A null response skips all logo and badge updates.
                if (response != null) {
                    JSONObject objResponse = (JSONObject) response;
                    try {
                        boolean status = objResponse.getBoolean("status");
                        String responseMessage = objResponse.getString("message");
                        Log.i(TAG, "status : " + status);
                        Log.i(TAG, "message : " + responseMessage);
                        if (status) {
                            if (objResponse.has("logo")) {
                                // The old URL is removed here and rewritten below only if the new
                                // one is non-empty.
                                editor1.remove("imgLogoUrl");
                                editor1.putBoolean("true", true);
                                imageUrl = objResponse.getString("logo");
                                // A missing taskCount throws, the generic catch runs and commit is
                                // skipped, so none of this branch's edits are saved.
                                int taskCount = objResponse.getInt("taskCount");
                                // Sets the launcher icon badge to the server's task count.
                                ShortcutBadger.with(getApplicationContext()).count(taskCount);
                                if (!imageUrl.isEmpty()) {
                                    // Loaded here at 150 by 100, smaller than the 240 by 190 used
                                    // in onResume.
                                    Picasso.with(getApplicationContext()).load(imageUrl).resize(150, 100).
                                            centerInside().into(ivIcon);
                                }

                            } else {
                                ivIcon.setVisibility(View.GONE);
                                // Clearing the flag makes onResume hide the logo on later visits.
                                editor1.putBoolean("true", false);
                            }
                            // imageUrl may still hold a value from an earlier response in this
                            // instance; only a non-empty URL is written back.
                            if (imageUrl != null && !imageUrl.isEmpty()) {
                                editor1.putString("imgLogoUrl", imageUrl);
                            }
                            // All edits of this branch are saved together in one commit.
                            editor1.commit();
                        } else {
                            //if session id status is false then ask the user to log out
                            showLogout();
                            // The break leaves the switch at once, so nothing from this response
                            // is committed.
                            break;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 18:
                JSONObject objectLogout = (JSONObject) response;
                try {
                    boolean status = objectLogout.getBoolean("status");

                    if (status) {
                        Log.d(TAG, "Logged Out successfully");
                        // Removes every key in the default preferences, including session id,
                        // password hash, logo settings and the saved language.
                        editor1.clear();
                        editor1.commit();

                        //Delete folder from directory while logout
                        deleteDirectory(new File(Environment
                                .getExternalStorageDirectory()
                                + File.separator + "Mega-App"));

                        // Resets the launcher badge to zero.
                        ShortcutBadger.with(getApplicationContext()).count(0);
                        // LoginActivity starts without flags; finish removes only this screen from
                        // the stack.
                        Intent intent = new Intent(this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(this, "Logout failed",
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Follows the same path as the logout button and runs when the session check reports status
     * false.
     */
    private void showLogout() {

        DataSource dataSource = new DataSource(this);
        dataSource.open();

        String message = getResources().getString(R.string.do_you_want_to_log_out);

        if (dataSource.hasUnsyncData()) {
            message = getResources().getString(R.string.there_are_few_unsynced_items_in_your_history_please_sync_them_by_clicking_sync_button_before_logging_out_else_your_data_will_be_lost_still_want_to_log_out);
        }

        dataSource.close();

        prepareTaskDialog(18, message);

    }

    /**
     * Deletes depth-first: files and subfolders go first, then the path itself, and only that last
     * delete's result is returned.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            // listFiles returns null for a path that is not a directory or cannot be read, and the
            // method then returns true at once.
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
        // A missing path reaches here directly, and File.delete returns false for it.
        return (path.delete());
    }

    /**
     * Builds one upload body holding the session id and one JSON object per entry of
     * listBarcodeResults, then starts code 14.
     */
    void syncBarcodeData() {
        try {
            JSONObject objectSync = new JSONObject();
            objectSync.put("sessionId", sharedPreferences.getString(
                    "sessionId", ""));
            JSONArray jsonArray = new JSONArray();
            for (Barcode barcode : listBarcodeResults) {
                String strImgBase64;
                try {
                    // Encoded without line breaks; a failure such as a null image byte array
                    // yields an empty string, so one bad image does not stop the sync.
                    strImgBase64 = Base64.encodeToString(barcode.getBarcodeImage(), Base64.NO_WRAP);
                } catch (Exception e) {
                    strImgBase64 = "";
                    e.printStackTrace();
                }
                JSONObject objectBarcode = new JSONObject();
                objectBarcode.put("latitude", barcode.getLatitude());
                objectBarcode.put("longititude", barcode.getLongitude());
                objectBarcode.put("address", barcode.getAddress());
                objectBarcode.put("barcode_number", barcode.getBarcodeNumber());
                objectBarcode.put("contractor_remarks", barcode.getRemarks());
                objectBarcode.put("scan_date", barcode.getDate());
                objectBarcode.put("image", strImgBase64);
                // Every entry sent from this screen is flagged is_offline true.
                objectBarcode.put("is_offline", true);
                objectBarcode.put("macId", barcode.getMacAddress());
                objectBarcode.put("replacement_seal_number", barcode.getOldBarcodeNumber());
                objectBarcode.put("container_number", barcode.getContainerNumber());
                jsonArray.put(objectBarcode);
            }
            objectSync.put("scanBarcodes", jsonArray);
            Object[] params = {objectSync};
            // The reply is handled by onComplete case 14.
            startBackgroundTask(params, 14);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable confirmation: R.string.no is on the positive button and only cancels,
     * while R.string.yes is on the negative button and runs the action for opcode.
     */
    private void prepareTaskDialog(final int opcode, String message) {
        AlertDialog.Builder dialogTask = new AlertDialog.Builder(this);
        dialogTask.setMessage(message).setCancelable(false);
        dialogTask.setPositiveButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        dialogTask.setNegativeButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only opcodes 18 and 19 act; any other value makes the yes button do
                        // nothing.
                        switch (opcode) {
                            case 18:
                                // The dialog closes before the network check, so an offline
                                // warning appears on its own.
                                dialog.cancel();
                                if (!Util.isNetworkAvailable(SettingsActivity.this)) {
                                    warningMessage = getResources().getString(
                                            R.string.not_connected_to_internet);
                                    utilDialog.showDialog(warningMessage,
                                            UtilDialog.ALERT_DIALOG);
                                } else {
                                    JSONObject objectLogout = new JSONObject();
                                    try {
                                        objectLogout
                                                .put("sessionId",
                                                        sharedPreferences
                                                                .getString(
                                                                        "sessionId",
                                                                        ""));
                                        objectLogout
                                                .put("deviceToken",
                                                        sharedPreferences
                                                                .getString(
                                                                        "deviceToken",
                                                                        ""));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    Object[] params = {objectLogout};
                                    // Passes opcode straight through, so the reply reaches
                                    // onComplete case 18.
                                    startBackgroundTask(params, opcode);
                                }
                                break;
                            case 19:
                                if (!Util.isNetworkAvailable(SettingsActivity.this)) {
                                    warningMessage = getResources().getString(
                                            R.string.not_connected_to_internet);
                                    utilDialog.showDialog(warningMessage,
                                            UtilDialog.ALERT_DIALOG);
                                } else {
                                    // Sends a single true parameter; the code 16 reply is handled
                                    // in onComplete, which posts the sync when items exist.
                                    Object[] params = {true};
                                    startBackgroundTask(params,
                                            16);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
        dialogTask.create();
        dialogTask.show();
    }

    /**********************************************************************************************/
    /*********************************** Change Language Logic ************************************/
    /**********************************************************************************************/

    String langCode = "";
    /**
     * A second editor on the same default store as editor1.
     */
    SharedPreferences.Editor editor;
    LanguageAdapter languageAdapter;
    ListView lvLanguage;
    /**
     * Rebuilt by prepareLanguageList; the adapter holds this list, so selection changes appear
     * after notifyDataSetChanged.
     */
    ArrayList<Language> listLanguages = new ArrayList<SettingsActivity.Language>();
    private Locale localeDevice;
    Intent intent = null;
    private String selectedLanguage = "";
    private String selectedLanguageCode = "";
    /**
     * Starts true but is overwritten from the IsFirstTime preference, which setSelectedLanguage
     * sets false.
     */
    boolean isFirstTime = true;
    SharedPreferences preferences;
    String fromWhere;
    boolean isLangSelected;

    /**
     * Reads the saved language with defaults "English" and "en", then builds the list; lvLanguage
     * must already be found, since prepareLanguageList sets its adapter.
     */
    private void initParametersLang() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();

        Log.i(TAG, "isFirstTime: " + isFirstTime);
        // Null when the intent carries no FromWhere extra.
        fromWhere = getIntent().getStringExtra("FromWhere");
        selectedLanguage = preferences.getString("LanguageName", "English");
        selectedLanguageCode = preferences.getString("LanguageCode", "en");
        isFirstTime = preferences.getBoolean("IsFirstTime", true);
        prepareLanguageList();
    }

    /**
     * Applies and saves the chosen language, sets IsFirstTime false so the device locale stops
     * choosing the default, then restarts the activity.
     */
    private void setSelectedLanguage() {
        Util.setAppLanguage(selectedLanguage, this);
        editor.putString("LanguageName", selectedLanguage);
        editor.putString("LanguageCode", selectedLanguageCode);
        editor.putBoolean("IsFirstTime", false);
        editor.commit();
        lvLanguage.setVisibility(View.GONE);
        // The activity finishes and restarts with its own intent so its views reload under the new
        // language.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    private Language getLanguage(int position) {
        return (languageAdapter.getItem(position));
    }

    /**
     * Each array entry is split on ':' into name and code; for example "English:en" gives name
     * English and code en, and an entry without a colon throws ArrayIndexOutOfBoundsException.
     */
    void prepareLanguageList() {

        listLanguages = new ArrayList<SettingsActivity.Language>();
        // The device locale is consulted only while isFirstTime is true.
        localeDevice = getResources().getConfiguration().locale;
        Log.i(TAG, "displayLanguage : "
                + Locale.getDefault().getDisplayLanguage());
        Log.i(TAG, "Language : " + Locale.getDefault().getLanguage());
        Log.i(TAG, "localeDevice : " + localeDevice);

        String[] arrayLanguages = getResources().getStringArray(
                R.array.languages);
        for (String strLang : arrayLanguages) {
            String[] splitLang = strLang.split(":");
            Language language = new Language();
            language.setName(splitLang[0]);
            language.setLanguageCode(splitLang[1]);
            Log.i(TAG, "selectedLanguageCode : " + selectedLanguageCode);
            Log.i(TAG, "selectedLanguage : " + selectedLanguage);
            Log.i(TAG, "strLang : " + strLang);
            // An entry is marked when, on first run, the locale string contains its code (for
            // example "en_US" contains "en") or its code equals the saved one; several can be
            // marked, and the last match sets selectedLanguage.
            if ((isFirstTime && localeDevice.toString()
                    .contains(splitLang[1]))
                    || selectedLanguageCode.equals(splitLang[1])) {
                language.setSelected(true);
                selectedLanguage = language.getName();
                selectedLanguageCode = language.getLanguageCode();
            }
            listLanguages.add(language);
        }
        for (Language language : listLanguages) {
            Log.i(TAG, language.getName() + " : " + language.isSelected());
        }
        Log.i(TAG, "selectedLanguageCode : " + selectedLanguageCode);
        Log.i(TAG, "selectedLanguage : " + selectedLanguage);
        // Applies whichever language ended up selected, even if no entry matched and the loaded
        // defaults remain.
        Util.setAppLanguage(selectedLanguage, this);
        languageAdapter = new LanguageAdapter(this, listLanguages);
        lvLanguage.setAdapter(languageAdapter);
        languageAdapter.notifyDataSetChanged();
    }

    /**
     * Caches the two row views so reused rows skip findViewById.
     */
    class LanguageViewHolder {

        public TextView tvLanguage;
        public Button btnSelect;

        public LanguageViewHolder(View base) {
            tvLanguage = (TextView) base.findViewById(R.id.row_language_tv);
            btnSelect = (Button) base.findViewById(R.id.row_language_btn);
        }
    }

    class LanguageAdapter extends ArrayAdapter<Language> {

        LanguageAdapter(Context context, ArrayList<Language> list) {
            // super.getView fills row_language_tv with the item's toString; getView overwrites it
            // with the name.
            super(context, R.layout.row_language, R.id.row_language_tv, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            // A fresh row has no tag yet; recycled rows keep the holder set the first time.
            LanguageViewHolder holder = (LanguageViewHolder) row.getTag();
            if (holder == null) {
                holder = new LanguageViewHolder(row);
                row.setTag(holder);
            }
            final Language language = getLanguage(position);

            holder.tvLanguage.setText(language.getName());
            // The button background shows the radio state from isSelected.
            holder.btnSelect
                    .setBackgroundResource(language.isSelected() ? R.drawable.radio_btn_selected_1x
                            : R.drawable.radio_btn_unselected_1x);
            // A new listener is attached on each bind so it captures this row's language.
            holder.btnSelect.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selects by name, marking the matching entry and clearing the rest, so with
                    // unique names exactly one stays selected.
                    for (Language languageS : listLanguages) {
                        if (language.getName().equals(languageS.getName())) {
                            languageS.setSelected(true);
                            Log.i(TAG, "Selected language : "
                                    + language.getName());
                            selectedLanguage = language.getName();
                            selectedLanguageCode = language.getLanguageCode();
                        } else {
                            languageS.setSelected(false);
                        }
                    }
                    LanguageAdapter.this.notifyDataSetChanged();
                    // Saves the choice and restarts the activity.
                    setSelectedLanguage();
                }
            });
            return (row);
        }
    }

    /**
     * Plain holder for one language row, defaulting to empty name and code and not selected.
     */
    class Language {

        String name = "";
        String languageCode = "";
        boolean isSelected = false;

        public Language() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLanguageCode() {
            return languageCode;
        }

        public void setLanguageCode(String languageCode) {
            this.languageCode = languageCode;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean isSelected) {
            this.isSelected = isSelected;
        }
    }

    /**
     * The request code that onActivityResult compares against.
     */
    int LANGUAGE_INTENT = 1;


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK for this request code re-runs initViews, which rebinds the views and
        // rebuilds the password dialog.
        if (requestCode == LANGUAGE_INTENT) {
            if (resultCode == Activity.RESULT_OK) {
                initViews();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always opens HistoryActivity, here without CLEAR_TOP, unlike the on-screen back
        // button.
        Intent intent = new Intent(this, HistoryActivity.class);
        startActivity(intent);
        finish();
    }
}
