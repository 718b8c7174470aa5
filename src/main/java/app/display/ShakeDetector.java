/*
 * Watches the accelerometer for two held orientations and for quick shakes. A low-pass filter
 * smooths each reading. When the smoothed z axis is held beyond about ±9 m/s² with little x and y
 * for holdTime, onShakeEvent 1 or 2 fires. Spikes of the raw reading away from the smoothed one,
 * counted inside windowTime, fire onShakeEvent 3. Only the orientation events wait for
 * enabledAfter.
 */
package app.display;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector {
	public interface ShakeListener {
		void onShakeEvent(int direction);
		void onAxisValues(int x, int y, int z);
	}

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private SensorEventListener listener;
	private ShakeListener callback;

	private long shakeStart;
	private int shakeCount;
	private long holdTime = 200;
	private long windowTime = 300;
	private float motionThreshold = 7f;
	private int requiredShakes = 3;
	/**
	 * Compared against smoothed values multiplied by 100, so 80 means 0.8 m/s².
	 */
	private int tiltThreshold = 80;
	private long enabledAfter;
	private long leftStart;
	private long rightStart;
	private long blockedUntil;

	public void setup(Context context, ShakeListener listener) {
		// Far-future start times stop the orientation checks from firing until each state has been
		// left and re-entered. Subtracting holdTime keeps start + holdTime from overflowing.
		rightStart = leftStart = Long.MAX_VALUE - holdTime;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer the callback stays null, so no events are delivered.
		if (sensorManager != null && accelerometer != null)
			callback = listener;
	}

	public void setThreshold(float threshold) {
		motionThreshold = threshold;
	}

	public void startListening(long delayEnabled) {
		// Unregistering first keeps the listener from being registered twice.
		stopListening();

		shakeStart = 0;
		enabledAfter = System.currentTimeMillis() + delayEnabled;

		if (sensorManager != null && accelerometer != null) {
			if (listener == null) {
				listener = new SensorEventListener() {
					private float[] lastValues;
					private float[] smoothed = new float[3];
					
					@Override
					public void onSensorChanged(SensorEvent event) {
						if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
							// Each new reading moves the smoothed value 20% of the way toward it.
							float a = 0.8f;
							smoothed[0] = smoothed[0] * a + (1f - a) * event.values[0];
							smoothed[1] = smoothed[1] * a + (1f - a) * event.values[1];
							smoothed[2] = smoothed[2] * a + (1f - a) * event.values[2];
							lastValues = event.values;
						}
						
						if (lastValues != null) {
							int tiltX = (int) (smoothed[0] * 100);
							int tiltY = (int) (smoothed[1] * 100);
							int tiltZ = (int) (smoothed[2] * 100);
							if (callback  != null)
								callback.onAxisValues(tiltX, tiltY, tiltZ);

							int absX = Math.abs(tiltX);
							int absY = Math.abs(tiltY);
							long now = System.currentTimeMillis();

							// Face-down state: a start of 0 means the state was just entered, so
							// timing begins. After holdTime the event fires once, and the start is
							// parked far ahead until the state is left.
							if (absX < tiltThreshold && absY < tiltThreshold && tiltZ < -900) {
								if (leftStart == 0) {
									leftStart = now;
								} else if (leftStart + holdTime < now) {
									if (callback != null) {
										if (now > enabledAfter)
											callback.onShakeEvent(1);
									}
									leftStart = Long.MAX_VALUE - holdTime;
								}
								rightStart = 0;

							} else if (absX < tiltThreshold && absY < tiltThreshold && tiltZ > 900) {
								if (rightStart == 0) {
									rightStart = now;
								} else if (rightStart + holdTime < now) {
									if (callback != null) {
										if (now > enabledAfter)
											callback.onShakeEvent(2);
									}
									rightStart = Long.MAX_VALUE - holdTime;
								}
								leftStart = 0;
								
							} else {
								leftStart = 0;
								rightStart = 0;
							}

							if (now > blockedUntil) {
								// Shake strength is the largest per-axis gap between the raw
								// reading and its smoothed value.
								float m = Math.max(Math.abs(lastValues[0] - smoothed[0]), Math.abs(lastValues[1] - smoothed[1]));
								m = Math.max(m, Math.abs(lastValues[2] - smoothed[2]));
								if (m > motionThreshold) {
									if (shakeCount == 0) {
										shakeCount = 1;
										shakeStart = now;
									} else {
										if (shakeStart + windowTime > now) {
											if (++shakeCount >= requiredShakes) {
												if (callback != null)
													callback.onShakeEvent(3);
												blockedUntil = now + 1000;
											} else {
												// Keeps counting while the window is open and fewer
												// than requiredShakes spikes have arrived.
												return;
											}
										}
										
										// A spike after the window closed, or a completed shake,
										// resets the count without starting a new series.
										shakeStart = shakeCount = 0;
									}
								}
							}
						}
					}

					@Override
					public void onAccuracyChanged(Sensor sensor, int accuracy) {
					}
				};
			}
			sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}

	}

	public void stopListening() {
		if (sensorManager != null && accelerometer != null) {
			try {
				sensorManager.unregisterListener(listener);
			} catch (Exception e) {

			}

		}
	}
}
