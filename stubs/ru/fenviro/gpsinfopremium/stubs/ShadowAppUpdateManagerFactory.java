package ru.fenviro.gpsinfopremium.stubs;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the Play Store behind AppUpdateManagerFactory: Play Core's own FakeAppUpdateManager.
 * It reports no update unless a test's own call on fake(context) sets one.
 */
@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {

    private static FakeAppUpdateManager fake;

    @Implementation
    protected static AppUpdateManager create(Context context) {
        return fake(context);
    }

    /** The one Play Store of this run. */
    public static FakeAppUpdateManager fake(Context context) {
        if (fake == null) {
            fake = new FakeAppUpdateManager(context.getApplicationContext());
        }
        return fake;
    }

    @Resetter
    public static void reset() {
        fake = null;
    }
}
