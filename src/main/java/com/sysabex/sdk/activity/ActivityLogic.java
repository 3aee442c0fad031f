/*
 * Gives each screen's logic shared helpers: a non-cancelable loading ProgressDialog, the Storage
 * singleton, a Handler, and methods that open further SysabexScreen instances keyed by the
 * "activity_key" extra, each followed by a slide-in animation. Subclasses implement onCreate and
 * may override the hooks that SysabexScreen forwards. The default hooks do nothing, and
 * onBackPressed allows default handling. terminateApp sends the user to the home screen and then
 * kills the app's process.
 */
package com.sysabex.sdk.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;

import com.sysabex.sdk.SysabexScreen;
import com.sysabex.sdk.storage.Storage;
import com.sysabex.sdk.view.value.StringProvider;

import java.util.List;

/**
 * Base for the per-screen behaviour hosted by SysabexScreen. The constants are screen keys
 * sent in the "activity_key" extra.
 */
public abstract class ActivityLogic {

    public static final int START = 1;
    public static final int USER = 2;
    public static final int POST_ISSUE = 3;
    public static final int EDIT_IMAGE = 4;
    public static final int REQUIREMENT = 5;
    public static final int REQUIREMENTS = 6;
    public static final int LOCK = 7;
    public static final int SPLASH_SCREEN = 8;
    public static final int INNER_LOCK = 9;
    public static final int ATTACHMENTS = 10;
    public static final int EDIT_TEXT = 11;
    protected SysabexScreen _activity;
    protected ProgressDialog _progress;
    protected Storage _storage;
    /**
     * Bound to the looper of the thread that constructs the logic.
     */
    protected Handler _handler = new Handler();

    protected ActivityLogic(SysabexScreen activity) {
        _activity = activity;

        // The dialog needs the activity as its context, so each logic builds its own; it is only
        // configured here, not shown.
        _progress = new ProgressDialog(_activity);
        _progress.setCancelable(false);
        _progress.setMessage(StringProvider.loading());

        _storage = Storage.instance();
    }

    /**
     * Opens another SysabexScreen for the given key. slide_in_left pairs with the slide-out in
     * SysabexScreen.finish.
     */
    protected void startActivityForResult(int requestCode, int activityKey) {
        Intent i = new Intent(_activity, SysabexScreen.class);
        i.putExtra("activity_key", activityKey);
        _activity.startActivityForResult(i, requestCode);
        _activity.overridePendingTransition(android.R.anim.slide_in_left, 0);
    }

    /**
     * Intent overloads let callers open any activity while keeping the same entry animation.
     */
    protected void startActivityForResult(Intent intent, int requestCode) {
        _activity.startActivityForResult(intent, requestCode);
        _activity.overridePendingTransition(android.R.anim.slide_in_left, 0);
    }

    protected void startActivity(int activityKey) {
        Intent i = new Intent(_activity, SysabexScreen.class);
        i.putExtra("activity_key", activityKey);
        _activity.startActivity(i);
        _activity.overridePendingTransition(android.R.anim.slide_in_left, 0);
    }

    protected void startActivity(Intent intent) {
        _activity.startActivity(intent);
        _activity.overridePendingTransition(android.R.anim.slide_in_left, 0);
    }

    /**
     * Unchecked cast: a mismatched type fails with ClassCastException where the caller assigns the
     * result.
     */
    @SuppressWarnings("unchecked")
    protected <T> T findViewById(int id) {
        return (T) _activity.findViewById(id);
    }

    protected void terminateApp() {
        try {
            // go to home activity
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            // Launching the home intent first means the user lands on the launcher before the
            // process is killed below.
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _activity.startActivity(startMain);

            // kill application process
            int processId = 0;
            ActivityManager am = (ActivityManager) _activity.getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            for (int i = 0; i < processes.size(); i++) {
                RunningAppProcessInfo info = processes.get(i);

                // The first process whose name matches the package name case-insensitively is
                // chosen. If none matches, processId stays 0 when passed to killProcess.
                if (info.processName.equalsIgnoreCase(_activity.getPackageName())) {
                    processId = info.pid;
                    break;
                }
            }
            _activity.finish();
            Process.killProcess(processId);
        } catch (Exception ex) {
            // Any failure is only logged, and the app keeps running.
            ex.printStackTrace();
        }
    }

    public abstract void onCreate(Bundle savedInstanceState);

    public void destroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onResume() {
    }

    /**
     * Returning true tells SysabexScreen to run its default back handling, which closes the
     * screen.
     */
    public boolean onBackPressed() {
        return true;
    }
}
