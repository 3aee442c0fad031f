package com.sysabex.common.settings;

/**
 * Build-time settings of the SDK.
 */
public final class Config {

	/**
	 * Base address of the SDK's server, ending with "/". WebClient appends the request paths.
	 */
	public static String serverUrl() {
		return "http://sdk.example/";
	}
}
