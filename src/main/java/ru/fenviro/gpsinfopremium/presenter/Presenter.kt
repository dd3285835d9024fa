/*
 * Lifecycle hooks that a view forwards to its presenter on resume and on stop.
 */
package ru.fenviro.gpsinfopremium.presenter

interface Presenter {
    fun onResume()
    fun onStop()
}
