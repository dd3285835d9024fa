/*
 * Supplies GPS display data through SatelliteInfo: the gps name string, the satellite icon shared
 * by all these classes, and the GPS constellation constant.
 */
package ru.fenviro.gpsinfopremium.utils.satellites;

import android.location.GnssStatus;

import ru.fenviro.gpsinfopremium.R;

public class SatGPS implements SatelliteInfo {
        private int nameId = R.string.gps;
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
            // SatNavstar returns this same constant, but Converter picks this class for
            // CONSTELLATION_GPS.
            return GnssStatus.CONSTELLATION_GPS;
        }
}
