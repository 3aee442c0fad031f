package com.sysabex.sdk.utility;

import android.content.Context;

import com.sysabex.sdk.tools.AppInfo;

/**
 * Reports when the app comes to the foreground (resume) or leaves it (suspend). The state is read
 * on each timer tick; the first reading and every change are reported, on the timer's thread.
 */
public final class StateChecker implements UberTimer.IListener {
	private static StateChecker _instance;

	private IListener _listener;
	private Context _context;
	private UberTimer _timer;
	private Boolean _isResumed;

	public static synchronized StateChecker instance() {
		if (_instance == null)
			_instance = new StateChecker();
		return _instance;
	}

	public void setListener(IListener listener) {
		_listener = listener;
	}

	public void start(Context context, UberTimer timer) {
		if (_timer != null)
			_timer.removeListener(this);
		_context = context;
		_timer = timer;
		_timer.addListener(this);
	}

	public static synchronized void dispose() {
		if (_instance != null) {
			if (_instance._timer != null)
				_instance._timer.removeListener(_instance);
			_instance = null;
		}
	}

	@Override
	public void onTick() {
		boolean isResumed = !AppInfo.isAppInBackground(_context);
		if (_isResumed == null || _isResumed.booleanValue() != isResumed) {
			_isResumed = isResumed;
			if (_listener != null)
				_listener.onStateChanged(isResumed, System.currentTimeMillis());
		}
	}

	public interface IListener {
		void onStateChanged(boolean isResumed, long timeStamp);
	}
}
