/*
 * Tests the parallel image upload to a bucket kept in a temporary folder for company 1. A transfer
 * that fails is tried again until its file lands, and a Uri that cannot be read leaves its name
 * out of the bucket. upload() runs the upload as the history screen does and waits for the
 * image_uploaded broadcast that ends it.
 */
package com.minozo.vo;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.minozo.TestHost;
import com.minozo.utility.Logger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.minozo.UploadTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadParalalFilesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private File bucket;

	@Before
	public void company1() throws Exception {
		bucket = folder.newFolder();
		bucket(bucket);
		// companyId 1 is the path segment under New_Production where every file of these tests
		// lands.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("companyId", "1").commit();
	}

	/** Uploads the Uris as the history screen does, and waits for the broadcast that ends it. */
	private void upload(Uri... uris) throws Exception {
		// The tag IMAGE_UPLOADED is what leads to the image_uploaded action that the wait looks
		// for.
		new UploadParalalFiles(app, new ArrayList<Uri>(Arrays.asList(uris)), new TransferUtility(new AmazonS3Client(null), app),
				"IMAGE_UPLOADED").upload();
		TestHost.waitFor("image_uploaded", () -> !shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void failedTransferIsTriedAgain() throws Exception {
		Uri a = Uri.fromFile(png(new File(folder.getRoot(), "a.png"))), b = Uri.fromFile(png(new File(folder.getRoot(), "b.png")));
		// an empty folder where a.png goes fails the first copy, which then removes it
		File blocked = new File(bucket, "example-bucket/New_Production/1/a.png");
		assertTrue(blocked.mkdirs());

		upload(a, b);
		Intent done = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("image_uploaded", done.getAction());
		// One broadcast lists every Uri in the order given, including the one whose first transfer
		// failed.
		assertEquals(Arrays.asList(a.toString(), b.toString()), done.getStringArrayListExtra("image_uri"));
		// a.png is now a file where the blocking folder was, so the retry wrote it.
		assertTrue(blocked.isFile());
		assertTrue(new File(bucket, "example-bucket/New_Production/1/b.png").isFile());
		List<String> log = Files.readAllLines(new File(app.getFilesDir(), Logger.LOG_FILE_NAME).toPath());
		assertTrue("a transfer failed first", log.toString().contains("onStateChanged() FAILED"));
	}

	@Test
	public void aUriThatCannotBeReadIsNotUploadedWithTheFileBeforeIt() throws Exception {
		// gone.png is never created, so its Uri cannot be read, while a.png before it still
		// uploads.
		upload(Uri.fromFile(png(new File(folder.getRoot(), "a.png"))), Uri.fromFile(new File(folder.getRoot(), "gone.png")));
		assertTrue(new File(bucket, "example-bucket/New_Production/1/a.png").isFile());
		assertFalse(new File(bucket, "example-bucket/New_Production/1/gone.png").exists());
	}
}
