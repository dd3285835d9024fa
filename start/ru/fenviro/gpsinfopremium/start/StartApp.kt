package ru.fenviro.gpsinfopremium.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.fenviro.gpsinfopremium.R
import ru.fenviro.gpsinfopremium.stubs.Device
import ru.fenviro.gpsinfopremium.stubs.TimeZoneServer
import ru.fenviro.gpsinfopremium.ui.activities.MainActivity
import java.io.File

/**
 * The start, not a test: launches the app under Robolectric, the host here, the way a phone does
 * (BaseApplication, then MainActivity) on a device with location permission, a GPS fix at -Dlat/-Dlng
 * and a few GNSS satellites, with the time-zone stand-in running; taps the bottom tab -Dtab (sky,
 * signal, information, map, time); writes what the screen shows to target/start-TAB.png and prints
 * the texts on it.
 *   mvn -B test -Dtest=StartApp -Dtab=time
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val server = TimeZoneServer()
        System.setProperty("timezone.url", server.url())
        Device.grantLocation()
        Device.fix(System.getProperty("lat", "55.7558").toDouble(), System.getProperty("lng", "37.6173").toDouble(),
            156.0, 1.4f, 72f, 6f)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Device.sendGnss(Device.gnss(
            floatArrayOf(1f, 5f, 44f, 62f, 40f, 1f), floatArrayOf(1f, 12f, 31f, 25f, 130f, 1f),
            floatArrayOf(3f, 7f, 27f, 40f, 250f, 1f), floatArrayOf(6f, 19f, 18f, 12f, 310f, 0f),
            floatArrayOf(5f, 23f, 9f, 8f, 190f, 0f)))

        val tab = System.getProperty("tab", "sky")
        val tabId = activity.resources.getIdentifier("navigation_$tab", "id", activity.packageName)
        require(tabId != 0) { "no bottom tab named $tab" }
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = tabId
        // a few seconds for the app's own asynchronous answers (the time-zone service)
        val end = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < end) {
            Device.idle()
            Thread.sleep(100)
        }

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/start-$tab.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${png.absolutePath}; its texts:")
        printTexts(screen)
        server.stop()
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
