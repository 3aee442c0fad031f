package com.minozo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.minozo.R;
import com.minozo.database.DataSource;
import com.minozo.interfaces.CompletionListener;
import com.minozo.interfaces.MarshmallowPermissionCallback;
import com.minozo.interfaces.UploadCompleteListener;
import com.minozo.utility.Logger;
import com.minozo.utility.NetworkUtil;
import com.minozo.utility.Util;
import com.minozo.utility.UtilDialog;
import com.minozo.vo.Barcode;
import com.minozo.vo.ImageDetails;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class HistoryActivity extends Activity
		implements View.OnClickListener, CompletionListener, UploadCompleteListener, AdapterView.OnItemClickListener, MarshmallowPermissionCallback {

	DataSource dataSource;

	// history
	ArrayList<String> listDeletableIDs;
	private int sdImageCounter;

	private boolean isUnsyncSelected = false;
	private int taskID = -1;
	private boolean syncFlag = false;
	Barcode barcode = new Barcode();
	ImageDetails imageDetails = new ImageDetails();
	Dialog customDialog;
	String containerNumber = "";
	String uniqueIDForSeal;
	String uniqueId = "";
	private int addedSeal;
	
	private String imageName;
	private Uri uri;

	// Camera
	private static String uriPath;
	private Bitmap addPhotoBitmap;
	// Counter used in the file names of captured images
	private static int j;
	// Number of the photo shown in the add photo dialog
	private static int i;
	private int mIntaddPhoto = 0;
	private Uri uriPhoto;
	private String mSealNumber;
	protected boolean jobScan = false;
	protected static String mImageTitleCameraScan = null;
	private String mImageTitleJobScan = null;
	public static String mImageTitle = null;
	
	String strComments;
	private ArrayList<Bitmap> mBitmapList;
	
	TextView tvSealNumber;
	UtilDialog utilDialog;
	
	private ArrayList<String> mImageUIDList;


	private void optionDeleteSeals() {
		customDialog = new Dialog(this);

		customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		customDialog.setContentView(R.layout.dialog_delete_option);

		customDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		customDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		customDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		customDialog.show();

		Button optBtnDeleteThis = (Button) customDialog.findViewById(R.id.btn_delete_this);
		Button optBtnDeleteAll = (Button) customDialog.findViewById(R.id.btn_delete_all);
		Button optBtnCancel = (Button) customDialog.findViewById(R.id.btn_option_cancel);

		// "Delete this" is offered only while more than one seal has been added. With a single
		// seal, only "delete all" is shown.
		if (addedSeal > 1) {
			optBtnDeleteThis.setVisibility(View.VISIBLE);
		} else {
			optBtnDeleteThis.setVisibility(View.GONE);
		}
		optBtnDeleteThis.setOnClickListener(this);
		
		optBtnDeleteAll.setOnClickListener(this);
		optBtnCancel.setOnClickListener(this);

	}

	/**
	 * Opcode 17 deletes the IDs in listDeletableIDs, 107 deletes only the current scan, 108
	 * deletes everything under uniqueId, and 1111 opens the camera. Any other value shows the
	 * placeholder text, and choosing "yes" then does nothing.
	 */
	private void prepareTaskDialog(final int opcode) {
		String msg = "Task confirmation message.";
		if (opcode == 17) {
			if (isUnsyncSelected) {
				msg = getResources().getString(R.string.you_have_selected_the_unsynced_items_to_delete_these_items_are_not_present_on_the_server_and_history_will_be_lost_permanently_do_you_confirm_the_delete_action);
			} else {
				msg = getResources().getString(R.string.want_to_delete_data);
			}
		} else if (opcode == 1111) {
			msg = getResources().getString(R.string.please_take_a_photo_of_the_barcode_and_enter_its_code_in_the_text_box);
		} else if (opcode == 107) {
			msg = getResources().getString(R.string.you_have_selected_the_unsynced_items_to_delete_these_items_are_not_present_on_the_server_and_history_will_be_lost_permanently_do_you_confirm_the_delete_action);
		} else if (opcode == 108) {
			msg = getResources().getString(R.string.you_have_selected_the_unsynced_items_to_delete_these_items_are_not_present_on_the_server_and_history_will_be_lost_permanently_do_you_confirm_the_delete_action);
		}

		AlertDialog.Builder dialogTask = new AlertDialog.Builder(HistoryActivity.this);

		dialogTask.setMessage(msg).setCancelable(false);

		dialogTask.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// The labels are swapped on purpose: the positive button reads "no" and only cancels,
		// while the negative button reads "yes" and runs the action for the opcode. Keep these two
		// together if either label changes.
		dialogTask.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				switch (opcode) {

				case 17:
					Log.i("HistoryActivity", "Deleteable ID:" + listDeletableIDs);
					startBackgroundTask(new Object[] { listDeletableIDs },
							17);
					break;

				case 107:

					utilDialog.showDialog("Please wait...", 14);
					String currentBarCode = tvSealNumber.getText().toString();
					customDialog.dismiss();

					dataSource.open();

					ArrayList<Barcode> listBarcodeResults1 = dataSource.getScannedResults(true, "");

					dataSource.close();

					// This takes the unique value of the last unsynced scan, so "delete this" acts
					// on the newest scan, not on one picked from the list.
					String uniqForSeal = listBarcodeResults1.get(listBarcodeResults1.size() > 0 ? listBarcodeResults1.size() - 1 : listBarcodeResults1.size()).getUniq();

					dataSource.open();
					dataSource.deleteImageDetailsForSealNumber(uniqForSeal, currentBarCode);
					dataSource.close();

					// The barcode number has each single quote doubled so it fits inside the SQL
					// string literal. uniqForSeal is inserted as it is.
					StringBuilder selection = new StringBuilder("_unique").append("=").append("'").append(uniqForSeal).append("'");
					selection.append(" AND ").append("barcode_number").append("=").append("'").append(currentBarCode.replace("'", "''")).append("'");

					dataSource.open();
					ArrayList<Barcode> barcodesList = dataSource.getBarcodeResults(selection.toString());

					// Delete SD images of the current scan
					for (Barcode barcode : barcodesList) {
						Log.d("HistoryActivity", "barcode.getImageFilePath() :"+barcode.getImageFilePath());
						File file2 = new File(barcode.getImageFilePath());
						Uri uri = Uri.fromFile(file2);

						deleteSDImage(uri);
					}
					dataSource.close();

					dataSource.open();
					int deleteCount = dataSource.deleteCurrentScan(uniqForSeal, currentBarCode);
					dataSource.close();

					dataSource.open();

					listBarcodeResults1 = dataSource.getScannedResults(true, "");
					// Get URI from DB

					ArrayList<ImageDetails> listImage = dataSource.getAddedPhotos(listBarcodeResults1.get(listBarcodeResults1.size() > 0 ? listBarcodeResults1.size() - 1 : listBarcodeResults1.size()).getUniq(),
							listBarcodeResults1.get(listBarcodeResults1.size() > 0 ? listBarcodeResults1.size() - 1 : listBarcodeResults1.size()).getBarcodeNumber());

					dataSource.close();

					Log.i("HistoryActivity", "No of unsync items : " + listBarcodeResults1.size());
					Log.i("HistoryActivity", "deleteCount : " + deleteCount + "addedSeal : " + addedSeal);

					// addedSeal only shrinks by the rows actually removed. For example, 3 seals
					// with 1 deleted leaves 2, so the "delete this" option stays visible.
					if (deleteCount > 0) {
						addedSeal = addedSeal - deleteCount;
					}
					
					Log.i("HistoryActivity", "deleteCount : " + deleteCount + "addedSeal : " + addedSeal);
					int position = listBarcodeResults1.size() - 1;

					try {
						updateUItoDeleteThis(deleteCount, listBarcodeResults1, listImage, position);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}

					break;
					
				case 108:
					taskID = -1;
					customDialog.dismiss();
					
					dataSource.open();
					// Reset the task flag of the containers
					StringBuilder whereClause = new StringBuilder("unique_id");
					whereClause.append(" = '");
					whereClause.append(uniqueId);
					whereClause.append("'");
					whereClause.append(" AND ");
					whereClause.append("isContainer");
					whereClause.append(" = ");
					whereClause.append("1");
					
					ArrayList<Barcode> barcodeList = dataSource.getBarcodeResults(whereClause.toString());
					// Task flags are set back to "Pending" before any rows are deleted. After
					// deleteAllScan the container rows, and their task IDs, are gone.
					for(Barcode barcode : barcodeList){
						
						if(barcode.getTaskId() > 0){
							dataSource.changeTaskFlag(0, barcode.getTaskId(), "Pending");
						}
					}
					
					StringBuilder selectionClause = new StringBuilder("unique_id");
					selectionClause.append("=").append("'").append(uniqueId).append("'");

					
					dataSource.open();
					ArrayList<Barcode> barcodesList1 = dataSource.getBarcodeResults(selectionClause.toString());

					// Files on storage are removed while the rows that hold their paths still
					// exist. The rows themselves are deleted afterwards.
					for (Barcode barcode : barcodesList1) {
						Log.d("HistoryActivity", "barcode.getImageFilePath() :"+barcode.getImageFilePath());
						File file2 = new File(barcode.getImageFilePath());
						Uri uri = Uri.fromFile(file2);
						
						// Delete Image from Mobile.
						deleteSDImage(uri);
						
						// Delete Job Image from Storage
						if (barcode.getJobImage() != null) {
							// Only the last path segment of the job image is kept. It is looked up
							// in the Mega-App folder, whatever directory the stored path names.
							String[] jobPath = barcode.getJobImage().split("/");
							File destinationFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Mega-App" + File.separator + jobPath[jobPath.length - 1]);
							Uri jobUri = Uri.fromFile(destinationFile);
							deleteSDImage(jobUri);
						}
					}
					dataSource.close();
					
					
					dataSource.open();
					// Delete Seal..
					dataSource.deleteAllScan(uniqueId);
					dataSource.close();
					
					dataSource.open();
					dataSource.deleteAllImageResults(uniqueId);
					dataSource.close();
					
					showHistory();
					
					// These counters are cleared only after the whole set is deleted, so the next
					// scan starts from zero.
					sdImageCounter = 0;
					addedSeal = 0;
					
					break;

				case 1111:	
					
					File file = null;
					// jobScan decides which title field keeps the file name, so the camera result
					// can be matched to a seal scan or a job scan.
					if (!jobScan) {
						// j is static and shared with takePhoto, so two captures with the same
						// timestamp still get different file names.
						mImageTitleCameraScan = Util.getTimeStamp() + "_" + (++j) + ".png";
						Log.d("HistoryActivity", "REQUEST_CAMERA_SCAN mImageTitleCameraScan : " + mImageTitleCameraScan);
						file = new File(Environment.getExternalStorageDirectory() + File.separator + "Mega-App" + File.separator + mImageTitleCameraScan);
					} else {
						mImageTitleJobScan = Util.getTimeStamp() + "_" + (++j) + ".png";
						Log.d("HistoryActivity", "REQUEST_JOB_CAMERA_SCAN mImageTitleJobScan : " + mImageTitleJobScan);
						file = new File(Environment.getExternalStorageDirectory() + File.separator + "Mega-App" + File.separator + mImageTitleJobScan);
					}
					Log.d("HistoryActivity", "REQUEST_CAMERA_SCAN" + file.getAbsolutePath());
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					
					
					Log.i("HistoryActivity", "Uri.fromFile: " + Uri.fromFile(file));
					startActivityForResult(intent, 1111);
					break;
				}
			}
		});

		dialogTask.create();

		dialogTask.show();
	}

	void prepareLargeImageDialog(ImageView iv) {
		final Dialog dialogImage = new Dialog(this, R.style.ThemeDialogCustomFull);
		dialogImage.setCancelable(true);
		dialogImage.setContentView(R.layout.dialog_large_image);

		ImageView ivLarge = (ImageView) dialogImage.findViewById(R.id.dialog_large_image_iv_large);
		ivLarge.setBackgroundDrawable(iv.getDrawable());

		Button btnCancel = (Button) dialogImage.findViewById(R.id.dialog_large_image_btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogImage.dismiss();
			}
		});

		dialogImage.show();

	}

	/**
	 * This picks the smaller of the two rounded ratios, so neither side drops much below the
	 * requested size. For example, 4000x3000 with a request of 800x800 gives width 5 and height
	 * round(3.75) = 4, so it returns 4. It returns 1 when the image already fits.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			if (heightRatio < widthRatio)
				inSampleSize = heightRatio;
			else
				inSampleSize = widthRatio;
		}
		return inSampleSize;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Util.Logging(true, "HistoryActivity", "onPause");
		Log.i("TEST", "onPause() History Activity Called");
		// Leaving the screen clears both the global background-track flag and this screen's sync
		// flag.
		NetworkUtil.BACK_TRACK_RUNNING = false;
		syncFlag = false;
	}
	
	private void takePhoto() {

		Log.i("HistoryActivity", "takePhoto()");
		Logger.addRecordToLog(this,"HistoryActivity", "takePhoto()");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The file name is timestamp, underscore, counter, then ".png". The camera writes to this
		// path and reports back with request code 11.
		mImageTitle = Util.getTimeStamp() + "_" + (++j) + ".png";
		File file = new File(Environment.getExternalStorageDirectory() + File.separator + "Mega-App" + File.separator + mImageTitle);
		// uriPath is static, so this activity keeps it between instances in the same process.
		// addPhotoDialog rebuilds the file from it once the user confirms.
		uriPath = file.getPath();
		Log.d("HistoryActivity", "takePhoto uriPath : " + uriPath);
		Logger.addRecordToLog(this,"HistoryActivity", "takePhoto() uriPath :"+uriPath);
		uriPhoto  = Uri.fromFile(file);
		Log.i("HistoryActivity", "Image URI: " + uriPhoto);
		Logger.addRecordToLog(this,"HistoryActivity", "takePhoto() Image URI :"+uriPath);
		
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uriPhoto);
		startActivityForResult(intent, 11);
	}
	
	private void addPhotoDialog() {


		// i is the number of the photo being added. With two photos already in the list, the
		// default comment is "Photo 3".
		i = mBitmapList.size()+1;

		// mIntaddPhoto starts at the current photo count and goes up by one for each confirmed
		// photo.
		mIntaddPhoto =mBitmapList.size();
		strComments = "Photo " + i;


		final Dialog dialog = new Dialog(HistoryActivity.this, R.style.ThemeDialogCustomFull);
		dialog.setContentView(R.layout.layout_dialog_image);
		dialog.setCancelable(false);
		ImageView image = (ImageView) dialog.findViewById(R.id.iv_dialog);
		if (addPhotoBitmap != null) {
			image.setImageBitmap(addPhotoBitmap);
		}
		dialog.show();

		final EditText etComment = (EditText) dialog.findViewById(R.id.et_comments);
		// Comments are capped at 150 characters.
		etComment.setFilters(new InputFilter[] { new InputFilter.LengthFilter(150) });
		etComment.setText(strComments);

		Button btnCancle = (Button) dialog.findViewById(R.id.btn_cancle);
		Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				mIntaddPhoto++;
				++i;
				++sdImageCounter;
				Log.i("HistoryActivity", "Image to be upload on S3 : " + sdImageCounter);
				Logger.addRecordToLog(HistoryActivity.this,"History Activity", "btnOk Clicked Image to be upload on S3 :" + sdImageCounter);
				String imageUID = Util.getUniqueID();

				File file = new File(uriPath);
				Log.d("HistoryActivity", "addPhotoDialog : " + uriPath);
				Logger.addRecordToLog(HistoryActivity.this,"History Activity", "btnOk Clicked addPhotoDialog :" + uriPath);
				uriPhoto  = Uri.fromFile(file);
				imageDetails.setImgUploadedOns3(false);
				imageDetails.setUri(uriPhoto);
				imageDetails.setImageURI(uriPath);
				Log.i("HistoryActivity", uriPhoto.toString());
				
				String arr[] = uriPhoto.toString().split("/");
				imageName = arr[arr.length-1];
				Log.i("HistoryActivity", "Image Name : " + imageName);
				Logger.addRecordToLog(HistoryActivity.this,"History Activity", "btnOk Clicked Image Name :" + imageName);
				strComments = etComment.getText().toString();
				// The bitmap and its UID are added to their lists only together and only when
				// image bytes exist, so the two lists stay paired by index.
				if (Util.byteArray != null) {
					imageDetails.setImage(Util.byteArray);
					mBitmapList.add(addPhotoBitmap);
					mImageUIDList.add(imageUID);
					imageDetails.setImgUID(imageUID);
				}
				// uniqueIDForSeal is set only when uniqueId is not null. Otherwise imageDetails
				// keeps the values from the previous photo.
				if (uniqueId != null) {
					imageDetails.setUniqueID(uniqueId);
					imageDetails.setUniq(uniqueIDForSeal);
				}
				if (containerNumber != null) {
					imageDetails.setPrimaryNumber(containerNumber);
				}
				
				if(mSealNumber != null) {
					imageDetails.setSealNumber(mSealNumber);
				}
				
				
				// Both branches store the comment. Only the log text differs, and an empty comment
				// is saved as empty.
				if(strComments.matches("")){
					Log.i("HistoryActivity", "strComments matches: " + strComments);
					Logger.addRecordToLog(HistoryActivity.this,"History Activity", "btnOk Clicked strComments matches :" + strComments);
					imageDetails.setComments(strComments);
				}else{
					Log.i("HistoryActivity", "strComments: " + strComments);
					Logger.addRecordToLog(HistoryActivity.this,"History Activity", "btnOk Clicked strComments matches :" + strComments);
					imageDetails.setComments(strComments);
				}
				// The row is saved with imgUploadedOns3 false before uploadImage runs, so a failed
				// upload stays recorded as pending.
				dataSource.open();
				// Save image details in DB
				dataSource.insertImageDetails(imageDetails);
				dataSource.close();
				uploadImage();
				dialog.dismiss();
			}
		});

		btnCancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	@Override 
	public void onComplete() { 
	} 

}
