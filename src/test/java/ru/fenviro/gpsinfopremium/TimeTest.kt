/*
 * Robolectric tests of the time tab. Each test gives the device a GPS fix, launches MainActivity,
 * selects the time tab and waits for the offset row to appear. Most tests point the app at a
 * loopback time-zone server through the timezone.url property. The tests then compare the sun
 * times with SunriseSunsetCalculator, check the zone texts the server's answer yields and check
 * that the clock ticks. Cleanup after each test stops the server and removes the property.
 */
package ru.fenviro.gpsinfopremium

import android.graphics.Color
import android.location.Location
import android.view.View
import android.widget.TextView
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import ru.fenviro.gpsinfopremium.customview.TimeShadow
import ru.fenviro.gpsinfopremium.stubs.Device
import ru.fenviro.gpsinfopremium.stubs.TimeZoneServer
import ru.fenviro.gpsinfopremium.ui.activities.MainActivity
import ru.fenviro.gpsinfopremium.ui.fragments.SkyFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TimeTest : AppRun() {

    /**
     * Constructing the server starts it on a free loopback port. JUnit builds a new instance for
     * each test, so each test gets its own server.
     */
    private val server = TimeZoneServer()
    private lateinit var run: ActivityController<MainActivity>

    @After
    fun stop() {
        server.stop()
        // Clearing the property keeps a later test from reaching a stopped server's URL.
        System.clearProperty("timezone.url")
    }

    private fun openTimeAt(latitude: Double, longitude: Double): MainActivity {
        Device.grantLocation()
        Device.fix(latitude, longitude, 10.0, 0f, 0f, 5f)
        run = launch()
        val activity = run.get()
        activity.tab(R.id.navigation_time)
        // The zone answer arrives asynchronously. The loop polls every 20 ms and runs the main
        // looper, giving up after 10 s; on timeout the activity is still returned and the
        // assertions report the failure.
        val end = System.currentTimeMillis() + 10_000
        while (activity.findViewById<View>(R.id.txtOffset).visibility != View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            Device.idle()
        }
        return activity
    }

    /** Whether the ticking clock shows the time in zone now (to the minute, or the one before). */
    private fun MainActivity.showsClockOf(zone: TimeZone): Boolean {
        val format = SimpleDateFormat("HH:mm", Locale.getDefault()).apply { timeZone = zone }
        val now = System.currentTimeMillis()
        // Checking the current minute and the one before covers a minute rollover between the
        // clock's tick and this check, for example the clock showing 12:59 when now is 13:00:00.2.
        return listOf(now, now - 60_000).any { text(R.id.txtAccuracyTime).startsWith(format.format(Date(it))) }
    }

    /** The columns where the sun (the yellow icon, under any shadow) is drawn, or null when it is off the map. */
    private fun TimeShadow.sunColumns() =
        drawnColumns { p -> Color.red(p) > 40 && Color.green(p) > Color.red(p) * 6 / 10 && Color.blue(p) < Color.red(p) / 3 }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun timeShowsSunTimesShadowAndTheServiceTimeForThePosition() {
        System.setProperty("timezone.url", server.url())
        val activity = openTimeAt(40.7128, -74.006)

        val sun = SunriseSunsetCalculator(com.luckycatlabs.sunrisesunset.dto.Location("40.7128", "-74.006"), TimeZone.getDefault())
        val hms = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val today = Calendar.getInstance()
        assertEquals(hms.format(sun.getOfficialSunriseCalendarForDate(today).time) + " – " +
            hms.format(sun.getOfficialSunsetCalendarForDate(today).time), activity.text(R.id.txtOfficial))
        for (row in listOf(R.id.txtCivil, R.id.txtNautical, R.id.txtAstronomical)) {
            assertTrue(activity.text(row).matches(Regex("\\d\\d:\\d\\d:\\d\\d – \\d\\d:\\d\\d:\\d\\d")))
        }
        val shadowLocation = ReflectionHelpers.getField<Location>(activity.findViewById<TimeShadow>(R.id.timeShadow), "location")
        assertEquals(-74.006, shadowLocation.longitude, 0.0)

        // The server rounds -74.006 / 15 = -4.93 to -5 hours, or -18000 s. It sends no
        // countryName, and the country row shows "-".
        assertEquals("Nautical UTC-5", activity.text(R.id.txtZoneName))
        assertEquals("-", activity.text(R.id.txtCountryName))
        assertEquals("GMT -05:00", activity.text(R.id.txtOffset))
        assertTrue(activity.showsClockOf(TimeZone.getTimeZone("GMT-05:00")))

        // the sun stands over the same longitude whatever the device's zone, daylight saving included
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val utcSun = activity.findViewById<TimeShadow>(R.id.timeShadow).sunColumns()
        TimeZone.setDefault(summerZone)
        val summerSun = activity.findViewById<TimeShadow>(R.id.timeShadow).sunColumns()
        // This passes when the first sun columns match, nulls included, or lie at most one column
        // apart.
        assertTrue("$utcSun, then $summerSun", utcSun?.first == summerSun?.first || Math.abs(utcSun!!.first - summerSun!!.first) <= 1)

        // back from the background, the clock ticks on
        run.pause().stop()
        // Blanking the text makes the later check see only text written after the resume.
        activity.findViewById<TextView>(R.id.txtAccuracyTime).text = ""
        run.restart().start().resume()
        Device.idle()
        assertTrue(activity.showsClockOf(TimeZone.getTimeZone("GMT-05:00")))
    }

    @Test
    fun withTheServiceUnreachableTheDeviceClockIsShown() {
        val zone = summerZone
        TimeZone.setDefault(zone)
        System.setProperty("timezone.url", server.url())
        // With the server stopped before launch, the zone request fails and the device's own zone
        // is shown.
        server.stop()
        val activity = openTimeAt(40.7128, -74.006)

        // the zone's offset today, daylight saving included
        val hours = zone.getOffset(System.currentTimeMillis()) / 3_600_000
        assertEquals("GMT +%02d:00".format(hours), activity.text(R.id.txtOffset))
        assertTrue(activity.showsClockOf(zone))
    }

    @Test
    fun aLastLocationArrivingAfterLeavingTheTabIsIgnored() {
        Device.grantLocation()
        Device.fix(40.7128, -74.006, 10.0, 0f, 0f, 5f)
        val activity = launch().get()
        activity.passThrough(R.id.navigation_time)

        assertTrue(activity.screen is SkyFragment)
    }
}
