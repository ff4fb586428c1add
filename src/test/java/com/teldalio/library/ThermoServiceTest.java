package com.teldalio.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.teldalio.smartthermo.MainActivity;
import com.teldalio.smartthermo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// The service's own classes are instrumented so that its System.currentTimeMillis follows
// Robolectric's clock, which the tests move on.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.teldalio.library")
public class ThermoServiceTest {
    private static final int UNPLUGGED = 0;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Float> airTemps = new ArrayList<>();
    private ThermoService service;

    /**
     * LocalBroadcastManager is a process-wide singleton that Robolectric does not reset, so the
     * receivers of one test's activities and services would hear the next test's broadcasts.
     */
    public static void resetLocalBroadcasts() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void startService() throws ReflectiveOperationException {
        resetLocalBroadcasts();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                airTemps.add(intent.getFloatExtra(ThermoService.PARAM_OUT_MSG, Float.NaN));
            }
        }, new IntentFilter(MainActivity.BROADCAST_TEMP));
        service = Robolectric.buildService(ThermoService.class).create().startCommand(0, 1).get();
    }

    /** One second later, the phone reports its battery. */
    private void battery(int tenths, int plugged) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3900)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void screen(String action) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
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
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void firstBatteryReadingGivesTheAirTemperatureAndRequestsAreAnswered() {
        battery(312, UNPLUGGED);
        // The first reading's stable estimate is 31.2 - 2.5 = 28.7; the air is 1.1 below it.
        assertEquals(1, airTemps.size());
        assertEquals(27.6f, lastAirTemp(), 1e-4f);

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MainActivity.REQUEST_TEMP));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, airTemps.size());
        assertEquals(27.6f, lastAirTemp(), 1e-4f);
    }

    @Test
    public void dropInTemperatureIsTakenAtOnce() {
        battery(312, UNPLUGGED);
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
        assertEquals(28.9f, lastAirTemp(), 1e-4f);
    }

    @Test
    public void pluggedReadingsAreNotStable() {
        battery(300, BatteryManager.BATTERY_PLUGGED_USB);
        screen(Intent.ACTION_SCREEN_OFF);
        battery(300, BatteryManager.BATTERY_PLUGGED_USB);
        battery(300, BatteryManager.BATTERY_PLUGGED_USB);
        battery(300, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(1, airTemps.size());
    }

    @Test
    public void historyKeepsTheLatest128Events() {
        battery(200, UNPLUGGED);
        screen(Intent.ACTION_SCREEN_OFF);
        assertEquals(1, airTemps.size());
        // While any 20.0 reading is in the history, the readings vary too much to be stable.
        for (int i = 0; i < ThermoService.NUMBER_OF_EVENTS - 1; i++) {
            battery(300, UNPLUGGED);
        }
        assertEquals(1, airTemps.size());
        // The 130th event pushes the last 20.0 out of the 128 kept.
        battery(300, UNPLUGGED);
        assertEquals(2, airTemps.size());
        assertEquals(28.9f, lastAirTemp(), 1e-4f);
    }
}
