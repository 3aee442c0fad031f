/*
 * Blocking helpers that read or copy whole files through 8 KB buffers. Every stream is closed in a
 * finally block, even when a read or write throws.
 */
package com.sysabex.sdk.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtility {

	/**
	 * The whole file as UTF-8 text, or null when it can't be read.
	 */
	public static String readFileText(File file) {
		try {
			// Any read failure, a missing file included, becomes null, so CacheCleanManager takes
			// it as no build recorded.
			return new String(convertFileToBytes(file), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Writes src's bytes to dest, replacing dest.
	 */
	public static void copyFile(File src, File dest) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buffer = new byte[8192];
				int n;
				// read returns -1 at end of file, which ends the loop; FileOutputStream has
				// already truncated any existing dest.
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static byte[] convertFileToBytes(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			// The returned array holds the whole file in memory at once.
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
