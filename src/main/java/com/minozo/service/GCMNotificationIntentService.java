/*
 * Handles an incoming GCM delivery on the IntentService worker thread, using the message type read
 * from the intent to decide what to show. Send-error and deleted-messages events post a
 * notification with a badge count of 0. A regular message posts its "message" extra and broadcasts
 * its "batchCount" under the badgeCounterBroadcast action. Every notification goes through
 * sendNotification, which sets the launcher badge and makes a tap open the tasks screen.
 * completeWakefulIntent runs after whichever branch ran, or none, to release the wake lock.
 */
package com.minozo.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valrino.mb_badgelibrary.ShortcutBadger;
import com.minozo.R;
import com.minozo.activities.HistoryActivity;
import com.minozo.activities.TasksActivity;
import com.minozo.asynctask.BackgroundTask;
import com.minozo.receivers.GcmBroadcastReceiver;

/**
 * This class receives GCM message and show notification to the user
 */
public class GCMNotificationIntentService extends IntentService {

    /**
     * Every call to notify uses this one ID, so each new notification replaces the previous one
     * instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String TAG = "GCMNotificationIntentService";
    public static final String BADGE_RECEIVER = "badgeCounterBroadcast";
    NotificationCompat.Builder builder;
    private BackgroundTask backgroundTask;
    private NotificationManager mNotificationManager;

    /**
     * Constructor
     */
    public GCMNotificationIntentService() {
        // The IntentService uses this name to label the worker thread on which onHandleIntent
        // runs.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        Log.d(TAG, "Extras : " + extras.toString());

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // This type picks the branch below; a type matching none of the three constants posts and
        // broadcasts nothing.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle

            /**
             *  Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Error and deleted events carry no batch count, so 0 is passed as the badge
                // count.
                sendNotification("Send error: " + extras.toString(), 0);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString(), 0);
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                 /*Post notification of received message.*/
                sendNotification(""+extras.get("message"), extras.getInt("batchCount"));

                // The same batchCount goes out as a broadcast so a registered receiver can update
                // an in-app counter; getInt yields 0 when the extra is missing or is not an int.
                Intent i = new Intent();
                i.setAction(BADGE_RECEIVER);
                i.putExtra("badgeCounter", extras.getInt("batchCount"));
                sendBroadcast(i);

                Log.i(TAG, "Received: " + extras.toString());

                Log.i(TAG, "batchCount : " + extras.get("batchCount"));

            }

        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    /**
     * Sets the launcher badge to batchCount, then posts a notification that clears itself on tap.
     * The tap opens TasksActivity on top of the parent chain declared for HistoryActivity.
     */
    private void sendNotification(String msg, int batchCount) {

        Log.d(TAG, "Preparing to send notification...: " + msg);

        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent resultIntent = new Intent(this, TasksActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(HistoryActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        ShortcutBadger.with(getApplicationContext()).count(batchCount);

        // With request code 1 and FLAG_UPDATE_CURRENT, each call reuses the same PendingIntent and
        // refreshes its extras rather than adding a new one.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.mega_logo)
                        .setContentTitle("Mega App")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg)
                        .setAutoCancel(true);

        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        Log.d(TAG, "Notification sent successfully.");
    }

}
