// Stand-in for the AWS SDK for Android (com.amazonaws.mobileconnectors.s3.transfermanager): a transfer
// started by the TransferManager.
package com.amazonaws.mobileconnectors.s3.transfermanager;

import com.amazonaws.services.s3.model.ProgressListener;

public interface Transfer {

	enum TransferState {
		Waiting, InProgress, Completed, Canceled, Failed
	}

	boolean isDone();

	TransferState getState();

	void addProgressListener(ProgressListener listener);
}
