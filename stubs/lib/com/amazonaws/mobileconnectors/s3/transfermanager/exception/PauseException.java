// Stand-in for the AWS SDK for Android (com.amazonaws.mobileconnectors.s3.transfermanager.exception):
// thrown when a transfer can not be paused.
package com.amazonaws.mobileconnectors.s3.transfermanager.exception;

public class PauseException extends RuntimeException {

	public PauseException(String message) {
		super(message);
	}
}
