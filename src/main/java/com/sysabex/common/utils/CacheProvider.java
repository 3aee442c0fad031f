package com.sysabex.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small string store kept in the app's shared preferences.
 */
public final class CacheProvider {
	private static final String PREFERENCES = "com.sysabex.cache";
	private static CacheProvider _instance;

	public static synchronized CacheProvider getInstance() {
		if (_instance == null)
			_instance = new CacheProvider();
		return _instance;
	}

	/**
	 * Returns null when nothing is stored under the key.
	 */
	public String getString(Context context, String key) {
		return preferences(context).getString(key, null);
	}

	public void putString(Context context, String key, String value) {
		preferences(context).edit().putString(key, value).commit();
	}

	private SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
