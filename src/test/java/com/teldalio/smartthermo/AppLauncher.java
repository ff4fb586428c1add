package com.teldalio.smartthermo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import com.teldalio.library.ThermoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app with Robolectric as its host, doing the phone's part and no more: it opens
 * MainActivity, starts the ThermoService that the activity asked for, gives the battery reading
 * as the phone's sticky ACTION_BATTERY_CHANGED and prints what the screen shows. Not part of the
 * test run; the README gives its command. The battery figures come from -D properties:
 * battery.temperature (tenths of a degree Celsius), battery.plugged, battery.voltage,
 * battery.level and battery.scale.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.getInteger("battery.temperature", 250))
                .putExtra(BatteryManager.EXTRA_PLUGGED, Integer.getInteger("battery.plugged", 0))
                .putExtra(BatteryManager.EXTRA_VOLTAGE, Integer.getInteger("battery.voltage", 3800))
                .putExtra(BatteryManager.EXTRA_LEVEL, Integer.getInteger("battery.level", 50))
                .putExtra(BatteryManager.EXTRA_SCALE, Integer.getInteger("battery.scale", 100)));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ThermoService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println(((TextView) activity.findViewById(R.id.dView)).getText());
        System.out.println(((TextView) activity.findViewById(R.id.tView)).getText());
    }
}
