package com.minozo.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.minozo.interfaces.UploadCompleteListener;

/**
 * Starts uploads of single files through NetworkService.
 */
public class TransferController {

	/**
	 * The screen that asked for the latest upload, when it is an UploadCompleteListener. Only one
	 * is kept, so an upload still queued in NetworkService is handed whichever screen asked last.
	 */
	private static UploadCompleteListener sListener;

	/**
	 * Queues the upload of uri in NetworkService; tag picks the broadcast sent when it completes
	 * ("S3_IMAGE_UPLOADED", "IMAGE_UPLOADED", anything else for a job image).
	 */
	public static void upload(Context context, Uri uri, String tag) {
		sListener = context instanceof UploadCompleteListener ? (UploadCompleteListener) context : null;
		Intent intent = new Intent(context, NetworkService.class);
		intent.setAction(Intent.ACTION_SEND);
		intent.setData(uri);
		intent.putExtra("BROADCAST_TAG", tag);
		context.startService(intent);
	}

	/**
	 * The listener NetworkService gives to the upload it builds; null when the asker was no
	 * listener.
	 */
	public static UploadCompleteListener getListener() {
		return sListener;
	}
}
