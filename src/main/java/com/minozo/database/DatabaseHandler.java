/*
 * Opens the SQLite file named in DBConstants at version 4 and keeps its three tables in shape:
 * scan results, image details and tasks. A fresh database runs onCreate, whose statements already
 * hold every column. An older one runs onUpgrade, which adds the columns each later version
 * brought and then calls onCreate to make any table still missing. Every CREATE uses IF NOT
 * EXISTS, so running onCreate again over existing tables changes nothing.
 */
package com.minozo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHandler extends SQLiteOpenHelper {

	private static final String TAG = "DatabaseHandler";

	/**
	 * Holds every column the ALTER statements below add, so a fresh database needs no upgrade
	 * step. A column added here for a new version also needs a matching ALTER in onUpgrade, or
	 * older files will lack it.
	 */
	String createScanResultsTable = "CREATE TABLE IF NOT EXISTS" + " "+ DBConstants.TABLE_SCAN_RESULTS + "("
			+ DBConstants.ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"

			+ DBConstants.BARCODE_IMAGE + " BLOB,"
			+ DBConstants.LATITUDE + " VARCHAR,"
			+ DBConstants.LONGITUDE + " VARCHAR,"
			+ DBConstants.BARCODE_NUMBER + " VARCHAR,"
			+ DBConstants.BARCODE_TYPE + " VARCHAR,"
			+ DBConstants.REPLACEMENT_SEAL_NUMBER + " VARCHAR,"

			+ DBConstants.IS_ONLINE + " INTEGER,"
			+ DBConstants.DATE + " VARCHAR,"
			+ DBConstants.MAC_ADDRESS + " VARCHAR,"
			+ DBConstants.ADDRESS + " VARCHAR,"
			+ DBConstants.REMARKS + " VARCHAR,"
			+ DBConstants.CONTAINER_NUMBER + " VARCHAR,"
			+ DBConstants.UNIQUE_ID + " VARCHAR,"

			+ DBConstants.IS_CONTAINER + " INTEGER,"
			+ DBConstants.IS_SYNCED + " INTEGER," + DBConstants.IS_REPORTED
			+ " INTEGER," + DBConstants.COUNTRY_NAME + " VARCHAR,"
			+ DBConstants.UNIQ_ID + " VARCHAR,"
			+ DBConstants.IMAGE_PATH_LOCAL + " VARCHAR,"
			+ DBConstants.IMAGE_PATH_S3 + " VARCHAR,"
			+ DBConstants.TASK_ID + " INTEGER DEFAULT 0,"
			+ DBConstants.S3FLAG + " INTEGER DEFAULT 0,"
			+ DBConstants.JOB_NUMBER + " VARCHAR,"
			+ DBConstants.JOB_IMAGE_S3_FLAG + " INTEGER DEFAULT 0,"
			+ DBConstants.JOB_IMAGE + " VARCHAR,"
			+ DBConstants.TRANS_ID + " VARCHAR" + ");";

	String createImageDetailsTable = "CREATE TABLE IF NOT EXISTS"
			+ " "+ DBConstants.TABLE_IMAGE_DETAILS + "("
			+ DBConstants.ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "

			+ DBConstants.UNIQUE_ID + " VARCHAR,"
			+ DBConstants.PRIMARY_NUMBER + " VARCHAR,"
			+ DBConstants.SEAL_NUMBER + " VARCHAR,"
			+ DBConstants.IMAGE + " BLOB,"
			+ DBConstants.IMG_UID + " VARCHAR,"
			+ DBConstants.IMAGE_LINKS + " VARCHAR,"
			+ DBConstants.IMG_URI + " VARCHAR,"
			+ DBConstants.UNIQ_ID + " VARCHAR,"
			+ DBConstants.COMMENTS + " VARCHAR" + ");";

	/**
	 * Unlike the other two tables, its id has no AUTOINCREMENT, and it already holds the job
	 * number and status flag columns.
	 */
	String createTasksTable = "CREATE TABLE IF NOT EXISTS"
			+ " "+ DBConstants.TABLE_TASK_DETAILS + "("
			+ DBConstants.ID
			+ " INTEGER PRIMARY KEY,"

			+ DBConstants.ADDRESS + " VARCHAR,"
			+ DBConstants.PRIMARY_NUMBER + " VARCHAR,"
			+ DBConstants.CLIENT_ID + " INTEGER,"
			+ DBConstants.COMMENTS + " VARCHAR,"
			+ DBConstants.TASK_CREATION_TIME + " VARCHAR,"
			+ DBConstants.JOB_NUMBER + " VARCHAR,"
			+ DBConstants.TASK_STATUS + " VARCHAR,"
			+ DBConstants.TASK_STATUS_FLAG + " INTEGER DEFAULT 0" + ");";

	String alterTable2 = "ALTER TABLE" + " " + DBConstants.TABLE_SCAN_RESULTS
			+ " " + "ADD COLUMN" + " " + DBConstants.UNIQ_ID + " VARCHAR";

	String alterTaskTable = "ALTER TABLE"
			+ " "+ DBConstants.TABLE_TASK_DETAILS + " " + "ADD COLUMN" + " "
			+ DBConstants.TASK_STATUS_FLAG + " INTEGER DEFAULT 0";
	
	String alterTaskTable2 = "ALTER TABLE"+ " "
			+ DBConstants.TABLE_TASK_DETAILS + " " + "ADD COLUMN" + " "
			+ DBConstants.JOB_NUMBER + " VARCHAR";

	/**
	 * Each ALTER adds one column, and SQLite rejects adding a column that already exists, so each
	 * one may run at most once on a given table.
	 */
	String alterScanTable1 = "ALTER TABLE" + " "
			+ DBConstants.TABLE_SCAN_RESULTS + " " + "ADD COLUMN" + " "
			+ DBConstants.IMAGE_PATH_LOCAL + " VARCHAR";

	String alterScanTable2 = "ALTER TABLE" + " "
			+ DBConstants.TABLE_SCAN_RESULTS + " " + "ADD COLUMN" + " "
			+ DBConstants.IMAGE_PATH_S3 + " VARCHAR";

	String alterScanTable3 = "ALTER TABLE" + " "
			+ DBConstants.TABLE_SCAN_RESULTS + " " + "ADD COLUMN" + " "
			+ DBConstants.S3FLAG + " INTEGER";

	String alterScanTable8 = "ALTER TABLE" + " "
			+ DBConstants.TABLE_SCAN_RESULTS + " " + "ADD COLUMN" + " "
			+ DBConstants.TASK_ID + " INTEGER";
	
	String alterScanTable9 = "ALTER TABLE" + " "
			+ DBConstants.TABLE_SCAN_RESULTS + " " + "ADD COLUMN" + " "
			+ DBConstants.JOB_NUMBER + " VARCHAR";
	
	String alterScanTable10 = "ALTER TABLE" + " "
			+ DBConstants.TABLE_SCAN_RESULTS + " " + "ADD COLUMN" + " "
			+ DBConstants.JOB_IMAGE + " VARCHAR";
	
	String alterScanTable11 = "ALTER TABLE" + " "
			+ DBConstants.TABLE_SCAN_RESULTS + " " + "ADD COLUMN" + " "
			+ DBConstants.JOB_IMAGE_S3_FLAG + " INTEGER DEFAULT 0";

	public DatabaseHandler(Context context) {
		super(context, DBConstants.DATABASE_NAME, null,
				DBConstants.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createScanResultsTable);
		db.execSQL(createImageDetailsTable);
		db.execSQL(createTasksTable);
		Log.i(TAG, "On create called : ");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.i(TAG, "newVersion : " + newVersion);
		Log.i(TAG, "oldVersion : " + oldVersion);
		if (newVersion > oldVersion) {
			// The switch starts from the step after the stored version: oldVersion 2 enters case 3
			// and falls into case 4, while oldVersion 3 enters case 4 only. Any other value hits
			// default and runs no ALTER.
			switch (oldVersion + 1) {
			case 3: 
				db.execSQL(createTasksTable);
				db.execSQL(alterScanTable1);
				db.execSQL(alterScanTable2);
				db.execSQL(alterScanTable3);
				db.execSQL(alterScanTable8);
				// no break: an older database goes on through every later step

			case 4:
				//adding job number in task; a task table made in step 3 has it already
				if (oldVersion >= 3)
					db.execSQL(alterTaskTable2);
				// Trace for oldVersion 2: the task table made in step 3 already has the job
				// number, so the guarded ALTER is skipped. These three scan columns are then added
				// after the four from step 3.
				db.execSQL(alterScanTable9);
				db.execSQL(alterScanTable10);
				db.execSQL(alterScanTable11);
				break;

			default:
				break;
			}
		}

		// Called after the switch so that a version which matched default still gets the tables it
		// lacks; tables that already exist keep their data.
		onCreate(db);
	}
}
