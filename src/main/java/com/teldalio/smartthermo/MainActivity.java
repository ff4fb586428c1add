/*
 * Shows an estimated air temperature in Celsius and Fahrenheit on text and a gauge, the current
 * date and time, and the latest humidity, pressure, light and magnetic readings, across three
 * panels switched by bottom navigation. The temperature comes from ThermoService over local
 * broadcasts: requestAirTemperature sends REQUEST_TEMP, and airTempReceiver takes the
 * BROADCAST_TEMP reply, converts it and calls showTemperature. Sensor callbacks store the newest
 * value per type in fields, and readSensors formats them for the screen. The inFocus and
 * showingOther flags decide whether values are drawn or the sensor listeners are dropped. onCreate
 * registers receivers, loads ads and starts or binds the service; the lifecycle methods register
 * and unregister sensors, and onDestroy unregisters the receivers.
 */
package com.teldalio.smartthermo;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.teldalio.library.GaugeView;
import com.teldalio.library.ThermoService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class MainActivity extends AppCompatActivity implements SensorEventListener {
    /**
     * When true, toasts and log lines trace service startup, sensor reads and lifecycle steps; all
     * such output in this class is behind this flag.
     */
    private boolean debug = false;
    private String TAG = ">>> MainActivity";
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Holds the last broadcast temperature; fahrenheit is always recomputed from it in
     * airTempReceiver, never set on its own.
     */
    float celsius;
    float fahrenheit;

    GaugeView gv;
    Intent thermoIntent;

    ServiceConnection conn = null;

    private SensorManager sensorMan = null;
    private Sensor senLight = null;
    private Sensor senHumid = null;
    private Sensor senPress = null;
    private Sensor senMagnetic = null;

    /**
     * -1 means "no reading yet" for each sensor, and printScala shows exactly -1 as the nosensor
     * text, so a real reading of exactly -1 is displayed the same way.
     */
    private float valLight = -1, valHumid =-1, valPress = -1, valMagnetic = -1;

    private static final String nosensor = "no sensor";
    private InterstitialAd mInterstitialAd;
    /**
     * showTemperature returns early while inFocus is false; showingOther is true only while the
     * "other" tab is the selected one.
     */
    private boolean inFocus = true;
    private boolean showingOther = false;

    //Client <-> ThermoService broadcast constants
    public static final String REQUEST_TEMP = "Request air temperature";
    /**
     * Action strings for LocalBroadcastManager intents: requestAirTemperature sends REQUEST_TEMP,
     * and the receivers registered in onCreate filter on BROADCAST_TEMP and BROADCAST_NOTIFY.
     */
    public static final String BROADCAST_TEMP = "Broadcast air temperature";

    //ThermoService <-> Server <-> Client broadcast constants
    public static final String BROADCAST_NOTIFY = "Broadcast server notification";

    /**
     * Request codes for askForPermission; onCreate passes only the coarse-location one.
     */
    private static final int GOT_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 0;
    private static final int GOT_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 1;
    private static final int GOT_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION   = 2;

    /**
     * Reads line by line and appends "\n" after each line, so "a\r\nb" becomes "a\nb\n"; the
     * stream is closed in finally even after a read error, and after an IOException the text read
     * so far is returned. Bytes are decoded with the platform default charset.
     */
    public String convertStreamToString(InputStream is) {
        BufferedReader bufReader = new BufferedReader(new InputStreamReader(is) );
        String line;
        StringBuilder builder = new StringBuilder();

        try {
            while((line = bufReader.readLine()) != null) {
                builder.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return builder.toString();
    }

    /**
     * Looks for the service by its fully qualified class name, so this string has to change if
     * ThermoService is renamed or moved; onCreate uses the result to choose between starting and
     * binding.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.teldalio.library.ThermoService".equals(service.service.getClassName())) {
                if (debug) Toast.makeText(this, "Service exists...", Toast.LENGTH_LONG).show();
                return true;
            }
        }
        if (debug) Toast.makeText(this, "Lauch the service...", Toast.LENGTH_LONG).show();
        return false;

    }
    private BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the "onotify" string extra of a BROADCAST_NOTIFY intent as a long toast.
            Toast.makeText(context, intent.getStringExtra("onotify"), Toast.LENGTH_LONG).show();
        }
    };

    private BroadcastReceiver airTempReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "omsg" carries degrees Celsius, and a missing extra reads as 0. Example: 20 gives 20
            // * 9 / 5 + 32 = 68 °F.
            celsius = intent.getFloatExtra("omsg", 0);
            fahrenheit = (celsius * 9 / 5) + 32;
            showTemperature();
            if (debug) Log.d(TAG, " Got estimated air temperature: "+celsius);
        }
    };

    private BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_TIME_TICK arrives once a minute, which matches the minute resolution of the
            // displayed time.
            showDateTime();
            if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                showDateTime();
            }
        }
    };
    // Show the current local date and time
    private void showDateTime() {
        Calendar calendar = Calendar.getInstance();
        // Abbreviated weekday, then year.month.day and 24-hour time, in the device's default
        // locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("E yyyy.MM.dd HH:mm");
        String formatted = format.format(calendar.getTime());

        TextView tView = findViewById(R.id.dView);
        if (tView != null) {
            tView.setText(formatted);
        }
    }

    private void showTemperature() {
        // Skipped while the window lacks focus; onStart and onResume force inFocus true for one
        // call to draw anyway.
        if (!inFocus) return;
        // Uses the default locale, so the decimal separator can be a comma. Example: 21.25 and
        // 70.25 render as "21.3℃ | 70.3℉".
        String tempString = String.format("%.1f" + "\u2103" + " | " + "%.1f" + "\u2109", celsius, fahrenheit);
        TextView tView = findViewById(R.id.tView);
        if (tView != null) {
            tView.setText(tempString);
        }
        if (gv != null) {
            gv.setTargetValue(celsius);
        }
    }

    //Ask the ThermoService for the air temperature
    private void requestAirTemperature() {
        // The reply is asynchronous: it arrives later through airTempReceiver, not as a result of
        // this call.
        Intent intent = new Intent(REQUEST_TEMP);
        intent.putExtra("imsg", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Registers this activity as listener at normal delay and returns the sensor, or returns null
     * when the device has no sensor of that type, so a null field means the sensor is absent.
     */
    Sensor haveSensor(int sensorType) {
        Sensor sensor = sensorMan.getDefaultSensor(sensorType);

        if (sensor != null) {
            sensorMan.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            return null;
        }
        return sensor;
    }

    protected void regSensors() {

        // Runs on tab selection, onStart, onResume and regained focus; each call registers the
        // listeners again and refreshes the four fields.
        senLight = haveSensor(Sensor.TYPE_LIGHT);
        senHumid = haveSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
        senPress = haveSensor(Sensor.TYPE_PRESSURE);
        senMagnetic = haveSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    protected void unregSensors() {
        // One call removes this activity from every sensor it listens to.
        sensorMan.unregisterListener(this);
    }

    /**
     * Needs mFirebaseAnalytics, which onCreate assigns, so it works only from onCreate onward. The
     * timestamp is formatted in GMT, unlike the on-screen clock, and is sent with the build ID,
     * brand, and model plus manufacturer.
     */
    public void logEvent(String event) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("E yyyy.MM.dd HH:mm");
        TimeZone tz = TimeZone.getTimeZone("GMT");
        format.setTimeZone(tz);
        String formatted = format.format(calendar.getTime());

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.START_DATE, formatted);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Build.ID);
        bundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, Build.BRAND);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Build.MODEL + " " + Build.MANUFACTURER);

        mFirebaseAnalytics.logEvent(event, bundle);
    }

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Cleared first so only the "other" branch leaves it true; onSensorChanged drops the
            // listeners whenever it is false.
            showingOther = false;
            switch (item.getItemId()) {
                case R.id.navigation_temp:
                    logEvent("nav_temp");
                    // Sensors are only needed on the "other" panel, so the temperature and about
                    // panels stop them.
                    unregSensors();
                    findViewById(R.id.layout_date).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_temp).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_other).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layout_about).setVisibility(View.INVISIBLE);
                    showInterstitial();
                    return true;
                case R.id.navigation_other:
                    logEvent("nav_other");
                    regSensors();
                    findViewById(R.id.layout_date).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_temp).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layout_other).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_about).setVisibility(View.INVISIBLE);
                    showingOther = true;
                    showInterstitial();
                    return true;
                case R.id.navigation_about:
                    logEvent("nav_info");
                    unregSensors();
                    // The about panel is the only one that also hides the date row, and it shows
                    // no interstitial.
                    findViewById(R.id.layout_date).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layout_temp).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layout_other).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layout_about).setVisibility(View.VISIBLE);
                    return true;
            }
            // Returning false for an unknown item tells the view not to mark it selected.
            return false;
        }
    };

    //Request the permission if it has not been granted yet.
    public void askForPermission(String permission, int requestCode) {
        // Asks only when the permission is missing; the system shows the request and answers
        // asynchronously.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{permission},
                    requestCode
            );
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // Must be set before any regSensors or unregSensors call, which starts with onStart after
        // this method.
        sensorMan = (SensorManager) getSystemService(SENSOR_SERVICE);

