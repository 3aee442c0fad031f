package com.sysabex.sdk.utility;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One shared timer for the SDK's periodic work: every second it calls each listener's onTick on
 * the timer's own thread. dispose stops it; the next instance() starts a new one.
 */
public final class UberTimer {
	private static final long PERIOD = 1000;
	private static UberTimer _instance;

	private final Timer _timer = new Timer("UberTimer", true);
	private final List<IListener> _listeners = new CopyOnWriteArrayList<IListener>();

	private UberTimer() {
		_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				for (IListener listener : _listeners) {
					try {
						listener.onTick();
					} catch (Exception e) {
					}
				}
			}
		}, PERIOD, PERIOD);
	}

	public static synchronized UberTimer instance() {
		if (_instance == null)
			_instance = new UberTimer();
		return _instance;
	}

	public static synchronized void dispose() {
		if (_instance != null) {
			_instance._timer.cancel();
			_instance._listeners.clear();
			_instance = null;
		}
	}

	public void addListener(IListener listener) {
		if (!_listeners.contains(listener))
			_listeners.add(listener);
	}

	public void removeListener(IListener listener) {
		_listeners.remove(listener);
	}

	public interface IListener {
		void onTick();
	}
}
