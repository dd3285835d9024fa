/*
 * Turns GNSS status callbacks into SatelliteData snapshots and pushes each one to registered
 * listeners through a shared lazily created instance. startListener registers the callback with a
 * LocationManager, and each status update then builds a fresh snapshot. The last snapshot is
 * cached so that a listener added later receives it immediately. Listeners are kept in a
 * synchronized list. The time of the first update that contains a satellite used in the fix is
 * recorded once.
 */
package ru.fenviro.gpsinfopremium.helper

import android.location.GnssStatus
import android.location.LocationManager
import android.os.Build
import java.util.Collections
import ru.fenviro.gpsinfopremium.model.SatelliteData

class LocationHelperNew {

    companion object {
        val instance: LocationHelperNew by lazy { Holder.instance }
    }

    private object Holder {
        val instance = LocationHelperNew()
    }


    var satelliteListeners = Collections.synchronizedList(mutableListOf<SatellitesDataListener>())


    var cachedData: SatelliteData? = null

    var firstFixTime: Long? = null

    fun startListener(locationManager: LocationManager) {
        // Unregistering first means a repeated start does not register the callback on top of an
        // existing registration.
        locationManager.unregisterGnssStatusCallback(gnssStatus)
        locationManager.registerGnssStatusCallback(gnssStatus)
    }

    fun stopService(locationManager: LocationManager) {
        locationManager.unregisterGnssStatusCallback(gnssStatus)
    }

    fun addListener(listener: SatellitesDataListener) {
        if (!satelliteListeners.contains(listener)) {
            satelliteListeners.add(listener)
        }
        if (cachedData != null) {
            listener.updateSatellites(cachedData!!)
        }
    }

    fun removeListener(listener: SatellitesDataListener?) {
        // A null argument clears every listener rather than removing none.
        if (listener == null) {
            satelliteListeners.clear()
        } else {
            satelliteListeners.remove(listener)
        }

    }

    var gnssStatus: GnssStatus.Callback = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus?) {
            super.onSatelliteStatusChanged(status)

            val data = SatelliteData()

            // A null status yields an empty snapshot with zero counts.
            data.totalCount = status?.satelliteCount ?: 0

            for (i in 0 until (status?.satelliteCount ?: 0)) {

                val sat = SatelliteData.SatelliteInfo()
                sat.elevationDegrees = status?.getElevationDegrees(i) ?: 0f
                sat.azimuthDegrees = status?.getAzimuthDegrees(i) ?: 0f
                sat.cn0DbHz = status?.getCn0DbHz(i) ?: 0f
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    sat.carrierFrequencyHz = status?.getCarrierFrequencyHz(i) ?: 0f
                }
                sat.type = status?.getConstellationType(i) ?: 0
                sat.svid = status?.getSvid(i) ?: 0
                sat.inFix = status?.usedInFix(i) ?: false

                if (sat.inFix) {
                    data.usedInFix = data.usedInFix + 1
                    // Set only on the first update that has a satellite used in the fix; nothing
                    // here resets it.
                    if (firstFixTime == null) firstFixTime = System.currentTimeMillis()
                }

                data.satellites.add(sat)
            }
            for (satelliteListener in satelliteListeners) {
                satelliteListener.updateSatellites(data)
            }
            cachedData = data
        }
    }


}
