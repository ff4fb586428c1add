/*
 * Keeps the most recent network-provider fix for callers that poll it. The constructor subscribes
 * the instance to the location service, and the framework then pushes fixes and status changes
 * through the listener callbacks. The getters read the fields those callbacks write and return
 * locerror unless the last known status is AVAILABLE.
 */
package com.teldalio.library;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.Locale;

public class LocationReceiver implements LocationListener {
    private static  final String TAG = ">>>LocationReceiver";
    private static boolean debug = false;

    /**
     * Sentinel that each coordinate getter returns when no usable fix is held; it is public and
     * not final.
     */
    public static double locerror = -255;
    private double lat, lon, alt;
    /**
     * Starts outside the LocationProvider status constants, so the getters return locerror until a
     * fix or an AVAILABLE status arrives.
     */
    private int locationstatus = 255;
    private String locationprovider = "";

    protected LocationManager locationManager;

    LocationReceiver(Context context) {
        if (debug)
            Log.d(TAG, "Connect to location service");
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Without coarse permission no updates are requested, and every getter keeps returning
            // locerror.
            if ((ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            {
                if (debug)
                    Log.i(TAG, "Got permission");
                // Zero minimum time and zero minimum distance ask for every update the network
                // provider produces.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        0, 0, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Any fix marks the status AVAILABLE, which is what lets the getters return the stored
        // values.
        locationstatus=LocationProvider.AVAILABLE;
        lat = location.getLatitude();
        lon = location.getLongitude();
        alt = location.getAltitude();
        if (debug)
            Log.d(TAG, String.format(Locale.US, "lon %.6f lat %.6f", lon, lat));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Stored before the switch, so the getters follow the provider status even with logging
        // off. An AVAILABLE status that arrives before any fix makes the getters return the 0.0
        // field defaults.
        locationstatus=status;
        switch(status) {
            case LocationProvider.AVAILABLE:
                if (debug)
                    Log.i(TAG,"Temporarily unavailable");
                break;
            case LocationProvider.OUT_OF_SERVICE:
                if (debug)
                    Log.i(TAG,"Out of service");
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                if (debug)
                    Log.i(TAG,"Temporarily unavailable");
                break;
            default:
                if (debug)
                    Log.i(TAG,"Location status unknown");
                break;
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Set on both enable and disable, so this holds the last provider whose state changed, not
        // whether that provider is enabled.
        locationprovider=provider;
        if (debug)
            Log.i(TAG,"Location provider enabled: "+provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        locationprovider=provider;
        if (debug)
            Log.i(TAG,"Location provider disabled: "+provider);
    }

    public double getLat() {
        if (locationstatus==LocationProvider.AVAILABLE) return lat;
        else return locerror;
    }

    public double getLon() {
        if (locationstatus==LocationProvider.AVAILABLE) return lon;
        else return locerror;
    }

    public double getAlt() {
        if (locationstatus==LocationProvider.AVAILABLE) return alt;
        else return locerror;
    }

    public String getLocationProvider() {
        return locationprovider;
    }

}
