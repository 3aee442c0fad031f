/*
 * Builds a database file by hand in an older layout and checks that opening DataSource upgrades
 * it, and that a background operation failing on a malformed table shows an error dialog rather
 * than a result.
 */
package com.minozo.database;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.minozo.TestHost;
import com.minozo.activities.ForgotPasswordActivity;
import com.minozo.asynctask.BackgroundTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void dropIt() {
		// The hand-built file is deleted after each test so it cannot reach the next one.
		app.deleteDatabase(DBConstants.DATABASE_NAME);
	}

	/** A database as an older version left it: a scan table of a few columns, and no task table. */
	private static SQLiteDatabase older(int version) {
		// Tests rely on DataSource opening the file at this same path.
		File file = new File(DBConstants.DATABASE_NAME);
		file.getParentFile().mkdirs();
		// Deleting any earlier file first means only the tables created below exist.
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE scan_results (id INTEGER PRIMARY KEY AUTOINCREMENT, barcode_number VARCHAR, isSynced INTEGER)");
		db.execSQL("INSERT INTO scan_results (barcode_number, isSynced) VALUES ('SEAL1', 0)");
		// The stored version is what the open code compares against to choose its upgrade steps.
		db.setVersion(version);
		return db;
	}

	@Test
	public void aVersion2DatabaseGoesThroughEveryLaterStep() {
		older(2).close();
		DataSource ds = new DataSource(app);
		ds.open();
		// The version-2 file is raised to 4 on open.
		assertEquals(4, ds.database.getVersion());
		// rawQuery fails on a missing column, so preparing and closing these queries proves the
		// upgrade added every column.
		ds.database.rawQuery("SELECT _imagePathLocal, _imagePathS3, _s3Flag, _task_id, _job_number, _job_image, _job_image_s3_flag FROM scan_results", null).close();
		ds.database.rawQuery("SELECT _job_number, _taskStatusFlag FROM task_details", null).close();
		ds.close();
	}

	@Test
	public void aDatabaseFaultShowsItsErrorInsteadOfAResult() throws Exception {
		// the version is current, so the scan table keeps too few columns for the history to read
		older(DBConstants.DATABASE_VERSION).close();
		ForgotPasswordActivity screen = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
		// The screen owns the task, so any dialog it shows appears on this screen.
		final BackgroundTask task = new BackgroundTask(app, screen, 16);
		task.execute(false);
		TestHost.waitFor("the operation", () -> task.getStatus() == AsyncTask.Status.FINISHED);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog is not the progress dialog but an alert, and it is still showing.
		assertFalse(shown instanceof ProgressDialog);
		assertTrue(shown.isShowing());
	}
}
