/*
 * Describes any satellite whose constellation is not recognised, using the unknown name string and
 * the shared icon.
 */
package ru.fenviro.gpsinfopremium.utils.satellites;

import android.location.GnssStatus;

import ru.fenviro.gpsinfopremium.R;

/**
 * Converter returns this for CONSTELLATION_UNKNOWN and for every type value it does not list, so
 * lookups always get an object.
 */
public class SatUnknown implements SatelliteInfo  {

    private int nameId = R.string.unknown;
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
        return GnssStatus.CONSTELLATION_UNKNOWN;
    }
}
