/*
 * Drives StampedeActivity's tilt reading through shadowed sensors. Each test registers fake
 * sensors, enables tilt and reads the array that readTilt returns. Indices 0–2 hold the vector and
 * index 3 reads 0. Index 4 is the age of the latest sample in seconds. Index 5 goes from 1 to 2
 * across a pause and resume. Index 6 reads 0 with no sensor, 1 while enabled without a live sample
 * or while paused, and 2 once a sample has arrived.
 */
package org.solrelio.stampede;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Tilt as the native core reads it: setTiltEnabled, then readTilt. */
@RunWith(RobolectricTestRunner.class)
public class TiltInputTest {
    /**
     * Shadow of the application's SensorManager; sensors added through it are the ones the
     * activity will find.
     */
    private final ShadowSensorManager sensors = shadowOf((SensorManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));

    private Sensor add(int type) {
        Sensor s = ShadowSensor.newInstance(type);
        sensors.addSensor(s);
        return s;
    }

    private void sample(Sensor s, long nanos, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(s).setTimestamp(nanos).setValues(values).build());
    }

    @Test
    public void gravitySensorIsReadLiveWhileEnabledAndResumed() {
        Sensor gravity = add(Sensor.TYPE_GRAVITY);
        add(Sensor.TYPE_ACCELEROMETER);
        ActivityController<StampedeActivity> c =
                Robolectric.buildActivity(StampedeActivity.class).setup();
        StampedeActivity a = c.get();
        assertTrue(sensors.getListeners().isEmpty());

        a.setTiltEnabled(true);
        // Gravity is chosen over the accelerometer when both exist.
        assertTrue(sensors.hasListener(sensors.getListeners().get(0), gravity));
        assertEquals(1f, a.readTilt()[6], 0f);
        // The sample is stamped 50 ms before now, so t[4] reads about 0.05 s.
        sample(gravity, SystemClock.elapsedRealtimeNanos() - 50_000_000L, 1f, 9f, 2f);
        float[] t = a.readTilt();
        assertArrayEquals(new float[]{1f, 9f, 2f, 0f}, new float[]{t[0], t[1], t[2], t[3]}, 0f);
        assertEquals(0.05f, t[4], 1e-4f);
        assertEquals(1f, t[5], 0f);
        assertEquals(2f, t[6], 0f);

        // Pausing must unregister the listener; resuming registers it again.
        c.pause();
        assertTrue(sensors.getListeners().isEmpty());
        assertEquals(1f, a.readTilt()[6], 0f);
        c.resume();
        assertEquals(2f, a.readTilt()[5], 0f);
    }

    @Test
    public void accelerometerFallbackIsLowPassed() {
        Sensor accel = add(Sensor.TYPE_ACCELEROMETER);
        StampedeActivity a = Robolectric.buildActivity(StampedeActivity.class).setup().get();
        a.setTiltEnabled(true);
        long t0 = SystemClock.elapsedRealtimeNanos();
        sample(accel, t0, 0f, 0f, 10f);
        sample(accel, t0 + 16_666_667L, 10f, 0f, 0f);
        // Smoothing factor for a 16.67 ms step with a 55 ms time constant, about 0.261. The first
        // sample seeds the filter at (0, 0, 10), so the second moves x to 10·alpha ≈ 2.61 and z to
        // 10 − 10·alpha ≈ 7.39.
        float alpha = (float) (1 - Math.exp(-0.016666667 / 0.055));
        float[] t = a.readTilt();
        assertEquals(10f * alpha, t[0], 1e-4f);
        assertEquals(10f - 10f * alpha, t[2], 1e-4f);
        assertEquals(2f, t[6], 0f);
    }

    @Test
    public void noSensorReadsUnavailable() {
        StampedeActivity a = Robolectric.buildActivity(StampedeActivity.class).setup().get();
        a.setTiltEnabled(true);
        // With no tilt-capable sensor nothing registers and t[6] reads 0.
        assertTrue(sensors.getListeners().isEmpty());
        assertEquals(0f, a.readTilt()[6], 0f);
    }
}
