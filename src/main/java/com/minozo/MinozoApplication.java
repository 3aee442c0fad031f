package com.minozo;

import android.app.Application;

import com.sysabex.sdk.Sysabex;

/**
 * The app's own Application, declared in the manifest: it starts the testing SDK.
 */
public class MinozoApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Sysabex.initialize(this);
	}
}
