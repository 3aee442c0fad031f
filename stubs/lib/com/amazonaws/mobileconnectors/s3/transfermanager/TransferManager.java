// Stand-in for the AWS SDK for Android (com.amazonaws.mobileconnectors.s3.transfermanager): starts
// uploads into the local folder that stands for S3 (see LocalBucket); once shut down it stops them and
// takes no more.
package com.amazonaws.mobileconnectors.s3.transfermanager;

import com.amazonaws.auth.AWSCredentialsProvider;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

public class TransferManager {

	private final AWSCredentialsProvider credentialsProvider;
	private final List<Upload> uploads = new CopyOnWriteArrayList<Upload>();
	private volatile boolean shutDown;

	public TransferManager(AWSCredentialsProvider credentialsProvider) {
		this.credentialsProvider = credentialsProvider;
	}

	public Upload upload(String bucketName, String key, File file) {
		if (shutDown) {
			throw new RejectedExecutionException("TransferManager has been shut down");
		}
		Upload upload = new Upload(bucketName, key, file);
		uploads.add(upload);
		upload.start();
		return upload;
	}

	/** Cancels the uploads that still run; later uploads are refused. */
	public void shutdownNow() {
		shutDown = true;
		for (Upload upload : uploads) {
			upload.abort();
		}
	}
}
