// Stand-in for the AWS SDK for Android (com.amazonaws.mobileconnectors.s3.transfermanager): starts
// uploads into the local folder that stands for S3 (see LocalBucket).
package com.amazonaws.mobileconnectors.s3.transfermanager;

import com.amazonaws.auth.AWSCredentialsProvider;

import java.io.File;

public class TransferManager {

	private final AWSCredentialsProvider credentialsProvider;

	public TransferManager(AWSCredentialsProvider credentialsProvider) {
		this.credentialsProvider = credentialsProvider;
	}

	public Upload upload(String bucketName, String key, File file) {
		Upload upload = new Upload(bucketName, key, file);
		upload.start();
		return upload;
	}
}
