package ru.fenviro.gpsinfopremium

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.junit.After
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import ru.fenviro.gpsinfopremium.helper.LocationHelperNew
import ru.fenviro.gpsinfopremium.helper.Options
import ru.fenviro.gpsinfopremium.stubs.Device
import ru.fenviro.gpsinfopremium.stubs.ShadowAppUpdateManagerFactory
import ru.fenviro.gpsinfopremium.ui.activities.MainActivity
import java.util.Date
import java.util.TimeZone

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

    private val deviceZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(deviceZone)

    /** A zone keeping daylight saving today: London in the northern summer, Sydney in the southern. */
    val summerZone: TimeZone
        get() = listOf("Europe/London", "Australia/Sydney").map { TimeZone.getTimeZone(it) }.first { it.inDaylightTime(Date()) }

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    fun MainActivity.tab(id: Int) {
        findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = id
        Device.idle()
    }

    /** Opens this tab and leaves it for Sky before what it asked for meanwhile (map, last location) arrives. */
    fun MainActivity.passThrough(id: Int) {
        for (tab in listOf(id, R.id.navigation_sky)) {
            findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = tab
            supportFragmentManager.executePendingTransactions()
        }
        Device.idle()
    }

    val MainActivity.screen: Fragment get() = supportFragmentManager.findFragmentById(R.id.fragment_container)!!

    /** Draws the view into a bitmap: the columns holding pixels that match (by default, any drawn pixel), or null when none does. */
    fun View.drawnColumns(where: (pixel: Int) -> Boolean = { Color.alpha(it) != 0 }): IntRange? {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        val columns = (0 until width).filter { x -> (0 until height).any { y -> where(bitmap.getPixel(x, y)) } }
        return if (columns.isEmpty()) null else columns.first()..columns.last()
    }

    fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    val sensors = shadowOf(Device.app().getSystemService(Context.SENSOR_SERVICE) as SensorManager)

    /** Gives the device a sensor of this type; add it before launch, as the screens register on start. */
    fun sensor(type: Int) = ShadowSensor.newInstance(type).also { sensors.addSensor(it) }

    fun send(sensor: Sensor, vararg values: Float) =
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build())

    /** A satellite row for Device.gnss. */
    fun sat(type: Int, svid: Int, cn0: Float, inFix: Boolean, elevation: Float = 45f, azimuth: Float = 90f) =
        floatArrayOf(type.toFloat(), svid.toFloat(), cn0, elevation, azimuth, if (inFix) 1f else 0f)
}
