/*
 * Wraps the window callback of each resumed activity whose local class name does not contain
 * com.sysabex in a UTCallBack, and puts the saved original back when that activity stops.
 * Originals are kept in a map keyed by the activity's hashCode, so the map holds the state linking
 * the two callbacks. Sysabex registers this only on API 14 and later.
 */
package com.sysabex.sdk;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.os.Bundle;
import android.view.Window.Callback;

import java.util.HashMap;
import java.util.Map;

class UTActivityLifecycle implements ActivityLifecycleCallbacks {
	
	private static final String LIBRARY_PACKAGE_NAME = "com.sysabex";
	
	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
				
	}

	@Override
	public void onActivityStarted(Activity activity) {
		
	}

	/**
	 * Only a holder between reading the original callback and storing it; the map is what
	 * onActivityStopped reads back.
	 */
	private Callback oldActivityCallBack;
	private Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();
	
	@Override
	public void onActivityResumed(Activity activity) {
		// A resume without a stop finds its window wrapped already, and keeps the original saved.
		if(!activity.getLocalClassName().contains(LIBRARY_PACKAGE_NAME) && !callbacks.containsKey(activity.hashCode())) {
			oldActivityCallBack = activity.getWindow().getCallback();	
			callbacks.put(activity.hashCode(), oldActivityCallBack);
			activity.getWindow().setCallback(new UTCallBack(activity, oldActivityCallBack));
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if(!activity.getLocalClassName().contains(LIBRARY_PACKAGE_NAME)) {
			// remove both returns the original and frees the key, so the next resume of the same
			// activity wraps it again with a fresh UTCallBack.
			Callback oldCallback = callbacks.remove(activity.hashCode());
			if(oldCallback != null) {
				activity.getWindow().setCallback(oldCallback);					
			}
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		
	}
}
