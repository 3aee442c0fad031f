package com.sysabex.sdk.webaccess;

import java.io.Serializable;

/**
 * The address that an error reply may name ("url_scheme" in the error object), handed to the lock
 * screen in an Intent extra, hence Serializable.
 */
public class UrlScheme implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _url;

	public UrlScheme(String url) {
		_url = url;
	}
}
