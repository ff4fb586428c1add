/*
 * Runs ThermoService under Robolectric. Before each test a receiver collects the air temperatures
 * the service broadcasts, and the service is created and started. The battery and screen helpers
 * move the clock one second and send the matching system broadcast, then drain the main looper so
 * the service has handled it. Tests cover the foreground notification, air estimates from battery
 * readings, the stability rules over the event history, release of receivers and sensors on
 * destroy, and the records and notices exchanged with a ThermoServer serving a temporary folder.
 */
package com.teldalio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.teldalio.smartthermo.MainActivity;
import com.teldalio.server.ThermoServer;
import com.teldalio.smartthermo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// The service's own classes are instrumented so that its System.currentTimeMillis follows
// Robolectric's clock, which the tests move on.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.teldalio.library")
public class ThermoServiceTest {
    /**
     * Plug types in BatteryManager are nonzero flags; 0 means running on battery.
     */
    private static final int UNPLUGGED = 0;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * In arrival order; lastAirTemp reads the end and throws if nothing has arrived.
     */
    private final List<Float> airTemps = new ArrayList<>();
    private ThermoService service;
    /**
     * Only tests that need the server start it; it stays null otherwise, which stopServer checks.
     */
    private ThermoServer server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startService() throws ReflectiveOperationException {
        // Reset so receivers from earlier tests' services do not add to airTemps.
        LocalBroadcasts.reset();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // NaN stands in if a broadcast lacks the extra.
                airTemps.add(intent.getFloatExtra(ThermoService.PARAM_OUT_MSG, Float.NaN));
            }
        }, new IntentFilter(MainActivity.BROADCAST_TEMP));
        // Flags 0, start id 1.
        service = Robolectric.buildService(ThermoService.class).create().startCommand(0, 1).get();
    }

    /** One second later, the phone reports its battery. */
    private void battery(int tenths, int plugged) {
        // Each event gets its own time, one second after the previous one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Temperature is in tenths of a degree: 312 means 31.2. The voltage 3900 and level 45 show
        // up in the server record as 3900.00 and 45.00.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3900)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The system broadcast is delivered on the main looper; idling runs the service's receiver
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void screen(String action) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startServer() throws IOException {
        // The port comes from the same server_url resource, so service and server meet;
        // records.csv and notice.txt live in the temporary folder.
        server = new ThermoServer(URI.create(app.getString(R.string.server_url)).getPort(),
                folder.getRoot().toPath());
        server.start();
    }

    @After
    public void stopServer() {
        // Null when the test never started a server or stopped it itself.
        if (server != null) server.stop();
    }

    /**
     * The receiver is registered when this is called, so only notices broadcast afterwards are
     * collected.
     */
    private List<String> notices() {
        final List<String> notices = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notices.add(intent.getStringExtra(ThermoService.PARAM_NOTIFY_MSG));
            }
        }, new IntentFilter(MainActivity.BROADCAST_NOTIFY));
        return notices;
    }

    private Notification notice() {
        // Notification id 0; null when nothing was posted under it, which the last test relies on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
    }

    private float lastAirTemp() {
        return airTemps.get(airTemps.size() - 1);
    }

    @Test
    public void runsInTheForegroundWithItsNotification() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(ThermoService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.app_name),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.tap),
                notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens MainActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void firstBatteryReadingGivesTheAirTemperatureAndRequestsAreAnswered() {
        battery(312, UNPLUGGED);
        // The first reading's stable estimate is 31.2 - 2.5 = 28.7; the air is 1.1 below it.
        assertEquals(1, airTemps.size());
        assertEquals(27.6f, lastAirTemp(), 1e-4f);

        // A REQUEST_TEMP local broadcast makes the service resend its last air temperature without
        // a new battery reading.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MainActivity.REQUEST_TEMP));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, airTemps.size());
        assertEquals(27.6f, lastAirTemp(), 1e-4f);
    }

    @Test
    public void destroyedServiceLetsGoOfBroadcastsAndSensors() {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        screen(Intent.ACTION_SCREEN_OFF);
        // Screen off comes first: the record tests show the service then listens to sensors, so
        // destroy has sensor listeners to drop.
        service.onDestroy();

        battery(312, UNPLUGGED);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MainActivity.REQUEST_TEMP));
        shadowOf(Looper.getMainLooper()).idle();
        // Neither the battery broadcast nor the request reaches the destroyed service.
        assertTrue(airTemps.isEmpty());
        assertFalse(shadowOf(sensorManager).hasListener(service.sm));
    }

    @Test
    public void dropInTemperatureIsTakenAtOnce() {
        battery(312, UNPLUGGED);
        // A drop to 28.0 is taken as the stable estimate straight away, and the air is 1.1 below
        // it: 26.9.
        battery(280, UNPLUGGED);
        assertEquals(2, airTemps.size());
        assertEquals(26.9f, lastAirTemp(), 1e-4f);
    }

    @Test
    public void steadyReadingIsStableOnceMostEventsAreScreenOffAndUnplugged() {
        battery(300, UNPLUGGED);
        screen(Intent.ACTION_SCREEN_OFF);
        battery(300, UNPLUGGED);
        // Two screen-off events of three are less than 70%.
        assertEquals(1, airTemps.size());
        battery(300, UNPLUGGED);
        // Three of four: the window's mean, 30.0, is stable.
        assertEquals(2, airTemps.size());
        // Air is 1.1 below the stable 30.0: 28.9.
        assertEquals(28.9f, lastAirTemp(), 1e-4f);
    }

    @Test
    public void pluggedReadingsAreNotStable() {
        // Plugged in, even with most events screen-off, no reading becomes stable; only the first
        // reading's broadcast arrives.
        battery(300, BatteryManager.BATTERY_PLUGGED_USB);
        screen(Intent.ACTION_SCREEN_OFF);
        battery(300, BatteryManager.BATTERY_PLUGGED_USB);
        battery(300, BatteryManager.BATTERY_PLUGGED_USB);
        battery(300, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(1, airTemps.size());
    }

    @Test
    public void historyKeepsTheLatest128Events() {
        // Both the reading and the screen-off event go into the history with 20.0, so it holds two
        // such entries.
        battery(200, UNPLUGGED);
        screen(Intent.ACTION_SCREEN_OFF);
        assertEquals(1, airTemps.size());
        // While any 20.0 reading is in the history, the readings vary too much to be stable.
        for (int i = 0; i < ThermoService.NUMBER_OF_EVENTS - 1; i++) {
            battery(300, UNPLUGGED);
        }
        // 1 + 1 + 127 = 129 events: the first 20.0 has dropped out, the one from the screen event
        // remains.
        assertEquals(1, airTemps.size());
        // The 130th event pushes the last 20.0 out of the 128 kept.
        battery(300, UNPLUGGED);
        assertEquals(2, airTemps.size());
        assertEquals(28.9f, lastAirTemp(), 1e-4f);
    }

    @Test
    public void screenChangeSendsOneSensorRecordToTheServer() throws IOException {
        // The phone has light, proximity, magnetic and gravity sensors but no pressure sensor, and
        // coarse location is granted.
        startServer();
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        int[] types = {Sensor.TYPE_LIGHT, Sensor.TYPE_PROXIMITY, Sensor.TYPE_MAGNETIC_FIELD,
                Sensor.TYPE_GRAVITY};
        float[][] values = {{250}, {5}, {-22, 0, -42}, {0, 0, SensorManager.GRAVITY_EARTH}};
        Sensor[] sensors = new Sensor[types.length];
        for (int i = 0; i < types.length; i++) {
            sensors[i] = ShadowSensor.newInstance(types[i]);
            shadowOf(sensorManager).addSensor(sensors[i]);
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Sets the battery figures the record will carry: 31.2 battery, 28.7 stable, 27.6 air.
        battery(312, UNPLUGGED);

        // Screen off starts the round that ends in a record.
        screen(Intent.ACTION_SCREEN_OFF);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // 10 rounds × 4 sensors = 40 events, more than 30 and with each present sensor reporting,
        // which meets the readiness rule SensorMonitorTest checks.
        for (int round = 0; round < 10; round++) {
            for (int i = 0; i < sensors.length; i++) {
                shadowOf(sensorManager).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder(sensors[i], values[i]).build(), sensors[i]);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        List<String> records = Files.readAllLines(folder.getRoot().toPath().resolve("records.csv"));
        assertEquals(1, records.size());
        String record = records.get(0);
        // Every field is quoted, so stripping the outer quotes and splitting on "," between fields
        // gives the plain values.
        String[] f = record.substring(1, record.length() - 1).split("\",\"");
        assertEquals(27, f.length);
        // Voltage, level, air, stable and battery temperatures, plug and screen
        assertEquals(Arrays.asList("3900.00", "45.00", "27.60", "28.70", "31.20", "UNPLUG", "off"),
                Arrays.asList(f).subList(7, 14));
        // Light, proximity, and no pressure sensor
        assertEquals(Arrays.asList("250.00", "5.00", "-1.00000000"), Arrays.asList(f).subList(14, 17));
        // The magnetic field in world coordinates, gravity as the device reads it
        float[] expected = {0, 22, -42, 0, 0, SensorManager.GRAVITY_EARTH};
        // Fields 17 to 19 hold the world-coordinate field and 20 to 22 the raw gravity, the same
        // case SensorMonitorTest traces.
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], Float.parseFloat(f[17 + i]), 1e-4f);
        }
        // Latitude and longitude come from the simulated network fix, with eight decimals.
        assertEquals(Arrays.asList("48.85000000", "2.35000000"), Arrays.asList(f).subList(23, 25));
    }

    @Test
    public void phoneWithoutMagneticOrGravitySensorStillSendsItsRecord() throws IOException {
        startServer();
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensorManager).addSensor(light);
        battery(312, UNPLUGGED);
        screen(Intent.ACTION_SCREEN_OFF);
        // Light is the only sensor present, so 31 of its events, more than 30, are enough for
        // readiness.
        for (int i = 0; i < 31; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(light, new float[]{250}).build(), light);
        }
        shadowOf(Looper.getMainLooper()).idle();

        String record = Files.readAllLines(folder.getRoot().toPath().resolve("records.csv")).get(0);
        String[] f = record.substring(1, record.length() - 1).split("\",\"");
        // With neither magnetic nor gravity sensor, all six vector fields are NaN.
        assertEquals(Collections.nCopies(6, "NaN"), Arrays.asList(f).subList(17, 23));
    }

    @Test
    public void noticeOnScreenOnIsNotifiedAndBroadcast() throws IOException {
        startServer();
        // The server offers this file's text as the notice; the trailing newline does not reach
        // the broadcast.
        Files.write(folder.getRoot().toPath().resolve("notice.txt"),
                "Frost tonight\n".getBytes(StandardCharsets.UTF_8));
        List<String> notices = notices();

        // Turning the screen on makes the service ask the server for a notice.
        screen(Intent.ACTION_SCREEN_ON);

        assertEquals(Collections.singletonList("Frost tonight"), notices);
        assertEquals(app.getString(R.string.app_name), notice().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Frost tonight", notice().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void withoutNoticeOrServerNothingIsShown() throws IOException {
        List<String> notices = notices();
        startServer();
        // A running server without notice.txt yields an empty notice.
        assertEquals("", service.checkNotify());
        server.stop();
        server = null;

        // With the server down the upload reports failure and the notice is empty as well.
        assertFalse(service.sendData("\"record\""));
        assertEquals("", service.checkNotify());
        shadowOf(Looper.getMainLooper()).idle();
        // An empty notice is neither broadcast nor posted as a notification.
        assertTrue(notices.isEmpty());
        assertNull(notice());
    }
}
