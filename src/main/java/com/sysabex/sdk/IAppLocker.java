package com.sysabex.sdk;

/**
 * Watches the app while the SDK runs; destroy stops it.
 */
public interface IAppLocker {
	void destroy();
}
