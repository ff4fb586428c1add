/*
 * Runs as a foreground Android service that records each screen or battery change as an event,
 * keeps the last 128 events, and estimates a stable battery temperature that it turns into an
 * air-temperature estimate. batInfoReceiver and scrReceiver both pass through saveEventData, which
 * appends the event, judges stability over the last WINDOW_SIZE seconds, updates batteryStableTemp
 * and rebuilds eventRecord. Stable battery events and local "Request air temperature" broadcasts
 * publish estimateStableTemp(batteryStableTemp) through LocalBroadcastManager. A local "Sensor
 * data ready" broadcast joins the latest eventRecord with sensor and location readings and posts
 * it to the server as one CSV line. onStartCommand must run first: it creates the location and
 * sensor helpers, fills the status name tables and registers the four receivers that onDestroy
 * releases.
 */
package com.teldalio.library;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.teldalio.smartthermo.MainActivity;
import com.teldalio.smartthermo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * State lives in instance fields shared by the receivers below; they are registered without a
 * handler, so they all run on the main thread and use these fields without locking.
 */
public class ThermoService extends IntentService {
    // Air temperature
    private float airTemp;
    // Flag for log
    private boolean debug = false;
    private String TAG = ">>> ThermoService";

    // Set default value to an unreal battery temperature
    public static final float UNREAL_TEMP = -274;
    // Battery temperature
    private float batteryTemp = UNREAL_TEMP;
    // Estimated stable battery temperature
    private float batteryStableTemp = UNREAL_TEMP;
    // Screen status
    private boolean screenOn = true;
    /**
     * Capacity of the four parallel history arrays; once eventIndex reaches it, saveEventData
     * shifts every array left by one before storing.
     */
    public static final int NUMBER_OF_EVENTS = 128;
    /**
     * Slot i of eventTime, eventBattery, eventScreen and eventData together describes one event;
     * the plug and screen codes are stored as floats.
     */
    private long[] eventTime = new long[NUMBER_OF_EVENTS];
    private float[] eventBattery = new float[NUMBER_OF_EVENTS];
    private float[] eventScreen = new float[NUMBER_OF_EVENTS];
    private float[] eventData = new float[NUMBER_OF_EVENTS];
    // Current event number
    private long eventCount = 0;
    // Current event index
    private int eventIndex = 0;
    // Window of time in seconds
    public static int WINDOW_SIZE = 15*60;
    /**
     * This class's own plug numbering, used as indexes into batteryStatus and mapped from
     * BatteryManager's EXTRA_PLUGGED values by both receivers.
     */
    private static final int BATTERY_UNPLUG = 0;
    private static final int BATTERY_ACPLUG = 1;
    private static final int BATTERY_USBPLUG = 2;
    private static final int BATTERY_WIRELESSPLUG = 3;
    private static final int BATTERY_UNKNOWN = 4;
    /**
     * Raw EXTRA_PLUGGED value from the last battery broadcast; scrReceiver reuses it, so before
     * any battery broadcast it is 0 and maps to UNPLUG.
     */
    private int plug;
    /**
     * Filled by initEventName and indexed by the plug codes, so its length of 5 must stay equal to
     * BATTERY_UNKNOWN + 1.
     */
    private String[] batteryStatus = new String[5];
    private static final int SCREEN_OFF = 0;
    private static final int SCREEN_ON = 1;
    private String[] screenStatus = new String[2];
    public static final int DATA_VERSION = 7;
    // Light, proximity, pressure, location
    private float light = -1, prox = -1;
    private float pressure = -1;
    /**
     * Three-element vectors from SensorMonitor; getSensorData replaces a null result with a NaN
     * triple.
     */
    private float[] wmag, grav; // Magnetic field in world coordinates, gravity
    /**
     * Null until onStartCommand creates it; scrReceiver and getSensorData dereference it, so they
     * depend on that call having run.
     */
    private LocationReceiver locReceiver = null;

    IBinder mBinder;
    /**
     * Key under which broadcastTemperature puts the air temperature as a float.
     */
    public static final String PARAM_OUT_MSG = "omsg";
    public static final String PARAM_IN_MSG = "imsg";
    /**
     * Key for the server notice text in the MainActivity.BROADCAST_NOTIFY local broadcast.
     */
    public static final String PARAM_NOTIFY_MSG = "onotify";
    // Activity that will start when user tap on notification panel
    Intent notificationIntent;
    /**
     * Built in onStartCommand for the foreground notification; it opens MainActivity in a cleared
     * task.
     */
    PendingIntent pendingIntent;
    SensorMonitor sm;
    /**
     * Id passed to startForeground; showNotification posts under id 0, so server notices appear
     * beside this notification and do not replace it.
     */
    public static final int NOTIFICATION_ID = 123;  //to create notifications
    public static final int NEWS_ID = 124;
    
