package com.valrino.mb_badgelibrary;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Sets the number shown on the app's launcher icon by broadcasting the launcher badge intent.
 * The last count is also kept in the "mb_badgelibrary" preferences under "badge_count".
 */
public final class ShortcutBadger {

	private static final String TAG = "ShortcutBadger";
	private static final String INTENT_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";
	private static final String PREFS_NAME = "mb_badgelibrary";

	private final Context mContext;

	private ShortcutBadger(Context context) {
		mContext = context;
	}

	public static ShortcutBadger with(Context context) {
		return new ShortcutBadger(context);
	}

	/**
	 * 0 clears the badge. Failures are only logged.
	 */
	public void count(int badgeCount) {
		mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt("badge_count", badgeCount).apply();
		try {
			executeBadge(badgeCount);
		} catch (ShortcutBadgeException e) {
			Log.e(TAG, "Unable to execute badge: " + e.getMessage());
		}
	}

	private void executeBadge(int badgeCount) throws ShortcutBadgeException {
		String packageName = mContext.getPackageName();
		Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
		if (launchIntent == null || launchIntent.getComponent() == null) {
			throw new ShortcutBadgeException("No launcher activity found for " + packageName);
		}
		Intent intent = new Intent(INTENT_ACTION);
		intent.putExtra("badge_count", badgeCount);
		intent.putExtra("badge_count_package_name", packageName);
		intent.putExtra("badge_count_class_name", launchIntent.getComponent().getClassName());
		mContext.sendBroadcast(intent);
	}
}
