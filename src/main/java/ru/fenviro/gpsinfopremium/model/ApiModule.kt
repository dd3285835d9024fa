/*
 * Builds a Retrofit implementation of ApiInterface for a given base URL, using default OkHttp and
 * Gson settings and the RxJava2 call adapter so that calls return Single.
 */
package ru.fenviro.gpsinfopremium.model

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiModule {

    companion object {
        /**
         * Each call builds a new client and a new service, and Retrofit's baseUrl rejects a url
         * whose path does not end in a slash.
         */
        fun getApiInterface(url: String): ApiInterface {
            val client = OkHttpClient.Builder()
                .build()
            val gson = GsonBuilder()
                .create()
            val retrofit = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build()
            return retrofit.create(ApiInterface::class.java)
        }
    }
}