    // Device identifier
    private String android_id;
    /**
     * CSV prefix rebuilt by every saveEventData call; getSensorData appends sensor fields to it,
     * so each sensor record carries the fields of the latest battery or screen event.
     */
    private String eventRecord;

    private IntentFilter filter; // Screen filter
    /**
     * Answers requests with the current estimate without adding an event; before any event it
     * publishes UNREAL_TEMP - 1.1, that is -275.1.
     */
    private BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Send request for estimated air temperature
            if (debug)
                trackTemperature("Received request for air temperature.");
            broadcastTemperature(batteryStableTemp);
        }
    };

    private BroadcastReceiver scrReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Each screen change is recorded as an event; turning the screen on first fetches a
            // server notice through checkNotify, a blocking network call made on this thread,
            // which the StrictMode policy set in onStartCommand permits.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Screen is turned off
                screenOn = false;
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // Screen is turned on
                // Check notifications
                checkNotify();
                screenOn = true;
            }

            // Record battery status and update event history list
            int tempPlug;
            // Same mapping as in batInfoReceiver, applied to the last EXTRA_PLUGGED value seen;
            // any other nonzero value becomes BATTERY_UNKNOWN.
            if (plug == BatteryManager.BATTERY_PLUGGED_AC)
                tempPlug = BATTERY_ACPLUG;
            else if (plug == BatteryManager.BATTERY_PLUGGED_USB)
                tempPlug = BATTERY_USBPLUG;
            else if (plug == BatteryManager.BATTERY_PLUGGED_WIRELESS)
                tempPlug = BATTERY_WIRELESSPLUG;
            else if (plug == 0)
                tempPlug = BATTERY_UNPLUG;
            else
                tempPlug = BATTERY_UNKNOWN;

            // The stability result is discarded here, so screen events can change
            // batteryStableTemp but never broadcast it.
            saveEventData(getCurrentTimestamp(), tempPlug, (screenOn == true ?
                    SCREEN_ON : SCREEN_OFF), batteryTemp);
            // Register and unregister some sensors
            sm.registerSomeSensors();
            // While either coordinate equals the error marker, the old receiver's updates are
            // removed and a new LocationReceiver replaces it, so location is retried on each
            // screen change.
            if ((locReceiver.getLat() == LocationReceiver.locerror) ||
                    (locReceiver.getLon() == LocationReceiver.locerror)) {
                // Restart GPS receiver
                if (debug) Log.d(TAG, "Restart location receiver!");
                locReceiver.locationManager.removeUpdates(locReceiver);
                locReceiver = new LocationReceiver(getApplicationContext()); // Start locReceiver
            }
        }
    };

    // Data receiver for sensor data
    private BroadcastReceiver sensorDataReceiver = new BroadcastReceiver() {
        // The result of sendData is dropped, so a failed post is not retried.
        @Override
        public void onReceive(final Context context, Intent intent) {
            sendData(getSensorData());
        }
    };

    // Constructor
    public ThermoService() {
        // Android creates services through the no-argument constructor; the name labels
        // IntentService's worker thread.
        super("com.teldalio.library.ThermoService");
    }
    public ThermoService(String name) {
        super(name);
    }

    // Broadcast battery information if it has any change
    private BroadcastReceiver batInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius; dividing by 100 and multiplying
            // by 10 equals dividing by 10, so 315 gives 31.5, and a missing extra gives 0.
            batteryTemp = ((float) intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
                    / 100) * 10;
            plug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            int tempPlug;
            if (plug == BatteryManager.BATTERY_PLUGGED_AC)
                tempPlug = BATTERY_ACPLUG;
            else if (plug == BatteryManager.BATTERY_PLUGGED_USB)
                tempPlug = BATTERY_USBPLUG;
            else if (plug == BatteryManager.BATTERY_PLUGGED_WIRELESS)
                tempPlug = BATTERY_WIRELESSPLUG;
            else if (plug == 0)
                tempPlug = BATTERY_UNPLUG;
            else
                tempPlug = BATTERY_UNKNOWN;
            // Battery voltage in millivolts.
            batVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            // Level as a percentage of scale, e.g. level 45 of scale 50 gives 90.0; with both
            // extras missing it is -1 * 100 / -1 = 100.
            batPercent = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100f /
                    intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Only battery events that saveEventData judges stable, or that lower the stable
            // value, publish a new air temperature.
            if (saveEventData(getCurrentTimestamp(), tempPlug, (screenOn == true ?
                    SCREEN_ON : SCREEN_OFF), batteryTemp) == true) {
                broadcastTemperature(batteryStableTemp);
            }
        }
    };

    /**
     * Last values from batInfoReceiver, 0 until the first battery broadcast, copied into every
     * eventRecord.
     */
    private float batVoltage, batPercent;

    // Get Unix timestamp
    public long getCurrentTimestamp() {
        // Whole seconds, matching the unit of WINDOW_SIZE and of the windowTime differences in
        // saveEventData.
        return (System.currentTimeMillis() / 1000L);
    }

    /**
     * Builds a new formatter on each call, in the default time zone; the US locale keeps the
     * digits ASCII in records.
     */
    public String getCurrentDatetime(String format) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        return sdf.format(cal.getTime());
    }

    // Initialize event name for battery and screen status
    public void initEventName() {
        // Must run before the first saveEventData, which indexes these arrays; onStartCommand
        // calls it before registering the receivers.
        batteryStatus[BATTERY_ACPLUG] = "AC";
        batteryStatus[BATTERY_USBPLUG] = "USB";
        batteryStatus[BATTERY_WIRELESSPLUG] = "WIRELESS";
        batteryStatus[BATTERY_UNPLUG] = "UNPLUG";
        batteryStatus[BATTERY_UNKNOWN] = "UNKNOWN";
        screenStatus[SCREEN_ON] = "ON";
        screenStatus[SCREEN_OFF] = "OFF";
    }

    /**
     * Zone ID written after the datetime in eventRecord's first field.
     */
    public String getCurrentTimezone() {
        return (Calendar.getInstance().getTimeZone().getID());
    }

    /**
     * Posts an auto-cancelling notification that opens MainActivity; the id is fixed at 0, so a
     * later notice replaces an earlier one.
     */
    public void showNotification(String title, String msgnotify) {
        // Creates the intent needed to show the notification
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setTicker(title)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(title)
                .setContentText(msgnotify)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        Notification n = builder.build();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        nm.notify(0, n);
    }
    
    // Ask the server for its notice; a notice is shown and passed on to the screen
    public String checkNotify() {
        // Starts empty, so an IOException or any status other than 200 leaves it empty and nothing
        // is shown.
        String notice = "";
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(getString(R.string.server_url)).openConnection();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // trim drops the newline that convertStreamToString adds, so a body of only
                // whitespace counts as no notice.
                notice = convertStreamToString(conn.getInputStream()).trim();
            }
        } catch (IOException e) {
            if (debug) Log.d(TAG, "No notice: " + e);
        } finally {
            // Runs on success and on failure, so the connection is released on every path.
            if (conn != null) conn.disconnect();
        }
        // A notice is shown as a notification and also sent locally to MainActivity under
        // PARAM_NOTIFY_MSG.
        if (!notice.isEmpty()) {
            showNotification(getString(R.string.app_name), notice);
            Intent intent = new Intent(MainActivity.BROADCAST_NOTIFY);
            intent.putExtra(PARAM_NOTIFY_MSG, notice);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        return notice;
    }

    // Post a sensor record to the server; true when the server took it
    public boolean sendData(String data) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(getString(R.string.server_url)).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/csv; charset=utf-8");
            // The body must be written before getResponseCode, which completes the request and
            // reads the status.
            OutputStream os = conn.getOutputStream();
            os.write(data.getBytes("UTF-8"));
            os.close();
            // Any status other than 200 returns false, the same as a network error.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            if (debug) Log.d(TAG, "Record not sent: " + e);
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // Convert input stream into string
    public String convertStreamToString(InputStream is) {
        // Reads with the platform default charset; each line is re-ended with "\n", so non-empty
        // output always ends in a newline.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            // A read error keeps the lines read so far; the caller's stream is closed either way.
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Fixed offset, e.g. a stable battery value of 30.0 gives an air estimate of 28.9.
     */
    public float estimateStableTemp(float batTemp) {
        // Lower battery temperature by 1.1 degree
        return (batTemp - 1.1f);
    }

    // Save history temperature data
    boolean saveEventData(long eventTimestamp, int eventPlug, int eventScr,
                          float eventTemp) {
        // Once all 128 slots are used, every array shifts left one place, dropping the oldest
        // event, and eventIndex goes back to 127, so the new event takes the last slot.
        if (eventIndex >= NUMBER_OF_EVENTS) {
            // Left shift all elements of array to save listening events
            for (int i = 0; i < NUMBER_OF_EVENTS - 1; i++) {
                this.eventTime[i] = this.eventTime[i+1];
                this.eventBattery[i] = this.eventBattery[i+1];
                this.eventScreen[i] = this.eventScreen[i+1];
                this.eventData[i] = this.eventData[i+1];
            }
            eventIndex = NUMBER_OF_EVENTS - 1;
        }

        // Add new event into array
        this.eventTime[eventIndex] = eventTimestamp;
        this.eventBattery[eventIndex] = eventPlug;
        this.eventScreen[eventIndex] = eventScr;
        this.eventData[eventIndex] = eventTemp;

        // Find window index of eventData array
        long windowTime = 0;
        // Walks back from the newest event until one at least WINDOW_SIZE seconds older is found,
        // e.g. times 0, 300, 1000, 1200 stop at index 1 with windowTime 900; if none is old
        // enough, the loop ends at -1, clamped to 0, and windowTime is the oldest event's age.
        int windowIndex = eventIndex;
        while (windowIndex >=0) {
            windowTime = this.eventTime[eventIndex] - this.eventTime[windowIndex];
            if (windowTime >= WINDOW_SIZE) {
                break;
            }
            windowIndex--;
        }
        if (windowIndex < 0) {
            windowIndex = 0;
        }
        // Variance over the window, including both the window start and the newest event.
        float varianceData = variance(Arrays.copyOfRange(this.eventData, windowIndex, eventIndex + 1),
                eventIndex - windowIndex + 1);
        float fragmentation = 0;
        // A window of one event, or of events with one timestamp, has windowTime 0, so
        // fragmentation is set to 0 instead of dividing by zero.
        if (windowTime == 0) {
            fragmentation = 0;
        }
        else {
            fragmentation = varianceData / windowTime;
        }

        // Count of events
        int screenOff = 0, screenOn = 0;
        int unPlug = 0, acPlug = 0, usbPlug = 0, wirelessPlug = 0, unknownPlug = 0;
        for (int i = windowIndex; i <= eventIndex; i++) {
            if (this.eventScreen[i] == SCREEN_ON) {
                screenOn += 1;
            }
            if (this.eventScreen[i] == SCREEN_OFF) {
                screenOff +=1;
            }
            if (this.eventBattery[i] == BATTERY_ACPLUG) {
                acPlug += 1;
            }
            if (this.eventBattery[i] == BATTERY_UNKNOWN) {
                unknownPlug += 1;
            }
            if (this.eventBattery[i] == BATTERY_UNPLUG) {
                unPlug += 1;
            }
            if (this.eventBattery[i] == BATTERY_USBPLUG) {
                usbPlug += 1;
            }
            if (this.eventBattery[i] == BATTERY_WIRELESSPLUG) {
                wirelessPlug += 1;
            }
        }
        int screenEvents = screenOff + screenOn;
        int batteryPlug = unPlug + acPlug + usbPlug + wirelessPlug + unknownPlug;

        // Check if the current batteryTemp is stable or not
        boolean doWork = false;
        // Every stored event has one screen code and one plug code, so both counts equal the
        // window length; one event is stable at once, and more need fragmentation at most 0.00025,
        // at least 70% screen-off and at least 75% unplugged, e.g. 8 events with 6 off, 6
        // unplugged and variance 0.1 over 600 s (0.000167) are stable.
        if ((screenEvents == 0) || (batteryPlug == 0)) {
            doWork = false;
        }
        else {
            // When there is only one event
            if ((screenEvents == 1) || (batteryPlug == 1)) {
                doWork = true;
            }
            else {
                // Fragmentation (variance per time), percentage of screen off events,  percentage of unplug events
                if ((fragmentation <= 0.00025) &&
                        (((float) screenOff / screenEvents) >= 0.7) &&
                        (((float) unPlug / batteryPlug) >= 0.75)) {
                    doWork = true;
                }
            }
        }

        // If the warping of windows is satisfied, mark batteryTemp status is stable
        if (batteryTemp < batteryStableTemp) {
            // Specical case when current battery temperature has decreased
            if (debug) {
                Log.d("# " + TAG, "Temperature decreased: " + batteryTemp);
            }
            // A drop below the stable value is taken at once and counts as stable, so the estimate
            // follows cooling immediately but warming only through a stable window.
            batteryStableTemp = batteryTemp;
            doWork = true;
        }
        else {
            if (doWork == true) {
                // Calculate mean temperature to get stable battery temperature
                if (eventCount <= 1) {
                    // For the first two events (eventCount 0 and 1) the stable value is the
                    // reading minus 2.5, e.g. 31.5 gives 29.0 and an air estimate of 27.9.
                    batteryStableTemp = batteryTemp - 2.5f;
                } else {
                    // Otherwise the stable value is the mean temperature over the same window used
                    // for the variance.
                    batteryStableTemp = mean(Arrays.copyOfRange(this.eventData, windowIndex, eventIndex + 1), eventIndex - windowIndex + 1);
                }
            }
        }

        if (debug) {
            // Debug line in CSV form, with the window bounds, variance and fragmentation behind
            // the decision.
            Log.d(TAG, eventCount + ","
                    + android.os.Build.BRAND + ","
                    + android.os.Build.MANUFACTURER + ","
                    + android.os.Build.DEVICE + ","
                    + android.os.Build.MODEL + ","
                    + eventTimestamp + "," + getCurrentDatetime("yyyy/MM/dd HH:mm:ss") + ","
                    + batteryStatus[eventPlug] + "," + screenStatus[eventScr] + ","
                    + String.format(Locale.US, "%.2f", eventTemp) + "," + windowIndex + "," + eventIndex + ","
                    + windowTime + "," + varianceData + "," + fragmentation + ","
                    + (doWork == true ? "Stable" : "Unstable")
            );
        }

        // Prepare data record
        eventRecord = String.format(Locale.US, "\"%s %s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"",
        		getCurrentDatetime("yyyy-MM-dd HH:mm:ss"), getCurrentTimezone(),
        		android_id, android.os.Build.ID, android.os.Build.BRAND,
        		android.os.Build.MODEL, android.os.Build.DEVICE, android.os.Build.MANUFACTURER);
        // Appends voltage, percent, airTemp, stable and current battery temperature, plug name and
        // screen state to the device fields; airTemp is whatever broadcastTemperature last set,
        // and the screen field reads the field this.screenOn, not the local count that shadows it.
        eventRecord = String.format(Locale.US, "%s,\"" + "%.02f" + "\",\"" + "%.02f" + "\",\"" +
                "%.02f" + "\",\"" + "%.02f" + "\",\"" + "%.02f" + "\",\"" + "%s" + "\",\"" +
                "%s" + "\"",eventRecord,
                batVoltage, batPercent, airTemp, batteryStableTemp, batteryTemp,
                batteryStatus[eventPlug], (this.screenOn == true ? "on" : "off"));

        // Increase current event index
        eventIndex++;
        // Increase current number of events
        eventCount++;
        // Return that the algorithm needs to do something or not
        return doWork;
    }

    // Calculate mean and variance of a number of elements in an array of float numbers
    public float mean(float[] v, int n) {
        // Averages only the first n entries; n of 0 returns 0 instead of dividing by zero.
        float mean =0;
        if (n == 0) return mean;

        for (int i = 0; i < n; i++) mean += v[i];
        mean /= n;
        return mean;
    }

    /**
     * Population variance (divides by n), e.g. {30, 31} has mean 30.5 and variance 0.25.
     */
    public float variance(float[] v, int n) {
        float var = 0;
        if (n == 0) return var;
        // Calculate mean first
        float mean = mean(v, n);
        for (int i = 0; i < n; i++) {
            var += (v[i] - mean) * (v[i] - mean);
        }
        var /= n;
        return var;
    }

    /**
     * Reads the latest values held by SensorMonitor and then unregisters all sensors; scrReceiver
     * registers some again on the next screen change.
     */
    public String getSensorData() {
        // Get sensor data
        light = sm.getLightVal();
        prox = sm.getProximityVal();
        pressure = sm.getPressureVal();
        wmag = sm.getWMagneticVal();
        grav = sm.getGravVal();
        // Without a magnetic or gravity sensor there is no vector, and its fields are written NaN.
        float[] none = {Float.NaN, Float.NaN, Float.NaN};
        // Both may point to the same NaN array; it is only read.
        if (wmag == null) wmag = none;
        if (grav == null) grav = none;
        double lat = locReceiver.getLat();
        double lon = locReceiver.getLon();
        double alt = locReceiver.getAlt();
        // A coordinate equal to LocationReceiver.locerror is written as an empty field.
        String location = String.format(Locale.US, "\"%s\",\"%s\",\"%s\",\"%s\"",
                (lat == LocationReceiver.locerror ? "" : String.format(Locale.US, "%.8f", lat)),
                (lon == LocationReceiver.locerror ? "" : String.format(Locale.US, "%.8f", lon)),
                (alt == LocationReceiver.locerror ? "" : String.format(Locale.US, "%.8f", alt)),
                locReceiver.getLocationProvider());
        // Light and proximity use 2 decimals, pressure 8, and the magnetic and gravity components
        // 9; the location part is appended unquoted because it already carries its own quotes.
        String sensorRecord = String.format(Locale.US, "%s,\"" + "%.02f" + "\",\"" + "%.02f" + "\",\"" +
                        "%.08f" + "\",\"" + "%.09f" + "\",\"" + "%.09f" + "\",\"" + "%.09f" +
                        "\",\"" + "%.09f" + "\",\"" + "%.09f" + "\",\"" +
                        "%.09f" + "\",%s", eventRecord,
                light, prox, pressure, wmag[0], wmag[1], wmag[2], grav[0], grav[1], grav[2],
                location);

        if (debug) Log.d(TAG, sensorRecord);

        // Unregister sensors after reading
        sm.unregisterAllSensors();

        return sensorRecord;
    }

    // Testing method
    private void trackTemperature(String content) {
        Log.d(TAG, content);
    }

    // Brocast information
    private void broadcastTemperature(float batTemp) {
        // Stores airTemp as a side effect, so the next eventRecord carries this value.
        Intent intent = new Intent("Broadcast air temperature");
        // Putting stable temperature into bundle
        airTemp = estimateStableTemp(batTemp);
        intent.putExtra(PARAM_OUT_MSG, airTemp);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if (debug) Log.d("# " + TAG, "Broadcast " + batTemp + " : " + airTemp);
    }

    private int getNotificationIcon() {
        // From API 21 the transparent icon is used, otherwise the launcher icon.
        boolean whiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return whiteIcon ? R.mipmap.ic_transparent : R.mipmap.ic_launcher;
    }

    Notification notification;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (debug)
            Log.d(TAG, "onStartCommand: start id " + startId + ": " + intent);

        // permitAll lifts StrictMode checks once setThreadPolicy applies it to this main thread,
        // so the network calls in checkNotify and sendData run from receivers without
        // NetworkOnMainThreadException.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        locReceiver = new LocationReceiver(getApplicationContext()); // Start locReceiver
        sm = new SensorMonitor(this);
        sm.setAppContext(getApplicationContext());

        StrictMode.setThreadPolicy(policy);
        // ANDROID_ID is written into every eventRecord.
        android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Initialize event names
        initEventName();

        // Screen on and off broadcasts are only delivered to receivers registered at runtime, as
        // here.
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(scrReceiver, filter);
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state at
        // once, which becomes the first event.
        registerReceiver(batInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        LocalBroadcastManager.getInstance(this).registerReceiver(requestReceiver, new IntentFilter("Request air temperature"));
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorDataReceiver, new IntentFilter("Sensor data ready"));

        // Activity that will start when user tap on notification panel
        notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Reuses MainActivity as the target of the ongoing notification.
        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.tap))
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(pendingIntent)
                .setOngoing(false)
                .setColor(0xFD0303)
                .build();
        // Runs the service in the foreground with this notification; this override does not call
        // super, so intents never reach onHandleIntent and the work is done by the receivers
        // registered here.
        startForeground(NOTIFICATION_ID, notification);

        // The system does not recreate the service after killing its process unless a new start
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the receivers, sensors and location updates that onStartCommand set up.
        unregisterReceiver(scrReceiver);
        unregisterReceiver(batInfoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(requestReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sensorDataReceiver);
        // Receivers are removed first, so no later screen event can register sensors again or
        // restart location updates after they are released here.
        sm.unregisterAllSensors();
        locReceiver.locationManager.removeUpdates(locReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (debug) Log.d(TAG, "Service bound.");
        return mBinder;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (debug)
            Log.d(TAG, "onHandleIntent()");

    }
}
