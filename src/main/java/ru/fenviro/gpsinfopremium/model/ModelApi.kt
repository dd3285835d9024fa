/*
 * Abstraction over the time-zone request, returning one TimeDTO per call.
 */
package ru.fenviro.gpsinfopremium.model

import io.reactivex.Single
import ru.fenviro.gpsinfopremium.dto.TimeDTO

interface ModelApi {
    fun getCurrentTime(filters: Map<String, String>): Single<TimeDTO>
}
