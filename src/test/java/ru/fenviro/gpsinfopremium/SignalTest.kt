/*
 * Sends three satellites, opens the Signal tab and reads the svid column to check the default
 * order and each header tap. A header's first tap sorts by that column and marks it ▼. A second
 * tap flips the order and marks it ▲. The header that was active before loses its arrow.
 */
package ru.fenviro.gpsinfopremium

import android.location.GnssStatus
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import ru.fenviro.gpsinfopremium.customview.SignalStatus
import ru.fenviro.gpsinfopremium.stubs.Device
import ru.fenviro.gpsinfopremium.ui.activities.MainActivity

class SignalTest : AppRun() {

    private fun MainActivity.rows(): List<String> {
        val list = findViewById<RecyclerView>(R.id.signalRecycler)
        // Reads the svid text of each row the RecyclerView has laid out; the asserts below need
        // all three rows laid out.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.txtPrn).text.toString() }
    }

    private fun MainActivity.tap(header: Int): List<String> {
        findViewById<TextView>(header).performClick()
        Device.idle()
        return rows()
    }

    @Test
    fun oneRowPerSatelliteStrongestFirstAndTheHeadersResort() {
        Device.grantLocation()
        val activity = launch().get()
        Device.sendGnss(Device.gnss(
            sat(GnssStatus.CONSTELLATION_GLONASS, 7, 25.2f, false), sat(GnssStatus.CONSTELLATION_GPS, 12, 44.1f, true),
            sat(GnssStatus.CONSTELLATION_BEIDOU, 3, 12.6f, true)))
        activity.tab(R.id.navigation_signal)

        // The default is by signal, strongest first: 44.1, 25.2 and 12.6 dB-Hz.
        assertEquals(listOf("12", "7", "3"), activity.rows())
        val first = activity.findViewById<RecyclerView>(R.id.signalRecycler).getChildAt(0)
        assertEquals("GPS", first.findViewById<TextView>(R.id.txtType).text.toString())
        assertEquals(R.drawable.ic_gps_fixed, shadowOf(first.findViewById<ImageView>(R.id.imgFix).drawable).createdFromResId)
        // 44.1 dB-Hz is 70% of the 63 dB-Hz scale
        assertEquals(70, ReflectionHelpers.getField<Int>(first.findViewById<SignalStatus>(R.id.signalStatus), "signalLevel"))
        val second = activity.findViewById<RecyclerView>(R.id.signalRecycler).getChildAt(1)
        // GLONASS 7 in the second row is not in fix, so it shows ic_gps_off where GPS 12 shows
        // ic_gps_fixed.
        assertEquals(R.drawable.ic_gps_off, shadowOf(second.findViewById<ImageView>(R.id.imgFix).drawable).createdFromResId)
        assertEquals("Signal ▲", activity.text(R.id.txtSignal))

        // Fix ▼ puts GLONASS 7, the only satellite not in fix, first; Fix ▲ then puts it last.
        assertEquals(listOf("7", "12", "3"), activity.tap(R.id.txtFix))
        assertEquals("Fix ▼", activity.text(R.id.txtFix))
        assertEquals("Signal", activity.text(R.id.txtSignal))
        assertEquals(listOf("12", "3", "7"), activity.tap(R.id.txtFix))
        assertEquals("Fix ▲", activity.text(R.id.txtFix))
        // Signal ▼ lists the weakest first, the reverse of the default Signal ▲.
        assertEquals(listOf("3", "7", "12"), activity.tap(R.id.txtSignal))
        assertEquals("Signal ▼", activity.text(R.id.txtSignal))
        // The first tap on Type lists BeiDou 3, GLONASS 7 and GPS 12 in that order, and the second
        // tap reverses it.
        assertEquals(listOf("3", "7", "12"), activity.tap(R.id.txtType))
        assertEquals("Type ▼", activity.text(R.id.txtType))
        assertEquals(listOf("12", "7", "3"), activity.tap(R.id.txtType))
        assertEquals("Type ▲", activity.text(R.id.txtType))
    }
}
