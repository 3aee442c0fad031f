// Stand-in for the AWS SDK for Android (com.amazonaws.services.s3.model): receives a transfer's
// progress events.
package com.amazonaws.services.s3.model;

public interface ProgressListener {

	void progressChanged(ProgressEvent progressEvent);
}
