/*
 * Turns accelerometer readings into shake callbacks. start registers this object with the default
 * accelerometer at game rate, and each reading is compared with the one before it. stop
 * unregisters and forgets the previous reading, so the first reading after a restart only sets a
 * baseline.
 */
package com.velmebex.livedetect.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer while started and reports a shake of the phone: a change of the
 * acceleration by more than SHAKE_THRESHOLD (m/s²) between two readings, at most once per
 * MIN_INTERVAL_MS.
 */
public class ShakeListener implements SensorEventListener {
    private static final float SHAKE_THRESHOLD = 12f;
    private static final long MIN_INTERVAL_MS = 1000;

    public interface OnShakeListener {
        void onShake(Context context);
    }

    private final Context context;
    private SensorManager sensorManager;
    private OnShakeListener onShakeListener;
    private float lastX, lastY, lastZ;
    private boolean hasLast = false;
    private long lastShakeTime = 0;

    public ShakeListener(Context context) {
        this.context = context;
    }

    public void setOnShakeListener(OnShakeListener listener) {
        this.onShakeListener = listener;
    }

    public void start() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) return;
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            // Without an accelerometer nothing is registered and no shake is ever reported.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        hasLast = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        if (hasLast) {
            // The sum of the per-axis changes: from (0, 9.8, 0) to (8, 2, 3) it is 8 + 7.8 + 3 =
            // 18.8, above 12.
            float delta = Math.abs(x - lastX) + Math.abs(y - lastY) + Math.abs(z - lastZ);
            long now = System.currentTimeMillis();
            // lastShakeTime starts at 0, so the first shake passes the interval check; later ones
            // within a second of the last reported shake are dropped.
            if (delta > SHAKE_THRESHOLD && now - lastShakeTime > MIN_INTERVAL_MS) {
                lastShakeTime = now;
                if (onShakeListener != null) {
                    onShakeListener.onShake(context);
                }
            }
        }
        // The baseline moves on every reading, so a shake is a jump between consecutive readings,
        // not a distance from rest.
        lastX = x;
        lastY = y;
        lastZ = z;
        hasLast = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
