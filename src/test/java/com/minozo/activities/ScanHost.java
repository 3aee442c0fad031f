package com.minozo.activities;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Environment;

import com.minozo.TestHost;
import com.minozo.database.DBConstants;
import com.minozo.database.DataSource;
import com.minozo.stubs.CameraFrames;
import com.minozo.stubs.GeocoderAnswer;
import com.minozo.utility.Constants;
import com.minozo.vo.Barcode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the scanning tests give the host: storage, permissions, a location, an address, the network, camera frames. */
final class ScanHost {

	static void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The database's path is fixed when the app's classes load, so tests share it: each starts it empty.
		new File(DBConstants.DATABASE_NAME).getParentFile().mkdirs();
		app.deleteDatabase(DBConstants.DATABASE_NAME);
		new File(Environment.getExternalStorageDirectory(), "Mega-App").mkdirs();
		Constants.IS_CONTAINER = false;
		Constants.uniqueId = Constants.scannedPrimaryNumber = "";
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		GeocoderAnswer.place(51.95, 1.33, "GB", "Dock Road, Felixstowe").setPostalCode("IP11 3SY");
		TestHost.network(false);
	}

	/** Starts the scanner; the host then lays out its preview's surface. */
	static ScanActivityNew startScanner(Intent intent) {
		ScanActivityNew scan = Robolectric.buildActivity(ScanActivityNew.class, intent).setup().get();
		CameraFrames.layOutSurfaces(scan.getWindow().getDecorView());
		return scan;
	}

	/** The scanner that the history screen asked for sees a frame of text; its result goes back. */
	static void scan(HistoryActivity history, String text) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(history).getNextStartedActivityForResult();
		ScanActivityNew scan = startScanner(started.intent);
		CameraFrames.show(scan, text);
		shadowOf(history).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
	}

	static HistoryActivity startHistory(Intent intent) throws Exception {
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
		idle(history);
		return history;
	}

	/** Waits for the history screen's background operation and what it posts. */
	static void idle(final HistoryActivity history) throws Exception {
		TestHost.waitFor("the background operation", () -> {
			AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(history, "backgroundTask");
			return task == null || task.getStatus() == AsyncTask.Status.FINISHED;
		});
	}

	static List<Barcode> rows(String selection) {
		DataSource dataSource = new DataSource(RuntimeEnvironment.getApplication());
		dataSource.open();
		List<Barcode> rows = dataSource.getBarcodeResults(selection);
		dataSource.close();
		return rows;
	}
}
