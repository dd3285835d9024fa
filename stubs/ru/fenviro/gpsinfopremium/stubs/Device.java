package ru.fenviro.gpsinfopremium.stubs;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device, which Robolectric's shadows stand for here: what a run feeds them (location
 * permission, a GPS fix, a GNSS status).
 */
public final class Device {

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    public static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Turns the GPS provider on and gives the device a fix there, as its last known location too. */
    public static Location fix(double latitude, double longitude, double altitude, float speed, float bearing, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(locationManager()).simulateLocation(location);
        idle();
        return location;
    }

    /** Satellites as {constellation, svid, cn0DbHz, elevation, azimuth, usedInFix (0 or 1)} rows. */
    public static GnssStatus gnss(float[]... satellites) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (float[] s : satellites) {
            builder.addSatellite((int) s[0], (int) s[1], s[2], s[3], s[4], false, false, s[5] != 0f, false, 0f, false, 0f);
        }
        return builder.build();
    }

    public static void sendGnss(GnssStatus status) {
        shadowOf(locationManager()).sendGnssStatus(status);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
