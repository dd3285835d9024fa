package ru.fenviro.gpsinfopremium.stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

/**
 * Stand-in for Google Play services' location APIs (LocationServices), which a phone has and these
 * machines lack. The fused provider's last location is the device's last known location from
 * Android's LocationManager (GPS, else network); the settings check succeeds when the GPS provider is
 * enabled and otherwise fails with a resolvable RESOLUTION_REQUIRED status that opens the location
 * settings. Only the members the app calls are answered.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return answering(FusedLocationProviderClient.class, "getLastLocation", () -> {
            Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return Tasks.forResult(last != null ? last : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        });
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return answering(SettingsClient.class, "checkLocationSettings", () -> {
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)));
            }
            PendingIntent settings = PendingIntent.getActivity(activity, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            return Tasks.<LocationSettingsResponse>forException(new ResolvableApiException(
                    new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "GPS is off", settings)));
        });
    }

    interface Answer {
        Task<?> get();
    }

    /** An instance of the client interface that answers the one method the app calls. */
    static <T> T answering(Class<T> type, String method, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            if (m.getName().equals(method)) {
                return answer.get();
            }
            throw new UnsupportedOperationException(m.getName() + " is not part of the stand-in");
        }));
    }
}
