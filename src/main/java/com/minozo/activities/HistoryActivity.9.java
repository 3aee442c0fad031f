package com.minozo.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.minozo.R;
import com.minozo.database.DataSource;
import com.minozo.interfaces.CompletionListener;
import com.minozo.interfaces.MarshmallowPermissionCallback;
import com.minozo.interfaces.UploadCompleteListener;
import com.minozo.service.ServiceUpload;
import com.minozo.service.TransferController;
import com.minozo.utility.Logger;
import com.minozo.utility.Util;
import com.minozo.utility.UtilDialog;
import com.minozo.vo.Barcode;
import com.minozo.vo.ImageDetails;
import com.minozo.vo.UploadParalalFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class HistoryActivity extends Activity implements View.OnClickListener, CompletionListener,UploadCompleteListener,AdapterView.OnItemClickListener, MarshmallowPermissionCallback
{
	DataSource dataSource;

	Barcode barcode = new Barcode();
	ImageDetails imageDetails = new ImageDetails();

	
	private TextView tvJobNumber;
	TextView tvPrimaryNumber, tvReplacePrimaryNumber,tvSealNumber, tvOldSealNumber, tvRemarks;
	ImageView ivBarcode;

	String containerNumber = "", uniqueId="";


	SharedPreferences sharedPreferences;
	private static int i = 0;
	private ImageAdapter mAdapter;
	private Bitmap addPhotoBitmap;
	private int mIntaddPhoto = 0;
	TextView mNoPhoto;

	private String strOldCmnt, strNewComment;
	private boolean isCmntEdited = false;

	private Uri uri;

	private ArrayList<Bitmap> mBitmapList;
	private ArrayList<String> mImageUIDList;
	private BroadcastReceiver addPhotoS3Uploadbroadcast;
	private AmazonS3 s3;
	private TransferUtility transferUtility;
	private CognitoCachingCredentialsProvider credentialsProvider;
	private UploadParalalFiles paralalFiles;
	Gallery mGallery;


	ArrayList<Barcode> listBarcodeResults;

	String uniqueIDForSeal;

	UtilDialog utilDialog;

	private void uploadImage()
	{
		mAdapter = new ImageAdapter(this);
		if (mAdapter != null && !mAdapter.isEmpty()) {
			mNoPhoto.setVisibility(View.GONE);
			mGallery.setVisibility(View.VISIBLE);
			mGallery.setAdapter(mAdapter);
			mGallery.setOnItemClickListener(this);
		} else {
			mAdapter.notifyDataSetChanged();
			mNoPhoto.setVisibility(View.VISIBLE);
			mGallery.setVisibility(View.GONE);
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/png");

	}
	/**
	 * The receiver handles each finished S3 upload. It saves the links it gets, then starts the
	 * next upload round, so uploads go on one batch after another until no work is left.
	 */
	private void uploadImageReceiver(){
		addPhotoS3Uploadbroadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i("HistoryActivity", "Image Uploaded to S3");
				Log.i("Upload","addPhotoS3Uploadbroadcast HistoryActivity called");
				Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity","addPhotoS3Uploadbroadcast Image Uploaded to S3");
				ArrayList<String> urilist = intent.getStringArrayListExtra("image_uri");
				Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity","addPhotoS3Uploadbroadcast urilist.size() :"+urilist.size());
				if(urilist != null && urilist.size()>0){
					// The S3 object name is the last path segment of the local URI. For example,
					// ".../Pictures/a.png" is stored under the link ending in "/a.png".
					for(String uri:urilist){
						String[] s = uri.split("/");

						Log.i("HistoryActivity", "Amazon server s3 link : "+getS3Link(s[s.length-1]));
						Uri uris = Uri.parse(uri);
						// The data source is opened and closed around each insert, so every row is
						// written on its own.
						dataSource.open();
						File file = new File(uris.getPath());
						String path = file.getPath();
						Log.i("HistoryActivity","Path : "+path);

						dataSource.insertImageDetailsForUniqueID(path,getS3Link(s[s.length-1]));
						dataSource.close();

						imageDetails.setImgUploadedOns3(true);
					}
				}

				dataSource.open();
				// A row whose link is empty or NULL is an image not yet on S3. These rows are what
				// remain to upload.
				String selection = "_image_links = '' OR _image_links IS NULL";
				ArrayList<ImageDetails> lis = dataSource.getImageDetails(selection);

				dataSource.close();
				Log.i("HistoryActivity","lis : "+lis.size());
				Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity","addPhotoS3Uploadbroadcast   lis size : "+lis.size());
				Log.i("Upload","addPhotoS3Uploadbroadcast HistoryActivity lis.size() : "+lis.size());
				if(lis.size() > 0){
					Uri mSourceUri ;
					ArrayList<Uri> uris = new ArrayList<>();
					for (ImageDetails im:lis){
						// Only rows that still have no link are queued, even if the selection
						// returned others.
						if(im.getImageLinks() == null || im.getImageLinks().isEmpty()){
							File file1 = new File(im.getImageURI());
							mSourceUri = Uri.fromFile(file1);
							uris.add(mSourceUri);
						}

					}

					// A new credentials provider, client and TransferUtility are built on each
					// broadcast, all for US_EAST_1. The next batch's broadcasts carry the
					// "IMAGE_UPLOADED" tag.
					credentialsProvider = new CognitoCachingCredentialsProvider(
							getApplicationContext(),
							"YOUR_COGNITO_IDENTITY_POOL_ID",
							Regions.US_EAST_1
					);
					s3 = new AmazonS3Client(credentialsProvider);
					s3.setRegion(Region.getRegion(Regions.US_EAST_1));
					transferUtility = new TransferUtility(s3, getApplicationContext());
					paralalFiles = new UploadParalalFiles(HistoryActivity.this,uris,transferUtility, "IMAGE_UPLOADED");
					paralalFiles.upload();
				}else{
					dataSource.open();
					// This runs only once every added photo has a link. After that, barcodes not
					// yet synced are handled.
					ArrayList<Barcode> listBarcodeResults = dataSource.getScannedResults(true,"S3SERVER");
					dataSource.close();
					Log.i("HistoryActivity", "No of unsync items : "+listBarcodeResults.size());
					Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity","addPhotoS3Uploadbroadcast   No of unsync items :  listBarcodeResults.size(): "+listBarcodeResults.size());
					if(listBarcodeResults.size() > 0){
					for(Barcode barcode : listBarcodeResults)
					{
					  // Each barcode starts at most one transfer per broadcast. The seal image is
					  // checked before the job image. Each barcode with neither flag starts the
					  // upload service once.
					  if(barcode.getS3Flag())
						  {
							  File file1 = new File(barcode.getImageFilePath());
							  Uri syncUri = Uri.fromFile(file1);
							TransferController.upload(HistoryActivity.this, syncUri,"S3_IMAGE_UPLOADED"); 
						  Log.i("Upload","addPhotoS3Uploadbroadcast TransferController.upload called ");
							  Log.i("Upload","addPhotoS3Uploadbroadcast TransferController.upload tag : S3_IMAGE_UPLOADED "); 
							  Log.i("Upload","addPhotoS3Uploadbroadcast TransferController.upload syncUri : "+syncUri);
							  
							  Log.i("HistoryActivity","Uploading S3 image"); 
							  Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity","addPhotoS3Uploadbroadcast   Uploading s3 Image :");
						  } else if(barcode.getJobImage_s3Flag()) 
						  {
							  File file1 = new File(barcode.getJobImage());
							  Uri syncUri = Uri.fromFile(file1);
							 TransferController.upload(HistoryActivity.this, syncUri,"S3_JOB_IMAGE_UPLOADED"); 
							 Log.i("Upload","addPhotoS3Uploadbroadcast TransferController.upload called ");
							  Log.i("Upload","addPhotoS3Uploadbroadcast TransferController.upload tag : S3_JOB_IMAGE_UPLOADED "); 
							  Log.i("Upload","addPhotoS3Uploadbroadcast TransferController.upload syncUri : "+syncUri);
							  
							  Log.i("HistoryActivity","Uploading S3 Job image");
							 Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity","addPhotoS3Uploadbroadcast   Uploading s3 Job Image :"); 
						 }
						  else if(!barcode.getJobImage_s3Flag() && !barcode.getS3Flag())
						  {
							  Intent intent1 = new Intent(getApplicationContext(),ServiceUpload.class);
							  intent1.putExtra("FromWhere","From HistoryActivity");
							  intent1.setAction("com.minozo.service.action.upload");
							  Log.i("HistoryActivity","intent 2: "+intent1);
							  Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity","addPhotoS3Uploadbroadcast  intent 2 : "+intent1);
							  startService(intent1);
						  }
					 }
					}

				}
			}
        };
	}
	/**
	 * The file is deleted only if it exists. The path is scanned either way, so the media store
	 * can drop its entry.
	 */
	private void deleteSDImage(Uri mSourceUri) {
		boolean fileDeleted = false;
		File file2 = new File(mSourceUri.getPath());
		if (file2.exists()) {
			fileDeleted = file2.delete();
		if (fileDeleted)
			Log.i("HistoryActivity", "File Deleted : " + mSourceUri.toString());
		else
			Log.i("HistoryActivity", "File Not Deleted : " + mSourceUri.toString());
		}
		MediaScannerConnection.scanFile(
			this,
			new String[] { file2.getAbsolutePath() }, null,
			new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
				}
		});
	}
        /**
         * The link is built from the "companyId" preference and the image name. For example,
         * "a.png" gives ".../New_Production/<companyId>/a.png". A null name gives a null link.
         */
        private String getS3Link(String strImageName)
        {
                String strLink = null;
                if(strImageName != null)
                {
                        strImageName.trim();
                        strLink = "https://s3.amazonaws.com/example-bucket/New_Production/"+sharedPreferences.getString("companyId",null)+"/"+strImageName;
                }
                return strLink;
        }
