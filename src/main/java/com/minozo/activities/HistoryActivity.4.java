package com.minozo.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.minozo.R;
import com.minozo.interfaces.CompletionListener;
import com.minozo.interfaces.MarshmallowPermissionCallback;
import com.minozo.interfaces.UploadCompleteListener;
import com.minozo.location.MyLocationService;
import com.minozo.utility.Constants;
import com.minozo.utility.Logger;
import com.minozo.utility.Util;
import com.minozo.utility.UtilDialog;

import java.io.File;
import java.io.FileOutputStream;

public class HistoryActivity extends Activity implements View.OnClickListener, CompletionListener,UploadCompleteListener,AdapterView.OnItemClickListener,
		MarshmallowPermissionCallback {

	TextView tvPrimaryNumber, tvSealNumber,tvReplacePrimaryNumber, tvOldSealNumber, tvAddress, tvRemarks;
	Button btnDeleteCurrentSeal, btnAddSeal;
	ImageView ivBarcode, ivMap;
	UtilDialog utilDialog;

	String barcodeNumber = "";
	String dateOfScan = "";
	String macAddress = "";
	String oldBarcodeNumber = "";
	String containerNumber = "";
	double latitude = 0.0;
	double longitude = 0.0;
	String address = "";
	String remarks = "";

	boolean isOnline = false;
	private Bitmap decodedbitmap = null;
	MyLocationService myLocationService;
	String strCountryCode;
	private TextView tvJobNumber;
	boolean isScanning;
	protected String jobNumber;
	protected boolean jobScan = false;
	/**
	 * Static, so one value is shared by every instance of this activity.
	 */
	protected static String mImageTitleCameraScan;
	private String mImageTitleJobScan;


	/**
	 * Picks the camera-scan or job-scan file by jobScan. It reads the EXIF rotation, fits the
	 * image to 440x440, rewrites the file and returns the smaller bitmap.
	 */
	private Bitmap getCapturedBitmap() {
		File f;
		if (!jobScan) {
			f = new File(Environment.getExternalStorageDirectory()+ File.separator +"Mega-App" + File.separator+ mImageTitleCameraScan);

		}else {
			f = new File(Environment.getExternalStorageDirectory()+ File.separator+"Mega-App" + File.separator + mImageTitleJobScan);
		}

		Log.e("HistoryActivity", "file : " + f);
		Bitmap bitmapCaptured = null;
		Matrix matrix = null;
		int orientation = 0;
		int rotate = 0;
		try {
			ExifInterface exif = null;
			try {
				exif = new ExifInterface(f.getAbsolutePath());
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				Log.i("HistoryActivity", "orientation : " + orientation);
			} catch (Exception e) {
				e.printStackTrace();
			}

			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				default:
					break;

			}

			matrix = new Matrix();
			matrix.postRotate(rotate);
			Log.i("HistoryActivity", "rotate: " + rotate);


			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmapCaptured = BitmapFactory.decodeFile(f.getAbsolutePath(), options);

			// resize bitmap
			Bitmap scaledBitmap = resize(bitmapCaptured, 440, 440);

			// rotate bitmap
			Canvas c = new Canvas(scaledBitmap);
			c.setMatrix(matrix);


			// draw bitmap and apply filter
			c.drawBitmap(scaledBitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

			FileOutputStream out = new FileOutputStream(f);

			// The quality argument is ignored for PNG, so the file is always written lossless,
			// replacing the original capture at the same path.
			scaledBitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, out);

			out.close();
			Log.i("HistoryActivity", "scaledBitmap Height : " + scaledBitmap.getHeight() + " scaledBitmap Width : " + scaledBitmap.getWidth());
			return scaledBitmap;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			utilDialog.showDialog(e.getMessage(), 13);
			e.printStackTrace();
		}
		return null;
	}

	// method to resize the bitmap
	private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
		// A non-positive limit returns the input bitmap untouched.
		if (maxHeight > 0 && maxWidth > 0) {
			int width = image.getWidth();
			int height = image.getHeight();
			float ratioBitmap = (float) width / (float) height;
			float ratioMax = (float) maxWidth / (float) maxHeight;

			int finalWidth = maxWidth;
			int finalHeight = maxHeight;
			// With a square box ratioMax is 1, so the width is pinned to maxWidth and the height
			// follows the aspect ratio. For example, 4000x3000 fits a 440x440 box as 440x330.
			if (ratioMax > 1) {
				finalWidth = (int) ((float)maxHeight * ratioBitmap);
			} else {
				finalHeight = (int) ((float)maxWidth / ratioBitmap);
			}
			image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
			return image;
		} else {
			return image;
		}
	}

	// Scales the bitmap to exactly the given width and height
	public static Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight) {
		Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		float scaleX = newWidth / (float) bm.getWidth();
		float scaleY = newHeight / (float) bm.getHeight();
		float pivotX = 0;
		float pivotY = 0;

		Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);


		Canvas canvas = new Canvas(newBitmap);
		canvas.setMatrix(scaleMatrix);
		canvas.drawBitmap(bm, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

		return newBitmap;
	}

	private void decodeBitmap(Bitmap bitmap, int imageCode) {
		Bitmap scaledBitmap = bitmap;

		try {
			File f;
			// Only the camera-scan branch sets decodedbitmap, which showBarcodeDetails later shows
			// in ivBarcode.
			if (!jobScan) {
				f = new File(Environment.getExternalStorageDirectory()+ File.separator +"Mega-App" + File.separator + mImageTitleCameraScan);
				decodedbitmap = bitmap;
				scaledBitmap = bitmap;
				Log.i("HistoryActivity", "bitmap Height : " + bitmap.getHeight() + " bitmap Width : " + bitmap.getWidth());
			} else {
				f = new File(Environment.getExternalStorageDirectory()+ File.separator+"Mega-App" + File.separator + mImageTitleJobScan);
				scaledBitmap = bitmap;
				Log.i("HistoryActivity", "bitmap Height : " + bitmap.getHeight() + " bitmap Width : " + bitmap.getWidth());
			}
			FileOutputStream out = new FileOutputStream(f);

			scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

			// These sizes are the in-memory pixel size (rowBytes times height), not the PNG file
			// size.
			Log.i("HistoryActivity", "Size : " + humanReadableByteCount(
					bitmap.getRowBytes() * bitmap.getHeight(), false));

			Log.i("HistoryActivity", "Size Scaled : " + humanReadableByteCount(
					scaledBitmap.getRowBytes() * scaledBitmap.getHeight(), false));
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) return bytes + " B";
		// exp is the whole power of the unit, and its prefix sits at index exp-1. For example,
		// 1536 bytes gives exp 1 and "1.5 KiB", and with si it gives "1.5 kB".
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}



	void showBarcodeDetails() {
		dateOfScan = Util.getCurrentDate();
		macAddress = Util.getMacAddress(HistoryActivity.this);
		isOnline = Util.isNetworkAvailable(HistoryActivity.this);

		btnAddSeal.setEnabled(true);
		btnDeleteCurrentSeal.setEnabled(true);
		Log.i("HistoryActivity", "isOnline : " + isOnline);


		Logger.addRecordToLog(this, "HistoryActivity", "showBarcodeDetails() : isOnline : " + isOnline);

		if (!jobScan) {
			ivBarcode.setImageBitmap(decodedbitmap);

		}
		// Container mode shows the old barcode as the replaced primary number instead of as the
		// old seal.
		if (Constants.IS_CONTAINER) {
			tvSealNumber.setText("N/A");
			tvReplacePrimaryNumber.setText(oldBarcodeNumber);
		} else {
			tvReplacePrimaryNumber.setText("N/A");
			tvSealNumber.setText(barcodeNumber);
			tvOldSealNumber.setText(oldBarcodeNumber);
		}

		if (jobNumber != null && !jobNumber.isEmpty()) {
			tvJobNumber.setText(jobNumber);
		} else {
			tvJobNumber.setText("N/A");
		}

		tvRemarks.setText(remarks);
		Log.i("HistoryActivity", "primaryNumber :" + containerNumber);

		tvPrimaryNumber.setText(containerNumber);
		Log.i("HistoryActivity", "canGetLocation : " + myLocationService.canGetLocation());
		latitude = myLocationService.getLatitude();
		longitude = myLocationService.getLongitude();
		Log.i("HistoryActivity", "latitude : " + latitude);
		Log.i("HistoryActivity", "longitude : " + longitude);

		// get address from location

		address = Util.getAddressFromLocation(this, latitude, longitude);
		// This first lookup only decides the "N/A" text and the no-map image. The address is
		// fetched again below when a location is available.
		if (address.length() > 0) {
		} else {
			address = "N/A";
			ivMap.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.no_map_found));
		}

		if (myLocationService.canGetLocation()) {
			myLocationService.getLocation();
			latitude = myLocationService.getLatitude();
			longitude = myLocationService.getLongitude();
			// get address from location
			address = Util.getAddressFromLocation(this, latitude, longitude);
			// The full address is displayed before it is cut down below.
			tvAddress.setText(address);
			if (address != null) {
				if (address.equals("")) {
				} else {
					// Drops the last space-separated token and takes the final two characters as
					// the country code. For example, "Springfield US 12345" gives "Springfield US"
					// and the code "US".
					int countryIndex = address.lastIndexOf(" ");
					address = address.substring(0, countryIndex);
					strCountryCode = address.substring(address.length() - 2);
				}
			}
			Object objMapImage[] = {latitude, longitude, strCountryCode};
			// Task 15 fetches the map image. Without a location, the details are uploaded straight
			// away and scanning ends.
			startBackgroundTask(objMapImage, 15);
		} else {
			uploadBarcodeDetails();
			isScanning = false;
		}

		Log.i("HistoryActivity", "latitude : " + latitude);
		Log.i("HistoryActivity", "longitude : " + longitude);
		Log.i("HistoryActivity", "address : " + address);

		Logger.addRecordToLog(this, "HistoryActivity", "showBarcodeDetails() : latitude : " + latitude);
		Logger.addRecordToLog(this, "HistoryActivity", "showBarcodeDetails() : longitude : " + longitude);
		Logger.addRecordToLog(this, "HistoryActivity", "showBarcodeDetails() : address : " + address);
	}

}
