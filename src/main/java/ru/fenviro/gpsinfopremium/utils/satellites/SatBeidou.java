/*
 * Supplies BeiDou's name resource, icon resource and GnssStatus constant through SatelliteInfo;
 * Converter creates it for CONSTELLATION_BEIDOU.
 */
package ru.fenviro.gpsinfopremium.utils.satellites;

import android.location.GnssStatus;

import ru.fenviro.gpsinfopremium.R;

public class SatBeidou implements SatelliteInfo   {

    private int nameId = R.string.beidou;
    private int drawableId = R.drawable.ic_tempsatellite;

    @Override
    public int getSatelliteNameId() {
        return nameId;
    }

    @Override
    public int getSatelliteIconId() {
        return drawableId;
    }

    @Override
    public int getSatelliteType() {
        // Converter maps this same constant back to SatBeidou, so the type and the class stay
        // paired.
        return GnssStatus.CONSTELLATION_BEIDOU;
    }
}
