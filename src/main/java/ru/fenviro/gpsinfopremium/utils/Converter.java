/*
 * Turns a GnssStatus constellation constant into a SatelliteInfo object that carries that
 * constellation's name and icon resource ids. SignalListAdapter uses it to label each row.
 */
package ru.fenviro.gpsinfopremium.utils;

import android.location.GnssStatus;

import ru.fenviro.gpsinfopremium.utils.satellites.SatBeidou;
import ru.fenviro.gpsinfopremium.utils.satellites.SatGPS;
import ru.fenviro.gpsinfopremium.utils.satellites.SatGalileo;
import ru.fenviro.gpsinfopremium.utils.satellites.SatGlonass;
import ru.fenviro.gpsinfopremium.utils.satellites.SatIrnss;
import ru.fenviro.gpsinfopremium.utils.satellites.SatQzss;
import ru.fenviro.gpsinfopremium.utils.satellites.SatSBas;
import ru.fenviro.gpsinfopremium.utils.satellites.SatUnknown;
import ru.fenviro.gpsinfopremium.utils.satellites.SatelliteInfo;

public class Converter {

    /**
     * Builds a new object on every call, so no instance is shared between callers. For example,
     * CONSTELLATION_GLONASS yields SatGlonass and CONSTELLATION_GPS yields SatGPS, never
     * SatNavstar.
     */
    public static SatelliteInfo getSatelliteInfoByType(int type) {
        SatelliteInfo satellite = null;
        switch (type) {
            // The explicit unknown case and the default both produce SatUnknown.
            case GnssStatus.CONSTELLATION_UNKNOWN:
                satellite = new SatUnknown();
                break;
            case GnssStatus.CONSTELLATION_GPS:
                satellite = new SatGPS();
                break;
            case GnssStatus.CONSTELLATION_SBAS:
                satellite = new SatSBas();
                break;
            case GnssStatus.CONSTELLATION_GLONASS:
                satellite = new SatGlonass();
                break;
            case GnssStatus.CONSTELLATION_QZSS:
                satellite = new SatQzss();
                break;
            case GnssStatus.CONSTELLATION_BEIDOU:
                satellite = new SatBeidou();
                break;
            case GnssStatus.CONSTELLATION_GALILEO:
                satellite = new SatGalileo();
                break;
            case GnssStatus.CONSTELLATION_IRNSS:
                satellite = new SatIrnss();
                break;
            // Any value not listed above falls back to SatUnknown, so the method never returns
            // null and callers can chain getSatelliteNameId directly.
            default:
                satellite = new SatUnknown();
                break;
        }
        return satellite;
    }
}
