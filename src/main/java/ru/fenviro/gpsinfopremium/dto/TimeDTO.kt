package ru.fenviro.gpsinfopremium.dto

import android.location.Location

/**
 * The time-zone service's answer, read by Gson; location and timeCreated are not part of the JSON.
 */
class TimeDTO {
    var countryName: String? = null
    var zoneName: String? = null
    var gmtOffset: String? = null
    var timestamp: Long? = null

    @Transient
    var location: Location? = null

    @Transient
    var timeCreated: Long = System.currentTimeMillis()
}
