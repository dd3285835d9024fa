/*
 * Contract a screen implements so callers can request permissions and show errors.
 */
package ru.fenviro.gpsinfopremium.ui.view

interface BaseView {
    fun requestPermission(permissionName: Array<String>, permissionRequestCode: Int, method: Runnable?)
    fun showError(textId: Int)
    fun showError(errorText: String)
}
