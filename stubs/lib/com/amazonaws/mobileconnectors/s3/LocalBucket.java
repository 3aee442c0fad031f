// Stand-in helper for the AWS SDK transfer stand-ins (no counterpart in the SDK): a local folder stands
// for S3. An object <bucket>/<key> is the file <root>/<bucket>/<key>, where <root> is the system
// property minozo.s3.dir (default ${java.io.tmpdir}/minozo-s3). Copies run one at a time on a
// background thread; reports go to the main thread.
package com.amazonaws.mobileconnectors.s3;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class LocalBucket {

	/** Told of each chunk copied; canceled() is asked before each chunk. */
	public interface Progress {
		void copied(long bytesCurrent, long bytesTotal);

		boolean canceled();
	}

	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "local-s3");
			thread.setDaemon(true);
			return thread;
		}
	});

	private static Handler mainHandler;

	private LocalBucket() {
	}

	public static File root() {
		return new File(System.getProperty("minozo.s3.dir",
				System.getProperty("java.io.tmpdir") + File.separator + "minozo-s3"));
	}

	public static void inBackground(Runnable runnable) {
		EXECUTOR.execute(runnable);
	}

	public static synchronized void onMainThread(Runnable runnable) {
		if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		mainHandler.post(runnable);
	}

	/** Copies source to <root>/<bucket>/<key> and returns that file. */
	public static File copy(String bucket, String key, File source, Progress progress) throws IOException {
		if (source == null || !source.isFile() || !source.canRead()) {
			throw new FileNotFoundException("Cannot read file to upload: " + source);
		}
		if (bucket == null || bucket.isEmpty() || key == null || key.isEmpty()) {
			throw new IllegalArgumentException("Bucket and key must be given");
		}
		File bucketDir = new File(root(), bucket).getCanonicalFile();
		File target = new File(bucketDir, key).getCanonicalFile();
		if (!target.getPath().startsWith(bucketDir.getPath() + File.separator)) {
			throw new IOException("Key leaves the bucket: " + key);
		}
		File parent = target.getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Cannot create " + parent);
		}
		long total = source.length();
		long done = 0;
		InputStream in = new FileInputStream(source);
		OutputStream out = null;
		try {
			out = new FileOutputStream(target, false);
			byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				if (progress.canceled()) {
					throw new InterruptedIOException("Transfer canceled");
				}
				out.write(buffer, 0, read);
				done += read;
				progress.copied(done, total);
			}
		} catch (IOException e) {
			target.delete();
			throw e;
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
		return target;
	}
}
