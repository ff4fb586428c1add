/*
 * Drives MainActivity under Robolectric: its start-up and the service it starts or binds, the
 * temperature text and gauge, the date line on time ticks, the bottom-navigation panels and their
 * analytics log entries, sensor readings with units, and server notices shown as toasts. Local
 * broadcasts are reset before each test so no earlier service or activity hears them. Native
 * graphics let GaugeViewTest.needleAt read real pixels from the gauge.
 */
package com.teldalio.smartthermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.teldalio.library.GaugeViewTest;
import com.teldalio.library.LocalBroadcasts;
import com.teldalio.library.ThermoService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Three word characters, a space, year.month.day with zero-padded fields, a space, then
     * hours:minutes.
     */
    private static final String DATE_LINE = "\\w{3} \\d{4}\\.\\d{2}\\.\\d{2} \\d{2}:\\d{2}";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetLocalBroadcasts() throws ReflectiveOperationException {
        LocalBroadcasts.reset();
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean logged(String event) {
        // The event name must be followed by a space, so one name that starts another does not
        // count as logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.startsWith(event + " ")) return true;
        }
        return false;
    }

    private void localBroadcast(Intent intent) {
        // Local broadcasts are delivered on the main looper; idling hands them to the activity's
        // receivers before the test checks.
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheScreenAndStartsTheService() {
        final int[] requests = {0};
        // Counts the REQUEST_TEMP broadcasts the activity sends on start.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requests[0]++;
            }
        }, new IntentFilter(MainActivity.REQUEST_TEMP));
        MainActivity activity = start();
        // Runs work the activity posted during start-up.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(ThermoService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With no running service reported, the activity only starts ThermoService and binds
        // nothing.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(logged("onCreate"));
        assertTrue(text(activity, R.id.dView).matches(DATE_LINE));
        assertTrue(requests[0] > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_temp).getVisibility());
    }

    @Test
    public void startBindsToTheServiceWhenItRuns() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ThermoService.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Set on the activity's ActivityManager before setup, so at start-up ThermoService appears
        // to be running and the activity binds to it.
        shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        controller.setup();

        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void airTemperatureBroadcastShowsOnTextAndGauge() {
        MainActivity activity = start();
        // 21.5 as the air temperature in the same extra the service fills.
        localBroadcast(new Intent(MainActivity.BROADCAST_TEMP).putExtra("omsg", 21.5f));

        // 21.5 × 9 / 5 + 32 = 70.7 °F.
        assertEquals("21.5\u2103 | 70.7\u2109", text(activity, R.id.tView));
        assertTrue(GaugeViewTest.needleAt(activity.findViewById(R.id.gauge_view), 21.5f));
    }

    @Test
    public void dateLineIsRenewedOnEveryTimeTick() {
        MainActivity activity = start();
        ((TextView) activity.findViewById(R.id.dView)).setText("");
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(activity, R.id.dView).matches(DATE_LINE));
    }

    @Test
    public void tabsSwitchPanelsAndAreLogged() {
        MainActivity activity = start();
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        int[] panels = {R.id.layout_date, R.id.layout_temp, R.id.layout_other, R.id.layout_about};
        // Each row is a tab id, then the expected visibility of the four panels in the order of
        // panels.
        int[][] shown = {
                {R.id.navigation_other, View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE},
                {R.id.navigation_about, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE},
                {R.id.navigation_temp, View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE}};
        for (int[] tab : shown) {
            navigation.setSelectedItemId(tab[0]);
            for (int i = 0; i < panels.length; i++) {
                assertEquals(tab[i + 1], activity.findViewById(panels[i]).getVisibility());
            }
        }
        assertTrue(logged("nav_other"));
        // The about tab logs as nav_info.
        assertTrue(logged("nav_info"));
        assertTrue(logged("nav_temp"));
    }

    @Test
    public void sensorsTabShowsReadingsWithUnits() {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensorManager).addSensor(light);
        shadowOf(sensorManager).addSensor(magnetic);
        // Sensors are added before start so the activity finds them.
        MainActivity activity = start();
        ((BottomNavigationView) activity.findViewById(R.id.navigation))
                .setSelectedItemId(R.id.navigation_other);

        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(light, new float[]{120.5f}).build(), light);
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(magnetic, new float[]{30, 40, 0}).build(), magnetic);

        assertEquals("120.5 lux", text(activity, R.id.val_light));
        // The magnitude: √(30² + 40² + 0²) = 50.0 µT.
        assertEquals("50.0 \u00B5T", text(activity, R.id.val_geomagnetic));
        // Sensors the shadow manager lacks read "no sensor".
        assertEquals("no sensor", text(activity, R.id.val_humidity));
        assertEquals("no sensor", text(activity, R.id.val_pressure));

        // A reading while the shade is down drops the sensors; focus back brings them again.
        activity.onWindowFocusChanged(false);
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(light, new float[]{80}).build(), light);
        activity.onWindowFocusChanged(true);
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(light, new float[]{90}).build(), light);
        // The 80 reading while unfocused left no trace; after focus returns, 90 shows.
        assertEquals("90.0 lux", text(activity, R.id.val_light));
    }

    @Test
    public void serverNoticeIsShownAsToast() {
        start();
        localBroadcast(new Intent(MainActivity.BROADCAST_NOTIFY)
                .putExtra(ThermoService.PARAM_NOTIFY_MSG, "Frost tonight"));
        // The notice text becomes the latest toast.
        assertEquals("Frost tonight", ShadowToast.getTextOfLatestToast());
    }
}
