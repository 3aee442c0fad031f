package com.sysabex.sdk.utility;

import com.sysabex.sdk.tools.FileUtility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * When a new build is installed, the tester may clear the app's cache. The cache is the "cache"
 * folder of the app's data folder; the last build seen is kept in "build.txt" there.
 */
public final class CacheCleanManager {
	private static final String CACHE_DIR = "cache";
	private static final String BUILD_FILE = "build.txt";
	private static String _appDir;

	public static void setAppDir(String appDir) {
		_appDir = appDir;
	}

	/**
	 * True when build differs from the last one recorded, or none was recorded.
	 */
	public static boolean isNewBuild(String build) {
		String last = FileUtility.readFileText(new File(_appDir, BUILD_FILE));
		return last == null || !last.equals(String.valueOf(build));
	}

	public static void updateBuild(String build) {
		try {
			FileWriter writer = new FileWriter(new File(_appDir, BUILD_FILE));
			writer.write(String.valueOf(build));
			writer.close();
		} catch (IOException e) {
		}
	}

	public static boolean hasCache() {
		String[] files = new File(_appDir, CACHE_DIR).list();
		return files != null && files.length > 0;
	}

	/**
	 * Deletes everything in the cache folder, which itself stays.
	 */
	public static void clearCache() {
		File[] files = new File(_appDir, CACHE_DIR).listFiles();
		if (files != null) {
			for (File file : files)
				delete(file);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				delete(child);
		}
		file.delete();
	}
}
