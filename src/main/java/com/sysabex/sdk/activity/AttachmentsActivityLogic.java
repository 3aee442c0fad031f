/*
 * Shows image attachments as a horizontally paged list, opened at the path passed in the intent,
 * and reports back to the caller through the activity result. The paths come from
 * AttachmentHelper, sorted with its comparator and filtered to images. The list control's current
 * page index picks the path used for edit, delete and the result. With the "can_save_delete"
 * extra, the header gains a save button and back asks for confirmation, where the negative answer
 * deletes the current image. Returning from the image editor closes this screen and reports the
 * current path as not deleted.
 */
package com.sysabex.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sysabex.sdk.SysabexScreen;
import com.sysabex.sdk.tools.AttachmentHelper;
import com.sysabex.sdk.tools.DeviceSize;
import com.sysabex.sdk.tools.ImageFileHelper;
import com.sysabex.sdk.view.AttachmentsListControl;
import com.sysabex.sdk.view.HeaderControl;
import com.sysabex.sdk.view.MessageDialogUtils;
import com.sysabex.sdk.view.adapters.AttachmentAdapter;
import com.sysabex.sdk.view.value.StringProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AttachmentsActivityLogic extends ActivityLogic {

    private AttachmentsListControl _attachmentList;
    private List<String> _pathes;
    private String _filePath;
    private AttachmentAdapter _adapter;

    protected AttachmentsActivityLogic(SysabexScreen activity) {
        super(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Portrait is locked so that a page stays one screen width wide, which the scroll
        // arithmetic in setAttachments relies on.
        _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        _filePath = _activity.getIntent().getStringExtra("com.sysabex.lib.path_key");

        _attachmentList = new AttachmentsListControl(_activity, _editListener, _deleteListener);

        _activity.setContentView(_attachmentList);

        boolean canSaveDelete = _activity.getIntent().getBooleanExtra("can_save_delete", false);
        if (canSaveDelete) {

            _attachmentList.getHeaderControl().setAlternativeLogoByButton(_saveListener, StringProvider.save());

            Button alternativeBackBtn = (Button) findViewById(HeaderControl.BACK_BUTTON_ID);
            // Giving the header back button a new id means SysabexScreen.setBackButtonListener,
            // which runs after this onCreate, finds nothing under BACK_BUTTON_ID and cannot
            // replace _backListener with a plain finish.
            alternativeBackBtn.setId(44);
            alternativeBackBtn.setOnClickListener(_backListener);
        }

        setAttachments();
    }

    /**
     * Deletes the attachment on screen, reports it as deleted and closes the screen. When the index
     * is out of range nothing is deleted, and the screen closes without setting a result here.
     */
    private final Runnable _deleteCurrent = new Runnable() {
        @Override
        public void run() {
            int currentIndex = _attachmentList.getCurrentIndex();
            if (currentIndex >= 0 && currentIndex < _pathes.size()) {
                String currentPath = _pathes.get(currentIndex);
                AttachmentHelper.getInstance(_activity).deleteAttachment(currentPath);

                Intent intent = new Intent();
                intent.putExtra("com.sysabex.lib.path_key", currentPath);
                intent.putExtra("com.sysabex.lib.is_deleted_key", true);
                _activity.setResult(Activity.RESULT_OK, intent);
            }

            _activity.finish();
        }
    };

    View.OnClickListener _deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Confirming runs _deleteCurrent; cancelling only closes the dialog.
            MessageDialogUtils.showAlertDialog(_activity, "", StringProvider.deleteAttachmentConfirmation(),
                    _deleteCurrent, new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
        }
    };

    View.OnClickListener _backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Confirming returns an OK result with no extras. Declining runs _deleteCurrent, so
            // leaving the screen this way deletes the image on screen.
            MessageDialogUtils.showAlertDialog(_activity, "", StringProvider.backAttachmentConfirmation(),
                    new Runnable() {
                        @Override
                        public void run() {
                            _activity.setResult(Activity.RESULT_OK, new Intent());
                            _activity.finish();
                        }
                    }, _deleteCurrent);
        }
    };

    View.OnClickListener _saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Save gives the same empty OK result as confirming back.
            _activity.setResult(Activity.RESULT_OK, new Intent());
            _activity.finish();
        }
    };

    View.OnClickListener _editListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int currentIndex = _attachmentList.getCurrentIndex();
            String currentPath = _pathes.get(currentIndex);

            Intent intent = new Intent(_activity, SysabexScreen.class);
            intent.putExtra("com.sysabex.lib.path_key", currentPath);
            intent.putExtra("activity_key", EDIT_IMAGE);
            // The request code is not checked in onActivityResult, which handles any returning
            // result the same way.
            startActivityForResult(intent, 10);
        }
    };

    private void setAttachments() {
        _pathes = new ArrayList<String>(AttachmentHelper.getInstance(_activity).getFilePathes());
        Collections.sort(_pathes, AttachmentHelper.getPathComparator());

        // Iterating backwards keeps each removal from shifting the indices still to be visited.
        for (int i = _pathes.size() - 1; i >= 0; i--) {
            String path = _pathes.get(i);
            if (!ImageFileHelper.isImage(path)) {
                _pathes.remove(i);
            }
        }

        _adapter = new AttachmentAdapter(_activity, _pathes, null);
        _attachmentList.setAttachmentAdapter(_adapter);
        _adapter.notifyDataSetChanged();

        // Sizing waits for the control's refresh. For example, 3 images on a 1080-pixel-wide
        // screen give a width of 3240, and a start path at index 2 scrolls to 2160.
        _attachmentList.refreshView(new Runnable() {
            @Override
            public void run() {
                Point size = DeviceSize.get(_activity);
                _attachmentList.setWidth(size.x * _pathes.size());

                int index = _pathes.indexOf(_filePath);
                _attachmentList.scrollTo(size.x * index);
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        boolean canSaveDelete = _activity.getIntent().getBooleanExtra("can_save_delete", false);

        boolean superResult = false;

        // With save/delete enabled, back only opens the confirmation and returns false so the host
        // does not finish; the dialog's buttons decide.
        if (canSaveDelete) {
            _backListener.onClick(null);
        } else {
            superResult = super.onBackPressed();
        }

        return superResult;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning result, whatever its code, finishes this screen and reports the current
        // page's path as kept.
        int currentIndex = _attachmentList.getCurrentIndex();
        String currentPath = _pathes.get(currentIndex);

        Intent intent = new Intent();
        intent.putExtra("com.sysabex.lib.path_key", currentPath);
        intent.putExtra("com.sysabex.lib.is_deleted_key", false);
        _activity.setResult(Activity.RESULT_OK, intent);

        _activity.finish();
    }
}
