package com.minozo;

import android.app.Application;

/**
 * The app's own Application, declared in the manifest.
 */
public class MinozoApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
