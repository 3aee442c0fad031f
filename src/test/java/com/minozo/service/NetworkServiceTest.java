package com.minozo.service;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.amazonaws.mobileconnectors.s3.transfermanager.Transfer;
import com.minozo.TestHost;
import com.minozo.vo.TransferModel;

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
		String[][] tags = {{"S3_IMAGE_UPLOADED", "S3_image_uploaded"}, {"IMAGE_UPLOADED", "image_uploaded"},
				{"S3_JOB_IMAGE_UPLOADED", "S3_job_image_uploaded"}};
		for (final String[] tag : tags) {
			Uri uri = Uri.fromFile(png(new File(folder.getRoot(), tag[0] + ".png")));
			TransferController.upload(app, uri, tag[0]);
			runStartedServices();
			TestHost.waitFor(tag[1], () -> shadowOf(app).getBroadcastIntents().size() > 0);
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			assertEquals(1, sent.size());
			assertEquals(tag[1], sent.get(0).getAction());
			assertEquals(uri.toString(), sent.get(0).getStringExtra("image_uri"));
			assertTrue(new File(System.getProperty("minozo.s3.dir"), "example-bucket/New_Production/1/" + tag[0] + ".png").isFile());
			shadowOf(app).clearBroadcastIntents();
		}
	}

	/** A transfer that only notes what it is told. */
	static class Noted extends TransferModel {
		String told = "";

		Noted() {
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
		Noted other = new Noted(), model = new Noted();
		NetworkService service = Robolectric.buildIntentService(NetworkService.class).create().get();
		for (String action : new String[] {NetworkService.ACTION_PAUSE, NetworkService.ACTION_RESUME, NetworkService.ACTION_ABORT})
			service.onHandleIntent(new Intent(action).putExtra(NetworkService.NOTIF_ID_EXTRA, model.getId()));
		assertEquals("pause resume abort ", model.told);
		assertEquals("", other.told);
	}
}
