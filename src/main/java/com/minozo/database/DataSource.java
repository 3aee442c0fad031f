/*
 * Keeps the app's scan records, task records and image records in three SQLite tables
 * (scan_results, task_details and image_details) through Android's SQLiteDatabase API. A caller
 * builds a DataSource with a Context and calls open() before anything else, because every other
 * method reads and writes through the single database field that open() assigns. Reads turn cursor
 * rows into Barcode, TaskDetails and ImageDetails objects. Each Barcode returned by
 * getScannedResults or getBarcodeResults also gets its photos, through one getAddedPhotos query
 * per row keyed on _unique and seal number. Sync and upload state lives in integer flag columns
 * (isSynced, isReported, _s3Flag, _job_image_s3_flag and _taskStatusFlag). The update methods set
 * these flags and the queries filter on them.
 */
package com.minozo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.minozo.utility.Logger;
import com.minozo.vo.Barcode;
import com.minozo.vo.ImageDetails;
import com.minozo.vo.TaskDetails;

import java.util.ArrayList;
import java.util.List;

public class DataSource {

	// Database fields
	public SQLiteDatabase database;
	/**
	 * Created once in the constructor. open() gets the writable database from it and close()
	 * closes through it.
	 */
	public DatabaseHandler dbHandler;
	private static final String TAG = "DataSource";
	
	/**
	 * Used only as the context for Logger.addRecordToLog, in getScannedResults and the three sync
	 * updates that write log records.
	 */
	private Context mContext;
	

	public DataSource(Context context) {
		mContext=context;
		dbHandler = new DatabaseHandler(context);
	}

	/**
	 * Must run before any other method here, since every query, insert, update and delete goes
	 * through the database field assigned on this line.
	 */
	public void open() throws SQLException {
		database = dbHandler.getWritableDatabase();
	}

	/**
	 * Closes through the handler, not through the field. The database field keeps its old
	 * reference afterwards, so call open() again before further use.
	 */
	public void close() {
		dbHandler.close();
	}

