/*
 * Declares the Retrofit GET get-time-zone call, sending filters as query parameters and emitting
 * one TimeDTO.
 */
package ru.fenviro.gpsinfopremium.model

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.QueryMap
import ru.fenviro.gpsinfopremium.dto.TimeDTO

interface ApiInterface {
    @GET("get-time-zone")
    fun getCurrentTime(@QueryMap filters: Map<String, String>): Single<TimeDTO>
}
