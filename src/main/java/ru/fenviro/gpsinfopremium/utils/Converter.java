package ru.fenviro.gpsinfopremium.utils;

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
     * Maps a constellation code to its name and icon resources. The cases follow the GnssStatus
     * CONSTELLATION_* codes. Code 0 and anything outside 1 to 7 give SatUnknown, and a new object
     * is made on every call.
     */
    public static SatelliteInfo getSatelliteInfoByType(int type) {
        SatelliteInfo satellite = null;
        switch (type) {
            case 0:
                satellite = new SatUnknown();
                break;
            case 1:
                satellite = new SatGPS();
                break;
            case 2:
                satellite = new SatSBas();
                break;
            case 3:
                satellite = new SatGlonass();
                break;
            case 4:
                satellite = new SatQzss();
                break;
            case 5:
                satellite = new SatBeidou();
                break;
            case 6:
                satellite = new SatGalileo();
                break;
            case 7:
                satellite = new SatIrnss();
                break;
            default:
                satellite = new SatUnknown();
                break;
        }
        return satellite;
    }
}
