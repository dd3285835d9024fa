/*
 * Holds one snapshot of GNSS satellite status: the counts of visible satellites and of those used
 * in the fix, plus a record per satellite whose getters rescale signal strength and name the
 * constellation.
 */
package ru.fenviro.gpsinfopremium.model

import android.location.GnssStatus
import java.util.ArrayList

class SatelliteData {

    class SatelliteInfo {
        var svid: Int = 0
        var elevationDegrees: Float = 0f
        var azimuthDegrees: Float = 0f
        /**
         * Reads return the stored value scaled by 100/63, so a stored 31.5 reads as 50.
         */
        var cn0DbHz: Float = 0f
            get() = field * 100f / 63f  // TODO Magic number
        var type: Int = 0
        var inFix: Boolean = false
        var carrierFrequencyHz: Float = 0f
        /**
         * Reads are derived from type, so a name that is assigned is stored but never returned.
         */
        var name: String = "UNKNOWN"
            get() = when (type) {
                GnssStatus.CONSTELLATION_GPS -> "GPS"
                GnssStatus.CONSTELLATION_SBAS -> "SBAS"
                GnssStatus.CONSTELLATION_GLONASS -> "GLONASS"
                GnssStatus.CONSTELLATION_QZSS -> "QZSS"
                GnssStatus.CONSTELLATION_BEIDOU -> "BEIDOU"
                GnssStatus.CONSTELLATION_GALILEO -> "GALILEO"
                GnssStatus.CONSTELLATION_IRNSS -> "IRNSS"
                else -> "UNKNOWN"
            }
    }

    var totalCount: Int = 0

    var usedInFix: Int = 0

    var satellites: ArrayList<SatelliteInfo> = arrayListOf()
}
