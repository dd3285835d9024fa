/*
 * Callback contract for receivers of position fixes and the latest GPS satellite list.
 */
package ru.fenviro.gpsinfopremium.helper

import android.location.GpsSatellite
import android.location.Location

import java.util.ArrayList

interface LocationListener {

	fun locationChanged(location: Location)
	fun satellitesChanged(satellites: ArrayList<GpsSatellite>)
}
