// Stand-in for the AWS SDK for Android (com.amazonaws.services.s3): the S3 client type.
package com.amazonaws.services.s3;

import com.amazonaws.regions.Region;

public interface AmazonS3 {

	void setRegion(Region region);
}
