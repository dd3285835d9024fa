package ru.fenviro.gpsinfopremium.model

import io.reactivex.Single
import ru.fenviro.gpsinfopremium.dto.TimeDTO

class ModelApiImpl : ModelApi {

    /**
     * One service per instance, built when the instance is created. The system property
     * timezone.url points it at another server with the same API.
     */
    private val apiInterface = ApiModule.getApiInterface(System.getProperty("timezone.url", "https://api.timezonedb.com/v2/"))

    override fun getCurrentTime(filters: Map<String, String>): Single<TimeDTO> {
        return apiInterface.getCurrentTime(filters)
    }
}
