/*
 * Fetches an image over HTTP with HttpURLConnection, decodes it into a Bitmap and wraps it in a
 * BitmapDrawable for the caller. loadImage downloads on the calling thread and delivers the result
 * to an ImageCallback, through the given Handler when one is supplied.
 */
package com.sysabex.sdk.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader {
	private static final String TAG = "ImageDownloader";
	
	/**
	 * Blocks the calling thread for the whole download, and Android forbids network access on the
	 * main thread. Failures inside loadBitmap come back as a null bitmap, which is wrapped and
	 * delivered like a success.
	 */
	public static void loadImage(final String url, final Context context, final Handler handler, final ImageCallback callback){
		Bitmap bmp;
		try {
			bmp = loadBitmap(url);

			final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bmp);
			fireSuccess(drawable, handler, callback);
		} catch (IOException e) {
			Log.e(TAG, "loadImage(); e:"+e);
			fireSuccess(null, handler, callback);
		}
	}
	
	public static BitmapDrawable loadBitmapDrawable(String url, Context context){
		try {
			Bitmap bmp = loadBitmap(url);

			return new BitmapDrawable(context.getResources(), bmp);
		} catch (IOException e) {
			Log.e(TAG, "loadImage(); e:"+e);
		}
		
		return null;
	}
	
	/**
	 * With a handler the callback runs on that handler's thread; with null it runs immediately on
	 * the downloading thread.
	 */
	private static void fireSuccess(final BitmapDrawable drawable, final Handler handler, final ImageCallback callback){
		if(handler!=null){
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					callback.onImageDownloadCompleted(drawable);
				}
			});
		} else {
			callback.onImageDownloadCompleted(drawable);
		}
	}
	
	/**
	 * Returns null when the URL is malformed, the connection or read fails, or the data is not a
	 * decodable image. The connection is disconnected in every case.
	 */
	public static Bitmap loadBitmap(String imageUrl) throws IOException{
		Bitmap bitmap = null;
		HttpURLConnection connection = null;
		try{
			URL url = new URL(imageUrl);
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                bitmap = BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
		} catch (IOException e){
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return bitmap;
	}

	public interface ImageCallback {
		/**
		 * After a failed download the drawable holds no bitmap.
		 */
		void onImageDownloadCompleted(BitmapDrawable drawable);
	}
}