/**
 * The gallery adapter reads mBitmapList directly. Gallery position n is index n in both
 * mBitmapList and mImageUIDList.
 */
public class ImageAdapter extends BaseAdapter {
	private Context context;

	public ImageAdapter(Context c) {
		context = c;
	}

	public int getCount() {
		return mBitmapList.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A new ImageView of 200x180 is made on every call. convertView is not reused.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView i = new ImageView(context);

		i.setImageBitmap(mBitmapList.get(position));
		i.setLayoutParams(new Gallery.LayoutParams(200, 180));
		return i;
	}

}
	/**
	 * The detail fields are filled from the barcode at position. The photo lists are rebuilt only
	 * when listImage is not null.
	 */
	private void updateUItoDeleteThis(int deleteCount, ArrayList<Barcode> listBarcodeResults2,ArrayList<ImageDetails> listImage, int position) throws FileNotFoundException
	{
		if(listBarcodeResults2 != null && !listBarcodeResults2.isEmpty())
		{
			uniqueId = listBarcodeResults2.get(position).getUniqueId();

			containerNumber = listBarcodeResults2.get(position).getContainerNumber();
			tvPrimaryNumber.setText(listBarcodeResults2.get(position).getContainerNumber());
			tvReplacePrimaryNumber.setText(listBarcodeResults2.get(position).getOldBarcodeNumber());
			tvSealNumber.setText(listBarcodeResults2.get(position).getBarcodeNumber());
			tvOldSealNumber.setText(listBarcodeResults2.get(position).getOldBarcodeNumber());
			tvJobNumber.setText(listBarcodeResults2.get(position).getJobNumber());
			tvRemarks.setText(listBarcodeResults2.get(position).getRemarks());
			uniqueIDForSeal = listBarcodeResults2.get(position).getUniq();


			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeFile(listBarcodeResults2.get(position).getImageFilePath(), options);
			ivBarcode.setImageBitmap(bitmap);
		}

		if(listImage != null)
		{
			// Both lists are cleared and filled in the same loop. This keeps the bitmap and the
			// image UID at the same index, and zoomImage depends on that.
			mBitmapList.clear();
			mImageUIDList.clear();
			for(int i=0; i<listImage.size(); i++)
			{
				String uri = listImage.get(i).getImageURI().toString();
				addPhotoBitmap = Util.getBitmap(uri, getApplicationContext());
				mBitmapList.add(addPhotoBitmap);
				mImageUIDList.add(listImage.get(i).getImgUID());
			}
			ImageAdapter mAdapterTemp;
			mAdapterTemp = new ImageAdapter(this);
			// A new adapter is set only when there are photos. Otherwise mAdapter is left as it
			// was, and the placeholder is shown.
			if(!mAdapterTemp.isEmpty())
			{
				mNoPhoto.setVisibility(View.GONE);
				mGallery.setVisibility(View.VISIBLE);
				mGallery.setAdapter(mAdapterTemp);
				mGallery.setOnItemClickListener(this);
				mAdapter = mAdapterTemp;
			} else
			{
				mNoPhoto.setVisibility(View.VISIBLE);
				mGallery.setVisibility(View.GONE);
			}
			// Dialog 14 is dismissed on both branches, so it never stays open after this call.
			utilDialog.dismissDialog(14);

			// i is static, so all instances share it. It is set to the photo count plus one: with
			// 3 photos, i is 4 and mIntaddPhoto is 3.
			i = mBitmapList.size();
			i++;
			mIntaddPhoto = mBitmapList.size();
		} else
			utilDialog.dismissDialog(14);
		
		
	}

	private void zoomImage(final int position) {

		final Dialog dialog = new Dialog(this,R.style.ThemeDialogCustomFull);
		dialog.setContentView(R.layout.layout_zoom_image);
		dialog.setCancelable(false);
		ImageView image = (ImageView) dialog.findViewById(R.id.iv_zoom_dialog);

		image.setImageBitmap(mBitmapList.get(position));
		dialog.show();

		Button btnZoomDelete, btnZoomOk;
		final TextView tvComments;
		final EditText etNewComment;
		btnZoomDelete = (Button) dialog.findViewById(R.id.btn_zoom_delete);
		btnZoomOk = (Button) dialog.findViewById(R.id.btn_zoom_ok);
		tvComments = (TextView) dialog.findViewById(R.id.tv_comments);
		etNewComment = (EditText) dialog.findViewById(R.id.et_edit_comments);
		// Edited comments are limited to 150 characters.
		etNewComment.setFilters(new InputFilter[] { new InputFilter.LengthFilter(150) });
		String cmnt="";

		dataSource.open();
		Log.i("HistoryActivity","mImageUIDList : "+mImageUIDList.size());
		Log.i("HistoryActivity","mBitmapList : "+mBitmapList.size());
		// The comment is found by the UID at the same position as the bitmap shown.
		cmnt = dataSource.getImageComments(mImageUIDList.get(position));
		dataSource.close();
		Log.i("HistoryActivity","Image Comments : "+cmnt);
		if (cmnt != null)
			tvComments.setText(cmnt);
		// Tapping the label swaps it for an editable field that starts with the current text.
		tvComments.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				isCmntEdited = true;
				strOldCmnt = tvComments.getText().toString();

				tvComments.setVisibility(View.GONE);
				etNewComment.setVisibility(View.VISIBLE);
				etNewComment.setText(strOldCmnt,	TextView.BufferType.EDITABLE);

			}
		});
		btnZoomOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The comment is saved only if the label was tapped first. Otherwise OK just
				// closes the dialog.
				if (isCmntEdited) {
					isCmntEdited = false;

					strNewComment = etNewComment.getText().toString();
					etNewComment.setVisibility(View.GONE);
					tvComments.setVisibility(View.VISIBLE);
					tvComments.setText(strNewComment);
					//For Updating Comment
					dataSource.open();
					dataSource.updateImageComments(mImageUIDList.get(position),strNewComment);
					dataSource.close();
					dialog.dismiss();

				} else{
					isCmntEdited = false;
					dialog.dismiss();
				}
			}
		});
		//For Image Delete
		btnZoomDelete.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Both counters go down by one for each deleted photo.
				mIntaddPhoto--;
				i--;
				isCmntEdited = false;
				dataSource.open();
				// The database row is removed before the lists change, so the UID at position is
				// still the one shown.
				dataSource.deleteImageDetails(mImageUIDList.get(position));
				dataSource.close();

				// The same index is removed from both lists so they stay aligned.
				mBitmapList.remove(position); // Update the BitmapList if the Image is deleted
				mImageUIDList.remove(position); // Update the ImageUIDList if the Image is deleted

				Log.i("HistoryActivity","mBitmapList : "+mBitmapList.size());
				Log.i("HistoryActivity","mImageUIDList : "+mImageUIDList.size());

				// When the last photo is removed, the placeholder replaces the gallery.
				if (mBitmapList.size() <= 0) {
					mNoPhoto.setVisibility(View.VISIBLE);
					mGallery.setVisibility(View.GONE);
				}
				mAdapter.notifyDataSetChanged();// Refresh the Gallery
				dialog.dismiss();

			}
		});

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,    long id) {

		zoomImage(position);

	}
	@Override
	public void permissionGranted(int requestCode, String permission[], int[] grantResults) 
	{}

	@Override
	public void permissionRevoked() 
	{}
}
