/*
 * Draws satellites on a sky view and turns it to follow the device's heading. Satellite data
 * arrives from LocationHelperNew through updateSatellites, while heading comes from sensors
 * registered in onStart and released in onStop, together with the location listener.
 * onSensorChanged takes one of two paths. If a rotation-vector sensor is listed, it fills a
 * remapped 4x4 rotation matrix whose angles are smoothed by lowPass; otherwise, accelerometer and
 * magnetometer readings give an azimuth directly. Both paths store angles in axisX/axisY/axisZ and
 * finish in azimuthChanged, which turns the SkySatellites view and updates the heading label.
 */
package ru.fenviro.gpsinfopremium.ui.fragments

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.opengl.Matrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton

import kotlin.math.roundToInt

import ru.fenviro.gpsinfopremium.R
import ru.fenviro.gpsinfopremium.customview.SkySatellites
import ru.fenviro.gpsinfopremium.helper.LocationHelperNew
import ru.fenviro.gpsinfopremium.helper.SatellitesDataListener
import ru.fenviro.gpsinfopremium.model.SatelliteData
import ru.fenviro.gpsinfopremium.ui.activities.MainActivity

class SkyFragment : Fragment(), SatellitesDataListener, SensorEventListener {


    /**
     * 4x4 buffers reused by every rotation-vector event: matrixVector holds the raw rotation,
     * remapedCoords the remapped one, rotatedMatrix the offset rotation and multipledMatrix their
     * product.
     */
    @Volatile
    internal var multipledMatrix: FloatArray = FloatArray(16) // Rotation matrix in homogeneous coordinates
    @Volatile
    internal var matrixVector: FloatArray = FloatArray(16) // Rotation matrix in homogeneous coordinates
    @Volatile
    internal var remapedCoords: FloatArray = FloatArray(16) // Rotation matrix in homogeneous coordinates
    @Volatile
    internal var rotatedMatrix: FloatArray = FloatArray(16)

    private var localSensor: Sensor? = null
    private var sensorManager: SensorManager? = null

    /**
     * Latest raw readings for the fallback path; each accelerometer or magnetic event replaces the
     * array with that event's values.
     */
    private var mGravity: FloatArray? = FloatArray(9)
    private var mGeomagnetic: FloatArray? = FloatArray(9)

