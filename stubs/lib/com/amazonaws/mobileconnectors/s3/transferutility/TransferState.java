// Stand-in for the AWS SDK for Android (com.amazonaws.mobileconnectors.s3.transferutility): the states
// a transfer reports.
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
	WAITING,
	IN_PROGRESS,
	COMPLETED,
	FAILED
}
