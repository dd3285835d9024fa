/*
 * Checks the Sky tab. A GNSS status sent through Device must reach the counters and the
 * SkySatellites plot. Compass sensors must drive the heading text and the dial's axisX. Each
 * sensor is added before launch, as the screen registers its listeners on start. With no rotation
 * vector sensor, the heading comes from the accelerometer and magnetometer pair instead.
 */
package ru.fenviro.gpsinfopremium

import android.hardware.Sensor
import android.location.GnssStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.util.ReflectionHelpers
import ru.fenviro.gpsinfopremium.customview.SkySatellites
import ru.fenviro.gpsinfopremium.model.SatelliteData
import ru.fenviro.gpsinfopremium.stubs.Device

class SkyTest : AppRun() {

    @Test
    fun satellitesReachTheSkyPlotWithInViewAndInUseCounts() {
        Device.grantLocation()
        val activity = launch().get()

        Device.sendGnss(Device.gnss(
            sat(GnssStatus.CONSTELLATION_GPS, 5, 40f, true), sat(GnssStatus.CONSTELLATION_GLONASS, 7, 30f, true),
            sat(GnssStatus.CONSTELLATION_GALILEO, 19, 20f, false)))

        assertEquals("3", activity.text(R.id.txtInView))
        // GPS 5 and GLONASS 7 are marked in fix, giving two in use out of three in view.
        assertEquals("2", activity.text(R.id.txtInUse))
        val plotted = ReflectionHelpers.getField<List<SatelliteData.SatelliteInfo>>(activity.findViewById<SkySatellites>(R.id.skySatellites), "satellites")
        // The plot holds the satellites in the order they were sent.
        assertEquals(listOf(5, 7, 19), plotted.map { it.svid })
    }

    @Test
    fun theRotationVectorTurnsTheDialAndSetsTheHeading() {
        val rotation = sensor(Sensor.TYPE_ROTATION_VECTOR)
        val activity = launch().get()

        // held upright with the back camera facing east: the quaternion (0.5, -0.5, -0.5, 0.5)
        repeat(80) { send(rotation, 0.5f, -0.5f, -0.5f, 0.5f) }

        // After eighty samples the low-pass has settled, so the text and axisX both reach 90.
        assertEquals("90°", activity.text(R.id.txtDirection))
        assertEquals(90f, ReflectionHelpers.getField<Float>(activity.findViewById<SkySatellites>(R.id.skySatellites), "axisX"), 0.01f)

        // turning on across south, where the reading jumps from 180 to -180, the heading takes the short way
        repeat(80) { send(rotation, 0.0616f, -0.7044f, -0.7044f, 0.0616f) }
        // One sample after the settled reading moves the heading only part of the way; the label
        // shows it in whole degrees.
        send(rotation, 0.0308f, 0.7064f, 0.7064f, 0.0308f)
        assertEquals("172°", activity.text(R.id.txtDirection))
    }

    @Test
    fun withoutARotationVectorAccelerometerAndMagnetometerGiveTheHeading() {
        // No rotation vector sensor is added in this test.
        val accelerometer = sensor(Sensor.TYPE_ACCELEROMETER)
        val magnetometer = sensor(Sensor.TYPE_MAGNETIC_FIELD)
        val activity = launch().get()

        // lying flat, top to the east: magnetic north lies to the device's left
        send(accelerometer, 0f, 0f, 9.81f)
        send(magnetometer, -20f, 0f, -40f)

        // One sample from each sensor is enough here, unlike the eighty rotation samples above.
        assertEquals("90°", activity.text(R.id.txtDirection))
    }
}
