/*
 * Resolves a file extension for one content Uri when constructed, then on upload() copies the
 * Uri's bytes into a cache file and hands that file to the TransferUtility. The upload key is
 * built from the prefix, the stored companyId and the base file name. The cached copy in mFile is
 * kept between calls, so a later upload() reuses it instead of reading the Uri again. The
 * extension and the extensionFromPath flag set in the constructor decide both the temp-file suffix
 * and whether the key ends with that extension. Transfer states reported to the listener are
 * written to mStatus, which getStatus returns.
 */
package com.minozo.vo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.amazonaws.mobileconnectors.s3.transfermanager.PersistableUpload;
import com.amazonaws.mobileconnectors.s3.transfermanager.Transfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.mobileconnectors.s3.transfermanager.exception.PauseException;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.minozo.interfaces.UploadCompleteListener;
import com.minozo.utility.Logger;
import com.minozo.utility.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Uploads one content Uri to the bucket through the TransferUtility; progress and completion
 * arrive through the listener set in transferObserverListener, and completion is announced by a
 * broadcast carrying the original Uri, a failure by the sync status broadcast.
 */
public class UploadModel extends TransferModel {
    private static final String TAG = "UploadModel";
    private static final int NOTIFY_ME_ID = 1337;
    private Uri mUri;
    private TransferUtility transferUtility;
    /**
     * Starts as IN_PROGRESS. pause acts only from IN_PROGRESS and resume only from PAUSED, so the
     * two calls can only alternate.
     */
    private TransferModel.Status mStatus = TransferModel.Status.IN_PROGRESS;
    /**
     * Cache copy of the Uri. It is null until saveTempFile succeeds and is set back to null when a
     * copy fails, so the next upload() attempts the copy again.
     */
    private File mFile;
    /**
     * Extension without a leading dot, taken from the MIME type reported by the ContentResolver
     * or, failing that, from the Uri path.
     */
    private String mExtension;
    private Upload mUpload;
    private PersistableUpload mPersistableUpload;
    private ProgressListener mListener;
    /**
     * Chooses the completion broadcast action in onProgressChanged. It is compared with equals
     * there, so a null tag would throw inside that callback.
     */
    private String uploadTag ;
    Context mContext;

    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;
    boolean extensionFromPath;
    UploadCompleteListener uploadListener;

    /**
     * Constructor.
     *
     * @param context The context of activity.
     * @param uri     The location of the file to be uploaded.
     * @param manager TransferManager to manage the upload.
     */
    public UploadModel(Context context, Uri uri, TransferManager manager,UploadCompleteListener listener, TransferUtility transferUtility, String tag) {
        // getFileName, getId, getContext and getUri, used below, are inherited from TransferModel
        // and work from the uri passed up here.
        super(context, uri, manager);
        mUri = uri;
        mContext = context;
        uploadListener = listener;
        this.transferUtility = transferUtility;
        this.uploadTag = tag;
        // A null result sends the code to the path fallback below. A non-null result means the
        // extension came from the provider's MIME type and is appended to the key.
        mExtension = MimeTypeMap
                .getSingleton()
                .getExtensionFromMimeType(
                        context.getContentResolver().getType(uri));

        //if mExtension is null, try to get from url
        if (mExtension == null) {
            // When extensionFromPath is true, the extension was guessed from the path; it is used
            // only as the temp-file suffix and is not appended to the upload key.
            mExtension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
            extensionFromPath = true;
        }else
            extensionFromPath = false;

        // companyId is read from these preferences on every upload() call rather than here, so a
        // value stored after construction still reaches the key.
        mPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        mEditor = mPreferences.edit();


        mListener = new ProgressListener() {
            @Override
            public void progressChanged(ProgressEvent event) {
            }
        };
    }

    /**
     * Nothing is uploaded until the caller runs the returned Runnable, on whatever thread or
     * executor it chooses.
     */
    public Runnable getUploadRunnable() {
        Log.i("Upload","getUploadRunnable() UploadModel called");

        Logger.addRecordToLog(getContext(), "UploadModel","getUploadRunnable() called");

        return new Runnable() {
            @Override
            public void run() {
                upload();
            }
        };
    }

    @Override
    public void abort() {
        // Acts only once mUpload is set. It marks the model CANCELED, stops the transfer and
        // deletes the cached copy, so a later upload() would have to copy the Uri again.
        if (mUpload != null) {
            mStatus = TransferModel.Status.CANCELED;
            mUpload.abort();
            if (mFile != null) {
                mFile.delete();
            }
        }
    }

    @Override
    public TransferModel.Status getStatus() {
        return mStatus;
    }

    @Override
    public Transfer getTransfer() {
        return mUpload;
    }

