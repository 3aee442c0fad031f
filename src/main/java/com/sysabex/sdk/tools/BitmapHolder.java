/*
 * Caches the decoded forms of one image file: the full-size bitmap plus up to two scaled copies,
 * held in a small slot and a big slot with the size each was requested at. getBitmap serves an
 * exact size match from a slot; otherwise it decodes the file again and stores the result. clear
 * recycles everything but keeps the path, so later calls can decode anew.
 */
package com.sysabex.sdk.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sysabex.sdk.view.Size;

public class BitmapHolder {
	private String mPath;
	private Bitmap mOriginal;
	private Bitmap mSmall;
	private Bitmap mBig;
	private Size   mSmallSize;
	private Size   mBigSize;
	
	public BitmapHolder(String path){
		mPath = path;
	}
	
	public String path(){
		return mPath;
	}
	
	public void clear(){
		if(mOriginal!=null){
			mOriginal.recycle();
			mOriginal = null;
		}
		if(mSmall!=null){
			mSmall.recycle();
			mSmall = null;
		}
		if(mBig!=null){
			mBig.recycle();
			mBig = null;
		}
	}
	public void setOriginal(Bitmap bitmap){
		mOriginal = bitmap;
	}
	
	/**
	 * A null size returns the cached original or decodes the full image. Otherwise the file is
	 * decoded bounds-first to pick inSampleSize, then decoded at RGB_565, two bytes per pixel. If
	 * a small copy exists and compares greater than the request, it moves to the big slot and the
	 * new bitmap becomes small; otherwise the new bitmap takes the big slot. An OutOfMemoryError
	 * yields null.
	 */
	public Bitmap getBitmap(Size reqSize){
		Bitmap b = null;
		
		if(reqSize==null && mOriginal!=null){
			b = mOriginal;
		} else {
			if(reqSize!=null){
				if(mSmallSize!=null && mSmallSize.equals(reqSize)){
					if(mSmall!=null){
						b = mSmall;
						return b;
					}
				}
				if(mBigSize!=null && mBigSize.equals(reqSize)){
					if(mBig!=null){
						b = mBig;
						return b;
					}
				}
			}
			
			try{
				BitmapFactory.Options options = new BitmapFactory.Options();
				if(reqSize!=null){
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(mPath, options);
					
					options.inSampleSize = ImageFileHelper.calculateInSampleSize(new Size(options.outWidth, options.outHeight), reqSize);
				}
				options.inJustDecodeBounds = false;
				
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inDither = true;
				
				b= BitmapFactory.decodeFile(mPath, options);
				if(reqSize!=null){
					if(mSmallSize!=null){
						if(mSmallSize.compare(reqSize)>0){
							mBigSize = mSmallSize;
							mBig = mSmall;
							mSmallSize = reqSize;
							mSmall = b;
						} else {
							mBigSize = reqSize;
							mBig = b;
						}
					} else {
						mSmallSize = reqSize;
						mSmall = b;
					} 
				} else {
					mOriginal = b;
				}
			} catch(OutOfMemoryError oome){
			} finally {
				System.gc();
			}
		}
		
		return b;
	}
}
