/*
 * Recognises image files by extension and keeps a static cache of BitmapHolder objects, one per
 * path, found by linear search. getBitmap and bitmapFromResource create and register holders.
 * updateBitmap frees a holder's bitmaps after its file changes, and deleteBitmap drops the holder
 * entirely. calculateInSampleSize turns an original and a requested size into a decode subsampling
 * factor.
 */
package com.sysabex.sdk.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.sysabex.sdk.view.Size;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageFileHelper {

	private static List<BitmapHolder> _loadedBitmaps = new ArrayList<BitmapHolder>();
	
	private static final String[] _extensions = {"jpg", "png", "gif", "jpeg"};
	
	public static boolean isImage(File file){
		return isImage(file.getName());
	}
	
	/**
	 * Tests only the ending of the lowercased name, e.g. "Shot.PNG" matches "png".
	 */
	public static boolean isImage(String fileName){
		boolean found = false;
		
		for(String ext:_extensions){
			if(fileName.toLowerCase().endsWith(ext)){
				found = true;
				break;
			}
		}
		
		return found;
	}
	
	/**
	 * Decodes only the header. BitmapFactory reports -1 dimensions when it cannot decode, and null
	 * is returned then.
	 */
	public static Size getBitmapSize(String path) {
		Size result = null;
		try {
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

			bitmapOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, bitmapOptions);
			
			int imageWidth = bitmapOptions.outWidth;
			int imageHeight = bitmapOptions.outHeight;

			if (imageWidth != -1 && imageHeight != -1)	{
				result = new Size(imageWidth, imageHeight);
			}
		} catch(Exception ex) {
		} finally {
			System.gc();
		}

		return result;
	}

	/**
	 * Recycles the cached bitmaps but keeps the holder, so the next getBitmap decodes the file
	 * again.
	 */
	public static void updateBitmap(String path) {

		BitmapHolder holder = getHolderByPath(path);
		if (holder != null) {
			holder.clear();
		}
	}

	private static BitmapHolder getHolderByPath(String path) {

		BitmapHolder result = null;

		if (!TextUtils.isEmpty(path)) {

			for (int i=0; i<_loadedBitmaps.size(); ++i) {
				if (path.equals(_loadedBitmaps.get(i).path())) {
					result = _loadedBitmaps.get(i);
					break;
				}
			}
		}

		return result;
	}

	public static void deleteBitmap(String path) {

		BitmapHolder holder = getHolderByPath(path);
		if (holder != null) {
			holder.clear();
			_loadedBitmaps.remove(holder);
		}
	}

	/**
	 * An existing holder is asked for its full bitmap. Otherwise the path is loaded as a
	 * class-loader resource, and the result is cached as the holder's original, even when it is
	 * null.
	 */
	public static Bitmap bitmapFromResource(Context context, String path) {

		Bitmap result = null;
		BitmapHolder holder = getHolderByPath(path);
		
		if (holder != null) {
			result = holder.getBitmap(null);
		} else {
			InputStream stream;
			stream = context.getClass().getClassLoader().getResourceAsStream(path);

			try {
				result = BitmapFactory.decodeStream(stream);
				holder = new BitmapHolder(path);
				holder.setOriginal(result);
				_loadedBitmaps.add(holder);
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			} finally {
				System.gc();
			}
		}

		return result;
	}
	
	public static Bitmap getBitmap(String filePath){
		return getBitmap(filePath, null);
	}
	
	public static Bitmap getBitmap(String path, Size size) {
		Bitmap b = null;
		
		BitmapHolder holder = getHolderByPath(path);
		
		if(holder != null){
			b = holder.getBitmap(size);
		} else {
			holder = new BitmapHolder(path);		
			b = holder.getBitmap(size);
			_loadedBitmaps.add(holder);
		}
		
		return b;
	}
	
	/**
	 * Uses the longer side of the original (height only when strictly taller) and the same side of
	 * the request. E.g. 3000x4000 to 600x800 gives 4000/800 = 5. Integer division truncates, so
	 * 4000/900 gives 4. An original smaller than the request yields 1.
	 */
	public static int calculateInSampleSize(Size origSize, Size reqSize) {
		int result = 1;
		int origBigSide = 0;
		int reqBigSide = 0;
		 
		if (origSize.getHeight() > origSize.getWidth()) {
			origBigSide = origSize.getHeight();
			reqBigSide = reqSize.getHeight();
		} else {
			origBigSide = origSize.getWidth();
			reqBigSide = reqSize.getWidth();
		}
		
		if (origBigSide >= reqBigSide) {
			result = Math.round(origBigSide / reqBigSide);
		}

		return result;
	}
	
}
