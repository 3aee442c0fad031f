package com.sysabex.sdk.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the <meta-data> entries of the manifest's <application>.
 */
public final class MetadataReader {

	/**
	 * The value as text (a number-looking value is stored as a number and returned as its text),
	 * or null when the tag is missing.
	 */
	public static String readTag(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			if (metaData != null && metaData.get(name) != null)
				return metaData.get(name).toString();
		} catch (PackageManager.NameNotFoundException e) {
		}
		return null;
	}
}
