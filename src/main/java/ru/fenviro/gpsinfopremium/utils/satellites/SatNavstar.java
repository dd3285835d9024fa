/*
 * Describes satellites under the navstar name while reporting the GPS constellation constant, so
 * its type equals the one SatGPS reports.
 */
package ru.fenviro.gpsinfopremium.utils.satellites;

import android.location.GnssStatus;

import ru.fenviro.gpsinfopremium.R;

public class SatNavstar implements SatelliteInfo  {

    private int nameId = R.string.navstar;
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
        // Converter never yields this class, because CONSTELLATION_GPS goes to SatGPS; an instance
        // exists only when built directly.
        return GnssStatus.CONSTELLATION_GPS;
    }
}
