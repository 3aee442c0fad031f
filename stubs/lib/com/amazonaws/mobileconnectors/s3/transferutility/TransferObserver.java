// Stand-in for the AWS SDK for Android (com.amazonaws.mobileconnectors.s3.transferutility): watches one
// upload. Reports made before setTransferListener are kept and handed to the listener once it is set,
// in order, on the main thread.
package com.amazonaws.mobileconnectors.s3.transferutility;

import com.amazonaws.mobileconnectors.s3.LocalBucket;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Nothing here reaches S3: reports come only from this package through stateChanged,
 * progressChanged and error, and deliverReports hands each queued report once to whichever
 * listener is set when it runs.
 */
public class TransferObserver {

	private abstract static class Report {
		abstract void deliver(TransferListener listener);
	}

	private final int id;
	private final File file;
	private final List<Report> reports = new ArrayList<Report>();
	private int delivered;
	private TransferListener listener;

	private final Runnable deliverReports = new Runnable() {
		@Override
		public void run() {
			while (true) {
				Report report;
				TransferListener target;
				synchronized (TransferObserver.this) {
					if (listener == null || delivered >= reports.size()) {
						return;
					}
					report = reports.get(delivered++);
					target = listener;
				}
				report.deliver(target);
			}
		}
	};

	TransferObserver(int id, File file) {
		this.id = id;
		this.file = file;
	}

	public void setTransferListener(TransferListener listener) {
		synchronized (this) {
			this.listener = listener;
		}
		LocalBucket.onMainThread(deliverReports);
	}

	public String getAbsoluteFilePath() {
		return file == null ? null : file.getAbsolutePath();
	}

	private void report(Report report) {
		synchronized (this) {
			reports.add(report);
		}
		LocalBucket.onMainThread(deliverReports);
	}

	void stateChanged(final TransferState state) {
		report(new Report() {
			@Override
			void deliver(TransferListener listener) {
				listener.onStateChanged(id, state);
			}
		});
	}

	void progressChanged(final long bytesCurrent, final long bytesTotal) {
		report(new Report() {
			@Override
			void deliver(TransferListener listener) {
				listener.onProgressChanged(id, bytesCurrent, bytesTotal);
			}
		});
	}

	void error(final Exception ex) {
		report(new Report() {
			@Override
			void deliver(TransferListener listener) {
				listener.onError(id, ex);
			}
		});
	}
}
