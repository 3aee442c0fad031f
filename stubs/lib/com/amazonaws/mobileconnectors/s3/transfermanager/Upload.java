// Stand-in for the AWS SDK for Android (com.amazonaws.mobileconnectors.s3.transfermanager): an upload
// started by TransferManager.upload. Its progress listeners get, on the main thread, STARTED, the bytes
// copied (code 0), then COMPLETED, FAILED or CANCELED (ProgressEvent codes).
package com.amazonaws.mobileconnectors.s3.transfermanager;

import com.amazonaws.mobileconnectors.s3.LocalBucket;
import com.amazonaws.mobileconnectors.s3.transfermanager.exception.PauseException;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the SDK's Upload, which sends the file to S3, this one copies it on LocalBucket's single
 * background thread into a local folder; each byte event carries only the bytes copied since the
 * last one, and abort() or pause() set a flag the copy checks before each chunk.
 */
public class Upload implements Transfer {

	private final String bucket;
	private final String key;
	private final File file;
	private final List<ProgressListener> listeners = new CopyOnWriteArrayList<ProgressListener>();
	private volatile TransferState state = TransferState.Waiting;
	private volatile boolean stopped;

	Upload(String bucket, String key, File file) {
		this.bucket = bucket;
		this.key = key;
		this.file = file;
	}

	void start() {
		LocalBucket.inBackground(new Runnable() {
			@Override
			public void run() {
				if (stopped) {
					return;
				}
				state = TransferState.InProgress;
				fire(ProgressEvent.STARTED_EVENT_CODE, 0);
				try {
					LocalBucket.copy(bucket, key, file, new LocalBucket.Progress() {
						private long reported;

						@Override
						public void copied(long bytesCurrent, long bytesTotal) {
							fire(0, bytesCurrent - reported);
							reported = bytesCurrent;
						}

						@Override
						public boolean canceled() {
							return stopped;
						}
					});
					state = TransferState.Completed;
					fire(ProgressEvent.COMPLETED_EVENT_CODE, 0);
				} catch (Exception e) {
					if (!stopped) {
						state = TransferState.Failed;
						fire(ProgressEvent.FAILED_EVENT_CODE, 0);
					}
				}
			}
		});
	}

	private void fire(int code, long bytes) {
		final ProgressEvent event = new ProgressEvent(code, bytes);
		LocalBucket.onMainThread(new Runnable() {
			@Override
			public void run() {
				for (ProgressListener listener : listeners) {
					listener.progressChanged(event);
				}
			}
		});
	}

	@Override
	public boolean isDone() {
		return state == TransferState.Completed || state == TransferState.Canceled || state == TransferState.Failed;
	}

	@Override
	public TransferState getState() {
		return state;
	}

	@Override
	public void addProgressListener(ProgressListener listener) {
		listeners.add(listener);
	}

	public void abort() {
		if (isDone()) {
			return;
		}
		stopped = true;
		state = TransferState.Canceled;
		fire(ProgressEvent.CANCELED_EVENT_CODE, 0);
	}

	/** Stops the copy and returns what is needed to upload the file again. */
	public PersistableUpload pause() throws PauseException {
		if (isDone()) {
			throw new PauseException("Upload is already " + state);
		}
		stopped = true;
		state = TransferState.Canceled;
		return new PersistableUpload(bucket, key, file == null ? null : file.getAbsolutePath());
	}
}