	/**
	 * Deletes by id, with the int placed straight into the condition. If the delete throws, the
	 * exception is printed, rowId stays 0, and the method returns normally with 0 logged.
	 */
	public void deleteTask(int id) {
       int rowId = 0;
       String where = "id = "+id;
		try {
			rowId = database.delete("task_details", where, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Log.i(TAG, "rowId : " + rowId);
	}
	/**
	 * Writes one scan_results row from the Barcode. Most boolean fields are stored as an explicit
	 * 1 or 0, and the readers decode a value as true only when it equals 1.
	 */
	public void insertScannedResult(Barcode barcode) {
		
		try {
			ContentValues values = new ContentValues();
			values.put("barcode_number", barcode.getBarcodeNumber());
			values.put("barcode_image", barcode.getBarcodeImage());
			values.put("barcode_type", barcode.getBarcodeType());
			values.put("latitude", barcode.getLatitude());
			values.put("longitude", barcode.getLongitude());
			values.put("scanned_date", barcode.getDate());
			values.put("mac_address", barcode.getMacAddress());
			values.put("address", barcode.getAddress());
			values.put("remarks", barcode.getRemarks());
			values.put("is_online", barcode.isOnline()?1:0);
			values.put("replacement_seal_number",barcode.getOldBarcodeNumber());
			values.put("container_number", barcode.getContainerNumber());
			values.put("_imagePathLocal", barcode.getImageFilePath());
			values.put("_imagePathS3", barcode.getS3ImagePath());
			// The two S3 flag columns mark uploads that are still pending.
			// getScannedResults("S3SERVER") selects rows where either flag is 1, and
			// updateBarcodeS3Results and updateJobImageS3Results reset them to 0.
			values.put("_s3Flag", barcode.getS3Flag()?1:0);
			values.put("unique_id", barcode.getUniqueId());
			values.put("isContainer", barcode.isContainer());
			values.put("transId",barcode.getTransID());
			values.put("isSynced",barcode.isSynced()?1:0);
			values.put("isReported",barcode.isReported()?1:0);
			values.put("countryName",barcode.getCountryName());
			values.put("_unique",barcode.getUniq());
			values.put("_task_id",barcode.getTaskId());
			values.put("_job_number", barcode.getJobNumber());
			values.put("_job_image", barcode.getJobImage());
			values.put("_job_image_s3_flag", barcode.getJobImage_s3Flag()?1:0);
			
			// SQLiteDatabase.insert returns -1 when the row is rejected. That value is only
			// logged, and a thrown exception is only printed, so this method returns normally in
			// every case.
			long rowId = database.insert("scan_results", null,
					values);
           Log.i(TAG, "rowId : " + rowId);
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
	}

	/**
	 * Stores the task under the id taken from TaskDetails.getTaskId() instead of a generated key.
	 * Failures are printed and logged in the same way as in insertScannedResult.
	 */
	public void insertFetchedTasks(TaskDetails fetchedTaskdetails) {
		try {
			
			ContentValues values = new ContentValues();
			values.put("address", fetchedTaskdetails.getAddress());
			values.put("_clientId", fetchedTaskdetails.getClientId());
			values.put("_comments", fetchedTaskdetails.getComment());
			values.put("_taskCreationTime", fetchedTaskdetails.getTaskTime());
			values.put("_primary_number", fetchedTaskdetails.getPrimaryNumber());
			values.put("_status", fetchedTaskdetails.getTaskStatus());
			values.put("id", fetchedTaskdetails.getTaskId());
			values.put("_job_number", fetchedTaskdetails.getJobNumber());

			long rowId = database.insert("task_details", null,
					values);
           Log.i(TAG, "rowId : " + rowId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * When status is 0, only _taskStatusFlag is written and _status keeps its stored text. Any
	 * other status also overwrites _status. Example: (0, 7, "Done") sets the flag to 0 on task 7
	 * and ignores "Done", while (1, 7, "Done") sets the flag to 1 and _status to "Done".
	 */
	public void changeTaskStatusFlag(int status,int id,String taskStatus) {
		
		try {

			ContentValues values = new ContentValues();
			values.put("_taskStatusFlag", status);
           
			long rowId;
			if (status==0) {
				 rowId = database
							.update("task_details", values, "id"
									+ " = " + id, null);
	           
			}else {
				values.put("_status", taskStatus);	
				rowId = database
						.update("task_details", values, "id"
								+ " = " + id, null);
				
			}
			Log.i(TAG, "rowId : " + rowId);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Works like the non-zero branch of changeTaskStatusFlag, except that _status is overwritten
	 * with taskStatus for every status value, 0 included.
	 */
	public void changeTaskFlag(int status,int id,String taskStatus) {
		
		try {

			ContentValues values = new ContentValues();
			values.put("_taskStatusFlag", status);
			values.put("_status", taskStatus);	
           
			long rowId;
			 rowId = database
							.update("task_details", values, "id"
					+ " = " + id, null);
			Log.i(TAG, "rowId : " + rowId);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stores one image record. The _unique and _seal_number values written here are the keys for
	 * getAddedPhotos and deleteImageDetailsForSealNumber. unique_id is the key for
	 * getAddedPhotosForUniqueID and deleteAllImageResults.
	 */
	public void insertImageDetails(ImageDetails imageDetails) {
		try {
			ContentValues values = new ContentValues();
			
			values.put("unique_id", imageDetails.getUniqueID());
			values.put("_primary_number", imageDetails.getPrimaryNumber());
			values.put("_seal_number", imageDetails.getSealNumber());
			values.put("_photos", imageDetails.getImage());
			values.put("_image_uid", imageDetails.getImgUID());
			values.put("_comments", imageDetails.getComments());
			values.put("_image_links", imageDetails.getImageLinks());
			values.put("_image_uri", imageDetails.getImageURI());
			values.put("_unique",imageDetails.getUniq());
			
			long rowId=database.insert("image_details", null, values);

			Log.i(TAG, "rowId : " + rowId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sets _image_links on every image_details row whose _image_uri equals imageuri.
	 * String.valueOf turns a null imageuri into the text "null", which is then matched literally.
	 */
	public void updateImageLinksForImageUri(String imageuri, String imagelink) {
		
		
		try {
			ContentValues values=new ContentValues();
			values.put("_image_links", imagelink);
			 
			String where ="_image_uri = ?";
			String[] whereArgs = new String[]{String.valueOf(imageuri)};
			
			
			int rowUpdated=database.update("image_details", values, where, whereArgs);
			
			Log.i(TAG, "rowUpdated : "+rowUpdated);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * selection must be a complete SQL condition, not just a URI value. Null selects every
	 * image_details row.
	 */
	public ArrayList<ImageDetails> getImageDetails(String selection)
	{	
		ArrayList<ImageDetails> listImageDetails = new ArrayList<ImageDetails>();
	    Log.i(TAG, "selection : "+selection);
	    
	    // The selection is passed with no arguments, so the condition has to carry its own literal
	    // values. Every column is fetched, but only the links, comments, URI and image uid are
	    // copied into each result.
	    Cursor cursor = database.query("image_details", null,
	    		selection, null, null, null, null);
	    if (cursor != null) {
			while (cursor.moveToNext()) {
			ImageDetails imageDetails = new ImageDetails();
			imageDetails.setImageLinks(cursor.getString(cursor
					.getColumnIndex("_image_links")));
			imageDetails.setComments(cursor.getString(cursor
					.getColumnIndex("_comments")));
			imageDetails.setImageURI(cursor.getString(cursor
					.getColumnIndex("_image_uri")));
			imageDetails.setImgUID(cursor.getString(cursor
					.getColumnIndex("_image_uid")));
			
				listImageDetails.add(imageDetails);
				

		}
	}
	    return listImageDetails;
	}
	
	
	/**
	 * Builds one Barcode per matched scan_results row and attaches that row's photos. strServeType
	 * must not be null, because equals is called on it before any query runs.
	 */
	public ArrayList<Barcode> getScannedResults(boolean unsyncedOnly,String strServeType) {

		ArrayList<Barcode> listBarcodes = new ArrayList<Barcode>();

		String selection = null;
		Cursor cursor ;
		
		if (strServeType.equals("S3SERVER")) {
			 // The S3 server path ignores unsyncedOnly. It returns every row that still has a
			 // pending seal image upload, a pending job image upload, or no sync yet. Clearing
			 // both flags and setting isSynced to 1 is what drops a row from this list.
			 selection = "_s3Flag" + " = 1" + " OR " + "_job_image_s3_flag" + " = 1"+ " OR "+ "isSynced" +" = 0";
			cursor = database.query(
					"scan_results", null, selection, null,
					null, null, null);
		}else
		{
			if(unsyncedOnly){
				selection = "isSynced"+" = 0";
			}
			
		// When the server type is not S3SERVER and unsyncedOnly is false, the selection stays
		// null and every scan_results row is returned.
		cursor = database.query(
				"scan_results", null, selection, null,
				null, null, null);
		}
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Barcode barcode = new Barcode();
				barcode.setId(cursor.getString(cursor
						.getColumnIndex("id")));
				barcode.setBarcodeNumber(cursor.getString(cursor
						.getColumnIndex("barcode_number")));
				barcode.setBarcodeType(cursor.getString(cursor
						.getColumnIndex("barcode_type")));
				barcode.setOldBarcodeNumber(cursor.getString(cursor
						.getColumnIndex("replacement_seal_number")));
				barcode.setContainerNumber(cursor.getString(cursor
						.getColumnIndex("container_number")));
				barcode.setLatitude(cursor.getString(cursor
						.getColumnIndex("latitude")));
				barcode.setLongitude(cursor.getString(cursor
						.getColumnIndex("longitude")));
				// Example: an address stored as NULL or "" comes back as "NA", so this read never
				// hands out an empty or null address.
				String addresss=cursor.getString(cursor.getColumnIndex("address"));
				if (addresss==null||addresss.equals("")) {
					addresss="NA";
				}
				
				barcode.setAddress(addresss);
				barcode.setRemarks(cursor.getString(cursor
						.getColumnIndex("remarks")));
				barcode.setDate(cursor.getString(cursor
						.getColumnIndex("scanned_date")));
				barcode.setMacAddress(cursor.getString(cursor
						.getColumnIndex("mac_address")));

				// Each flag column decodes to true only when it equals exactly 1. A value of 0, or
				// any other number such as 2, gives false.
				barcode.setOnline(cursor.getInt(cursor
						.getColumnIndex("is_online")) == 1 ? true : false);
				barcode.setUniqueId(cursor.getString(cursor
						.getColumnIndex("unique_id")));
				barcode.setContainer(cursor.getInt(cursor
						.getColumnIndex("isContainer")) == 1 ? true
						: false);
				barcode.setSynced(cursor.getInt(cursor
						.getColumnIndex("isSynced")) == 1 ? true
								: false);
				barcode.setReported(cursor.getInt(cursor
						.getColumnIndex("isReported")) == 1 ? true
								: false);
				barcode.setCountryName(cursor.getString(cursor
						.getColumnIndex("countryName")));
				barcode.setTransID(cursor.getString(cursor
						.getColumnIndex("transId")));
				
				barcode.setUniq(cursor.getString(cursor
						.getColumnIndex("_unique")));
				barcode.setS3Flag(cursor.getInt(cursor
						.getColumnIndex("_s3Flag")) == 1 ? true
						: false);

				barcode.setS3ImagePath(cursor.getString(cursor
						.getColumnIndex("_imagePathS3")));
				barcode.setImageFilePath(cursor.getString(cursor
						.getColumnIndex("_imagePathLocal")));
				barcode.setJobNumber(cursor.getString(cursor
						.getColumnIndex("_job_number")));
				
				barcode.setJobImage(cursor.getString(cursor
						.getColumnIndex("_job_image")));			
				barcode.setJobImage_s3Flag(cursor.getInt(cursor
						.getColumnIndex("_job_image_s3_flag")) == 1 ? true
						: false);
				// Runs one extra image_details query for each scan row while this cursor is still
				// open. Photos are matched on the row's _unique value, with its barcode number
				// used as the seal number.
				ArrayList<ImageDetails> imageArraylist=getAddedPhotos(barcode.getUniq(), barcode.getBarcodeNumber());
			
			     barcode.setImgDetailsList(imageArraylist);
				listBarcodes.add(barcode);

			}
			// The per-row photo queries close their own cursors in getAddedPhotos, so this close
			// releases only the scan cursor.
			cursor.close();
		}

		// Adds a persistent log record of how many scans were returned, on top of the logcat
		// output.
		Logger.addRecordToLog(mContext, TAG, "getScannedResults() : listBarcodes size : "+listBarcodes.size());
		return listBarcodes;
	}

	/**
	 * Returns the tasks whose _status equals the given text and whose _taskStatusFlag is 1, which
	 * are the rows last updated with status 1 by changeTaskStatusFlag or changeTaskFlag. Unlike
	 * getTaskDetails, it does not read _job_number.
	 */
	public List<TaskDetails> getRejectedList(String status) {
		List<TaskDetails> listFectchedTaskDetails = new ArrayList<TaskDetails>();
		ContentValues values = new ContentValues();
		values.put("_taskStatusFlag", 1);
		values.put("_status",status);
		
		String where = "_status" + " = ?" + " AND " + "_taskStatusFlag" + " = 1";
		String[] whereArgs = new String[]{String.valueOf(status)};
		Cursor cursor = database.query("task_details", null,
				where, whereArgs, null, null, null);
		Log.d(TAG, "Count : "+cursor.getCount());
		// The count check lets the do-while read the first row right after moveToFirst. With no
		// matches, the empty list is returned.
		if (cursor != null && cursor.getCount()>0) {
			cursor.moveToFirst();
			do {
				TaskDetails details = new TaskDetails();
				details.setAddress(cursor.getString(cursor
						.getColumnIndex("address")));
				details.setClientId(cursor.getInt(cursor
						.getColumnIndex("_clientId")));
				details.setComment(cursor.getString(cursor
						.getColumnIndex("_comments")));
				details.setPrimaryNumber(cursor.getString(cursor
						.getColumnIndex("_primary_number")));
				details.setTaskTime(cursor.getString(cursor
						.getColumnIndex("_taskCreationTime")));
				details.setTaskStatus(cursor.getString(cursor
						.getColumnIndex("_status")));
				details.setTaskId(cursor.getInt(cursor
						.getColumnIndex("id")));
				listFectchedTaskDetails.add(details);
			} while (cursor.moveToNext());

		}

		return listFectchedTaskDetails;
	}
	

	/**
	 * The selection has exactly two placeholders, so status must hold exactly two values. Example:
	 * {"Pending", s} returns tasks whose _status is "Pending" or s. This read also fills in the
	 * job number.
	 */
	public List<TaskDetails> getTaskDetails(String[] status) {

		List<TaskDetails> listFectchedTaskDetails = new ArrayList<TaskDetails>();


		Cursor cursor = database.query("task_details", null,
				"_status"+" in (?,?)", status, null, null, null);
		Log.d(TAG, "Count : "+cursor.getCount());
		if (cursor != null && cursor.getCount()>0) {
			cursor.moveToFirst();
			do {
				TaskDetails details = new TaskDetails();
				details.setAddress(cursor.getString(cursor
						.getColumnIndex("address")));
				details.setClientId(cursor.getInt(cursor
						.getColumnIndex("_clientId")));
				details.setComment(cursor.getString(cursor
						.getColumnIndex("_comments")));
				details.setPrimaryNumber(cursor.getString(cursor
						.getColumnIndex("_primary_number")));
				details.setTaskTime(cursor.getString(cursor
						.getColumnIndex("_taskCreationTime")));
				details.setTaskStatus(cursor.getString(cursor
						.getColumnIndex("_status")));
				details.setTaskId(cursor.getInt(cursor
						.getColumnIndex("id")));
				details.setJobNumber(cursor.getString(cursor
						.getColumnIndex("_job_number")));
				listFectchedTaskDetails.add(details);
			} while (cursor.moveToNext());

		}

		return listFectchedTaskDetails;
	}

	/**
	 * Walks every row with the given _primary_number and keeps the id of the last row the cursor
	 * returns. It returns 0 when nothing matches, so 0 serves as the not-found result.
	 */
	public int getTaskId(String primary_number) {

		int id=0;
		String selection ;
		selection = "_primary_number"+ " = ?";
		String[] selectionArgs = new String[]{String.valueOf(primary_number)};

		Cursor cursor = database.query(
				"task_details", null, selection, selectionArgs,
				null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				id = cursor.getInt(cursor
						.getColumnIndex("id"));
			} while (cursor.moveToNext());
		}
		return id;
	}
	
	/*
	 * Returns true when no task with this id is stored yet
	 */
	public boolean isTaskMissing(int id) {

		
		// Only the number of matching rows is checked, and the row contents are never read. Any
		// count above zero counts as present.
		String selection = "id" +" = "+id;

		Cursor cursor = database.query(
				"task_details", null, selection, null,
				null, null, null);
		if (cursor.getCount()>0) {
			return false;
		}
		else
			return true;
		
	}

	/*
	 * select all the images related to this Unique Id and seal number
	 */
	
	public ArrayList<ImageDetails> getAddedPhotos(String uniq,String barCodeNum) {

		ArrayList<ImageDetails> listAddedPhotoDetails = new ArrayList<ImageDetails>();
	    String selection ;
	    selection = "_unique"+"=? AND "+"_seal_number"+"=?";
	    // String.valueOf turns a null uniq or barCodeNum into the text "null", which is compared
	    // literally. A null key therefore matches only rows that store "null".
	    String[] selectionArgs = new String[]{String.valueOf(uniq), String.valueOf(barCodeNum)};
	    Log.i(TAG,"Query Executed: " +selection);
	   
	    
	    Cursor cursor = database.query("image_details", null,
	    		selection, selectionArgs, null, null, null);
	    
	   
	    
	    if (cursor != null) {
			while (cursor.moveToNext()) {
			ImageDetails imageDetails = new ImageDetails();
			imageDetails.setImageLinks(cursor.getString(cursor
					.getColumnIndex("_image_links")));
			imageDetails.setComments(cursor.getString(cursor
					.getColumnIndex("_comments")));
			imageDetails.setImageURI(cursor.getString(cursor
					.getColumnIndex("_image_uri")));
			imageDetails.setImgUID(cursor.getString(cursor
					.getColumnIndex("_image_uid")));
			
				listAddedPhotoDetails.add(imageDetails);
				

		}
			// Closing here matters because getScannedResults and getBarcodeResults call this
			// method once for every scan row.
			cursor.close();
	}
	    return listAddedPhotoDetails;
	}
	
	/**
	 * Performs the same read as getAddedPhotos, but keys on unique_id instead of _unique.
	 * insertImageDetails writes these two columns separately, so a photo can match one method and
	 * not the other.
	 */
	public ArrayList<ImageDetails> getAddedPhotosForUniqueID(String uniqueId,String barCodeNum) {

		ArrayList<ImageDetails> listAddedPhotoDetails = new ArrayList<ImageDetails>();
	    String selection ;
	    selection = "unique_id"+"=? AND "+"_seal_number"+"=?";
	    String[] selectionArgs = new String[]{String.valueOf(uniqueId), String.valueOf(barCodeNum)};
	    Log.i(TAG,"Query Executed: " +selection);
	   
	    
	    Cursor cursor = database.query("image_details", null,
	    		selection, selectionArgs, null, null, null);
	    
	   
	    
	    if (cursor != null) {
			while (cursor.moveToNext()) {
			ImageDetails imageDetails = new ImageDetails();
			imageDetails.setImageLinks(cursor.getString(cursor
					.getColumnIndex("_image_links")));
			imageDetails.setComments(cursor.getString(cursor
					.getColumnIndex("_comments")));
			imageDetails.setImageURI(cursor.getString(cursor
					.getColumnIndex("_image_uri")));
			imageDetails.setImgUID(cursor.getString(cursor
					.getColumnIndex("_image_uid")));
			
				listAddedPhotoDetails.add(imageDetails);
				

		}
	}
	    return listAddedPhotoDetails;
	}
	public ArrayList<ImageDetails> getPhotoURI() {
		
		ArrayList<ImageDetails> listAddedPhotoDetails = new ArrayList<ImageDetails>();
		    
		    
		    // Reads every image_details row but copies only the URI and the links. An empty table
		    // gives an empty list.
		    Cursor cursor = database.query("image_details", null,
		    		null, null, null, null, null);
		    
		   if(cursor!=null && cursor.getCount()>0)
		   {
		   while (cursor.moveToNext()) {
				ImageDetails imageDetails = new ImageDetails();
				imageDetails.setImageURI(cursor.getString(cursor
						.getColumnIndex("_image_uri")));
				imageDetails.setImageLinks(cursor.getString(cursor
						.getColumnIndex("_image_links")));
					listAddedPhotoDetails.add(imageDetails);
					
	
			}
	    }
		return listAddedPhotoDetails;
		
	}
	
	/**
	 * Returns the _comments value of the first row with this _image_uid, or null when no row
	 * matches. The finally block closes the cursor even if reading the row throws.
	 */
	public String getImageComments(String strImageUID) {
		String strComments = null;
		Cursor cursor=null;
		String where = "_image_uid"+"=?";
		String[] whereArgs = new String[]{String.valueOf(strImageUID)};
		try
		{
		cursor = database.query("image_details", null, where, whereArgs, null, null,null);
		
		if(cursor.getCount()>0)
		{
			cursor.moveToFirst();
		    strComments = cursor.getString(cursor.getColumnIndex("_comments"));
		}
		
	}
	finally
		{
			cursor.close();
		}
		return strComments;
	}
	
	/**
	 * Updates every row that shares the _image_uid. No exception is caught here, so a failed
	 * update reaches the caller.
	 */
	public void updateImageComments(String Id,String strNewComment) {
		
		ContentValues values =new ContentValues();
		values.put("_comments",strNewComment);
		
		String where="_image_uid" +"=?";
		String[] whereArgs = new String[]{String.valueOf(Id)};
		
    	int rowUpdated=database.update("image_details", values, where, whereArgs);
		
		Log.i(TAG, "rowUpdated : "+rowUpdated);
    	
	}
	
	/**
	 * Removes every image_details row with this _image_uid and logs the count.
	 */
	public void deleteImageDetails(String Id) {
		
		String where	= "_image_uid" +"=?";
		String[] whereArgs = new String[]{String.valueOf(Id)};
		
		int rowDeleted = database.delete("image_details", where, whereArgs);
		
		Log.i(TAG, "rowDeleted : "+rowDeleted);
	}
	
	
	/**
	 * The UniqueID argument is compared with _unique, not unique_id, so this removes exactly the
	 * photo set that getAddedPhotos returns for the same pair. The result is 0 when nothing
	 * matched.
	 */
	public int deleteImageDetailsForSealNumber(String UniqueID,String SealNumber) {
		
		
		
		String where	= "_unique"+"=?"+ " AND "+"_seal_number"+"=?";
		String[] whereArgs = new String[]{String.valueOf(UniqueID), String.valueOf(SealNumber)};
		Log.i(TAG, "sealNumber : "+SealNumber);
		int rowDeleted = database.delete("image_details", where, whereArgs);
		
		Log.i(TAG, "deleteImageDetailsForSealNumber,rowDeleted : "+rowDeleted);
		
		return rowDeleted;
		
	}
	
	/**
	 * Reads the full image record, including the _photos blob. With unsyncedOnly it filters on an
	 * isSynced column in image_details. Otherwise it returns every row and, unlike the URI
	 * overload below, leaves the URI unset.
	 */
	public ArrayList<ImageDetails> getImageDetails(boolean unsyncedOnly) {

		ArrayList<ImageDetails> listImageDetails = new ArrayList<ImageDetails>();
	    String selection = null;
	    if (unsyncedOnly) {
	    	selection = "isSynced"+" = 0";
	    }
	    Cursor cursor = database.query("image_details", null,
	    		selection, null, null, null, null);

	    if (cursor != null) {
			while (cursor.moveToNext()) {
			ImageDetails imageDetails = new ImageDetails();
			
			imageDetails.setID(cursor.getString(cursor.getColumnIndex("id")));
			imageDetails.setUniqueID(cursor.getString(cursor.getColumnIndex("unique_id")));
			imageDetails.setPrimaryNumber(cursor.getString(cursor.getColumnIndex("_primary_number")));
			imageDetails.setSealNumber(cursor.getString(cursor.getColumnIndex("_seal_number")));
			imageDetails.setImage(cursor.getBlob(cursor.getColumnIndex("_photos")));
			imageDetails.setImgUID(cursor.getString(cursor.getColumnIndex("_image_uid")));
			imageDetails.setComments(cursor.getString(cursor.getColumnIndex("_comments")));
			imageDetails.setUniq(cursor.getString(cursor.getColumnIndex("_unique")));
			imageDetails.setImageLinks(cursor.getString(cursor.getColumnIndex("_image_links")));

			listImageDetails.add(imageDetails);

		}
	}
	    return listImageDetails;
	}

/**
 * Matches the _image_uri column. The value is bound as is, with no String.valueOf conversion.
 */
public ArrayList<ImageDetails> getImageDetailsForImageUri(String imageUri) {

    ArrayList<ImageDetails> listImageDetails = new ArrayList<ImageDetails>();
    String selection ;
    selection = "_image_uri"+" = ?";
    String[] selectionArgs = new String[]{imageUri};
   
    
    // Fills every field, including _image_uri and the _photos blob, so each result is a complete
    // copy of its row.
    Cursor cursor = database.query("image_details", null,
    		selection, selectionArgs, null, null, null);

    if (cursor != null) {
		while (cursor.moveToNext()) {
		ImageDetails imageDetails = new ImageDetails();
		
		imageDetails.setID(cursor.getString(cursor.getColumnIndex("id")));
		imageDetails.setUniqueID(cursor.getString(cursor.getColumnIndex("unique_id")));
		imageDetails.setPrimaryNumber(cursor.getString(cursor.getColumnIndex("_primary_number")));
		imageDetails.setSealNumber(cursor.getString(cursor.getColumnIndex("_seal_number")));
		imageDetails.setImage(cursor.getBlob(cursor.getColumnIndex("_photos")));
		imageDetails.setImgUID(cursor.getString(cursor.getColumnIndex("_image_uid")));
		imageDetails.setComments(cursor.getString(cursor.getColumnIndex("_comments")));
		imageDetails.setUniq(cursor.getString(cursor.getColumnIndex("_unique")));
		imageDetails.setImageLinks(cursor.getString(cursor.getColumnIndex("_image_links")));
		imageDetails.setImageURI(cursor.getString(cursor.getColumnIndex("_image_uri")));

		listImageDetails.add(imageDetails);

	}
}

    return listImageDetails;
}

	/**
	 * Looks up the scan before deleting it, because the photos are found through its _unique
	 * value. Every photo with that _unique is deleted, including photos stored under other seal
	 * numbers that share it, and then the scan row itself is deleted.
	 */
	public void deleteScannedResult(String id) {

		String selection = "id"+" = ?";
		String[] selectionArgs = new String[]{id};
		List<Barcode> listbarcode=getBarcodeResults(selection, selectionArgs);
		Log.i(TAG, "barcodes : "+listbarcode.size());
		for (Barcode barcode : listbarcode) {
			String where = "_unique"+" = ?";
			String[] whereArgs = new String[]{String.valueOf(barcode.getUniq())};
			int imagerowdeleted=database.delete("image_details",
					where, whereArgs);
			Log.i(TAG, "imagerowdeleted : "+imagerowdeleted);
		}
		
		int rowDeleted = database.delete("scan_results",
				"id" +"=?", new String[]{id});

		Log.i(TAG, "rowDeleted : "+rowDeleted);
	}
	
	
	/**
	 * Removes only scan_results rows matching both _unique and barcode_number. The photos stay in
	 * image_details, and deleteImageDetailsForSealNumber removes them using the same pair.
	 */
	public int deleteCurrentScan(String uniq,String sealNumber) {
		String where = "_unique"+"=? AND "+"barcode_number"+"=?";
		String[] whereArgs = new String[]{String.valueOf(uniq), String.valueOf(sealNumber)};
		int rowDeleted = database.delete("scan_results",where, whereArgs);
		Log.i(TAG, "rowDeleted : "+rowDeleted);
		return rowDeleted;
		
	}
	
	/**
	 * Removes every scan row that shares unique_id. The related photos are removed separately by
	 * deleteAllImageResults.
	 */
	public void deleteAllScan(String uniqueId) {
		
		String where = "unique_id"+"=?";
		String[] whereArgs = new String[]{String.valueOf(uniqueId)};
		int rowDeleted = database.delete("scan_results",where, whereArgs);
		Log.i(TAG, "TABLE_SCAN_RESULTS rowDeleted : "+rowDeleted);
		
	}

	/**
	 * Removes every image row whose unique_id matches, which is the same key deleteAllScan uses
	 * for scan rows.
	 */
	public void deleteAllImageResults(String uniqueId) {

		String where = "unique_id"+"=?";
		String[] whereArgs = new String[]{String.valueOf(uniqueId)};
		int rowDeleted = database.delete("image_details",where, whereArgs);
		Log.i(TAG, "TABLE_IMAGE_DETAILS rowDeleted : "+rowDeleted);

	}

	/**
	 * Marks scans as synced. When date is non-null, the id is ignored and every row whose
	 * scanned_date equals date is updated instead. Example: ("5", null) updates row 5, while ("5",
	 * d) updates all rows scanned at d, whether or not row 5 is one of them.
	 */
	public void updateScannedResult(String id, String date) {

		ContentValues values = new ContentValues();
		values.put("isSynced","1");

		String where = "id"+"=?";
		String[] whereArgs = new String[]{id};
		if (date!=null) {
			where = "scanned_date"+"=?";
			whereArgs = new String[]{date};
		}

		int rowUpdated = database.update("scan_results", values, where, whereArgs);

		Log.i(TAG, "rowUpdated : "+rowUpdated);
		Logger.addRecordToLog(mContext, TAG, "updateScannedResult() : rowUpdated :" +rowUpdated);
	}
	
	/**
	 * Sets both isSynced and isReported on every scan_results row. After this, hasUnsyncData
	 * returns false until a scan with isSynced 0 is inserted, but rows with a pending S3 flag
	 * still appear in the S3SERVER list.
	 */
	public void updateAllScannedResult() {

		ContentValues values = new ContentValues();
		values.put("isSynced","1");
		values.put("isReported", "1");

		int rowUpdated = database.update("scan_results", values, null, null);

		Log.i(TAG, "rowUpdated : "+rowUpdated);
		Logger.addRecordToLog(mContext,TAG, "updateAllScannedResult() rowUpdated : "+rowUpdated);
		Log.i("Container", "updateAllScannedResult() rowUpdated : "+rowUpdated);
	}
	
	/**
	 * Empties all three tables in turn, with no condition. Each delete is a separate statement.
	 */
	public void deleteAllResults() {
		database.delete("scan_results", null, null);
		database.delete("task_details", null, null);
		database.delete("image_details", null, null);
	}

	/**
	 * Removes only task_details rows whose _status is exactly 'Pending', and SQLite's default text
	 * comparison makes that match case-sensitive. Other statuses are kept, and failures are
	 * printed.
	 */
	public void deleteAllTasks() {
		int rowId = 0;
		String where = "_status" + " = 'Pending'";
		try {
			rowId = database.delete("task_details", where, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Log.i(TAG, "rowId : " + rowId);
	}

	/**
	 * Fetches only the isSynced column, since only the row count matters. Returns true when at
	 * least one scan row has isSynced 0, and S3 upload flags are not considered.
	 */
	public boolean hasUnsyncData() {
		boolean hasUnsynced = false;
		String[] columns = new String[] {"isSynced"};
		String where = "isSynced = 0";
		Cursor cursor = database.query("scan_results", 
				columns, where, null, null, null, null);
		if (cursor != null){
			hasUnsynced = cursor.getCount() > 0;
		}
		return hasUnsynced;
	}
	
	
	/**
	 * The public entry takes a complete condition with literal values, as getImageDetails(String)
	 * does. The private overload binds arguments and is the one deleteScannedResult uses.
	 */
	public ArrayList<Barcode> getBarcodeResults(
			String selection) {
		return getBarcodeResults(selection, null);
	}

	/**
	 * Uses the same row mapping as getScannedResults, but this one also reads barcode_image and
	 * _task_id and does not read _s3Flag.
	 */
	private ArrayList<Barcode> getBarcodeResults(
			String selection, String[] selectionArgs) {

		ArrayList<Barcode> listBarcodes = new ArrayList<Barcode>();


		Cursor cursor = database.query(
				"scan_results", null, selection, selectionArgs,
				null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Barcode barcode = new Barcode();
				barcode.setId(cursor.getString(cursor
						.getColumnIndex("id")));
				barcode.setBarcodeNumber(cursor.getString(cursor
						.getColumnIndex("barcode_number")));
				barcode.setBarcodeType(cursor.getString(cursor
						.getColumnIndex("barcode_type")));
				barcode.setOldBarcodeNumber(cursor.getString(cursor
						.getColumnIndex("replacement_seal_number")));
				barcode.setContainerNumber(cursor.getString(cursor
						.getColumnIndex("container_number")));
				barcode.setLatitude(cursor.getString(cursor
						.getColumnIndex("latitude")));
				barcode.setLongitude(cursor.getString(cursor
						.getColumnIndex("longitude")));
				String addresss=cursor.getString(cursor.getColumnIndex("address"));
				if (addresss==null||addresss.equals("")) {
					addresss="NA";
				}
				
				barcode.setAddress(addresss);
				barcode.setS3ImagePath(cursor.getString(cursor
						.getColumnIndex("_imagePathS3")));
				barcode.setImageFilePath(cursor.getString(cursor
						.getColumnIndex("_imagePathLocal")));
				barcode.setRemarks(cursor.getString(cursor
						.getColumnIndex("remarks")));
				barcode.setDate(cursor.getString(cursor
						.getColumnIndex("scanned_date")));
				barcode.setMacAddress(cursor.getString(cursor
						.getColumnIndex("mac_address")));

				barcode.setOnline(cursor.getInt(cursor
						.getColumnIndex("is_online")) == 1 ? true : false);
				barcode.setUniqueId(cursor.getString(cursor
						.getColumnIndex("unique_id")));
				barcode.setUniq(cursor.getString(cursor
						.getColumnIndex("_unique")));
				barcode.setContainer(cursor.getInt(cursor
						.getColumnIndex("isContainer")) == 1 ? true
						: false);
				barcode.setTaskId(cursor.getInt(cursor
						.getColumnIndex("_task_id")));
				barcode.setTransID(cursor.getString(cursor
						.getColumnIndex("transId")));
				
				barcode.setSynced(cursor.getInt(cursor
						.getColumnIndex("isSynced")) == 1 ? true
								: false);
				barcode.setReported(cursor.getInt(cursor
						.getColumnIndex("isReported")) == 1 ? true
								: false);
				barcode.setCountryName(cursor.getString(cursor
						.getColumnIndex("countryName")));
				barcode.setBarcodeImage(cursor.getBlob(cursor
						.getColumnIndex("barcode_image")));
				// Attaches photos per row, exactly as getScannedResults does, so each returned
				// Barcode costs one more query.
				ArrayList<ImageDetails> imageArraylist=getAddedPhotos(barcode.getUniq(), barcode.getBarcodeNumber());
			     barcode.setImgDetailsList(imageArraylist);
			     barcode.setJobNumber(cursor.getString(cursor
							.getColumnIndex("_job_number")));
			     barcode.setJobImage(cursor.getString(cursor
							.getColumnIndex("_job_image")));
				barcode.setJobImage_s3Flag(cursor.getInt(cursor
						.getColumnIndex("_job_image_s3_flag")) == 1 ? true
						: false);
				
				listBarcodes.add(barcode);

			}
			cursor.close();
		}

		return listBarcodes;
	}

	
	
	/**
	 * Writes transId for every scan with this unique_id. It sets isSynced to 1 only when
	 * makeSynced is true, and passing false leaves the stored value as it is instead of resetting
	 * it to 0.
	 */
	public void updateBarcodeResults(String uniqueID,boolean makeSynced, String trId) {

		ContentValues values = new ContentValues();
		if (makeSynced) {
			values.put("isSynced","1");
		}
		
		values.put("transId",trId);

		String where = "unique_id"+" = ?";
		String[] whereArgs = new String[]{String.valueOf(uniqueID)};

		int rowUpdated = database.update("scan_results", values, where, whereArgs);

		Log.i(TAG, "rowUpdated : "+rowUpdated);
		Logger.addRecordToLog(mContext, TAG, "DataSource updateBarcodeResults() rowUpdated :  "+rowUpdated);
	}	
	
	/**
	 * Records a finished seal-image upload. Rows whose local path equals imagepath get the remote
	 * link and _s3Flag 0, which removes that reason for them to appear in the S3SERVER list.
	 */
	public void updateBarcodeS3Results(final String imagepath, String s3link) {

		ContentValues values = new ContentValues();
		values.put("_s3Flag",0);
		values.put("_imagePathS3",s3link);

		String where = "_imagePathLocal"+" = ?";
		String[] whereArgs = new String[]{String.valueOf(imagepath)};

		int rowUpdated = database.update("scan_results", values, where, whereArgs);

		Log.i(TAG, "rowUpdated : "+rowUpdated);
	}
	
	
	/**
	 * Matches on _job_image and then overwrites that same column with s3link. After one call, a
	 * second call with the old local path matches no rows.
	 */
	public void updateJobImageS3Results(final String imagepath, String s3link) {

		ContentValues values = new ContentValues();
		values.put("_job_image_s3_flag",0);
		values.put("_job_image",s3link);

		String where = "_job_image"+" = ?";
		String[] whereArgs = new String[]{String.valueOf(imagepath)};

		int rowUpdated = database.update("scan_results", values, where, whereArgs);

		Log.i(TAG, "rowUpdated : "+rowUpdated);
	}

	/**
	 * Writes is_online as 1 or 0 for all scans that share unique_id, using the same encoding as
	 * insertScannedResult.
	 */
	public void updateScannedResultOnlineStatus(String uniqueid,
			boolean isOnline) {

		ContentValues values = new ContentValues();
		values.put("is_online",isOnline?1:0);

		String where = "unique_id"+"= ?";
		String[] whereArgs = new String[]{String.valueOf(uniqueid)};

		int rowUpdated = database.update("scan_results", values, where, whereArgs);

		Log.i(TAG, "rowUpdated : "+rowUpdated);

	}
}
