/*
 * Checks that ImageDownloader.loadImage delivers the picture at a URL to its callback through the
 * given handler, and what it delivers when the download fails.
 */
package com.sysabex.sdk.tools;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import com.sysabex.sdk.SdkTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDownloaderTest {

	@Test
	public void aPictureFromAUrlReachesTheCallbackOnTheHandlersThread() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		SdkTestHost.Server server = new SdkTestHost.Server();
		server.answer = png.toByteArray();
		final BitmapDrawable[] got = new BitmapDrawable[1];
		try {
			String url = server.url() + "picture.png";
			ImageDownloader.loadImage(url, RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), d -> got[0] = d);
			// The callback is posted to the main looper, so nothing arrives until that looper
			// runs.
			assertNull("not before the handler runs", got[0]);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(30, got[0].getBitmap().getWidth());
			assertEquals(20, got[0].getBitmap().getHeight());
		} finally {
			server.close();
		}
		// With the server closed and no handler, the callback must run before loadImage returns,
		// with a drawable that has no bitmap; had it not run, got[0] would still hold the 30x20
		// picture.
		ImageDownloader.loadImage(server.url() + "picture.png", RuntimeEnvironment.getApplication(), null, d -> got[0] = d);
		assertNull("a failed download", got[0].getBitmap());
	}
}
