/*
 * Shared base for the app's activities: it applies the keep-screen-on preference on every resume,
 * shows errors as a long snackbar with an OK action, and wraps runtime permission requests. The
 * callback passed to requestPermission sits in one field until onRequestPermissionsResult arrives.
 */
package ru.fenviro.gpsinfopremium.ui.activities

import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import ru.fenviro.gpsinfopremium.R
import ru.fenviro.gpsinfopremium.presenter.Presenter
import ru.fenviro.gpsinfopremium.ui.view.BaseView
import ru.fenviro.gpsinfopremium.utils.AppPreferences

abstract class BaseActivity : AppCompatActivity(), BaseView {
    private var runnableMethod: Runnable? = null
    var permissionShowed = false
    var permissionsFailed = false

    abstract fun getPresenter(): Presenter?

    override fun onResume() {
        super.onResume()
        // The preference is read on each resume, so a change takes effect when the user returns.
        // The flag must also be cleared here because a window keeps its flags between resumes.
        if (AppPreferences.instance.keepScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun showError(errorText: String) {
        val vg = this.findViewById<View>(android.R.id.content) as ViewGroup
        // The snackbar is anchored to the first child of the content frame, so a layout must
        // already have been set.
        val snackbar = Snackbar.make(vg.getChildAt(0), errorText, Snackbar.LENGTH_LONG)
        snackbar.setAction(android.R.string.ok) { snackbar.dismiss() }
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.colorSnackAccent))
        snackbar.show()
    }

    override fun showError(textId: Int) {
        showError(getString(textId))
    }

    override fun requestPermission(
        permissionName: Array<String>,
        permissionRequestCode: Int,
        method: Runnable?
    ) {
        // Only the latest callback is kept, and the request code is not stored, so whichever
        // result arrives next runs it.
        runnableMethod = method
        ActivityCompat.requestPermissions(this, permissionName, permissionRequestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The pending callback runs once every requested permission is granted; any answer ends it.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) runnableMethod?.run()
        runnableMethod = null
    }
}
