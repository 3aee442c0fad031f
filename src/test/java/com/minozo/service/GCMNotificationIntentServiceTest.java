/*
 * Drives the push receiver end to end under Robolectric. A broadcast shaped like a push is sent,
 * the service that the receiver starts is run by hand, and the posted notification is read back by
 * its id. The first test checks the notification, the badge and the history screen's counter, then
 * turns the network on and waits for fetched tasks to replace the pushed count. The second checks
 * that error and deleted-message types post their own text, leave the badge at zero and send
 * nothing to the badge receiver.
 */
package com.minozo.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.minozo.R;
import com.minozo.TestHost;
import com.minozo.activities.HistoryActivity;
import com.minozo.activities.TasksActivity;
import com.minozo.activities.TasksActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GCMNotificationIntentServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Sends a push as the push service does, runs the service that the receiver starts, and returns the notification. */
	private Notification push(String type, int batchCount) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.minozo")
				.putExtra("message_type", type).putExtra("message", "New tasks").putExtra("batchCount", batchCount));
		// Idling the main looper delivers the broadcast to the receiver, which queues the service
		// start that is read next.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMNotificationIntentService.class.getName(), started.getComponent().getClassName());
		// buildIntentService does not run onHandleIntent by itself, so it is called directly on
		// the test thread with the intent the receiver started.
		Robolectric.buildIntentService(GCMNotificationIntentService.class, started).create().get().onHandleIntent(started);
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(GCMNotificationIntentService.NOTIFICATION_ID);
	}

	@Test
	public void aPushNotifiesSetsTheBadgeAndTheHistoryScreenShowsTheCountAndFetchesTasks() throws Exception {
		TestHost.backend();
		TasksActivityTest.signIn(app);
		// With the network off, the history counter and badge are expected to show the pushed
		// batchCount of 5.
		TestHost.network(false);
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		final TextView counter = (TextView) history.findViewById(R.id.history_and_details_task_counter);

		Notification notice = push("gcm", 5);
		assertEquals("New tasks", shadowOf(notice).getContentText());
		assertEquals(TasksActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(5, TasksActivityTest.badge(app));
		assertEquals("5", counter.getText().toString());

		TestHost.network(true);
		// The batchCount of 3 is not what the test expects to see: once the fetch completes,
		// counter and badge both show the server's 2 tasks.
		push("gcm", 3);
		// the fetched tasks: the server holds two Pending ones for this contractor
		TestHost.waitFor("the fetched tasks", () -> counter.getText().toString().equals("2"));
		assertEquals(2, TasksActivityTest.badge(app));
	}

	@Test
	public void sendErrorAndDeletedMessagesPostTheirNoticesAndClearTheBadge() throws Exception {
		String error = shadowOf(push("send_error", 4)).getContentText().toString();
		assertTrue(error, error.startsWith("Send error: "));
		assertEquals(0, TasksActivityTest.badge(app));
		String deleted = shadowOf(push("deleted_messages", 4)).getContentText().toString();
		assertTrue(deleted, deleted.startsWith("Deleted messages on server: "));
		// No broadcast of any kind may carry the badge receiver's action after these two message
		// types.
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			assertFalse(GCMNotificationIntentService.BADGE_RECEIVER.equals(sent.getAction()));
	}
}
