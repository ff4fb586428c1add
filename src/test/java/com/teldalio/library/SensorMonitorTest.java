/*
 * Tests SensorMonitor against Robolectric's shadow SensorManager, where only the sensors a test
 * adds before startMonitor exist. It checks raw readings, the conversion of the magnetic field to
 * east-north-up coordinates using gravity, the NO_* values for missing sensors, and when the
 * SENSOR_DATA_READY local broadcast fires. A receiver registered before each test counts those
 * broadcasts, and readyBroadcasts drains the main looper before reading the count.
 */
package com.teldalio.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager =
            (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * A one-element array so the anonymous receiver can increment a count the test reads.
     */
    private final int[] ready = {0};

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensorManager).addSensor(sensor);
        return sensor;
    }

    private void report(Sensor sensor, float... values) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    }

    private int readyBroadcasts() {
        // LocalBroadcastManager delivers on the main looper, so the count is only current after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        return ready[0];
    }

    @Before
    public void countReadyBroadcasts() throws ReflectiveOperationException {
        // Reset first so this test's receiver and monitor are the only ones on the manager.
        LocalBroadcasts.reset();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ready[0]++;
            }
        }, new IntentFilter(SensorMonitor.SENSOR_DATA_READY));
    }

    /**
     * Each test builds the monitor through the same three calls, in this order.
     */
    private SensorMonitor startMonitor() {
        SensorMonitor sm = new SensorMonitor(app);
        sm.setAppContext(app);
        sm.registerSomeSensors();
        return sm;
    }

    @Test
    public void readingsInDeviceAndWorldCoordinates() {
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor gravity = addSensor(Sensor.TYPE_GRAVITY);
        SensorMonitor sm = startMonitor();

        // Lying flat with its top to the east: north is along the device's -x axis.
        report(light, 120);
        // Gravity entirely along device +z means the device lies flat, screen up.
        report(gravity, 0, 0, SensorManager.GRAVITY_EARTH);
        report(magnetic, -22, 0, -42);

        assertEquals(120, sm.getLightVal(), 0);
        assertArrayEquals(new float[]{-22, 0, -42}, sm.getMagneticVal(), 0);
        // In world coordinates (east, north, up) the field points north and down.
        assertArrayEquals(new float[]{0, 22, -42}, sm.getWMagneticVal(), 1e-4f);
    }

    /**
     * Readiness, as traced here: more than 30 events in total, with each present listed sensor
     * having reported, gives one broadcast per registerSomeSensors call.
     */
    @Test
    public void readyOncePerRegistrationAfterMoreThan30EventsFromEveryListedSensorPresent() {
        // The phone lacks the listed pressure, proximity, gravity and rotation sensors.
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        SensorMonitor sm = startMonitor();

        for (int i = 0; i < 15; i++) {
            report(light, 100);
            report(magnetic, 1, 2, 3);
        }
        // 15 + 15 = 30 events is not more than 30, so nothing yet.
        assertEquals(0, readyBroadcasts());
        report(light, 100);
        // The 31st event crosses the threshold.
        assertEquals(1, readyBroadcasts());
        for (int i = 0; i < 40; i++) {
            report(magnetic, 1, 2, 3);
        }
        // Forty more events after readiness send no second broadcast.
        assertEquals(1, readyBroadcasts());

        // Registering again re-arms readiness; 16 + 16 = 32 events then give the second broadcast.
        sm.registerSomeSensors();
        for (int i = 0; i < 16; i++) {
            report(light, 100);
            report(magnetic, 1, 2, 3);
        }
        assertEquals(2, readyBroadcasts());
    }

    @Test
    public void registeredSensorThatHasNotReportedHoldsReadinessBack() {
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        startMonitor();
        for (int i = 0; i < 40; i++) {
            report(light, 100);
        }
        // Forty light events exceed 30, but the magnetic sensor never reported, so no broadcast.
        assertEquals(0, readyBroadcasts());
    }

    @Test
    public void missingSensorsGiveTheirNoValues() {
        addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        SensorMonitor sm = startMonitor();

        assertEquals(SensorMonitor.NO_LIGHT, sm.getLightVal(), 0);
        assertEquals(SensorMonitor.NO_PRESSURE, sm.getPressureVal(), 0);
        assertEquals(SensorMonitor.NO_PROXIMITY, sm.getProximityVal(), 0);
        assertEquals(SensorMonitor.NO_TEMPERATURE, sm.getAmbtempVal(), 0);
        // Without a gravity sensor the gravity vector is null rather than a default array.
        assertNull(sm.getGravVal());

        // Without gravity there is no orientation, so wcoord leaves the vector alone.
        float[] vec = {1, 2, 3};
        // wcoord reports false and leaves vec untouched.
        assertFalse(sm.wcoord(vec, new float[]{-22, 0, -42}));
        assertArrayEquals(new float[]{1, 2, 3}, vec, 0);
    }
}
