package com.sysabex.sdk;

/**
 * Told when the tester asks to open the SDK's start screen.
 */
public interface IUbertesterListener {
	void onOpen();
}
