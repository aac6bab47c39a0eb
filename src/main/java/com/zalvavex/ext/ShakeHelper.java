/*
 * Listens to the accelerometer and turns strong jolts into at most one native call every half
 * second. setShaker must be called to register the listener; without it no events arrive.
 */
package com.zalvavex.ext;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports a shake of the device to the native game as invokeC(3).
 */
public class ShakeHelper implements SensorEventListener {
	/** A jolt of more than this many g; a still device reads 1 g. */
	private static final float SHAKE_G = 2.5f;
	/** One shake gives many readings: they count once in this time. */
	private static final long SHAKE_GAP_MS = 500;
	/**
	 * Starts at 0, so the first jolt after registration always passes the gap check.
	 */
	private long lastShake = 0;

	public void setShaker(Context context) {
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// On a device without an accelerometer nothing is registered, and no shake is ever
		// reported.
		if (accelerometer != null) {
			sm.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// Computes the magnitude in g. At rest, (0, 0, 9.81) gives about 1.0. A reading of (30, 5,
		// 9.81) gives sqrt(1021.2) = 31.96 m/s², about 3.26 g, which exceeds 2.5.
		double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		long now = System.currentTimeMillis();
		// Readings within 500 ms of the last reported shake are dropped, so a shake spread over
		// several readings reaches the game once.
		if (g > SHAKE_G && now - lastShake > SHAKE_GAP_MS) {
			lastShake = now;
			DeviceHelper.invokeC(3);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
