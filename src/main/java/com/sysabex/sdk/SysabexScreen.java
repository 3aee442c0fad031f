/*
 * Hosts every SDK screen in one Activity class. When the launching intent carries the build-update
 * extra, it shows only an empty layout and a cache prompt, records the current build through
 * CacheCleanManager, and closes. Otherwise it gets a per-screen ActivityLogic from
 * ActivityLogicFactory and forwards lifecycle, result and back events to it. The static fields
 * expose the most recently created logic and the most recently resumed activity, so they change as
 * screens are created and resumed. finish() tears down the logic before closing with a slide-out
 * animation.
 */
package com.sysabex.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sysabex.sdk.activity.ActivityLogic;
import com.sysabex.sdk.activity.ActivityLogicFactory;
import com.sysabex.sdk.storage.Storage;
import com.sysabex.sdk.utility.CacheCleanManager;
import com.sysabex.sdk.view.HeaderControl;
import com.sysabex.sdk.view.value.StringProvider;

public final class SysabexScreen extends Activity {

    /**
     * Process-wide flag that is set and read only through the static accessors below; nothing in
     * this class acts on it.
     */
    private static boolean _isWaitingForScreenshot;

    /**
     * Stays null in build-update mode, so every override checks it before delegating.
     */
    private ActivityLogic _logic;

    // ********************************************************************* //
    // Private static section.
    // ********************************************************************* //

    private static ActivityLogic _currentLogic;
    private static Activity _currentActivity;

    static public ActivityLogic getLogic() {
        return _currentLogic;
    }

    public static Activity getCurrentActivity() {
        return _currentActivity;
    }

    public static boolean getIsWaitingForScreenshot() {
        return _isWaitingForScreenshot;
    }

    public static void setIsWaitingForScreenshot(boolean isWaitingForScreenshot) {
        _isWaitingForScreenshot = isWaitingForScreenshot;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content view is set, so it comes ahead of
        // super.onCreate and every setContentView call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        if (extras != null && extras.containsKey("SYSABEX_BUILD_UPDATE")) {
            LinearLayout linearLayout = new LinearLayout(this);
            // A full-size transparent layout gives the cache dialog an empty backdrop instead of
            // screen content.
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            linearLayout.setBackgroundColor(Color.TRANSPARENT);
            setContentView(linearLayout);

            if (CacheCleanManager.hasCache()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                alertDialog.setTitle(StringProvider.cleanCacheTitle());
                alertDialog.setMessage(StringProvider.cleanCache());

                alertDialog.setPositiveButton(StringProvider.yes(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CacheCleanManager.clearCache();
                        // Both choices record the current revision's build before closing, so
                        // "yes" and "no" differ only in the clearCache call.
                        CacheCleanManager.updateBuild(Storage.instance().getRevision().getBuild());
                        dialog.dismiss();
                        finish();
                    }
                });

                alertDialog.setNegativeButton(StringProvider.no(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CacheCleanManager.updateBuild(Storage.instance().getRevision().getBuild());
                        dialog.dismiss();
                        finish();
                    }
                });

                // Not cancelable, so back or an outside touch cannot close the prompt without the
                // build being recorded by one of the two buttons.
                alertDialog.setCancelable(false);

                alertDialog.show();
            } else {
                // With no cache, the build is recorded and the screen closes without showing
                // anything.
                CacheCleanManager.updateBuild(Storage.instance().getRevision().getBuild());
                finish();
            }
        } else {
            _logic = ActivityLogicFactory.getLogic(this);
            // Published statically before the logic's onCreate runs, so getLogic already returns
            // it during the logic's setup.
            _currentLogic = _logic;
            _logic.onCreate(savedInstanceState);

            // Runs after the logic's onCreate so that its content view, including any header back
            // button, already exists. If the logic set no view with that id, nothing is wired.
            setBackButtonListener();
        }
    }

    private void setBackButtonListener() {
        Button backBtn = (Button) findViewById(HeaderControl.BACK_BUTTON_ID);
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    public void finish() {
        // destroy runs on every finish path, including the header back button and finishes started
        // by the logic itself.
        if (_logic != null) {
            _logic.destroy();
        }

        super.finish();
        // No enter animation and a slide-out to the right, which pairs with the slide_in_left used
        // when ActivityLogic opens screens.
        overridePendingTransition(0, android.R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the logic, and super is not called. In build-update mode they are
        // dropped.
        if (_logic != null) {
            _logic.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Updated on each resume so it tracks the foreground SysabexScreen. It is not cleared on
        // pause or finish.
        _currentActivity = this;

        if (_logic != null) {
            _logic.onResume();
        }
    }

    @Override
    public void onBackPressed() {
        // The logic returns true to let the default handling finish the screen, or false when it
        // has handled back itself. With no logic, the default always runs.
        if (_logic == null || _logic.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
