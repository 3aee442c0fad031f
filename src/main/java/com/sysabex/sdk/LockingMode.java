package com.sysabex.sdk;

/**
 * How the SDK reacts to a refused authorization.
 */
public enum LockingMode {
	/**
	 * "Build not found" (code 74) only disables the SDK and the app keeps running; every other
	 * refusal shows the lock screen.
	 */
	LockingModeDisableSysabexIfBuildNotExist
}
