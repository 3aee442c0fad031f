/*
 * Checks which scan rows DataSource.getScannedResults returns for three argument pairs, using raw
 * rows that UploadTestHost.insert writes as a table name followed by column and value pairs.
 */
package com.minozo.database;

import com.minozo.vo.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.minozo.TestHost.clearDatabase;
import static com.minozo.UploadTestHost.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DataSourceS3ServerTest {

	private static String numbers(List<Barcode> rows) {
		List<String> numbers = new ArrayList<String>();
		for (Barcode row : rows)
			numbers.add(row.getBarcodeNumber());
		return numbers.toString();
	}

	@Test
	public void s3ServerSelectsRowsWithPicturesToUploadOrUnsynced() {
		clearDatabase();
		// PICTURE and JOB are synced but each has one of the two S3 upload flags set; UNSYNCED and
		// DONE set neither.
		insert("scan_results", "barcode_number", "PICTURE", "isSynced", 1, "_s3Flag", 1);
		insert("scan_results", "barcode_number", "JOB", "isSynced", 1, "_job_image_s3_flag", 1);
		insert("scan_results", "barcode_number", "UNSYNCED", "isSynced", 0);
		insert("scan_results", "barcode_number", "DONE", "isSynced", 1);
		DataSource ds = new DataSource(RuntimeEnvironment.getApplication());
		ds.open();
		// With "S3SERVER", rows with either flag or unsynced rows are returned, and only DONE is
		// left out.
		assertEquals("[PICTURE, JOB, UNSYNCED]", numbers(ds.getScannedResults(false, "S3SERVER")));
		// true returns only the unsynced row.
		assertEquals("[UNSYNCED]", numbers(ds.getScannedResults(true, "")));
		// false with "" returns every row in insertion order.
		assertEquals("[PICTURE, JOB, UNSYNCED, DONE]", numbers(ds.getScannedResults(false, "")));
		ds.close();
	}
}
