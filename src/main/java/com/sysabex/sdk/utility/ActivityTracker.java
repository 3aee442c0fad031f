package com.sysabex.sdk.utility;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.view.View;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Records the trail of activities the tester goes through: on each timer tick the activity of the
 * top window is read (on the Handler's thread, which must be the UI thread), and when it changed,
 * a line "<time in ms> <class name>" is added to activities.txt in the app's data folder.
 */
public final class ActivityTracker implements UberTimer.IListener {
	private static final String FILE_NAME = "activities.txt";
	private static ActivityTracker _instance;

	private final ViewHelper _viewHelper = new ViewHelper();
	private String _appPath;
	private UberTimer _timer;
	private Handler _handler;
	private String _lastActivity;

	public static synchronized ActivityTracker getInstance() {
		if (_instance == null)
			_instance = new ActivityTracker();
		return _instance;
	}

	/**
	 * A second init moves the tracker to the new timer.
	 */
	public void init(String appPath, UberTimer timer, Handler handler) {
		if (_timer != null)
			_timer.removeListener(this);
		_appPath = appPath;
		_timer = timer;
		_handler = handler;
		_timer.addListener(this);
	}

	@Override
	public void onTick() {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				track();
			}
		});
	}

	private void track() {
		View[] views = _viewHelper.getWindowDecorViews();
		if (views == null || views.length == 0)
			return;

		// The decor view itself has a context of the window's own, so the activity is read from the
		// content view that it holds.
		View content = views[views.length - 1].findViewById(android.R.id.content);
		if (content == null)
			return;
		Context context = content.getContext();
		while (!(context instanceof Activity) && context instanceof ContextWrapper)
			context = ((ContextWrapper) context).getBaseContext();
		if (!(context instanceof Activity))
			return;

		String name = context.getClass().getName();
		if (name.equals(_lastActivity))
			return;
		_lastActivity = name;

		try {
			FileWriter writer = new FileWriter(new File(_appPath, FILE_NAME), true);
			writer.write(System.currentTimeMillis() + " " + name + "\n");
			writer.close();
		} catch (IOException e) {
		}
	}
}
