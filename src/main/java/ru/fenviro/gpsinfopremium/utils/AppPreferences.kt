/*
 * Holds app settings in a single process-wide instance, and keeps most of them in a private
 * SharedPreferences file that init opens. Until init runs, sPref is null, so persisted getters
 * return their defaults and setters do nothing; beepChecked and the selected spot fields live only
 * in memory.
 */
package ru.fenviro.gpsinfopremium.utils

import android.content.Context
import android.content.SharedPreferences

import java.util.Calendar

import ru.fenviro.gpsinfopremium.R

class AppPreferences private constructor() {

    companion object {
        const val ADVERTISE_LABEL = "ADVETRTISE_LABEL"
        /**
         * The lazy delegate over Holder creates the single instance on first access.
         */
        val instance: AppPreferences by lazy { Holder.INSTANCE }
    }
    private var sPref: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null

    private object Holder { val INSTANCE = AppPreferences() }

    var beepChecked: Boolean = false

    var keepScreen: Boolean
        get() = sPref?.getBoolean("KeepScreen", false) ?: false
        set(newState)= sPref?.edit()?.putBoolean("KeepScreen", newState)?.apply()?:run{}

    var selectedSpotBSSID: String? = null
    var selectedSpotSSID: String? = null

    fun init(context: Context){
        sPref = context.getSharedPreferences("WiFIScanOptions", Context.MODE_PRIVATE)
    }

    /**
     * Any stored name, including a missing one, maps to DarkTheme.
     */
    val theme: Int
    get() {
        val storedTheme = sPref?.getString("ThemeName", "DARK")
        return when(storedTheme){
            "DARK" -> R.style.DarkTheme
            else -> R.style.DarkTheme
        }
    }

    /**
     * Returns 2000 when nothing is stored or init has not run.
     */
    var scanTime: Long
    get() = sPref?.getLong("ScanTime", 2000) ?: 2000

    set(newTime) = sPref?.edit()?.putLong("ScanTime", newTime)?.apply() ?: run{}

    fun setTheme(themeName: String){
        sPref?.edit()?.putString("ThemeName", themeName)?.apply()
    }

    var autoStartWiFi: Boolean
        get() = sPref?.getBoolean("AutoStartWiFi", false) ?: false
        set(value) {
        sPref?.edit()?.putBoolean("AutoStartWiFi", value)?.apply()
        }

    var autoEndWiFi: Boolean
        get() = sPref?.getBoolean("AutoEndWiFi", false) ?: false
        set(value) {sPref?.edit()?.putBoolean("AutoEndWiFi", value)?.apply()}

    fun setAdvertOff(){
        // Stores only the day of year, so the year is not recorded.
        sPref?.edit()?.putInt("AdvertOff", Calendar.getInstance().get(Calendar.DAY_OF_YEAR))?.apply()
    }

    // Ads stay hidden for the rest of the day on which setAdvertOff was called
    fun canShowAdv(): Boolean {
    // The default of yesterday makes an unset value return true; before init the null result also
    // differs from today, giving true.
    return sPref?.getInt("AdvertOff", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)-1) !=
            Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
}

}
