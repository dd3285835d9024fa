/*
 * Tests rules without starting the app: comparator orders over SatelliteInfo lists, Converter's
 * lookup of constellation codes, InfoFragment's degree-minute-second formatting and the scaling
 * done when cn0DbHz is set. The class runs under Robolectric but does not extend AppRun, so no
 * activity starts and no singletons are cleared.
 */
package ru.fenviro.gpsinfopremium

import android.location.GnssStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.fenviro.gpsinfopremium.comparators.SatFixComparator
import ru.fenviro.gpsinfopremium.comparators.SatFixComparatorRevers
import ru.fenviro.gpsinfopremium.comparators.SatPrnComparator
import ru.fenviro.gpsinfopremium.comparators.SatPrnComparatorRevers
import ru.fenviro.gpsinfopremium.comparators.SatSignalComparator
import ru.fenviro.gpsinfopremium.comparators.SatSignalComparatorRevers
import ru.fenviro.gpsinfopremium.model.SatelliteData
import ru.fenviro.gpsinfopremium.ui.fragments.InfoFragment
import ru.fenviro.gpsinfopremium.utils.Converter
import ru.fenviro.gpsinfopremium.utils.satellites.SatIrnss
import ru.fenviro.gpsinfopremium.utils.satellites.SatUnknown

/** The rules the jobs rest on: list orders, constellation names, DMS formatting, signal scaling. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * Builds a SatelliteInfo directly. Setting cn0DbHz stores percent of 63, so 20, 30 and 40 read
     * back as about 31.7, 47.6 and 63.5; their order is unchanged.
     */
    private fun sat(svid: Int, cn0: Float, inFix: Boolean, type: Int = GnssStatus.CONSTELLATION_GPS) =
        SatelliteData.SatelliteInfo().also { it.svid = svid; it.cn0DbHz = cn0; it.inFix = inFix; it.type = type }

    @Test
    fun theSixComparatorsOrderBySvidFixAndSignalBothWays() {
        // Svid 12 has the weakest signal and svid 3 the strongest; 12 and 7 are in fix, 3 is not.
        val sats = listOf(sat(12, 20f, true), sat(3, 40f, false), sat(7, 30f, true))
        fun order(c: Comparator<SatelliteData.SatelliteInfo>) = sats.sortedWith(c).map { it.svid }

        assertEquals(listOf(3, 7, 12), order(SatPrnComparator()))
        assertEquals(listOf(12, 7, 3), order(SatPrnComparatorRevers()))
        // SatFixComparator puts satellite 3, the only one not in fix, first, and the reversed
        // comparator puts it last.
        assertEquals(listOf(3, 12, 7), order(SatFixComparator()))
        assertEquals(listOf(12, 7, 3), order(SatFixComparatorRevers()))
        // SatSignalComparator puts the weakest signal (svid 12) first, and the reversed comparator
        // puts the strongest (svid 3) first.
        assertEquals(listOf(12, 7, 3), order(SatSignalComparator()))
        assertEquals(listOf(3, 7, 12), order(SatSignalComparatorRevers()))
    }

    @Test
    fun converterNamesEachConstellationCodeAndUnknownCodes() {
        val names = mapOf(
            GnssStatus.CONSTELLATION_GPS to R.string.gps, GnssStatus.CONSTELLATION_SBAS to R.string.sbas,
            GnssStatus.CONSTELLATION_GLONASS to R.string.glonass, GnssStatus.CONSTELLATION_QZSS to R.string.qzss,
            GnssStatus.CONSTELLATION_BEIDOU to R.string.beidou, GnssStatus.CONSTELLATION_GALILEO to R.string.galileo,
            GnssStatus.CONSTELLATION_IRNSS to R.string.irnss)
        // Each listed constellation code must map to its own name resource.
        names.forEach { (code, name) -> assertEquals(name, Converter.getSatelliteInfoByType(code).satelliteNameId) }
        assertTrue(Converter.getSatelliteInfoByType(GnssStatus.CONSTELLATION_IRNSS) is SatIrnss)
        assertTrue(Converter.getSatelliteInfoByType(GnssStatus.CONSTELLATION_UNKNOWN) is SatUnknown)
        // Codes outside the known set, such as 42 and -1, fall back to SatUnknown and the unknown
        // name.
        assertTrue(Converter.getSatelliteInfoByType(42) is SatUnknown)
        assertEquals(R.string.unknown, Converter.getSatelliteInfoByType(-1).satelliteNameId)
    }

    @Test
    fun dmsFormattingTakesTheHemisphereAndCarriesRoundedSeconds() {
        val info = InfoFragment()
        // For 55.7558: 0.7558 × 60 = 45.348 minutes, and 0.348 × 60 = 20.88 seconds, rounded to
        // 21. Negative values take S or W and are formatted by magnitude.
        assertEquals("55°45'21\"N", info.getFormattedLatitude(55.7558))
        assertEquals("33°52'8\"S", info.getFormattedLatitude(-33.8688))
        assertEquals("37°37'2\"E", info.getFormattedLongitude(37.6173))
        assertEquals("122°25'10\"W", info.getFormattedLongitude(-122.4194))
        // 10° 0' 59.9" rounds to 10° 1' 0"
        assertEquals("10°1'0\"N", info.getFormattedLatitude(10 + 59.9 / 3600))
    }

    @Test
    fun cn0IsScaledToPercentOf63AndTheNameFollowsTheConstellation() {
        // 63 reads back as 100 and 31.5 as 50, so the stored value is cn0 / 63 × 100.
        assertEquals(100f, sat(1, 63f, false).cn0DbHz, 0.001f)
        assertEquals(50f, sat(1, 31.5f, false).cn0DbHz, 0.001f)
        assertEquals("GLONASS", sat(1, 0f, false, GnssStatus.CONSTELLATION_GLONASS).name)
        assertEquals("IRNSS", sat(1, 0f, false, GnssStatus.CONSTELLATION_IRNSS).name)
        // The name follows the type code, and an unknown code such as 99 gives UNKNOWN.
        assertEquals("UNKNOWN", sat(1, 0f, false, 99).name)
    }
}