    /**
     * Last smoothed angles in degrees, passed back into lowPass as the previous values; axisX is
     * the heading.
     */
    var axisX: Float = 0.0f
    var axisY: Float = 0.0f
    var axisZ: Float = 0.0f


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sky, container, false)
    }

    /**
     * Maps the heading into 0..360 for the label, so -30 gives (360 - 30) % 360 = 330 and 45 stays
     * 45. The SkySatellites view receives axisX as passed, before this mapping.
     */
    fun azimuthChanged(axisX: Float, axisY: Float, axisZ: Float) {
        val direction = (360 + axisX) % 360

        view?.findViewById<SkySatellites>(R.id.skySatellites)?.setAxisX(axisX)
        view?.findViewById<TextView>(R.id.txtDirection)?.text = getString(R.string.graduses, direction.roundToInt().toString())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<FloatingActionButton>(R.id.fabAR).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                (activity as MainActivity?)?.openAR()
            }
        })
    }


    fun startSensors() {
        // If the fragment has no context, sensorManager stays null and no sensor is registered.
        sensorManager = context?.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        localSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        sensorManager?.let {
            // When a rotation vector sensor is listed, only that sensor is used. Otherwise the
            // accelerometer and magnetic field sensors are both registered at UI rate and combined
            // in onSensorChanged.
            if (it.getSensorList(Sensor.TYPE_ROTATION_VECTOR).size != 0) {
                // Try progressively different delays until one registers
                if (!it.registerListener(this, localSensor, SensorManager.SENSOR_DELAY_GAME)) {
                    if (!it.registerListener(this, localSensor, SensorManager.SENSOR_DELAY_NORMAL)) {
                        if (!it.registerListener(this, localSensor, SensorManager.SENSOR_DELAY_UI)) {
                            it.registerListener(this, localSensor, SensorManager.SENSOR_DELAY_FASTEST)
                        }
                    }
                }
            } else {
                it.registerListener(this, it.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_UI)
                it.registerListener(this, it.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_UI)
            }
        }
    }

    fun stopSensors() {
        // Unregisters every sensor registered for this listener, whichever branch startSensors
        // took.
        sensorManager?.unregisterListener(this)
    }


    override fun onStart() {
        super.onStart()
        LocationHelperNew.instance.addListener(this)
        startSensors()
    }

    override fun onStop() {
        super.onStop()
        LocationHelperNew.instance.removeListener(this)
        stopSensors()
    }

    override fun updateSatellites(satelliteData: SatelliteData) {
        view?.findViewById<TextView>(R.id.txtInView)?.text = satelliteData.totalCount.toString()
        view?.findViewById<TextView>(R.id.txtInUse)?.text = satelliteData.usedInFix.toString()

        view?.findViewById<SkySatellites>(R.id.skySatellites)?.setSatellites(satelliteData.satellites)
    }

    override fun onSensorChanged(sensEvent: SensorEvent?) {

        if (sensEvent == null)
            return

        if (sensEvent.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(matrixVector, sensEvent.values)
            SensorManager.remapCoordinateSystem(matrixVector, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapedCoords)

            // With a zero offset, setRotateM produces the identity matrix, so multipledMatrix ends
            // up equal to remapedCoords. A nonzero value would rotate the frame about the Y axis
            // by that many degrees.
            val axisAngleXOffset = 0f
            Matrix.setRotateM(rotatedMatrix, 0, -axisAngleXOffset, 0f, 1f, 0f)
            Matrix.multiplyMM(multipledMatrix, 0, rotatedMatrix, 0, remapedCoords, 0)

            // atan2 gives the heading in -180..180, and asin of elements 9 and 10 gives the two
            // tilt angles in -90..90.
            var newAxisX: Double = Math.toDegrees(Math.atan2(multipledMatrix[1].toDouble(), multipledMatrix[5].toDouble()))
            var newAxisY: Double = Math.toDegrees(Math.asin(multipledMatrix[9].toDouble()))
            var newAxisZ: Double = Math.toDegrees(-Math.asin(multipledMatrix[10].toDouble()))

            // Each angle is blended with its previous value, so one reading moves the stored angle
            // only 15% of the way toward the new value.
            newAxisX = lowPass(newAxisX, axisX.toDouble())
            newAxisY = lowPass(newAxisY, axisY.toDouble())
            newAxisZ = lowPass(newAxisZ, axisZ.toDouble())

            axisX = newAxisX.toFloat()
            axisY = newAxisY.toFloat()
            axisZ = newAxisZ.toFloat()


            azimuthChanged(axisX, axisY, axisZ)
        } else {
            if (sensEvent.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                mGravity = sensEvent.values
            } else if (sensEvent.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                mGeomagnetic = sensEvent.values
            }

            if (mGravity != null && mGeomagnetic != null) {
                val R = FloatArray(9)
                val I = FloatArray(9)
                // getRotationMatrix returns false when it cannot build a matrix from the readings;
                // the heading then stays unchanged.
                if (SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic)) {
                    var azimuth = FloatArray(3)
                    SensorManager.getOrientation(R, azimuth)
                    // getOrientation gives azimuth in radians from -π to π, and adding 360 before
                    // the modulo maps -90° to 270°. The two checks after it shift by 360 to keep
                    // the value within 0..360. Tilt is not computed on this path, so both tilt
                    // angles are set to zero.
                    axisX = ((Math.toDegrees(azimuth[0].toDouble()) + 360) % 360).toFloat()
                    if (axisX >= 360)
                        axisX -= 360
                    if (axisX < 0)
                        axisX += 360
                    axisY = 0.0f
                    axisZ = 0.0f
                    azimuthChanged(axisX, 0.0f, 0.0f)

                }
            }
        }

    }

    /**
     * Exponential smoothing that weights the old value by 0.85: an old value of 10 and a new value
     * of 20 give 10*0.85 + 20*0.15 = 11.5.
     */
    private fun lowPass(inputVal: Double, oldVal: Double): Double {

        // Large jumps (wrap-around near 0/360) skip the filter
        if (Math.abs(inputVal - oldVal) > 360-5) {
            return inputVal
        }

        // A smaller gap across the ±180 seam is taken the short way round: old 170 and new -175
        // average as 170 and 185, giving 172.25.
        val nearVal = if (inputVal - oldVal > 180) inputVal - 360 else if (inputVal - oldVal < -180) inputVal + 360 else inputVal
        val alpha = 0.85
        return oldVal * alpha + nearVal * (1 - alpha)
    }


    /**
     * Accuracy changes are ignored; only the sensor readings are used.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }
}
