/*
 * Exercises the barcode scanner with camera preview frames fed in by CameraFrames. A frame that
 * decodes finishes the scanner, releases the camera and returns the number; whether it comes back
 * as the primary number or the barcode number depends on the static Constants.IS_CONTAINER.
 * Pausing the scanner gives the camera back, and resuming it scans again. Trouble scanning and
 * back each leave without a result, and the history screen's replies to them are checked by
 * passing the scanner's result back by hand.
 */
package com.minozo.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;

import com.minozo.R;
import com.minozo.stubs.CameraFrames;
import com.minozo.stubs.GeocoderAnswer;
import com.minozo.utility.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderAnswer.class)
public class ScanActivityNewTest {

	@Before
	public void setUp() {
		// Constants and the database are static or shared between tests, so each test starts from
		// the same storage, permissions, geocoder answer and offline network.
		ScanHost.setUp();
	}

	private static Intent scanner(boolean tasksScreen) {
		// The TasksScreen flag decides where back leads, as the end of the last test shows.
		return new Intent(RuntimeEnvironment.getApplication(), ScanActivityNew.class)
				.putExtra("SCAN_MODES", new int[]{8, 128, 13, 25, 64, 39}).putExtra("TasksScreen", tasksScreen);
	}

	@Test
	public void aFrameWithABarcodeReturnsItsNumberByModeAndAJpegOfTheFrame() throws Exception {
		// In container mode the number is returned as PrimaryNumber, and BarcodeNumber is set to
		// "N/A".
		Constants.IS_CONTAINER = true;
		ScanActivityNew scan = ScanHost.startScanner(scanner(false));
		Camera camera = CameraFrames.camera(scan);
		shadowOf(camera).invokePreviewCallback(CameraFrames.frame(null));
		assertFalse("a frame without a barcode is passed over", scan.isFinishing());
		shadowOf(camera).invokePreviewCallback(CameraFrames.frame("MSKU1234565"));
		assertTrue(scan.isFinishing());
		// Finishing after a decode must also release the camera.
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		assertEquals("MSKU1234565", shadowOf(scan).getResultIntent().getStringExtra("PrimaryNumber"));
		assertEquals("N/A", shadowOf(scan).getResultIntent().getStringExtra("BarcodeNumber"));
		assertEquals("MSKU1234565", Constants.scannedPrimaryNumber);
		File picture = new File(Environment.getExternalStorageDirectory(), "Mega-App/" + Constants.FILE_NAME);
		byte[] start = new byte[2];
		try (RandomAccessFile in = new RandomAccessFile(picture, "r")) {
			in.readFully(start);
		}
		// The first byte is the low byte, so 0xd8ff means the file starts with 0xff then 0xd8, the
		// JPEG start-of-image marker.
		assertEquals(0xd8ff, (start[0] & 0xff) | (start[1] & 0xff) << 8);
		assertEquals(640, BitmapFactory.decodeFile(picture.getPath()).getWidth());

		// Without container mode the same kind of frame is returned as BarcodeNumber only.
		Constants.IS_CONTAINER = false;
		scan = ScanHost.startScanner(scanner(false));
		shadowOf(CameraFrames.camera(scan)).invokePreviewCallback(CameraFrames.frame("SEAL0001"));
		assertEquals("SEAL0001", shadowOf(scan).getResultIntent().getStringExtra("BarcodeNumber"));
		assertNull(shadowOf(scan).getResultIntent().getStringExtra("PrimaryNumber"));
		assertEquals("SEAL0001", Constants.scannedBarcodeNumber);
	}

	@Test
	public void theCameraIsGivenBackWhileTheScannerIsAwayAndScansWhenItReturns() throws Exception {
		Constants.IS_CONTAINER = true;
		ActivityController<ScanActivityNew> controller = Robolectric.buildActivity(ScanActivityNew.class, scanner(false)).setup();
		Camera camera = CameraFrames.camera(controller.get());
		// Pausing alone, with no finish, must release the camera.
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
		controller.resume();
		// The resumed scanner's preview surface has to be laid out again before frames reach it.
		CameraFrames.layOutSurfaces(controller.get().getWindow().getDecorView());
		// The camera is looked up again after resume; the one now in use must not be released.
		assertFalse(shadowOf(CameraFrames.camera(controller.get())).isReleased());
		assertTrue(CameraFrames.show(controller.get(), "MSKU1234565"));
		assertEquals("MSKU1234565", shadowOf(controller.get()).getResultIntent().getStringExtra("PrimaryNumber"));
	}

	@Test
	public void troubleScanningAndBackLeaveTheScannerWithNoResult() throws Exception {
		HistoryActivity history = ScanHost.startHistory(null);
		history.findViewById(R.id.history_and_details_image_button_scan).performClick();
		// The scan button starts the scanner for a result; that intent is used to build the
		// scanner.
		ShadowActivity.IntentForResult started = shadowOf(history).getNextStartedActivityForResult();
		ScanActivityNew scan = ScanHost.startScanner(started.intent);
		Camera camera = CameraFrames.camera(scan);
		scan.findViewById(R.id.scan_btn_trouble_scanning).performClick();
		assertTrue(scan.isFinishing());
		assertTrue(shadowOf(camera).isReleased());
		// The scanner gives this result code on trouble scanning, and history answers it with the
		// alert checked below.
		assertEquals(-100, shadowOf(scan).getResultCode());
		// Results are not carried from the scanner to history automatically, so they are passed
		// back by hand.
		shadowOf(history).receiveResult(started.intent, -100, null);
		assertEquals(history.getString(R.string.please_take_a_photo_of_the_barcode_and_enter_its_code_in_the_text_box),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		history.findViewById(R.id.history_and_details_image_button_scan).performClick();
		started = shadowOf(history).getNextStartedActivityForResult();
		scan = ScanHost.startScanner(started.intent);
		scan.onBackPressed();
		assertTrue(scan.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
		shadowOf(history).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		// A cancelled scan leaves the barcode details hidden.
		assertEquals(View.GONE, history.findViewById(R.id.history_and_details_scrollview_barcdoe_details).getVisibility());

		// When started from the tasks screen, back opens TasksActivity and still releases the
		// camera.
		scan = ScanHost.startScanner(scanner(true));
		camera = CameraFrames.camera(scan);
		scan.onBackPressed();
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(TasksActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
	}
}
