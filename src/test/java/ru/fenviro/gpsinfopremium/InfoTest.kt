/*
 * Checks the Info tab after a fix and then a GNSS status arrive: coordinates in two formats, speed
 * in three units, bearing, the satellite counts and the first-fix time.
 */
package ru.fenviro.gpsinfopremium

import android.location.GnssStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.fenviro.gpsinfopremium.helper.LocationHelperNew
import ru.fenviro.gpsinfopremium.stubs.Device
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class InfoTest : AppRun() {

    @Test
    fun theFixFillsTheInfoAndTheGnssStatusTheCountsAndFirstFix() {
        // A zone in daylight saving differs from UTC, so the first-fix check below passes only if
        // that label is formatted in UTC.
        TimeZone.setDefault(summerZone)
        Device.grantLocation()
        // A speed of 10 m/s is 36.00 km/h and 10 / 0.44704 ≈ 22.37 mph. A latitude of 55.7558
        // gives 45.348 minutes, hence 45' and 20.88 seconds, shown as 21".
        Device.fix(55.7558, 37.6173, 156.4, 10f, 72.5f, 6f)
        val activity = launch().get()
        activity.tab(R.id.navigation_information)

        assertEquals("6 m", activity.text(R.id.txtAccuracy))
        assertEquals("156 m", activity.text(R.id.txtAltitude))
        assertEquals("55°45'21\"N", activity.text(R.id.txtLatitude1))
        assertEquals("55.7558", activity.text(R.id.txtLatitude2))
        assertEquals("37°37'2\"E", activity.text(R.id.txtLongitude1))
        assertEquals("37.6173", activity.text(R.id.txtLongitude2))
        assertEquals("10 m/s", activity.text(R.id.txtSpeed1))
        assertEquals("36.00 km/h", activity.text(R.id.txtSpeed2))
        assertEquals("22.37 mph", activity.text(R.id.txtSpeed3))
        assertEquals("72.50°", activity.text(R.id.txtBearing))

        Device.sendGnss(Device.gnss(sat(GnssStatus.CONSTELLATION_GPS, 5, 40f, true), sat(GnssStatus.CONSTELLATION_GPS, 9, 20f, false)))
        // Two satellites are sent and one of them, GPS 5, is in fix.
        assertEquals("2 / 1", activity.text(R.id.txtTotalFix))
        val utc = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }
        assertEquals(utc.format(Date(LocationHelperNew.instance.firstFixTime!!)), activity.text(R.id.txtFirstFix))
    }
}
