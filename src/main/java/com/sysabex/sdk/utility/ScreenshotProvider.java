package com.sysabex.sdk.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;

import com.sysabex.sdk.Sysabex;
import com.sysabex.sdk.tools.AttachmentHelper;

import java.io.File;

/**
 * Draws the top window into a bitmap and saves it as an attachment under dirPath().
 */
public final class ScreenshotProvider {
	private final Handler _handler;
	private final ViewHelper _viewHelper;
	private IListener _listener;

	public ScreenshotProvider(Handler handler, ViewHelper viewHelper) {
		_handler = handler;
		_viewHelper = viewHelper;
	}

	public void setListener(IListener listener) {
		_listener = listener;
	}

	/**
	 * The folder of the saved screenshots and copied attachments: "screenshots" in the app's data
	 * folder.
	 */
	public static String dirPath() {
		return Sysabex.getApplicationDir() + File.separator + "screenshots";
	}

	/**
	 * Runs on the UI thread. The file name starts with the time in milliseconds, then "_" and name,
	 * which is the order that AttachmentHelper's path comparator reads. The JPEG quality is fixed by
	 * AttachmentHelper, so quality is not used. The listener gets the path through the Handler, or ""
	 * when there was no window to draw or drawing failed.
	 */
	public void takeScreenshot(String name, int quality) {
		String path = "";
		try {
			View top = topView();
			if (top != null) {
				Bitmap bitmap = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
				top.draw(new Canvas(bitmap));
				path = AttachmentHelper.getInstance(top.getContext())
						.addBitmap(bitmap, System.currentTimeMillis() + "_" + name);
				bitmap.recycle();
			}
		} catch (Exception e) {
			path = "";
		} catch (OutOfMemoryError e) {
			path = "";
		}

		final String savedPath = path;
		_handler.post(new Runnable() {
			@Override
			public void run() {
				if (_listener != null)
					_listener.onScreenshotSaved(savedPath);
			}
		});
	}

	private View topView() {
		View[] views = _viewHelper.getWindowDecorViews();
		if (views != null) {
			for (int i = views.length - 1; i >= 0; i--) {
				if (views[i].getVisibility() == View.VISIBLE && views[i].getWidth() > 0 && views[i].getHeight() > 0)
					return views[i];
			}
		}
		return null;
	}

	public interface IListener {
		void onScreenshotSaved(String screenshotPath);
	}
}
