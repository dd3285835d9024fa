package ru.fenviro.gpsinfopremium.stubs;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Google Maps renderer behind SupportMapFragment, which Google Play services
 * provides on a phone. getMapAsync hands the callback a real GoogleMap whose delegate keeps what is
 * set on it (my-location layer, UiSettings, the camera that newLatLngZoom + animateCamera give), so
 * it can be read back. It draws no map: the fragment's view is a plain placeholder, one TextView
 * that shows what the app set on the map (the camera's target and zoom, and whether the my-location
 * layer is on) and follows each later change.
 */
@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {

    private GoogleMap map;
    private final Map<String, Object> state = new HashMap<>();
    private TextView placeholder;

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        CameraUpdateFactory.zza(keeping(ICameraUpdateFactoryDelegate.class, new HashMap<>(), this::show));
        if (map == null) {
            state.put("UiSettings", keeping(IUiSettingsDelegate.class, new HashMap<>(), this::show));
            map = new GoogleMap(keeping(IGoogleMapDelegate.class, state, this::show));
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        placeholder = new TextView(inflater.getContext());
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.LTGRAY);
        placeholder.setTextColor(Color.BLACK);
        show();
        return placeholder;
    }

    /** Writes the map's state into the placeholder. */
    private void show() {
        if (placeholder == null) {
            return;
        }
        CameraPosition camera = (CameraPosition) state.get("CameraPosition");
        placeholder.setText(String.format(Locale.US, "Map stand-in\ncamera: %s\nmy location: %s",
                camera == null ? "not moved" : String.format(Locale.US, "%.4f, %.4f, zoom %s",
                        camera.target.latitude, camera.target.longitude, camera.zoom),
                Boolean.TRUE.equals(state.get("MyLocationEnabled")) ? "on" : "off"));
    }

    /** The map handed to the callback, null before getMapAsync. */
    public GoogleMap getMap() {
        return map;
    }

    /**
     * A delegate that stores each setX(value) and answers isX()/getX() with it; camera updates are
     * wrapped CameraPositions and animateCamera stores the one it gets; onChange runs after each
     * change.
     */
    static <T> T keeping(Class<T> type, Map<String, Object> state, Runnable onChange) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            String name = m.getName();
            if (name.equals("newLatLngZoom")) {
                return ObjectWrapper.wrap(CameraPosition.fromLatLngZoom((LatLng) args[0], (Float) args[1]));
            }
            if (name.equals("animateCamera")) {
                state.put("CameraPosition", ObjectWrapper.unwrap((com.google.android.gms.dynamic.IObjectWrapper) args[0]));
                onChange.run();
                return null;
            }
            if (name.startsWith("set") && args != null && args.length == 1) {
                state.put(name.substring(3), args[0]);
                onChange.run();
                return null;
            }
            String key = name.replaceFirst("^(is|get)", "");
            Object value = state.get(key);
            if (value == null && m.getReturnType() == boolean.class) {
                return false;
            }
            if (value == null && m.getReturnType().isPrimitive() && m.getReturnType() != void.class) {
                return 0;
            }
            return value;
        }));
    }
}
