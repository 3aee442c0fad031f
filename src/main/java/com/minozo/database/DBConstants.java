/*
 * Names the database file, its version, its three tables and every column used in the SQL that
 * DatabaseHandler builds. The file path is built from the external storage directory, inside a
 * Mega-App folder, when the interface is first loaded.
 */
package com.minozo.database;

import android.os.Environment;

import java.io.File;

public interface DBConstants {

	String DATABASE_NAME = Environment.getExternalStorageDirectory()
			+ File.separator + "Mega-App" + File.separator
			+ "mega_app_security.db";
	/**
	 * onUpgrade keys its steps on this number, so raising it needs a new case there that adds the
	 * new columns to existing files.
	 */
	int DATABASE_VERSION = 4;

	String TABLE_TASK_DETAILS = "task_details";
	String TABLE_IMAGE_DETAILS = "image_details";
	String TABLE_SCAN_RESULTS = "scan_results";

	String ID = "id";
	String BARCODE_IMAGE = "barcode_image";
	String LATITUDE = "latitude";
	String LONGITUDE = "longitude";

	String BARCODE_NUMBER = "barcode_number";
	String MAC_ADDRESS = "mac_address";
	String BARCODE_TYPE = "barcode_type";

	String ADDRESS = "address";
	String DATE = "scanned_date";
	String IS_ONLINE = "is_online";

	String REPLACEMENT_SEAL_NUMBER = "replacement_seal_number";
	String CONTAINER_NUMBER = "container_number";
	String UNIQUE_ID = "unique_id";

	String REMARKS = "remarks";
	String IS_CONTAINER = "isContainer";
	String IS_SYNCED = "isSynced";

	String COUNTRY_NAME = "countryName";

	String PRIMARY_NUMBER = "_primary_number";
	String CLIENT_ID = "_clientId";
	String COMMENTS = "_comments";

	String TASK_CREATION_TIME = "_taskCreationTime";
	String TASK_STATUS = "_status";
	String TASK_STATUS_FLAG = "_taskStatusFlag";

	String IMAGE = "_photos";
	String SEAL_NUMBER = "_seal_number";

	String IMG_UID = "_image_uid";
	String IMG_URI = "_image_uri";
	/**
	 * UNIQ_ID and UNIQUE_ID are separate columns with different names, and scan_results and
	 * image_details each hold both.
	 */
	String UNIQ_ID = "_unique";
	String IMAGE_LINKS = "_image_links";
	String IMAGE_PATH_LOCAL = "_imagePathLocal";
	String IMAGE_PATH_S3 = "_imagePathS3";
	String S3FLAG = "_s3Flag";
	String IS_REPORTED = "isReported";

	String TRANS_ID = "transId";

	String TASK_ID = "_task_id";
	// adding job number for task
	String JOB_NUMBER = "_job_number";
	// adding job image and its s3 flag
	String JOB_IMAGE = "_job_image";
	String JOB_IMAGE_S3_FLAG = "_job_image_s3_flag";

}
