// Stand-in for the AWS SDK for Android (com.amazonaws.mobileconnectors.s3.transfermanager): what a
// paused upload needs to start again.
package com.amazonaws.mobileconnectors.s3.transfermanager;

public class PersistableUpload {

	private final String bucketName;
	private final String key;
	private final String file;

	PersistableUpload(String bucketName, String key, String file) {
		this.bucketName = bucketName;
		this.key = key;
		this.file = file;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getKey() {
		return key;
	}

	public String getFile() {
		return file;
	}
}
