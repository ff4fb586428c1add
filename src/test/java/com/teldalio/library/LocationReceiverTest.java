/*
 * Checks LocationReceiver against simulated network fixes: it holds a position only with coarse
 * location granted, and reads locerror for latitude, longitude and altitude before any fix and
 * after a provider reports it is not available. networkFix hands a location to the shadow
 * LocationManager and drains the main looper so the receiver's callbacks have run before any
 * assertion.
 */
package com.teldalio.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void networkFix(double lat, double lon, double alt) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(alt);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        // The simulated fix is delivered through the main looper; without idling the receiver
        // would still show its old values.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertPosition(LocationReceiver receiver, double lat, double lon, double alt) {
        assertEquals(lat, receiver.getLat(), 1e-9);
        assertEquals(lon, receiver.getLon(), 1e-9);
        assertEquals(alt, receiver.getAlt(), 1e-9);
    }

    @Test
    public void networkFixOnceCoarseLocationIsGranted() {
        // Granted before the receiver is constructed; the test without permission shows that no
        // fix arrives otherwise.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationReceiver receiver = new LocationReceiver(app);
        // Before any fix all three coordinates are the locerror sentinel.
        double e = LocationReceiver.locerror;
        assertPosition(receiver, e, e, e);

        networkFix(48.85, 2.35, 35);
        assertPosition(receiver, 48.85, 2.35, 35);
    }

    @Test
    public void withoutPermissionNoFixArrives() {
        LocationReceiver receiver = new LocationReceiver(app);
        networkFix(48.85, 2.35, 35);
        double e = LocationReceiver.locerror;
        assertPosition(receiver, e, e, e);
    }

    @Test
    public void nonAvailableStatusHidesTheFixUntilTheNextOne() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationReceiver receiver = new LocationReceiver(app);
        networkFix(48.85, 2.35, 35);

        // Called directly, as the platform would on a provider status change.
        receiver.onStatusChanged(LocationManager.NETWORK_PROVIDER,
                LocationProvider.TEMPORARILY_UNAVAILABLE, null);
        double e = LocationReceiver.locerror;
        assertPosition(receiver, e, e, e);

        // The next fix replaces the sentinel values again.
        networkFix(40.7, -74.0, 10);
        assertPosition(receiver, 40.7, -74.0, 10);
    }
}
