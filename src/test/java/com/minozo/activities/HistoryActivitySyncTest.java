package com.minozo.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.minozo.R;
import com.minozo.TestHost;
import com.minozo.service.ServiceUpload;
import com.minozo.stubs.BackendStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.minozo.TestHost.clearDatabase;
import static com.minozo.TestHost.network;
import static com.minozo.UploadTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivitySyncTest {

	/**
	 * Every stored link is expected to start with this address, and the matching file to sit at
	 * example-bucket/New_Production/1/ under the temporary bucket.
	 */
	private static final String LINK = "https://s3.amazonaws.com/example-bucket/New_Production/1/";

	@Rule
	public TemporaryFolder bucket = new TemporaryFolder();

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Option menu, Sync, then Yes on dialog 19. */
	private static void sync(HistoryActivity activity) {
		activity.findViewById(R.id.ib_option_menu).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_menu_sync).performClick();
		// On this dialog the negative button is the Yes answer.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void syncWarnsOfflineThenSendsPicturesThenBarcodes() throws Exception {
		bucket(bucket.getRoot());
		BackendStandIn backend = TestHost.backend();
		clearDatabase();
		// ServiceUpload's static running flag is cleared so this sync starts from not-running.
		ServiceUpload.IS_SERVICE_RUNNING = false;
		login();
		// Offline first, so the first sync must stop at the no-internet alert.
		network(false);
		File dir = new File(android.os.Environment.getExternalStorageDirectory(), "Mega-App");
		File scan = png(new File(dir, "scan.png")), job = png(new File(dir, "job.png")), photo = png(new File(dir, "photo.png"));
		// An unsynced container row for task 501 with a scan picture and a job picture, both
		// flagged 1 in their _s3Flag columns, and transId "0".
		insert("scan_results", "barcode_number", "MSKU1234565", "container_number", "MSKU1234565", "unique_id", "U1",
				"_unique", "Q1", "isContainer", 1, "isSynced", 0, "isReported", 0, "_task_id", 501, "transId", "0",
				"_imagePathLocal", scan.getPath(), "_s3Flag", 1, "_job_image", job.getPath(), "_job_image_s3_flag", 1);
		// The photo row shares unique_id U1 and _unique Q1 with the scan row, which ties it to
		// that container.
		insert("image_details", "unique_id", "U1", "_unique", "Q1", "_seal_number", "MSKU1234565", "_image_uid", "P1",
				"_comments", "Photo 1", "_image_uri", photo.getPath());
		ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class).setup();
		final HistoryActivity activity = controller.get();
		TestHost.waitFor("the history", () -> activity.listBarcodeResults != null);
		// Leaving and showing the screen again must not register the receivers twice; the loop
		// below checks each action has exactly one.
		controller.pause().stop().restart().start().resume(); // the screen left and shown again
		for (String action : new String[] {"badgeCounterBroadcast", "com.minozo.service.broadcast.status", "com.minozo.sync.status"})
			assertEquals(action + " heard once", 1, shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(action)).size());

		sync(activity);
		assertEquals(text(R.string.not_connected_to_internet), alert());
		assertNull(shadowOf(activity.getApplication()).peekNextStartedService());

		network(true);
		// Cleared so only this sync's services are counted.
		started.clear();
		sync(activity);
		// runStartedServices runs whatever has been started and always returns true, so each poll
		// runs pending services and the condition rests on the first row being synced.
		TestHost.waitFor("the sync", () -> runStartedServices() && activity.listBarcodeResults.get(0).isSynced());
		assertEquals("each upload once", "[NetworkService, NetworkService, ServiceUpload]", started.toString());
		// the photo, the scan's picture and the job picture are in the bucket and their links stored
		for (String name : new String[] {"photo.png", "scan.png", "job.png"})
			assertTrue(name, new File(bucket.getRoot(), "example-bucket/New_Production/1/" + name).isFile());
		assertEquals(LINK + "photo.png", value("SELECT _image_links FROM image_details"));
		assertEquals(LINK + "scan.png", value("SELECT _imagePathS3 FROM scan_results"));
		assertEquals(LINK + "job.png", value("SELECT _job_image FROM scan_results"));
		assertFalse("the uploaded job picture is deleted", job.exists());
		// then the container went up with its task and links, and its transaction was reported
		List<Map<String, Object>> sent = backend.uploadedBarcodes();
		assertEquals(1, sent.size());
		assertEquals(501L, sent.get(0).get("taskId"));
		assertEquals(LINK + "scan.png", sent.get(0).get("image"));
		assertEquals(LINK + "job.png", sent.get(0).get("jobImage"));
		// Each picture of the container is sent as its link with its comment.
		assertEquals("[{image_url=" + LINK + "photo.png, image_comment=Photo 1}]", sent.get(0).get("barcodeImages").toString());
		// The transaction id sent with the barcode is the only one reported complete.
		assertEquals(Arrays.asList(sent.get(0).get("transaId")), backend.completedTransactions());
		assertEquals("Done", backend.taskStatus(501));
		assertEquals("1", value("SELECT isReported FROM scan_results"));

		// A second sync finds nothing left and says so.
		sync(activity);
		assertEquals(text(R.string.you_dont_have_any_items_to_sync), alert());
	}

	@Test
	public void aSyncBeforeLogoutSendsTheJobNumberAndEndsWhenNothingIsLeft() throws Exception {
		final BackendStandIn backend = TestHost.backend();
		clearDatabase();
		login();
		insert("scan_results", "barcode_number", "MSKU1234565", "container_number", "MSKU1234565", "unique_id", "U1",
				"isContainer", 1, "isSynced", 0, "transId", "0", "_job_number", "JOB-7");
		final HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		ScanHost.idle(activity);
		// startSyncing is called directly, without the menu and confirmation.
		activity.startSyncing();
		TestHost.waitFor("the upload", () -> backend.uploadedBarcodes().size() == 1);
		assertEquals("JOB-7", backend.uploadedBarcodes().get(0).get("jobNumber"));
		ScanHost.idle(activity);

		activity.startSyncing();
		ScanHost.idle(activity);
		// With the row uploaded, a second sync only shows the nothing-to-sync alert.
		assertEquals(text(R.string.you_dont_have_any_items_to_sync), alert());
		// that sync is over: the next screen lists the history and sends nothing again
		final HistoryActivity next = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		TestHost.waitFor("the history", () -> next.listBarcodeResults != null);
		// The new screen sends nothing again: still one upload.
		assertEquals(1, backend.uploadedBarcodes().size());
		// an upload broadcast that names no pictures is taken as one more round, with no work left
		next.sendBroadcast(new Intent("image_uploaded"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void refusedSessionWarnsOfUnsyncedRowsAndLogsOut() throws Exception {
		TestHost.backend();
		clearDatabase();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("sessionId", "ended").commit();
		// First with no rows, giving the suspension message, then with an unsynced seal row,
		// giving the unsynced-items warning.
		for (boolean unsynced : new boolean[] {false, true}) {
			if (unsynced)
				insert("scan_results", "barcode_number", "SEAL1", "unique_id", "U1", "isContainer", 0, "isSynced", 0);
			final String expected = text(unsynced ? R.string.there_are_few_unsynced_items_in_your_history_please_sync_them_by_clicking_sync_button_before_logging_out_else_your_data_will_be_lost_still_want_to_log_out
					: R.string.your_account_has_been_suspended_you_will_be_logged_out_of_the_app);
			HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
			TestHost.waitFor("dialog 18", () -> ShadowAlertDialog.getLatestAlertDialog() != null && expected.equals(alert()));
			// The positive button accepts the logout.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
			assertTrue(activity.isFinishing());
			// Logging out removes the stored session id.
			assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("sessionId"));
			// The refused session is put back for the second round.
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("sessionId", "ended").commit();
		}
	}
}