//           Ads begin
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_DEVICE_HASH")
                .build();
        mAdView.loadAd(adRequest);

        // Create the interstitial ads
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adRequest = new AdRequest.Builder()
                .build();
        // The listener is attached after the first load and reloads the ad each time one is
        // closed.
        mInterstitialAd.loadAd(adRequest);
        // A shown interstitial is spent, so the next one is requested once it closes.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        if (debug) Log.d(TAG,"Load interstitial ads");

        //Receive the air temperature broadcast by the ThermoService
        LocalBroadcastManager.getInstance(this).registerReceiver(airTempReceiver,
                new IntentFilter(BROADCAST_TEMP));

        // Registered on the activity, not LocalBroadcastManager, because ACTION_TIME_TICK is a
        // system broadcast that can only be received by a receiver registered in code.
        registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        gv = findViewById(R.id.gauge_view);
        // The gauge shows 0 until the first BROADCAST_TEMP reply arrives.
        gv.setTargetValue(0);

        LocalBroadcastManager.getInstance(this).registerReceiver(notifyReceiver,
                new IntentFilter(BROADCAST_NOTIFY));

        askForPermission(Manifest.permission.ACCESS_COARSE_LOCATION, GOT_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
        // If the service is not running it is started and conn stays null, so onDestroy skips
        // unbinding; otherwise it is bound with BIND_AUTO_CREATE and conn is kept for
        // unbindService.
        thermoIntent = new Intent(getBaseContext(), ThermoService.class);
        if (!isMyServiceRunning()) {
            startService(thermoIntent);
            if (debug) Log.d(TAG,"ThermoService initiated");
        } else {
            conn = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    if (debug) Log.d(TAG,"ThermoService connected");
                }

                public void onServiceDisconnected(ComponentName className) {
                    if (debug) Log.d(TAG,"ThermoService disconnected");
                }
            };
            bindService(thermoIntent, conn, BIND_AUTO_CREATE);
        }
        logEvent("onCreate");

        // Fills the date immediately instead of waiting up to a minute for the first tick.
        showDateTime();
        requestAirTemperature();
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        // inFocus gates both the temperature display and the sensor-tab updates. Regaining focus
        // on the sensor tab registers the sensors again, since a reading without focus drops them.
        inFocus = hasFocus;
        if (hasFocus && showingOther) regSensors();
    }

    public void showInterstitial() {
        // Show the ad only once it has loaded
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        int type = sensor.getType();
        float[] values = event.values;
        // values[0] is the reading for light, humidity and pressure; for the magnetic field the
        // three axis components are combined into the magnitude, e.g. (30, 40, 0) µT gives
        // sqrt(900 + 1600 + 0) = 50 µT.
        float value = values[0];
        switch (type) {
            case Sensor.TYPE_RELATIVE_HUMIDITY:
                valHumid = value;
                break;
            case Sensor.TYPE_PRESSURE:
                valPress = value;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                value = (float) Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
                valMagnetic = value;
                break;
            case Sensor.TYPE_LIGHT:
                valLight = value;
                break;
        }
        // Readings reach the screen only while the window has focus and the "other" tab is
        // showing. Any reading that arrives otherwise unregisters every listener, and they stay
        // off until regSensors runs again on tab selection, onStart, onResume or regained focus.
        if((inFocus) & (showingOther)){
            if(debug)Log.d(TAG,"readSensors");
            readSensors();
        } else {
            unregSensors();
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do something here if sensor accuracy changes.
        // You must implement this callback in your code.
    }

    @Override
    public void onStart() {
        regSensors();
        // Saves inFocus and forces it true so showTemperature draws the last known values, then
        // restores it; the reply to the request arrives later and goes through the real flag.
        boolean iF = inFocus;
        inFocus = true;
        requestAirTemperature();
        showTemperature();
        inFocus = iF;
        if(debug)Log.d(TAG,"onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        // Listeners are stopped while the activity is not visible; onStart registers them again.
        unregSensors();
        if(debug)Log.d(TAG,"Showing interstitial ads");
        super.onStop();
    }
    @Override
    protected void onResume() {
        if(debug)Log.d(TAG,"onResume");
        regSensors();
        // Same forced redraw as in onStart, followed by an interstitial if one has loaded.
        boolean iF = inFocus;
        inFocus = true;
        requestAirTemperature();
        showTemperature();
        inFocus = iF;
        showInterstitial();
        super.onResume();
    }

    @Override
    protected void onPause() {
        if(debug)Log.d(TAG,"onPause");
        unregSensors();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(debug)Log.d(TAG,"onDestroy");
        unregSensors();

        // Unregistering a receiver that is not registered throws IllegalArgumentException. A throw
        // in this block skips its remaining steps, and the separate block below still unregisters
        // notifyReceiver.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(airTempReceiver);
            unregisterReceiver(timeReceiver);
            if (conn != null ) {
                unbindService(conn);
            }
            if (debug) {
                Toast.makeText(this, "Bye...", Toast.LENGTH_SHORT).show();
                Log.d(TAG,"MainActivity destroyed");
            }
        }
        catch (IllegalArgumentException e) {
            if (debug) Log.d(TAG, e.getMessage());
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notifyReceiver);

        }
        catch (IllegalArgumentException e) {
            if (debug) Log.d(TAG, e.getMessage());
        }
        super.onDestroy();
    }

    public void gotoAppPermissionScreen() {
    }


    public String getNotifyMessage() {
            return "";
        }
    public String printScala(float value) {
        // Returns nosensor for the -1 marker, otherwise one decimal with Locale.US so the
        // separator is always a dot, e.g. 1013.25 becomes "1013.3".
        return (value == -1.0f) ? MainActivity.nosensor : String.format(Locale.US, "%.1f", value);
    }

    public void readSensors() {
        // Each view gets its value with the unit appended (%, mb, lux, µT), or the bare nosensor
        // text without a unit; views not found in the layout are skipped.
        TextView vView = findViewById(R.id.val_humidity);
        if(vView!=null){
            String value = printScala(valHumid);
            if (value.equals(nosensor)) {
                vView.setText(value);
            } else {
                vView.setText(value + "%");
            }
        }

        vView = findViewById(R.id.val_pressure);
        if(vView!=null){
            String value = printScala(valPress);
            if (value.equals(nosensor)) {
                vView.setText(value);
            } else {
                vView.setText(value + " mb");
            }
        }

        vView = findViewById(R.id.val_light);
        if(vView!=null){
            String value = printScala(valLight);
            if (value.equals(nosensor)) {
                vView.setText(value);
            } else {
                vView.setText(value + " lux");
            }
        }
        vView = findViewById(R.id.val_geomagnetic);
        if(vView!=null){
            String value = printScala(valMagnetic);
            if (value.equals(nosensor)) {
                vView.setText(value);
            } else {
                vView.setText(value + " \u00B5T");
            }
        }

    }

}
