/*
 * Checks ImageFileHelper's bitmap cache, which is keyed by path and requested size, and its
 * sample-size rule. A 400x200 PNG is decoded at several sizes, and repeated requests return the
 * same objects until updateBitmap recycles every cached copy of that path.
 */
package com.sysabex.sdk.tools;

import android.graphics.Bitmap;

import com.sysabex.sdk.view.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFileHelperTest {

	@Test
	public void bitmapsAreCachedPerSizeUntilUpdated() throws Exception {
		String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "400x200.png").getPath();
		FileOutputStream out = new FileOutputStream(path);
		Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		Size small = new Size(100, 100), big = new Size(200, 200);
		// The 2:1 picture is scaled down to the width of the 100x100 box, 400 to 100.
		Bitmap a = ImageFileHelper.getBitmap(path, small);
		assertEquals(100, a.getWidth());
		Bitmap b = ImageFileHelper.getBitmap(path, big);
		assertEquals(200, b.getWidth());
		assertSame(a, ImageFileHelper.getBitmap(path, small));
		assertSame(b, ImageFileHelper.getBitmap(path, big));
		// A third size is decoded anew and leaves the first two sizes cached.
		assertEquals(50, ImageFileHelper.getBitmap(path, new Size(50, 50)).getWidth());
		assertSame("the small one moved up", a, ImageFileHelper.getBitmap(path, small));

		Bitmap full = ImageFileHelper.getBitmap(path);
		assertEquals(400, full.getWidth());
		assertSame(full, ImageFileHelper.getBitmap(path));
		ImageFileHelper.updateBitmap(path);
		// updateBitmap recycles the full copy and the sized ones alike, so callers still holding
		// them must not draw them afterwards.
		assertTrue(full.isRecycled() && a.isRecycled());
		assertNotSame(full, ImageFileHelper.getBitmap(path));
	}

	@Test
	public void theSampleSizeDividesTheBiggerSides() {
		// 3000/800 is 3.75 and gives 3; 3000/1200 is 2.5 and gives 2; the ratio is rounded down,
		// and the result is 1 when the picture already fits.
		assertEquals(3, ImageFileHelper.calculateInSampleSize(new Size(3000, 1000), new Size(800, 600)));
		assertEquals(2, ImageFileHelper.calculateInSampleSize(new Size(1000, 3000), new Size(600, 1200)));
		assertEquals(1, ImageFileHelper.calculateInSampleSize(new Size(500, 400), new Size(800, 800)));
	}
}