    @Override
    public void pause() {
        // A second pause, or a pause after completion or failure, returns without changing
        // anything.
        if (mStatus != TransferModel.Status.IN_PROGRESS) {
            return;
        }
        if (mUpload != null) {
            mStatus = TransferModel.Status.PAUSED;
            try {
                // The returned PersistableUpload is kept so that resume can tell a paused transfer
                // exists. If PauseException is thrown it is only logged, and the status stays
                // PAUSED.
                mPersistableUpload = mUpload.pause();
            } catch (PauseException e) {
                Log.d(TAG, "", e);
            }
        }
    }

    @Override
    public void resume() {
        if (mStatus != TransferModel.Status.PAUSED) {
            return;
        }
        mStatus = TransferModel.Status.IN_PROGRESS;
        // With a persisted upload present, resume only clears it. Otherwise it starts a fresh
        // transfer through upload(), which reuses mFile if the copy already exists.
        if (mPersistableUpload != null) {
            mPersistableUpload = null;
        } else {
            upload();
        }
    }

    /**
     * For example, with prefix "p/", companyId "42", file name "photo" and MIME-derived extension
     * "jpg", the key is "p/42/photo.jpg", and without the extension it is "p/42/photo". Any
     * exception is logged and swallowed, so the caller gets no signal and mStatus is left
     * unchanged.
     */
    public void upload() {

        Log.i("Upload","upload() UploadModel called");
        Log.i("Upload","upload() UploadModel mFile : "+mFile);

        Logger.addRecordToLog(getContext(), "UploadModel","upload() called");

        try {
            // The copy is made only on the first call, or again after a failed copy has reset
            // mFile.
            if (mFile == null) {
                saveTempFile();
            }
            Logger.addRecordToLog(getContext(), "UploadModel","mFile : "+mFile);

            // If the copy failed, nothing is uploaded and no broadcast or status change follows.
            if (mFile != null) {

                Log.i("Upload","upload() UploadModel flag : "+extensionFromPath);

                Logger.addRecordToLog(getContext(), "UploadModel","flag : "+extensionFromPath);

                // A path-derived extension is left off the key. A MIME-derived one is appended
                // after a dot.
                if(extensionFromPath) {

                    Log.i("Upload","upload() UploadModel BUCKET_NAME : example-bucket");
                    Log.i("Upload","upload() UploadModel File : example-bucket");
                    Log.i("Upload","upload() UploadModel FileName : "+super.getFileName());

                    Logger.addRecordToLog(getContext(), "UploadModel","upload image");
                    //without extension
                    TransferObserver observer = transferUtility.upload("example-bucket".toLowerCase(Locale.US), Util.getPrefix(getContext())
                                    + mPreferences.getString("companyId", null) + "/" +
                                    super.getFileName()
                            , mFile);

                    // Callbacks begin only once the listener is attached to the observer returned
                    // by upload.
                    transferObserverListener(observer);
                }else {

                    Log.i("Upload","upload() UploadModel BUCKET_NAME : example-bucket");
                    Log.i("Upload","upload() UploadModel File : example-bucket");
                    Log.i("Upload","upload() UploadModel FileName : "+super.getFileName());

                    Logger.addRecordToLog(getContext(), "UploadModel","upload image");
                    //with extension
                    TransferObserver observer = transferUtility.upload(
                            "example-bucket".toLowerCase(Locale.US), Util.getPrefix(getContext())
                                    + mPreferences.getString("companyId", null) + "/" +
                                    super.getFileName() + "." + mExtension
                            ,
                            mFile);

                    transferObserverListener(observer);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
            Log.i("TEST", "upload() UploadModel  exception : " + e.getMessage());

            Logger.addRecordToLog(mContext, "UploadModel ", "Upload isDone exception : " + e.getMessage());
        }
    }

    /**
     * This function saves the file to the app's cache directory.
     * <p/>
     * The upload requires a File, so we need to make a
     * local copy of a file if the user selected a file from other applications.
     */
    private void saveTempFile() {
        Log.i("Upload","saveTempFile() UploadModel called");

        Logger.addRecordToLog(getContext(), "UploadModel","saveTempFile() called");

        // Copies the Uri into getCacheDir under a name that starts with "s3_demo_file_" plus the
        // id. createTempFile adds a unique middle part, so repeated calls do not collide.
        ContentResolver cr = getContext().getContentResolver();
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = cr.openInputStream(getUri());

            // The suffix is appended as given, with no dot added: "jpg" makes the name end in
            // "jpg", and a null suffix gives ".tmp".
            mFile = File.createTempFile("s3_demo_file_" + getId(), mExtension, getContext().getCacheDir());
            // Passing false truncates the new file before writing.
            out = new FileOutputStream(mFile,false);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream. Each chunk is written with its actual length, so
            // 2500 bytes are written as 1024, 1024 and 452.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "", e);
            // A copy that failed part way is not uploaded.
            if (mFile != null) {
                mFile.delete();
            }
            mFile = null;
        } finally {
            // Both streams are closed in finally, whether the copy succeeded or failed. A failed
            // close is only logged and does not undo mFile.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException exc) {
                    Log.e(TAG, "", exc);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException exc) {
                    Log.e(TAG, "", exc);
                }
            }
        }
    }

    public void transferObserverListener(TransferObserver mObserver){
        mObserver.setTransferListener(new TransferListener() {

            @Override
            public void onError(int id, Exception e) {
                Log.i("Upload","onError() UploadModel called");
                Log.i("Upload","onError() UploadModel  id : "+id);
                Log.i("Upload","onError() UploadModel  Exception : "+e.getMessage());
                Logger.addRecordToLog(getContext(), "UploadModel","onError : "+e.getMessage());
                // The screen that waits for this upload is told that the sync ended.
                syncBroadcast();
            }

            @Override
            public void onProgressChanged(int id, long current, long total) {
                // The multiplication is done in long before dividing and the result is truncated,
                // e.g. 512 of 2048 gives 25 and 2047 of 2048 gives 99. An empty file (a total of 0)
                // counts as all sent.
                int percentage = total > 0 ? (int) ((100 * current)/total) : 100;
                Log.i("Upload","onProgressChanged() bytesCurrent : bytesTotal :" + current+":"+total);
                Log.i("Upload","onProgressChanged() UploadModel :"+percentage);
                // The completion broadcast depends on progress reaching 100, not on the COMPLETED
                // state, which only updates mStatus.
                if (percentage == 100) {

                    Intent intent = new Intent();
                    // "S3_IMAGE_UPLOADED" maps to "S3_image_uploaded" and "IMAGE_UPLOADED" to
                    // "image_uploaded". Any other tag falls through to "S3_job_image_uploaded".
                    if (uploadTag.equals("S3_IMAGE_UPLOADED")) {
                        intent.setAction("S3_image_uploaded");
                        Logger.addRecordToLog(getContext(), "UploadModel","onProgressChanged() UploadModel S3_IMAGE_UPLOADED : broadcast send");
                        Log.i("Upload", "onProgressChanged() UploadModel S3_IMAGE_UPLOADED : broadcast send");
                    } else if (uploadTag.equals("IMAGE_UPLOADED")) {
                        intent.setAction("image_uploaded");
                        Logger.addRecordToLog(getContext(), "UploadModel","onProgressChanged() UploadModel IMAGE_UPLOADED : broadcast send");
                        Log.i("Upload", "onProgressChanged() UploadModel IMAGE_UPLOADED : broadcast send");
                    } else {
                        intent.setAction("S3_job_image_uploaded");
                        Logger.addRecordToLog(getContext(), "UploadModel","onProgressChanged() UploadModel S3_JOB_IMAGE_UPLOADED : broadcast send");
                        Log.i("Upload", "onProgressChanged() UploadModel S3_JOB_IMAGE_UPLOADED : broadcast send");
                    }

                    Logger.addRecordToLog(mContext, "UploadModel ", " ProgressListner() Intent Action " + intent.getAction());
                    Log.i("Upload", "onProgressChanged() UploadModel mUri : " + String.valueOf(mUri));

                    Logger.addRecordToLog(getContext(), "UploadModel","onProgressChanged() UploadModel mUri : "+String.valueOf(mUri));

                    // The extra carries the original content Uri string, not the upload key or the
                    // cache path, so receivers can match the Uri they submitted.
                    intent.putExtra("image_uri", mUri.toString());
                    mContext.sendBroadcast(intent);
                }

            }



            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.i("Upload","onStateChanged() UploadModel called");

                Log.i("Upload","onStateChanged() UploadModel uri : "+String.valueOf(mUri));
                Log.i("Upload","onStateChanged() UploadModel id : "+id);
                Log.i("Upload","onStateChanged() UploadModel state : "+state);

                Logger.addRecordToLog(getContext(), "UploadModel","onStateChanged "+state);
                // Only COMPLETED and FAILED change mStatus. Any other state leaves the previous
                // value in place.
                if (state == TransferState.COMPLETED) {
                    mStatus = TransferModel.Status.COMPLETED;
                } else if (state == TransferState.FAILED) {
                    mStatus = TransferModel.Status.FAILED;
                }
            }
        });
    }

    private void syncBroadcast() {
        // setAction replaces the action given to the constructor, so the intent goes out with
        // "com.minozo.sync.status".
        Intent intent = new Intent("com.minozo.service.broadcast.status");
        intent.setAction("com.minozo.sync.status");
        // The intent carries no extras, so receivers cannot tell which upload ended.
        mContext.sendBroadcast(intent);
    }

}
