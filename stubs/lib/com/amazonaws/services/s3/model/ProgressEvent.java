// Stand-in for the AWS SDK for Android (com.amazonaws.services.s3.model): a progress event, with the
// SDK's event code numbers (0 for bytes transferred).
package com.amazonaws.services.s3.model;

public class ProgressEvent {

	public static final int PREPARING_EVENT_CODE = 1;
	public static final int STARTED_EVENT_CODE = 2;
	public static final int COMPLETED_EVENT_CODE = 4;
	public static final int FAILED_EVENT_CODE = 8;
	public static final int CANCELED_EVENT_CODE = 16;

	private final int eventCode;
	private final long bytesTransferred;

	public ProgressEvent(int eventCode, long bytesTransferred) {
		this.eventCode = eventCode;
		this.bytesTransferred = bytesTransferred;
	}

	public int getEventCode() {
		return eventCode;
	}

	public long getBytesTransferred() {
		return bytesTransferred;
	}
}
