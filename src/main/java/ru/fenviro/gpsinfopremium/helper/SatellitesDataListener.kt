/*
 * Receives each new satellite snapshot from the location helper.
 */
package ru.fenviro.gpsinfopremium.helper

import ru.fenviro.gpsinfopremium.model.SatelliteData

interface SatellitesDataListener {

    fun updateSatellites(satelliteData: SatelliteData)
}
