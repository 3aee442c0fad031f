package com.sysabex.sdk.tools;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public final class DeviceSize {

	/**
	 * The screen's width (x) and height (y) in pixels.
	 */
	public static Point get(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}
}
