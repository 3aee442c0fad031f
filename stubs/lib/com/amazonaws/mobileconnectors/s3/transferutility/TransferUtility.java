// Stand-in for the AWS SDK for Android (com.amazonaws.mobileconnectors.s3.transferutility): uploads a
// file as <bucket>/<key>. The file is copied into the local folder that stands for S3 (see
// LocalBucket); the observer reports IN_PROGRESS, the bytes copied and COMPLETED, or an error and
// FAILED when the file is missing or unreadable.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.LocalBucket;
import com.amazonaws.services.s3.AmazonS3;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {

	private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

	private final AmazonS3 s3;
	private final Context context;

	public TransferUtility(AmazonS3 s3, Context context) {
		this.s3 = s3;
		this.context = context;
	}

	public TransferObserver upload(final String bucket, final String key, final File file) {
		final TransferObserver observer = new TransferObserver(NEXT_ID.getAndIncrement(), file);
		observer.stateChanged(TransferState.WAITING);
		LocalBucket.inBackground(new Runnable() {
			@Override
			public void run() {
				observer.stateChanged(TransferState.IN_PROGRESS);
				try {
					LocalBucket.copy(bucket, key, file, new LocalBucket.Progress() {
						@Override
						public void copied(long bytesCurrent, long bytesTotal) {
							observer.progressChanged(bytesCurrent, bytesTotal);
						}

						@Override
						public boolean canceled() {
							return false;
						}
					});
					observer.stateChanged(TransferState.COMPLETED);
				} catch (Exception e) {
					observer.error(e);
					observer.stateChanged(TransferState.FAILED);
				}
			}
		});
		return observer;
	}
}
