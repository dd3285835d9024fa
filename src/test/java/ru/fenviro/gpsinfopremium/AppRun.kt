package ru.fenviro.gpsinfopremium

import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import ru.fenviro.gpsinfopremium.helper.LocationHelperNew
import ru.fenviro.gpsinfopremium.helper.Options
import ru.fenviro.gpsinfopremium.stubs.Device
import ru.fenviro.gpsinfopremium.stubs.ShadowAppUpdateManagerFactory
import ru.fenviro.gpsinfopremium.ui.activities.MainActivity

/** What the tests share: the app started as the phone starts it, with last run's singletons cleared. */
@RunWith(RobolectricTestRunner::class)
abstract class AppRun {

    @Before
    fun clearSingletons() {
        LocationHelperNew.instance.cachedData = null
        LocationHelperNew.instance.firstFixTime = null
        LocationHelperNew.instance.satelliteListeners.clear()
        Options.getInstance().setSignalComparator(5)
        ShadowAppUpdateManagerFactory.reset()
    }

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    fun MainActivity.tab(id: Int) {
        findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = id
        Device.idle()
    }

    val MainActivity.screen: Fragment get() = supportFragmentManager.findFragmentById(R.id.fragment_container)!!

    fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** A satellite row for Device.gnss. */
    fun sat(type: Int, svid: Int, cn0: Float, inFix: Boolean, elevation: Float = 45f, azimuth: Float = 90f) =
        floatArrayOf(type.toFloat(), svid.toFloat(), cn0, elevation, azimuth, if (inFix) 1f else 0f)
}
