/*
 * Exercises the upload path against a bucket kept in a local folder, with objects landing under
 * the directory that the minozo.s3.dir system property names. Each upload tag must produce its own
 * broadcast action carrying the file's Uri. A failed copy must be reported by a sync-status
 * broadcast after the successful upload's action. Pause, resume and abort intents must reach only
 * the transfer model whose id they carry; Noted is the model used for that case, and it records
 * calls instead of transferring.
 */
package com.minozo.service;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.amazonaws.mobileconnectors.s3.transfermanager.Transfer;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.minozo.TestHost;
import com.minozo.vo.TransferModel;
import com.minozo.vo.UploadModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static com.minozo.UploadTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void uploadTagPicksTheBroadcast() throws Exception {
		bucket(folder.newFolder());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("companyId", "1").commit();
		// Pairs of upload tag and the broadcast action it must produce; each pass of the loop
		// checks one pair.
		String[][] tags = {{"S3_IMAGE_UPLOADED", "S3_image_uploaded"}, {"IMAGE_UPLOADED", "image_uploaded"},
				{"S3_JOB_IMAGE_UPLOADED", "S3_job_image_uploaded"}};
		for (final String[] tag : tags) {
			Uri uri = Uri.fromFile(png(new File(folder.getRoot(), tag[0] + ".png")));
			TransferController.upload(app, uri, tag[0]);
			runStartedServices();
			// The wait polls until at least one broadcast exists, and the size check after it then
			// rules out a second one.
			TestHost.waitFor(tag[1], () -> shadowOf(app).getBroadcastIntents().size() > 0);
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			assertEquals(1, sent.size());
			assertEquals(tag[1], sent.get(0).getAction());
			assertEquals(uri.toString(), sent.get(0).getStringExtra("image_uri"));
			// The key is the bucket, New_Production, the companyId set above, then the file name;
			// with companyId 1 and tag IMAGE_UPLOADED the file is
			// example-bucket/New_Production/1/IMAGE_UPLOADED.png.
			assertTrue(new File(System.getProperty("minozo.s3.dir"), "example-bucket/New_Production/1/" + tag[0] + ".png").isFile());
			// Clearing the broadcasts keeps each pass's size and action checks to that pass's own
			// upload.
			shadowOf(app).clearBroadcastIntents();
		}
	}

	@Test
	public void eachUploadKeepsItsOutcomeAndAFailureEndsTheSync() throws Exception {
		bucket(folder.newFolder());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("companyId", "1").commit();
		// an empty folder where failed.png goes makes its copy fail
		assertTrue(new File(System.getProperty("minozo.s3.dir"), "example-bucket/New_Production/1/failed.png").mkdirs());
		// Both models share one TransferUtility built on a client given null.
		TransferUtility s3 = new TransferUtility(new AmazonS3Client(null), app);
		final UploadModel done = new UploadModel(app, Uri.fromFile(png(new File(folder.getRoot(), "done.png"))), null, null, s3, "S3_IMAGE_UPLOADED");
		final UploadModel failed = new UploadModel(app, Uri.fromFile(png(new File(folder.getRoot(), "failed.png"))), null, null, s3, "S3_IMAGE_UPLOADED");
		done.upload();
		failed.upload();
		// The two uploads are not waited on one by one, so the wait checks both final states
		// together rather than an order.
		TestHost.waitFor("both outcomes", () -> done.getStatus() == TransferModel.Status.COMPLETED
				&& failed.getStatus() == TransferModel.Status.FAILED);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Two broadcasts in total: the success action for done.png, then the sync-status action;
		// the failed upload sends no upload action of its own.
		assertEquals(2, sent.size());
		assertEquals("S3_image_uploaded", sent.get(0).getAction());
		assertEquals("com.minozo.sync.status", sent.get(1).getAction());
	}

	/** A transfer that only notes what it is told. */
	static class Noted extends TransferModel {
		/**
		 * Each overridden call appends its name and a space, so one string comparison checks both
		 * the calls and their order.
		 */
		String told = "";

		Noted() {
			// Uri.EMPTY and a null third argument are enough, since this model never transfers
			// anything.
			super(RuntimeEnvironment.getApplication(), Uri.EMPTY, null);
		}

		@Override
		public Status getStatus() {
			return null;
		}

		@Override
		public Transfer getTransfer() {
			return null;
		}

		@Override
		public void abort() {
			told += "abort ";
		}

		@Override
		public void pause() {
			told += "pause ";
		}

		@Override
		public void resume() {
			told += "resume ";
		}
	}

	@Test
	public void pauseResumeAbortReachTheModelOfTheNotificationId() {
		// other is never addressed, so its empty record shows that the intents reach only the
		// model whose id they carry.
		Noted other = new Noted(), model = new Noted();
		NetworkService service = Robolectric.buildIntentService(NetworkService.class).create().get();
		// One intent per action, sent in the order pause, resume, abort, each carrying model's id
		// under NOTIF_ID_EXTRA.
		for (String action : new String[] {NetworkService.ACTION_PAUSE, NetworkService.ACTION_RESUME, NetworkService.ACTION_ABORT})
			service.onHandleIntent(new Intent(action).putExtra(NetworkService.NOTIF_ID_EXTRA, model.getId()));
		assertEquals("pause resume abort ", model.told);
		assertEquals("", other.told);
	}
}
