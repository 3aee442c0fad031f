// Stand-in for the AWS SDK for Android (com.amazonaws.services.s3): an S3 client that only keeps its
// credentials and region; the transfer stand-ins write to a local folder instead of S3.
package com.amazonaws.services.s3;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;

public class AmazonS3Client implements AmazonS3 {

	private final AWSCredentialsProvider credentialsProvider;
	private Region region;

	public AmazonS3Client(AWSCredentialsProvider credentialsProvider) {
		this.credentialsProvider = credentialsProvider;
	}

	@Override
	public void setRegion(Region region) {
		this.region = region;
	}
}
