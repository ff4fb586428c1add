/*
 * Collects readings from the device's hardware sensors, keeps the latest value of each, and can
 * turn vector readings into earth coordinates. After construction, setAppContext must run before
 * either register method, because it allocates the arrays that registration, the event callback
 * and the getters index by sensor type constant. Registration fills allsensors with the default
 * sensor for each type and subscribes this listener. onSensorChanged then copies each event into
 * its field and marks that type in gotData. Once every awaited slot has reported and enough events
 * have arrived, it sends SENSOR_DATA_READY as a local broadcast, once per registration.
 */
package com.teldalio.library;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class SensorMonitor implements SensorEventListener {

    private static  final String TAG = ">>>SensorMonitor";

    private boolean debug=false;

    // Sensor constants
    public static final float NO_TEMPERATURE = -274; // in C
    /**
     * Fallbacks that the scalar getters return when no sensor of that type is registered; the
     * vector getters return null instead.
     */
    public static final float NO_HUMIDITY = -1;
    public static final float NO_LIGHT = -1;
    public static final float NO_PRESSURE = -1;
    public static final float NO_PROXIMITY = -1;
    public static final int NO_STEP_DETECTOR = -1;
    public static final int NO_STEP = -1;

    // Sensor data
    private float ambtempVal;
    private float humidityVal;
    private float lightVal;
    private float pressureVal;
    private float proximityVal;
    private int stepDetectVal;
    private int stepVal;

    // Sensor management
    public final static int SENSOR_MAX = 20; // change last element id if sensor no is above this;
    /**
     * Must equal the length of sensorid, because setGotData and registerSomeSensors walk exactly
     * this many of its entries.
     */
    public final static int SENSOR_TYPES = 6;

    /**
     * Indexed by sensor type constant. A null slot means no sensor of that type is registered,
     * which the getters and isSensorUsed test. Type constants used as indexes must stay below
     * SENSOR_MAX.
     */
    private Sensor[] allsensors = null;

    /**
     * Types that registerSomeSensors registers, and the only slots that setGotData reopens to wait
     * for data.
     */
    private int sensorid[] = new int[]{Sensor.TYPE_LIGHT, // 5, in lux
            Sensor.TYPE_PROXIMITY, // 8, in cm
            Sensor.TYPE_PRESSURE, // 6, in hPa
            Sensor.TYPE_MAGNETIC_FIELD, // 2, in uT
            Sensor.TYPE_GRAVITY, // 9, in m/s2
            Sensor.TYPE_ROTATION_VECTOR // 11
    };
    public static final String SENSOR_DATA_READY =  "Sensor data ready";
    Context appContext;
    /**
     * Per type: true once a reading has arrived since the last reset, or when nothing needs to
     * arrive for that slot.
     */
    private boolean gotData[] = null;

    // Reading on each axis
    private float[] mag = null;
    private float[] acc = null;
    private float[] grav = null;
    private float[] lacc = null;
    private float[] gyro = null;
    private float[] rot = null;

    // Reading translated to world by sensor (earth coordinate system)
    private float[] wmag = null;
    private float[] wacc = null;
    private float[] wgrav = null;
    private float[] wlacc = null;
    private float[] wgyro = null;
    private float[] wrot = null;
    private float[] R = null;
    private float[] I = null;
    private float[] rel = null;
    private float[] inv = null;
    private float[] earth = null;

    // Number of reads
    private long nbread = 0;

    /**
     * Set once the ready broadcast has gone out, so it is sent at most once until a register
     * method clears it again.
     */
    private boolean readOnce=false;

    // Sensor manager
    private SensorManager s;

    /**
     * Fetches the sensor service and allocates buffers that every later event overwrites in place.
     * No listener is subscribed yet.
     */
    public SensorMonitor(Context myapp) {
        // Get sensor service
        s = (SensorManager) myapp.getSystemService(Context.SENSOR_SERVICE);

        // Allocates world coordinates for sensors
        if (R == null) R = new float[16];
        if (I == null) I = new float[16];
        if (rel == null) rel = new float[4];
        if (inv == null) inv = new float[16];
        if (earth == null) earth = new float[16];

        if (mag == null) mag = new float[3];
        if (acc == null) acc = new float[3];
        if (grav == null) grav = new float[3];
        if (lacc== null) lacc = new float[3];
        if (gyro== null) gyro = new float[3];
        if (rot == null) rot= new float[4];

        if (wmag == null) wmag = new float[3];
        if (wacc == null) wacc = new float[3];
        if (wgrav== null) wgrav = new float[3];
        if (wlacc == null) wlacc = new float[3];
        if (wgyro == null) wgyro = new float[3];
        if (wrot== null) wrot = new float[4];
    }

    // Set application context
    public void setAppContext(Context context) {
        appContext=context;

        // Reallocates both arrays, so calling this again forgets any registrations recorded so
        // far, although those listeners stay subscribed with the sensor service.
        gotData = new boolean[SENSOR_MAX];
        allsensors = new Sensor[SENSOR_MAX];
        for (int i=0;i<SENSOR_MAX;i++) allsensors[i]=null;
    }

    private void setGotData() {
        for (int i=0;i<SENSOR_MAX;i++) gotData[i]=true;
        // Order matters: every slot is first marked as received, then only the six sensorid types
        // are reopened. Even after registerAllSensors, readiness therefore waits on those six
        // types alone.
        for (int i=0;i<SENSOR_TYPES;i++) gotData[sensorid[i]]=false;
    }


    // True when a sensor of this type is registered
    public boolean isSensorUsed(int sensortype) {
        // Needs setAppContext to have run, and sensortype must be below SENSOR_MAX.
        if (allsensors[sensortype]==null) return false;
        return true;
    }

    public void registerSomeSensors() {
        nbread=0;
        setGotData();
        readOnce = false;
        for (int i=0;i<SENSOR_TYPES;i++) {
            // haveSensor subscribes the listener as a side effect, and it stores null when the
            // device lacks that type.
            allsensors[sensorid[i]]=haveSensor(sensorid[i]);
        }
    }

    public void registerAllSensors() {
        nbread=0;
        setGotData();
        readOnce = false;
        for (int i=0;i<SENSOR_MAX;i++) {
            // Tries every type number from 0 to SENSOR_MAX-1; absent types come back null and stay
            // unsubscribed.
            allsensors[i]=haveSensor(i);
        }
    }

    // Called whenever the accuracy on a sensor changes.
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (debug) Log.d(TAG,"Sensor "+sensor.getName()+" accuracy is "+accuracy);
    }

    // Called whenever the sensor value changes sensibly.
    @Override
    public final void onSensorChanged(SensorEvent event) {
        float values[];
        // get type of sensor
        int type = event.sensor.getType();

        // change corresponding value
        switch (type) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                values = event.values;
                mag[0] = values[0]; mag[1] = values[1]; mag[2] = values[2];
                break;
            case Sensor.TYPE_ACCELEROMETER:
                values = event.values;
                acc[0] = values[0]; acc[1] = values[1]; acc[2] = values[2];
                break;
            case Sensor.TYPE_GRAVITY:
                values = event.values;
                grav[0] = values[0]; grav[1] = values[1]; grav[2] = values[2];
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                values = event.values;
                lacc[0] = values[0]; lacc[1] = values[1]; lacc[2] = values[2];
                break;
            case Sensor.TYPE_GYROSCOPE:
                values = event.values;
                gyro[0] = values[0]; gyro[1] = values[1]; gyro[2] = values[2];
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                values= event.values;
                rot[0] = values[0]; rot[1] = values[1]; rot[2] = values[2]; rot[3] = values[3];
                break;
            case Sensor.TYPE_STEP_DETECTOR:
                stepDetectVal=(int)event.values[0];
                break;
            case Sensor.TYPE_STEP_COUNTER:
                stepVal=(int)event.values[0];
                break;
            case Sensor.TYPE_PRESSURE:
                pressureVal = event.values[0];
                break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                ambtempVal = event.values[0];
                break;
            case Sensor.TYPE_PROXIMITY:
                proximityVal = event.values[0];
                break;
            case Sensor.TYPE_RELATIVE_HUMIDITY:
                humidityVal = event.values[0];
                break;
            case Sensor.TYPE_LIGHT:
                lightVal = event.values[0];
                break;
        }
        // Counted for every event, including types that have no case above.
        nbread++;
        // The slot is marked even for event types that the switch ignores.
        gotData[type]=true;
        // A slot that holds no sensor has nothing to report, so it counts as received.
        for (int i=0;i<SENSOR_MAX;i++) {
            if (!isSensorUsed(i)) gotData[i]=true;
        }
        // AND over all slots: one false leaves all false. Example: after registerSomeSensors on a
        // device with no proximity sensor, the loop above marks that slot true. all then stays
        // false until each of the other five types that exist has reported.
        boolean all = gotData[0];
        for (int i=1;i<SENSOR_MAX;i++) {
            if (all && gotData[i]) all = true;
            else all = false;
        }
        // At least 31 events must also have arrived. setGotData and the nbread reset restart the
        // tracking, while readOnce blocks any further broadcast.
        if (all && !readOnce && nbread>30) {
            setGotData();
            nbread=0;
            readOnce=true;
            // Refreshes wmag from the current gravity and magnetic readings before receivers are
            // told; the returned array is not used here.
            getWMagneticVal();
            Intent intent = new Intent(SENSOR_DATA_READY);
            // The extra carries no data, so receivers read the values back through the getters.
            intent.putExtra(SENSOR_DATA_READY,"");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
    }


    // Return True when transformation successful
    public boolean wcoord(float[] vec, float[] ref) {

        // Both inputs of getRotationMatrix must come from registered sensors; otherwise vec is
        // left untouched and false is returned.
        if (allsensors[Sensor.TYPE_MAGNETIC_FIELD]==null ||
                allsensors[Sensor.TYPE_GRAVITY]==null) return false;

        // getRotationMatrix returns false when it cannot build a matrix from the current grav and
        // mag. vec then keeps its previous contents.
        if (!(SensorManager.getRotationMatrix(R, I, grav, mag))) return false;

        // Only the first three entries of ref are used. The zero fourth component makes the
        // transform treat ref as a direction.
        rel[0] = ref[0];
        rel[1] = ref[1];
        rel[2] = ref[2];
        rel[3] = 0;

        // Invert matrix
        Matrix.invertM(inv, 0, R, 0);

        // Return vector in world coordinate
        Matrix.multiplyMV(earth, 0, inv, 0, rel, 0);

        // Copy world value
        vec[0] = earth[0];
        vec[1] = earth[1];
        vec[2] = earth[2];

        return true;
    }

    // Check that sensor exists, get prepared for changes on phone as well
    Sensor haveSensor(int type) {
        // getDefaultSensor gives null when the device has no sensor of that type; in that case
        // nothing is subscribed and the caller stores the null.
        Sensor sensor = s.getDefaultSensor(type);
        if (sensor != null) {
            s.registerListener(this, sensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        return sensor;
    }

    // Get sensor values
    public float getAmbtempVal() {
        if (allsensors[Sensor.TYPE_AMBIENT_TEMPERATURE]==null) return NO_TEMPERATURE;
        return ambtempVal;
    }

    public float getLightVal() {
        if (allsensors[Sensor.TYPE_LIGHT]==null) return NO_LIGHT;
        return lightVal;
    }

    public float getHumidityVal() {
        if (allsensors[Sensor.TYPE_RELATIVE_HUMIDITY]==null) return NO_HUMIDITY;
        return humidityVal;
    }

    public float getPressureVal() {
        if (allsensors[Sensor.TYPE_PRESSURE]==null) return NO_PRESSURE;
        return pressureVal;
    }

    public float getProximityVal() {
        if (allsensors[Sensor.TYPE_PROXIMITY]==null) return NO_PROXIMITY;
        return proximityVal;
    }

    public  int getStepVal() {
        if (allsensors[Sensor.TYPE_STEP_COUNTER]==null) return NO_STEP;
        return stepVal;
    }

    public int getStepDetectorVal() {
        if (allsensors[Sensor.TYPE_STEP_DETECTOR]==null) return NO_STEP_DETECTOR;
        return stepDetectVal;
    }

    /**
     * Returns the live field, so later events change the array the caller holds.
     */
    public float[] getMagneticVal() {
        if (allsensors[Sensor.TYPE_MAGNETIC_FIELD]==null) return null;
        return mag;
    }

    /**
     * Recomputes wmag on each call. If wcoord fails, the previous wmag is returned, which is all
     * zeros before any success, with no signal to the caller.
     */
    public float[] getWMagneticVal() {
        if (allsensors[Sensor.TYPE_MAGNETIC_FIELD]==null) return null;
        wcoord(wmag, mag);
        return wmag;
    }

    public float[] getAccVal() {
        if (allsensors[Sensor.TYPE_ACCELEROMETER]==null) return null;
        return acc;
    }

    public float[] getWAccVal() {
        if (allsensors[Sensor.TYPE_ACCELEROMETER]==null) return null;
        wcoord(wacc, acc);
        return wacc;
    }

    public float[] getGravVal() {
        if (allsensors[Sensor.TYPE_GRAVITY]==null) return null;
        return grav;
    }

    public float[] getWGravVal() {
        if (allsensors[Sensor.TYPE_GRAVITY]==null) return null;
        wcoord(wgrav, grav);
        return wgrav;
    }

    public float[] getLaccVal() {
        if (allsensors[Sensor.TYPE_LINEAR_ACCELERATION]==null) return null;
        return lacc;
    }

    public float[] getWLaccVal() {
        if (allsensors[Sensor.TYPE_LINEAR_ACCELERATION]==null) return null;
        wcoord(wlacc, lacc);
        return wlacc;
    }

    public float[] getGyroVal() {
        if (allsensors[Sensor.TYPE_GYROSCOPE]==null) return null;
        return gyro;
    }

    public float[] getWGyroVal() {
        if (allsensors[Sensor.TYPE_GYROSCOPE]==null) return null;
        wcoord(wgyro, gyro);
        return wgyro;
    }

    public float[] getRotationVal() {
        if (allsensors[Sensor.TYPE_ROTATION_VECTOR]==null) return null;
        return rot;
    }

    /**
     * wcoord writes only the first three entries, so wrot[3] keeps its initial zero.
     */
    public float[] getWRotationVal() {
        if (allsensors[Sensor.TYPE_ROTATION_VECTOR]==null) return null;
        wcoord(wrot, rot);
        return wrot;
    }

    // Remove event listeners if necessary
    public void unregisterAllSensors() {
        // Clears the counters so a later register call counts afresh. readOnce and allsensors are
        // left as they are, so the getters keep returning the last values received.
        nbread=0;
        setGotData();
        s.unregisterListener(this);
    }

}
