/*
 * Stand-in for what a device's camera sees: a preview frame (640x480 NV21, the size and format that
 * Robolectric's camera reports) holding a CODE 128 bar code, made with ZXing, handed to the camera
 * that the shown activity holds through Robolectric's ShadowCamera, after the host has laid out the
 * preview's surface (Robolectric emits no surface events of its own). Used by the start's
 * "frame <text>" step and by the tests. As the device's camera app, takePicture answers a pending
 * ACTION_IMAGE_CAPTURE request with such a frame as a JPEG (the start's "photo <text>" step).
 */
package com.minozo.stubs;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

public final class CameraFrames {

	public static final int WIDTH = 640, HEIGHT = 480;

	private CameraFrames() {
	}

	/** A white frame with the bar code of text across its middle (plain white for null). */
	public static byte[] frame(String text) throws WriterException {
		byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
		Arrays.fill(nv21, 0, WIDTH * HEIGHT, (byte) 255);
		Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
		if (text != null) {
			BitMatrix bars = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, WIDTH - 80, 200);
			for (int y = 0; y < bars.getHeight(); y++)
				for (int x = 0; x < bars.getWidth(); x++)
					if (bars.get(x, y))
						nv21[(y + 140) * WIDTH + x + 40] = 0;
		}
		return nv21;
	}

	/** Lays out every preview surface of the activity's window, as a device does once it is shown. */
	public static void layOutSurfaces(View view) {
		if (view instanceof SurfaceView)
			((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder().emitSurfaceChanged(ImageFormat.NV21, WIDTH, HEIGHT);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				layOutSurfaces(((ViewGroup) view).getChildAt(i));
	}

	/** The camera that the activity holds open; null when it holds none. */
	public static Camera camera(Activity activity) throws IllegalAccessException {
		for (Field field : activity.getClass().getDeclaredFields()) {
			if (field.getType() == Camera.class) {
				field.setAccessible(true);
				return (Camera) field.get(activity);
			}
		}
		return null;
	}

	/** The activity's camera sees a frame with the bar code of text; false when it has no camera open. */
	public static boolean show(Activity activity, String text) throws Exception {
		layOutSurfaces(activity.getWindow().getDecorView());
		Camera camera = camera(activity);
		if (camera == null)
			return false;
		shadowOf(camera).invokePreviewCallback(frame(text));
		return true;
	}

	/**
	 * As the camera app: writes a JPEG of the bar code of text to the pending ACTION_IMAGE_CAPTURE
	 * request's EXTRA_OUTPUT and returns RESULT_OK to the activity; false when no request is pending.
	 */
	public static boolean takePicture(Activity activity, String text) throws Exception {
		ShadowActivity.IntentForResult asked = shadowOf(activity).peekNextStartedActivityForResult();
		if (asked == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.intent.getAction()))
			return false;
		shadowOf(activity).getNextStartedActivityForResult();
		File output = new File(((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		output.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(output)) {
			new YuvImage(frame(text), ImageFormat.NV21, WIDTH, HEIGHT, null).compressToJpeg(new Rect(0, 0, WIDTH, HEIGHT), 90, out);
		}
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
		return true;
	}
}
