package ru.fenviro.gpsinfopremium

import android.location.Location
import android.view.View
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.util.ReflectionHelpers
import ru.fenviro.gpsinfopremium.customview.TimeShadow
import ru.fenviro.gpsinfopremium.stubs.Device
import ru.fenviro.gpsinfopremium.stubs.TimeZoneServer
import ru.fenviro.gpsinfopremium.ui.activities.MainActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TimeTest : AppRun() {

    private val deviceZone = TimeZone.getDefault()
    private val server = TimeZoneServer()

    @After
    fun stop() {
        server.stop()
        System.clearProperty("timezone.url")
        TimeZone.setDefault(deviceZone)
    }

    private fun openTimeAt(latitude: Double, longitude: Double): MainActivity {
        Device.grantLocation()
        Device.fix(latitude, longitude, 10.0, 0f, 0f, 5f)
        val activity = launch().get()
        activity.tab(R.id.navigation_time)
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
        return listOf(now, now - 60_000).any { text(R.id.txtAccuracyTime).startsWith(format.format(Date(it))) }
    }

    @Test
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

        assertEquals("Nautical UTC-5", activity.text(R.id.txtZoneName))
        assertEquals("-", activity.text(R.id.txtCountryName))
        assertEquals("GMT -05:00", activity.text(R.id.txtOffset))
        assertTrue(activity.showsClockOf(TimeZone.getTimeZone("GMT-05:00")))
    }

    @Test
    fun withTheServiceUnreachableTheDeviceClockIsShown() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"))
        System.setProperty("timezone.url", server.url())
        server.stop()
        val activity = openTimeAt(40.7128, -74.006)

        assertEquals("GMT +02:00", activity.text(R.id.txtOffset))
        assertTrue(activity.showsClockOf(TimeZone.getDefault()))
    }
}
