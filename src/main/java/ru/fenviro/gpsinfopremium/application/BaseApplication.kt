/*
 * Saves the application context in a static holder at startup so code outside an activity can
 * reach it, then initializes AppPreferences with that context.
 */
package ru.fenviro.gpsinfopremium.application

import android.content.Context
import androidx.multidex.MultiDexApplication
import ru.fenviro.gpsinfopremium.utils.AppPreferences

/**
 * Application class
 */
class BaseApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext

        AppPreferences.Companion.instance.init(applicationContext)
    }


    companion object {
        /**
         * Null until onCreate has run.
         */
        private var appContext: Context? = null

        /**
         * Return context of application outside activity
         */
        val context: Context?
            get() = appContext
    }
}
