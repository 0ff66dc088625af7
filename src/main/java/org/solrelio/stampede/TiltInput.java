package org.solrelio.stampede;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;

/**
 * Keeps the Android-only sensor lifecycle out of feature-specific control policy.
 *
 * Rotation changes the device-axis interpretation, not whether the player holds the option. It
 * is therefore captured with the gravity sample so a rapid turn can never be read against the
 * wrong physical frame.
 */
final class TiltInput implements SensorEventListener {
    private final Display display;
    private final SensorManager manager;
    private final Sensor sensor;
    private final float[] gravity = new float[3];
    private boolean wanted;
    private boolean resumed;
    private boolean registered;
    private boolean failed;
    private long timestamp;
    private int generation;

    TiltInput(Activity activity) {
        display = activity.getWindowManager().getDefaultDisplay();
        manager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor gravitySensor = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        // Falls back to the raw accelerometer when there is no gravity sensor; that path is
        // smoothed in onSensorChanged.
        sensor = gravitySensor == null && manager != null
                ? manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
                : gravitySensor;
    }

    synchronized void enable(boolean enabled) {
        wanted = enabled;
        // Clearing failed lets a later enable or resume retry registration after an error.
        failed = false;
        sync();
    }

    synchronized void resume() {
        resumed = true;
        failed = false;
        sync();
    }

    synchronized void pause() {
        resumed = false;
        sync();
    }

    private void sync() {
        boolean want = wanted && resumed && sensor != null;
        if (want == registered) return;
        // A zero timestamp makes read() report waiting with a 1 s gap, and makes the first new
        // sample replace the gravity values outright.
        timestamp = 0;
        try {
            if (want) {
                // SystemClock.elapsedRealtimeNanos() is also Android's sensor-event clock
                // (CLOCK_BOOTTIME), so the difference taken in read() stays on the same timeline.
                registered = manager.registerListener(this, sensor, 16667);
                failed = !registered;
                // Each new registration bumps the generation so the reader can tell samples from
                // different sessions apart.
                generation++;
            } else {
                manager.unregisterListener(this);
                registered = false;
            }
        } catch (RuntimeException error) {
            registered = false;
            failed = true;
            Log.w("Stampede", "Motion sensor unavailable", error);
        }
    }

    /**
     * Returns gravity x, y, z, display rotation, seconds since the last sample, registration
     * generation and state (0 unavailable, 1 waiting for a sample, 2 live).
     */
    synchronized float[] read() {
        int rotation = display.getRotation();
        float dtSeconds = timestamp == 0 ? 1f
                : (SystemClock.elapsedRealtimeNanos() - timestamp) * 1.0E-9f;
        return new float[]{
                gravity[0], gravity[1], gravity[2], rotation, dtSeconds, generation,
                sensor == null || failed ? 0f : registered && timestamp != 0 ? 2f : 1f};
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // Drops events that arrive after unregistering, and events with fewer than three axes.
        if (!registered || event.values.length < 3) return;
        float alpha = 1f;
        if (sensor.getType() == Sensor.TYPE_ACCELEROMETER && timestamp != 0) {
            // Low-pass filter with a 55 ms time constant. A 16.7 ms gap gives alpha ≈ 0.26; the
            // gap is capped at 0.2 s, giving alpha ≈ 0.97.
            double seconds = Math.max(0d, Math.min(0.2d, (event.timestamp - timestamp) * 1.0E-9d));
            alpha = (float)(1d - Math.exp(-seconds / 0.055d));
        }
        for (int i = 0; i < 3; i++) gravity[i] += (event.values[i] - gravity[i]) * alpha;
        timestamp = event.timestamp;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
