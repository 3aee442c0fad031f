/*
 * Shows a live camera preview and hands each frame to a ZBar ImageScanner. When a frame decodes
 * with no DataBar symbol, it stops and releases the camera, saves that frame to external storage
 * and returns the barcode through the activity result. Autofocus runs in a loop: each completion
 * posts runnableAutoFocus one second later, which focuses again until isDone is set.
 * Constants.IS_CONTAINER decides which extra and which shared field receive the code. onPause
 * frees the camera and onResume reopens it unless a scan has already finished; the trouble button
 * and any failure return result code -100.
 */
package com.minozo.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.minozo.R;
import com.minozo.camerapreview.CameraPreview;
import com.minozo.utility.Constants;
import com.minozo.utility.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ScanActivityNew extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	static {
		// A static block runs when the class loads, so the native iconv library is loaded before
		// any ZBar scanning.
		System.loadLibrary("iconv");
	}

	private Camera camera;
	private ImageScanner imageScanner;

	private Button btnProblem;
	private ToggleButton btnFlash;
	private LinearLayout layoutCameraPreview;
	private FrameLayout frameCameraPreview;

	private CameraPreview cameraPreview;
	private boolean taskScreen;
	/**
	 * Once set, this stops the autofocus loop and keeps onResume from reopening the camera.
	 */
	private boolean isDone = false;
	private String barcodeNumber;

	private static final String TAG = "ScanActivityNew";

	private Handler handlerAutoFocus;

	/**
	 * Makes the first frame after each initCamera wait 1.5 seconds, blocking the thread that
	 * delivers preview frames.
	 */
	private boolean firstTime = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan);

		initParameters();
		initViews();
	}

	void initParameters() {

	}

	void initViews() {

		frameCameraPreview = (FrameLayout) findViewById(R.id.scan_frame_camera_preview);
		layoutCameraPreview = (LinearLayout) findViewById(R.id.scan_layout_camera_preview);

		btnProblem = (Button) findViewById(R.id.scan_btn_trouble_scanning);
		btnFlash = (ToggleButton) findViewById(R.id.scan_btn_flash);

		btnFlash.setOnCheckedChangeListener(this);
		btnProblem.setOnClickListener(this);
		initCamera();
	}

	/**
	 * Function to initialize Camera
	 * 
	 */
	private void initCamera() {

		try {

			firstTime = true;

			handlerAutoFocus = new Handler();

			camera = getCameraInstance();

			/**
			 * Lets the auto-focus loop run again
			 */
			isDone = false;

			imageScanner = new ImageScanner();

			// A density of 3 makes ZBar scan every third pixel row and column.
			imageScanner.setConfig(Symbol.NONE, Config.X_DENSITY, 3);
			imageScanner.setConfig(Symbol.NONE, Config.Y_DENSITY, 3);

			// When SCAN_MODES is supplied, every symbology is turned off and only the listed ones
			// are turned back on; without it, ZBar's defaults apply.
			int[] scanTypes = getIntent().getIntArrayExtra("SCAN_MODES");

			if (scanTypes != null) {

				imageScanner.setConfig(Symbol.NONE, Config.ENABLE, 0);

				for (int scan : scanTypes) {
					imageScanner.setConfig(scan, Config.ENABLE, 1);
				}

			}

			taskScreen = getIntent().getBooleanExtra("TasksScreen", false);

			cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
			layoutCameraPreview.addView(cameraPreview);

			frameCameraPreview.setVisibility(View.VISIBLE);

			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
				btnFlash.setVisibility(View.VISIBLE);
			} else {
				btnFlash.setVisibility(View.GONE);
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	/**
	 * Returns null if Camera.open throws; initCamera passes that result on without checking it.
	 */
	public static Camera getCameraInstance() {

		Camera c = null;

		try {

			c = Camera.open();
		} catch (Exception e) {

		}

		return c;
	}

	private void releaseCamera() {

		if (camera != null) {
			// The flash is switched off and the preview callback cleared before release, so no
			// torch stays on and no more frames reach the scanner.
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);

			camera.setPreviewCallback(null);
			camera.release();
			camera = null;

		}

	}

	private Runnable runnableAutoFocus = new Runnable() {

		@Override
		public void run() {

			if (!isDone) {

				try {
					if (camera != null)
						camera.autoFocus(autoFocusCallback);
				} catch (Exception e) {

					e.printStackTrace();
				}
			}

		}
	};

	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		// Belongs to this callback instance; it is added to the timestamp so that two saves with
		// the same timestamp get different names.
		private int fileCounter = 0;

		@Override
		public void onPreviewFrame(byte[] data, Camera cameraInstance) {

			if (firstTime) {

				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				firstTime = false;
			}

			Camera.Parameters parameters = cameraInstance.getParameters();
			Camera.Size size = parameters.getPreviewSize();

			// Y800 is single-channel grey, so ZBar reads the luminance bytes at the start of the
			// preview buffer.
			Image barcode = new Image(size.width, size.height, "Y800");

			Log.i(TAG, "width : " + size.width + " height : " + size.height);

			barcode.setData(data);

			int result = imageScanner.scanImage(barcode);

			Log.i(TAG, "result : " + result);

			if (result != 0) {
				try {

					SymbolSet syms = imageScanner.getResults();

					// Once the loop ends, barcodeNumber holds the data of the last symbol in the
					// set.
					for (Symbol sym : syms) {
						barcodeNumber = sym.getData();
						int symbolType = sym.getType();

						// A DataBar symbol makes this frame be skipped
						if (symbolType == Symbol.DATABAR) {
							return;
						}

					}

					// The camera is stopped and released before the file is written, and isDone
					// ends the autofocus loop.
					cameraInstance.stopPreview();
					releaseCamera();
					frameCameraPreview.removeAllViews();
					frameCameraPreview.refreshDrawableState();

					isDone = true;

					// set FileName

					int height = size.height;
					int width = size.width;

					Log.i(TAG, "2 width : " + size.width + " 2 height : " + size.height);

					// The name is stored in the shared Constants field, for example
					// "<timestamp>_1.png" for the first save.
					Constants.FILE_NAME = Util.getTimeStamp() + "_" + (++fileCounter) + ".png";

					Log.d(TAG, ("Constants.FILE_NAME : " + Constants.FILE_NAME));

					File file = new File(Environment.getExternalStorageDirectory() + File.separator + "Mega-App"
							+ File.separator + Constants.FILE_NAME);
					Log.i(TAG, "exists : " + file.exists());
					try {
						file.createNewFile();
					} catch (IOException e) {

						e.printStackTrace();
					}
					FileOutputStream fos = new FileOutputStream(file);
					YuvImage yuvImage = new YuvImage(data, parameters.getPreviewFormat(), size.width, size.height, null);

					// The whole frame is written at quality 100.
					yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, fos);
					fos.close();

					Intent intent = new Intent();

					Log.i(TAG, "Container is:"+Constants.IS_CONTAINER);
					Log.i(TAG, "Barcode Number : "+barcodeNumber);
					
					if (Constants.IS_CONTAINER) {

						if ((barcodeNumber == null) || barcodeNumber.isEmpty()) {

							// An empty result restarts the camera through initCamera, which adds a
							// new preview and resets firstTime and isDone.
							initCamera();
							return;

						} else {

							Constants.scannedPrimaryNumber = barcodeNumber;

							intent.putExtra("PrimaryNumber", barcodeNumber);
							intent.putExtra("BarcodeNumber", "N/A");

						}
					} else {
						
						if ((barcodeNumber == null) || barcodeNumber.isEmpty()) {

							initCamera();
							return;

						} else {
							
							Constants.scannedBarcodeNumber=barcodeNumber;
							intent.putExtra("BarcodeNumber", barcodeNumber);

						}
					}

					intent.putExtra("BarcodeType", "");
					// The scanned value travels in the result extras as well as in the Constants
					// field set above.
					setResult(RESULT_OK, intent);
					finish();
					return;
				} catch (Exception e) {
					releaseCamera();
					// -100 is the same result code the trouble button returns.
					setResult(-100);
					finish();
					e.printStackTrace();
				}

			}

		}
	};

	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {

			// Each completion, whether or not focus succeeded, schedules the next attempt one
			// second later.
			handlerAutoFocus.postDelayed(runnableAutoFocus, 1000);
		}
	};

	@Override
	public void onBackPressed() {
		releaseCamera();
		// From the tasks screen, Back starts TasksActivity instead of simply finishing.
		if (taskScreen) {

			Intent intent = new Intent(this, TasksActivity.class);
			startActivity(intent);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			releaseCamera();
			setResult(-100);
			finish();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean turnOnFlash) {

		// no camera could be opened, so there is no flash to switch
		if (camera == null) {
			return;
		}

		if (turnOnFlash) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(parameters);
		} else {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {

			// Unchecking calls onCheckedChanged while the camera is still open, which turns the
			// torch off.
			btnFlash.setChecked(false);

			// other apps may use the camera while this screen is away; onResume opens it again
			releaseCamera();
			layoutCameraPreview.removeAllViews();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a successful scan (isDone), the camera is not reopened.
		if (camera == null && !isDone) {
			layoutCameraPreview.removeAllViews();
			initCamera();
		}
	}

}
