/*
 * Gives the IRNSS name resource, icon resource and constellation constant through SatelliteInfo;
 * Converter creates it for CONSTELLATION_IRNSS.
 */
package ru.fenviro.gpsinfopremium.utils.satellites;

import android.location.GnssStatus;

import ru.fenviro.gpsinfopremium.R;

public class SatIrnss implements SatelliteInfo  {

    private int nameId = R.string.irnss;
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
        // Returns the GnssStatus value itself, so it can be passed back to Converter to get an
        // equivalent object.
        return GnssStatus.CONSTELLATION_IRNSS;
    }
}
