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
    public static SatelliteInfo getSatNameByPrn(int prn) {
        SatelliteInfo type = null;
        switch (prn) {
            case 0:
                type = new SatUnknown();
                break;
            case 1:
                type = new SatGPS();
                break;
            case 2:
                type = new SatSBas();
                break;
            case 3:
                type = new SatGlonass();
                break;
            case 4:
                type = new SatQzss();
                break;
            case 5:
                type = new SatBeidou();
                break;
            case 6:
                type = new SatGalileo();
                break;
            case 7:
                type = new SatIrnss();
                break;
            default:
                type = new SatUnknown();
                break;
        }
        return type;
    }
}
