package ru.fenviro.gpsinfopremium

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.location.GnssStatus
import android.view.SurfaceView
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers
import ru.fenviro.gpsinfopremium.customview.AugmentedRealityView
import ru.fenviro.gpsinfopremium.model.SatelliteData
import ru.fenviro.gpsinfopremium.stubs.Device
import ru.fenviro.gpsinfopremium.ui.activities.MainActivity
import ru.fenviro.gpsinfopremium.ui.fragments.ARFragment
import ru.fenviro.gpsinfopremium.ui.fragments.SkyFragment

class ArTest : AppRun() {

    private val camera = arrayOf(Manifest.permission.CAMERA)

    private fun openAr(): MainActivity {
        Device.grantLocation()
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo())
        val activity = launch().get()
        Device.sendGnss(Device.gnss(sat(GnssStatus.CONSTELLATION_GPS, 5, 40f, true), sat(GnssStatus.CONSTELLATION_GALILEO, 11, 30f, false)))
        activity.findViewById<FloatingActionButton>(R.id.fabAR).performClick()
        Device.idle()
        assertTrue(activity.screen is ARFragment)
        return activity
    }

    private fun MainActivity.answerCamera(result: Int) {
        val request = shadowOf(this).lastRequestedPermission
        assertEquals(camera.toList(), request.requestedPermissions.toList())
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(application).grantPermissions(*camera)
        onRequestPermissionsResult(request.requestCode, camera, intArrayOf(result))
        Device.idle()
    }

    @Test
    fun theFabOpensArWhichAsksForTheCameraThenPreviewsWithTheSatellites() {
        val activity = openAr()
        activity.answerCamera(PackageManager.PERMISSION_GRANTED)

        val ar = activity.screen as ARFragment
        val opened = ReflectionHelpers.getField<Camera>(ar, "camera")
        // the camera reports its field of view, as a device's does
        opened.parameters = opened.parameters.apply {
            set("horizontal-view-angle", "62.5")
            set("vertical-view-angle", "48.0")
        }
        val surface = activity.findViewById<SurfaceView>(R.id.surfaceView)
        val holder = shadowOf(surface).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }

        assertTrue(shadowOf(opened).isPreviewing)
        val overlay = activity.findViewById<AugmentedRealityView>(R.id.arCustomView)
        assertEquals(62.5f, ReflectionHelpers.getField<Float>(overlay, "hViewAngle"), 0f)
        assertEquals(48f, ReflectionHelpers.getField<Float>(overlay, "vViewAngle"), 0f)
        assertEquals(listOf(5, 11), ReflectionHelpers.getField<List<SatelliteData.SatelliteInfo>>(overlay, "satellites").map { it.svid })

        activity.onBackPressed()
        Device.idle()
        assertTrue(activity.screen is SkyFragment)
    }

    @Test
    fun aCameraDenialSaysNotEnoughPermissions() {
        val activity = openAr()
        activity.answerCamera(PackageManager.PERMISSION_DENIED)

        assertEquals(activity.getString(R.string.not_enoght_permissions),
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
    }
}
