/*
 * Runs the barcode upload service against the backend that TestHost.backend() sets up, with
 * scan_results seeded for each test, and checks what the service sends, reports, stores and shows.
 * rows() clears the database and resets the service's static running flag and container counter.
 * It then seeds one unsynced seal and one container that was synced before. upload() starts the
 * service as the history screen does, waits for its progress notification and for the status
 * broadcast, and returns that broadcast. The tests cover a full success, a refused container or
 * container report, and refused singles.
 */
package com.minozo.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.minozo.R;
import com.minozo.TestHost;
import com.minozo.stubs.BackendStandIn;
import com.minozo.utility.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.minozo.TestHost.clearDatabase;
import static com.minozo.UploadTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceUploadTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private BackendStandIn backend;

	@Before
	public void rows() throws Exception {
		backend = TestHost.backend();
		clearDatabase();
		// Both fields are static, so they are reset here to keep one test's run from shaping the
		// next.
		ServiceUpload.IS_SERVICE_RUNNING = false;
		ServiceUpload.containerCounter = 0;
		// a single seal, and a container synced before
		insert("scan_results", "barcode_number", "SEAL2", "unique_id", "U2", "isContainer", 0, "isSynced", 0, "transId", "0");
		// With the two rows the success test adds, the table holds four rows, which is why that
		// test expects a count of 4 synced and reported rows.
		insert("scan_results", "barcode_number", "OLD1", "unique_id", "U0", "isContainer", 1, "isSynced", 1);
	}

	private Notification notification() {
		// The upload service's progress and outcome notifications are read under id 0.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	/** Starts the upload as HistoryActivity does; returns the status broadcast it ends with. */
	private Intent upload() throws Exception {
		Intent start = new Intent(app, ServiceUpload.class).setAction("com.minozo.service.action.upload");
		Robolectric.buildIntentService(ServiceUpload.class, start).create().startCommand(0, 1);
		// Polls every 10 ms for up to 5 seconds until a notification with id 0 exists; the loop
		// ends either way, and the checks after it fail if nothing was posted.
		for (long end = System.currentTimeMillis() + 5000; notification() == null && System.currentTimeMillis() < end;)
			Thread.sleep(10);
		assertEquals(app.getString(R.string.uploading_barcode_details), shadowOf(notification()).getContentText());
		assertTrue("progress shown", shadowOf(notification()).isIndeterminate());
		TestHost.waitFor("the status broadcast", () -> !shadowOf(app).getBroadcastIntents().isEmpty());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the last broadcast is checked, so any sent earlier in the run do not count.
		Intent status = sent.get(sent.size() - 1);
		assertEquals(ServiceUpload.BROADCAST_ACTION, status.getAction());
		return status;
	}

	@Test
	public void sendsContainersThenSinglesThenReportsThem() throws Exception {
		// Signing in gives the service a session; the other two tests run without it and get the
		// session-expired refusal.
		login();
		insert("scan_results", "barcode_number", "MSKU1234565", "container_number", "MSKU1234565", "unique_id", "U1",
				"isContainer", 1, "isSynced", 0, "_task_id", 501, "transId", "0");
		insert("scan_results", "barcode_number", "SEAL1", "container_number", "MSKU1234565", "unique_id", "U1",
				"isContainer", 0, "isSynced", 0, "transId", "0");
		Intent status = upload();
		assertTrue(status.getBooleanExtra(ServiceUpload.STATUS, false));
		assertEquals(app.getString(R.string.barcode_uploaded_successfully), shadowOf(notification()).getContentText());
		List<Map<String, Object>> sent = backend.uploadedBarcodes();
		// Three barcodes go up: the container first, then SEAL1 and SEAL2 in either order, which
		// is why the two seals are gathered into a map.
		assertEquals(3, sent.size());
		assertEquals("MSKU1234565", sent.get(0).get("barcode_number"));
		// The task id comes back as a Long, so the expected value must be 501L for assertEquals to
		// match.
		assertEquals(501L, sent.get(0).get("taskId"));
		Object transaction = sent.get(0).get("transaId");
		// the container's seal joins its transaction, so that was reported only after the seals went up
		Map<Object, Object> seals = new HashMap<Object, Object>();
		for (Map<String, Object> seal : sent.subList(1, 3))
			seals.put(seal.get("barcode_number"), seal.get("transaId"));
		assertEquals(transaction, seals.get("SEAL1"));
		// SEAL2 has no container, so it is not sent under the container's transaction.
		assertNotEquals(transaction, seals.get("SEAL2"));
		// Only the container's transaction is reported as complete, and only once.
		assertEquals(Arrays.asList(transaction), backend.completedTransactions());
		assertEquals("4", value("SELECT count(*) FROM scan_results WHERE isSynced = 1 AND isReported = 1"));
		// SEAL1's row now holds the server's transaction in place of the seeded "0".
		assertEquals(transaction, value("SELECT transId FROM scan_results WHERE barcode_number = 'SEAL1'"));
		// what was sent, session and places, stays out of the log file
		String log = new String(Files.readAllBytes(new File(app.getFilesDir(), Logger.LOG_FILE_NAME).toPath()));
		assertFalse(log.contains(PreferenceManager.getDefaultSharedPreferences(app).getString("sessionId", "")));
	}

	@Test
	public void aRefusedContainerOrReportEndsTheRunWithItsMessage() throws Exception {
		// No login in this test, so the container is refused with the session-expired message, and
		// that first broadcast is the status.
		insert("scan_results", "barcode_number", "MSKU1234565", "container_number", "MSKU1234565", "unique_id", "U1",
				"isContainer", 1, "isSynced", 0, "transId", "0");
		Robolectric.buildIntentService(ServiceUpload.class, new Intent(app, ServiceUpload.class).setAction("com.minozo.service.action.upload"))
				.create().startCommand(0, 1);
		TestHost.waitFor("the status broadcast", () -> !shadowOf(app).getBroadcastIntents().isEmpty());
		Intent status = shadowOf(app).getBroadcastIntents().get(0);
		assertFalse(status.getBooleanExtra(ServiceUpload.STATUS, true));
		assertEquals("Your session has expired. Please login again.", status.getStringExtra(ServiceUpload.SERVER_RESPONSE_MESSAGE));
		assertFalse(ServiceUpload.IS_SERVICE_RUNNING);

		// the report of finished containers, refused
		shadowOf(app).clearBroadcastIntents();
		// The flag is set by hand so the refused report can be seen to clear it again.
		ServiceUpload.IS_SERVICE_RUNNING = true;
		// reportContainers is called directly with one container id, without running any upload
		// steps first.
		Robolectric.buildIntentService(ServiceUpload.class).create().get().reportContainers(new ArrayList<String>(Arrays.asList("1001")));
		TestHost.waitFor("the status broadcast", () -> !shadowOf(app).getBroadcastIntents().isEmpty());
		assertFalse(shadowOf(app).getBroadcastIntents().get(0).getBooleanExtra(ServiceUpload.STATUS, true));
		assertFalse(ServiceUpload.IS_SERVICE_RUNNING);
	}

	@Test
	public void refusedSinglesShowTheErrorNotification() throws Exception {
		// Without a login the seeded seal SEAL2 is refused, so nothing reaches the backend and it
		// stays the only unsynced row.
		Intent status = upload();
		assertFalse(status.getBooleanExtra(ServiceUpload.STATUS, true));
		assertEquals("Your session has expired. Please login again.", status.getStringExtra(ServiceUpload.SERVER_RESPONSE_MESSAGE));
		assertEquals(app.getString(R.string.failed_to_upload_barcode_details_please_try_again), shadowOf(notification()).getContentText());
		assertTrue(backend.uploadedBarcodes().isEmpty());
		assertEquals("1", value("SELECT count(*) FROM scan_results WHERE isSynced = 0"));
	}
}
