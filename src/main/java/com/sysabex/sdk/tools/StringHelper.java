package com.sysabex.sdk.tools;

public final class StringHelper {

	public static boolean isNullOrEmpty(String value) {
		return isNullOrEmpty(value, false);
	}

	/**
	 * With trim, a string of only white space counts as empty.
	 */
	public static boolean isNullOrEmpty(String value, boolean trim) {
		return value == null || (trim ? value.trim() : value).length() == 0;
	}
}
