package com.minozo.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.minozo.utility.Logger;
import com.minozo.utility.Util;
import com.minozo.vo.TransferModel;
import com.minozo.vo.UploadModel;

/**
 * This class is responsible to perform AWS upload operation in background.
 */
public class NetworkService extends IntentService {

    /**
     * Marks a missing notification ID, so -1 cannot be used as a real notification ID.
     */
    private static final int DEFAULT_INT = -1;
    public static final String ACTION_PAUSE = "pause";
    public static final String ACTION_RESUME = "resume";
    public static final String ACTION_ABORT = "abort";
    public static final String S3_KEYS_EXTRA = "keys";
    public static final String NOTIF_ID_EXTRA = "notification_id";
        /**
         * This transfer manager takes its credentials from Util. The S3 client behind
         * transferUtility uses the Cognito provider built in onCreate.
         */
        private TransferManager mTransferManager;
    private CognitoCachingCredentialsProvider credentialsProvider;
    private AmazonS3 s3;
    private TransferUtility transferUtility;
    private static final String TAG = "NetworkService";
    private String broadcastTag;
    public NetworkService() {
        super("NetworkService");
    }

    @Override
    public void onCreate() {
        // Runs once per service instance, before any onHandleIntent, so the clients below exist
        // when intents arrive.
        super.onCreate();
        // Credentials provider object.
        mTransferManager = new TransferManager(Util.getCredProvider(this));

        // Initialize the Amazon Cognito credentials provider
        credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                "us-east-1:YOUR_IDENTITY_POOL_ID", // Identity Pool ID
                Regions.US_EAST_1);

        // Create an S3 client
        s3 = new AmazonS3Client(credentialsProvider);

        // Set the region of your S3 bucket
        s3.setRegion(Region.getRegion(Regions.US_EAST_1));

        // Wraps the same s3 client, so uploads through transferUtility use the region set just
        // above.
        transferUtility = new TransferUtility(s3, getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // The transfer manager built in onCreate is released with its service; the next service
        // builds its own.
        mTransferManager.shutdownNow();
        super.onDestroy();
    }


    /**
     * Entry point for handling intent received.
     *
     * @param intent
     */
    @Override
    public void onHandleIntent(Intent intent) {

        Log.i("Upload", "onHandleIntent() NetworkService called");
        Log.i("Upload", "onHandleIntent() NetworkService intent : " + intent);
        Log.i("Upload", "onHandleIntent() NetworkService intent.getAction : " + intent.getAction());
        Logger.addRecordToLog(getApplicationContext(), TAG, "onHandleIntent called");

        if (intent != null && intent.getAction() != null) {
            // Read from each intent before dispatch. Because intents are handled one at a time, an
            // upload gets the tag from its own intent.
            broadcastTag = intent.getStringExtra("BROADCAST_TAG");

            if (intent.getAction().equals(Intent.ACTION_GET_CONTENT)
                    && intent.getStringArrayExtra(S3_KEYS_EXTRA) != null) {

            } else if (intent.getAction().equals(Intent.ACTION_SEND)
                    && intent.getData() != null) {

                Logger.addRecordToLog(getApplicationContext(), TAG, "upload called");

                // ACTION_SEND needs a data URI. That URI is what gets uploaded.
                upload(intent.getData());

            } else if (intent.getIntExtra(NOTIF_ID_EXTRA, DEFAULT_INT) != DEFAULT_INT) {

                // Pause, abort and resume are only considered when a notification ID is present.
                // Any other action carrying an ID does nothing.
                int notifId = intent.getIntExtra(NOTIF_ID_EXTRA, DEFAULT_INT);

                if (intent.getAction().equals(NetworkService.ACTION_PAUSE)) {
                    Log.i("TEST", "onHandleIntent() NetworkService pause method call ");

                    pause(notifId);

                } else if (intent.getAction().equals(NetworkService.ACTION_ABORT)) {
                    Log.i("TEST", "onHandleIntent() NetworkService abort method call ");

                    abort(notifId);

                } else if (intent.getAction().equals(NetworkService.ACTION_RESUME)) {
                    Log.i("TEST", "onHandleIntent() NetworkService resume method call ");

                    resume(notifId);
                }
            }
        }
    }


    /**
     * Given a Notification ID, retrieves an aborts the corresponding in-progress upload
     *
     * @param notifId ID of notification that corresponds to the upload to abort.
     */
    private void abort(int notifId) {
        // The notification ID is the key that links a notification's controls to its transfer
        // model.
        TransferModel model = TransferModel.getTransferModel(notifId);
        model.abort();
    }

    /**
     * Given a Notification ID, retrieves an pauses the corresponding in-progress upload
     *
     * @param notifId ID of notification that corresponds to the upload to pause.
     */
    private void pause(int notifId) {
        TransferModel model = TransferModel.getTransferModel(notifId);
        model.pause();
    }

    /**
     * Given a Notification ID, retrieves an resumes the corresponding in-progress upload
     *
     * @param notifId ID of notification that corresponds to the upload to resume.
     */
    private void resume(int notifId) {
        TransferModel model = TransferModel.getTransferModel(notifId);
        model.resume();
    }


    /**
     * Encapsulate uri associated with upload as a Model object, and run the
     * upload on the service's worker thread.
     *
     * @param uri
     */

    private void upload(Uri uri) {

        // The upload runnable runs synchronously on this worker thread. Later intents, including
        // pause, resume and abort, are handled only after it returns.
        Log.i("Upload", "upload() NetworkService called");
        Log.i("Upload", "upload() NetworkService uri : " + uri);
        Logger.addRecordToLog(getApplicationContext(), TAG, "upload() called");

        Log.i(TAG, "IMG_URI : " + uri.toString());
        // Creates a model containing all the metadata required for upload.
        UploadModel model = new UploadModel(this,
                uri,
                mTransferManager,
                TransferController.getListener(),
                transferUtility, broadcastTag);

        // Sends the image to S3; run() executes on the current thread.
        new Thread(model.getUploadRunnable()).run();
    }
}
