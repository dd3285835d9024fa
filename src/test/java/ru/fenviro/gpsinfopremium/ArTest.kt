/*
 * Drives the augmented-reality screen on Robolectric. openAr grants location, registers a back
 * camera, sends four satellites and taps the AR button, and each test then answers the camera
 * request its own way. On a grant, the test sets view angles on the Camera the fragment opened and
 * fires surfaceCreated on the fake holder to start the preview. It then aims the phone with
 * rotation-vector samples and checks which overlay columns get pixels. The rotation sensor is
 * created with the test instance, so it exists before any launch call.
 */
package ru.fenviro.gpsinfopremium

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.Sensor
import android.location.GnssStatus
import android.view.SurfaceView
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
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

    private val rotation = sensor(Sensor.TYPE_ROTATION_VECTOR)

    /**
     * Set by openAr; only the camera test uses it, to take the activity through pause, stop,
     * restart and resume.
     */
    private lateinit var run: ActivityController<MainActivity>

    private fun openAr(): MainActivity {
        Device.grantLocation()
        // With no camera entry in the shadow, the AR screen would have no camera to open.
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo())
        run = launch()
        val activity = run.get()
        // These are sent before the AR screen exists, so the overlay must take them from what was
        // already received; only GPS 5 and GLONASS 7 are in fix.
        Device.sendGnss(Device.gnss(
            sat(GnssStatus.CONSTELLATION_GPS, 5, 40f, true, elevation = 62f, azimuth = 40f),
            sat(GnssStatus.CONSTELLATION_GLONASS, 7, 30f, true, elevation = 40f, azimuth = 250f),
            sat(GnssStatus.CONSTELLATION_GALILEO, 19, 20f, false, elevation = 12f, azimuth = 310f),
            sat(GnssStatus.CONSTELLATION_BEIDOU, 23, 10f, false, elevation = 8f, azimuth = 190f)))
        activity.findViewById<FloatingActionButton>(R.id.fabAR).performClick()
        Device.idle()
        assertTrue(activity.screen is ARFragment)
        return activity
    }

    private fun MainActivity.answerCamera(result: Int) {
        // The request must be exactly the camera permission. On a grant, the shadow application
        // gets the permission before the callback runs, so a check made inside
        // onRequestPermissionsResult finds it held.
        val request = shadowOf(this).lastRequestedPermission
        assertEquals(camera.toList(), request.requestedPermissions.toList())
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(application).grantPermissions(*camera)
        onRequestPermissionsResult(request.requestCode, camera, intArrayOf(result))
        Device.idle()
    }

    /** Holds the phone upright, the back camera aimed by the rotation vector (x, y, z, w), long enough for the low-pass. */
    private fun aim(vararg quaternion: Float) =
        repeat(80) { send(rotation, *quaternion) }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theFabOpensArWhichAsksForTheCameraThenPreviewsWithTheSatellites() {
        val activity = openAr()
        activity.answerCamera(PackageManager.PERMISSION_GRANTED)

        val ar = activity.screen as ARFragment
        // The fragment's private Camera, fetched by reflection so the test can report view angles
        // as a driver would.
        val opened = ReflectionHelpers.getField<Camera>(ar, "camera")
        // the camera reports its field of view, as a device's does
        opened.parameters = opened.parameters.apply {
            set("horizontal-view-angle", "60.0")
            set("vertical-view-angle", "45.0")
        }
        val surface = activity.findViewById<SurfaceView>(R.id.surfaceView)
        val holder = shadowOf(surface).fakeSurfaceHolder
        // Calling surfaceCreated by hand stands in for the surface appearing; the preview checked
        // next starts from that callback.
        holder.callbacks.forEach { it.surfaceCreated(holder) }

        assertTrue(shadowOf(opened).isPreviewing)
        val overlay = activity.findViewById<AugmentedRealityView>(R.id.arCustomView)
        // These are compared with zero tolerance, so the overlay must take the angles straight
        // from the parameters set above.
        assertEquals(60f, ReflectionHelpers.getField<Float>(overlay, "hViewAngle"), 0f)
        assertEquals(45f, ReflectionHelpers.getField<Float>(overlay, "vViewAngle"), 0f)
        assertEquals(listOf(5, 7, 19, 23), ReflectionHelpers.getField<List<SatelliteData.SatelliteInfo>>(overlay, "satellites").map { it.svid })

        // aimed at GPS 5 (heading 40°, pitch 62°), then at GLONASS 7 (heading 245°, pitch 40°): the
        // satellite ahead is drawn about the horizontal centre, and no other is in view
        val middle = overlay.width / 4..overlay.width * 3 / 4
        aim(0.9118f, -0.3319f, -0.0827f, 0.2273f)
        val east = overlay.drawnColumns()
        // drawnColumns gives null when no pixel is drawn, which would mean the aimed-at satellite
        // was not shown.
        assertTrue("GPS 5 drawn at $east of ${overlay.width}", east != null && east.first in middle && east.last in middle)
        aim(0.487f, 0.7644f, 0.3564f, 0.2271f)
        val west = overlay.drawnColumns()
        assertTrue("GLONASS 7 drawn at $west of ${overlay.width}", west != null && west.first in middle && west.last in middle)

        // turning on across south, where the reading jumps from 180 to -180, the heading takes the short way
        aim(0.0616f, -0.7044f, -0.7044f, 0.0616f)
        // One sample on top of the settled reading moves the filtered heading only part of the
        // way; the fragment's axisX must read 172.25 within 0.1.
        send(rotation, 0.0308f, 0.7064f, 0.7064f, 0.0308f)
        assertEquals(172.25f, ar.axisX, 0.1f)

        // back from the background, the camera opens again and previews on the new surface
        run.pause().stop().restart().start().resume()
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        // The field is read again after the restart and must hold a Camera that is previewing.
        val reopened = ReflectionHelpers.getField<Camera?>(ar, "camera")
        assertTrue(reopened != null && shadowOf(reopened).isPreviewing)

        // Back from AR returns to the Sky screen rather than closing the activity.
        activity.onBackPressed()
        Device.idle()
        assertTrue(activity.screen is SkyFragment)
    }

    @Test
    fun theSkyTabLeavesArForSky() {
        val activity = openAr()
        // Choosing Sky in the bottom bar while AR is showing replaces AR with SkyFragment.
        activity.tab(R.id.navigation_sky)

        assertTrue(activity.screen is SkyFragment)
    }

    @Test
    fun aCameraDenialSaysNotEnoughPermissions() {
        val activity = openAr()
        activity.answerCamera(PackageManager.PERMISSION_DENIED)

        // The denial shows a material snackbar, read through its snackbar_text view, carrying the
        // not-enough-permissions string.
        assertEquals(activity.getString(R.string.not_enoght_permissions),
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
    }
}
