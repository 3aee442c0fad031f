package com.sysabex.sdk;

import android.app.Application;

/**
 * Builds the app locker. The locker starts its checks as soon as it is created.
 */
public final class AppLockerFactory {

	public IAppLocker getLocker(Application application) {
		return new AppLockerByTimer(application);
	}
}
