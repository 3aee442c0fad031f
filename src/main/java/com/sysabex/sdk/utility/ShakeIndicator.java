/*
 * A process-wide singleton: start looks up the accelerometer and registers this object for it at
 * the UI rate. onSensorChanged turns each reading into a magnitude in g and notifies every
 * registered listener when it passes the threshold and the interval. dispose unregisters the
 * sensor, drops all listeners and forgets the instance, so the next instance() builds a fresh one
 * with an empty list and a reset interval.
 */
package com.sysabex.sdk.utility;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the device is shaken: the accelerometer reads more than 2.7 g. Shakes
 * closer than one second count once. Listeners are called on the UI thread.
 */
public final class ShakeIndicator implements SensorEventListener {
	private static final float SHAKE_THRESHOLD = 2.7f;
	private static final long SHAKE_INTERVAL = 1000;
	private static ShakeIndicator _instance;

	/**
	 * Copy-on-write, so registering a listener while onSensorChanged iterates over the list raises
	 * no ConcurrentModificationException; registerListener refuses duplicates.
	 */
	private final List<IListener> _listeners = new CopyOnWriteArrayList<IListener>();
	private SensorManager _sensorManager;
	/**
	 * Starts at 0, so the first shake always passes the interval test.
	 */
	private long _lastShake;

	public static synchronized ShakeIndicator instance() {
		if (_instance == null)
			_instance = new ShakeIndicator();
		return _instance;
	}

	/**
	 * A device without an accelerometer never reports a shake.
	 */
	public void start(Context context) {
		// Drops any earlier registration, so repeated start calls leave only one.
		stop();
		_sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = _sensorManager != null ? _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
		if (sensor != null)
			_sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	public void registerListener(IListener listener) {
		if (!_listeners.contains(listener))
			_listeners.add(listener);
	}

	public static synchronized void dispose() {
		if (_instance != null) {
			_instance.stop();
			_instance._listeners.clear();
			_instance = null;
		}
	}

	private void stop() {
		if (_sensorManager != null) {
			_sensorManager.unregisterListener(this);
			_sensorManager = null;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0] / SensorManager.GRAVITY_EARTH;
		float y = event.values[1] / SensorManager.GRAVITY_EARTH;
		float z = event.values[2] / SensorManager.GRAVITY_EARTH;
		// Example: a reading of (20, 15, 9.81) m/s² gives about (2.04, 1.53, 1.0) g and a
		// magnitude of about 2.74, just above 2.7; a device at rest reads about 1.
		double gForce = Math.sqrt(x * x + y * y + z * z);
		long now = System.currentTimeMillis();

		// Both tests are strict: a second shake exactly 1000 ms after the last one is not
		// reported.
		if (gForce > SHAKE_THRESHOLD && now - _lastShake > SHAKE_INTERVAL) {
			_lastShake = now;
			for (IListener listener : _listeners)
				listener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public interface IListener {
		void onShake();
	}
}
