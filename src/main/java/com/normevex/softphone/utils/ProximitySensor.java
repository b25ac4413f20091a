package com.normevex.softphone.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Class used to turn off the screen when user put the smartphone on the ear, and then turning it on
 * when putting the phone back on the hand
 */
public class ProximitySensor implements SensorEventListener {
	private static final String LOG_PREFIX = "ProximitySensor";

	private final SensorManager sensorManager;
	private final ProximitySensorListener proxSensorAwareElement;
	private Sensor sensor;
	private float maxRange;

	/**
	 * Proximity sensor constructor
	 * @param context the context of the application
	 * @param proxSensor an object which is "aware" of the proximity event, and to which the turning on/off request of the display is sent to
	 */
	public ProximitySensor(Context context, ProximitySensorListener proxSensor) {
		this.sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		this.proxSensorAwareElement = proxSensor;
	}

	/**
	 * Start listening for the proximity (the sensor) events
	 */
	public void start() {
		// Starting sensor
		if (this.sensorManager != null && this.sensor == null) {

			this.sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			if (this.sensor != null) {
				this.maxRange = this.sensor.getMaximumRange();
				this.sensorManager.registerListener(this, this.sensor, SensorManager.SENSOR_DELAY_UI);
			}
		}
	}

	/**
	 * Stop the proximity sensor listening
	 */
	public void stop() {
		// Stopping sensor
		if (this.sensorManager != null && this.sensor != null) {
			this.sensorManager.unregisterListener(this);
			this.sensor = null;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			if (this.proxSensorAwareElement == null) {
				Logger.error(LOG_PREFIX, "null proximity sensor aware element");
			}
			else {
				if (event.values != null && event.values.length > 0) {
					if (event.values[0] < this.maxRange) {
						Logger.debug(LOG_PREFIX, "onProximitySensorNear()");
						this.proxSensorAwareElement.onProximitySensorNear();
					}
					else {
						Logger.debug(LOG_PREFIX, "onProximitySensorFar()");
						this.proxSensorAwareElement.onProximitySensorFar();
					}
				}
			}
		}
		catch (Exception ex) {
			Logger.error(LOG_PREFIX, "Exception! ", ex);
		}
	}
}
