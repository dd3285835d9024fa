/*
 * Shows the back camera's live preview on a SurfaceView beneath an AugmentedRealityView and keeps
 * that overlay turned with the phone. When the view exists, the camera permission is checked. If
 * it is already held, the camera is opened and the surface callback registered, and surfaceCreated
 * then sets the display orientation, passes the lens view angles to the overlay and starts the
 * preview. Between onStart and onStop the fragment takes satellite lists from LocationHelperNew
 * and readings from the rotation vector sensor, or else from the accelerometer and magnetometer,
 * and turns each reading into angles pushed to the overlay's offsets. onStop releases the camera,
 * and onStart opens it again once a surface holder has been obtained.
 */
package ru.fenviro.gpsinfopremium.ui.fragments

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.opengl.Matrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import ru.fenviro.gpsinfopremium.R
import ru.fenviro.gpsinfopremium.customview.AugmentedRealityView
import ru.fenviro.gpsinfopremium.helper.LocationHelperNew
import ru.fenviro.gpsinfopremium.helper.SatellitesDataListener
import ru.fenviro.gpsinfopremium.model.SatelliteData
import ru.fenviro.gpsinfopremium.ui.activities.MainActivity

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2

class ARFragment : Fragment(),
    SurfaceHolder.Callback,
    SatellitesDataListener,
    SensorEventListener{

    private var sensorManager: SensorManager? = null
    private var localSensor: Sensor? = null

    /**
     * These 4x4 matrices are scratch buffers, rewritten on every rotation vector event; the angles
     * are read from multipledMatrix.
     */
    @Volatile
    internal var multipledMatrix = FloatArray(16)
    @Volatile
    internal var matrixVector = FloatArray(16)
    @Volatile
    internal var remapedCoords = FloatArray(16)
    @Volatile
    internal var rotatedMatrix = FloatArray(16)

    /**
     * Last angles in degrees, sent to the overlay. Rotation vector readings are blended into them
     * by lowPass, while the accelerometer path overwrites them directly.
     */
    var axisX: Float = 0f
    var axisY: Float = 0f
    var axisZ: Float = 0f

    /**
     * Latest accelerometer and magnetometer readings, each replaced by the values array of the
     * matching event in onSensorChanged.
     */
    private var mGravity: FloatArray? = FloatArray(9)
    private var mGeomagnetic: FloatArray? = FloatArray(9)

    private var camera: Camera? = null
    /**
     * Set by runCamera; onStart reads a non-null holder as a sign that the camera was started
     * before.
     */
    var holder: SurfaceHolder? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getPermissions()
    }

    /**
     * The fragment must be attached, since activity!! throws otherwise. With the permission held
     * the camera starts at once; otherwise the request goes out with code 1, which
     * onRequestPermissionsResult matches.
     */
    fun getPermissions(){
        val permissions = ArrayList<String>()

        val permissionCamera =
            ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA)
        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA)
        }

        // request permissions
        if (permissions.isNotEmpty()) {
            requestPermission(
                permissions.toTypedArray(), 1
            )
        } else {
            runCamera()
        }
    }

    private fun requestPermission(permissionName: Array<String>, permissionRequestCode: Int) {
        requestPermissions(permissionName, permissionRequestCode)
    }


    private fun runCamera(){
        try {
            // A failed open is only logged and leaves camera null, so surfaceCreated then skips
            // the preview.
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK)
        }catch (e: Exception){
            e.printStackTrace()
        }

        // The SurfaceView is looked up in the inflated view, so this needs onCreateView to have
        // run; the callback leads to surfaceCreated, which starts the preview.
        holder = view?.findViewById<SurfaceView>(R.id.surfaceView)?.holder
        holder?.addCallback(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The camera is stopped and released here as well as in onStop, so it is not held once the
        // view is gone.
        camera?.stopPreview()
        camera?.setPreviewCallback(null)
        camera?.release()
        camera = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        when (requestCode) {
            1 -> {
                // An empty result array counts as a refusal, and so does any single denied entry.
                if (grantResults.isNotEmpty()) {
                    var isAllPermissionGranted = true

                    grantResults.forEach {
                        if (it != PackageManager.PERMISSION_GRANTED){
                            isAllPermissionGranted = false
                        }
                    }

                    // On a full grant the fragment does not open the camera itself but calls
                    // MainActivity.openAR.
                    if (isAllPermissionGranted){
                        (activity as MainActivity?)?.openAR()
                    } else {
                        showError(R.string.not_enoght_permissions)
                    }
                } else {
                    showError(R.string.not_enoght_permissions)
                }
                return
            }
        }

    }

    /**
     * The heading goes to the overlay's horizontal offset and the second angle to its vertical
     * offset; both calls are skipped while there is no view.
     */
    fun azimuthChanged(axisX : Float, axisY : Float, axisZ: Float) {
        view?.let {
            it.findViewById<AugmentedRealityView>(R.id.arCustomView)?.setOffset(axisX)
        }

        view?.let {
            it.findViewById<AugmentedRealityView>(R.id.arCustomView)?.setYOffset(axisY)
        }
    }

    fun startSensors(){
        sensorManager = context?.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        localSensor = sensorManager?.getDefaultSensor(
            Sensor.TYPE_ROTATION_VECTOR
        )

        sensorManager?.also { sensor ->

            val rotSensor = sensor.getSensorList(Sensor.TYPE_ROTATION_VECTOR)

            // When a rotation vector sensor exists, registration is tried in the order GAME,
            // NORMAL, UI, FASTEST and stops at the first call that returns true.
            if(rotSensor.size != 0){
                var sensorSuccess = sensor.registerListener(
                    this, localSensor, SensorManager.SENSOR_DELAY_GAME
                )

                if(!sensorSuccess)
                    sensorSuccess = sensor.registerListener(
                        this, localSensor, SensorManager.SENSOR_DELAY_NORMAL
                    )

                if(!sensorSuccess)
                    sensorSuccess = sensor.registerListener(
                        this, localSensor, SensorManager.SENSOR_DELAY_UI
                    )

                if(!sensorSuccess)
                    sensor.registerListener(
                        this, localSensor, SensorManager.SENSOR_DELAY_FASTEST
                    )

            } else {
                // Without that sensor, the accelerometer and magnetometer are both registered at
                // UI rate, because onSensorChanged needs both to build a heading.
                sensor.registerListener(this, sensor.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI)

                sensor.registerListener(this, sensor.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI)
            }

        }
    }

    fun stopSensors(){
         // Removes this listener from every sensor, whichever branch of startSensors registered
         // it.
         sensorManager?.unregisterListener(this)
    }

    private fun showError(error: String) {
        (activity as MainActivity?)?.showError(error)
    }

    private fun showError(id: Int) {
        showError(getString(id))
    }

    override fun onStart() {
        super.onStart()

        // Satellite updates and sensor events reach the overlay only between onStart and onStop.
        LocationHelperNew.instance.addListener(this)

        startSensors()
        // The camera that onStop released opens again once it has run; the surface, created anew
        // on return, starts its preview.
        if (holder != null && camera == null) runCamera()
    }

    override fun onStop() {
        super.onStop()

        stopSensors()

        LocationHelperNew.instance.removeListener(this)
        // The camera is released without stopPreview, and any error from release is ignored so
        // that onStop always completes.
        try {
            camera?.release()
            camera = null
        }catch (e: Exception){
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            // Nothing happens if opening the camera failed.
            if (camera != null) {
                var params = camera?.getParameters()!!

                var display = activity!!.windowManager.defaultDisplay

                // Display rotation maps to preview rotation as 0 to 90, 90 to 0, 180 to 270 and
                // 270 to 180.
                if (display.getRotation() == Surface.ROTATION_0){
                    camera?.setDisplayOrientation(90)
                }

                if (display.getRotation() == Surface.ROTATION_90){
                    camera?.setDisplayOrientation(0)
                }

                if (display.getRotation() == Surface.ROTATION_180) {
                    camera?.setDisplayOrientation(270)
                }

                if (display.getRotation() == Surface.ROTATION_270){
                    camera?.setDisplayOrientation(180)
                }

                // The parameters go back unchanged; the same object supplies the view angles
                // below.
                camera?.setParameters(params)

                // The preview display must be set before startPreview for frames to reach the
                // surface.
                camera?.setPreviewDisplay(holder)

                // The overlay receives the camera's horizontal and vertical view angles in
                // degrees, read from the parameters.
                view?.findViewById<AugmentedRealityView>(R.id.arCustomView)?.setViewAngle(params.horizontalViewAngle, params.verticalViewAngle)

                camera?.startPreview()
            }

        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
    }


    /**
     * Called through SatellitesDataListener once onStart has registered with LocationHelperNew;
     * the list is dropped when there is no view.
     */
    override fun updateSatellites(satelliteData: SatelliteData) {

        view?.let {
            it.findViewById<AugmentedRealityView>(R.id.arCustomView)?.setSatellites(
                satelliteData.satellites)
        }
    }

    override fun onSensorChanged(sensEvent: SensorEvent?) {

        sensEvent?.let{

            if(sensEvent.sensor.type == Sensor.TYPE_ROTATION_VECTOR){
                // The rotation vector becomes a 4x4 matrix, which is then remapped so that X stays
                // and Z serves as the new Y axis.
                SensorManager.getRotationMatrixFromVector(matrixVector, sensEvent.values)

                SensorManager.remapCoordinateSystem(
                    matrixVector,
                    SensorManager.AXIS_X, SensorManager.AXIS_Z,
                    remapedCoords
                )

                // A rotation of zero degrees about the Y axis is the identity, so the product
                // below equals remapedCoords.
                Matrix.setRotateM(
                    rotatedMatrix,
                    0,
                    -0f,
                    0.0f,
                    1.0f,
                    0.0f
                )

                Matrix.multiplyMM(multipledMatrix, 0, rotatedMatrix, 0, remapedCoords, 0)

                // The heading from atan2 of entries 1 and 5 lies from -180 to 180 degrees. The
                // other two angles come from asin and lie from -90 to 90, the third with its sign
                // flipped.
                val x =
                    Math.toDegrees(atan2(multipledMatrix[1].toDouble(), multipledMatrix[5].toDouble()))
                val y =
                    Math.toDegrees(asin(multipledMatrix[9].toDouble()))
                val z =
                    -(Math.toDegrees(asin(multipledMatrix[10].toDouble())))

                // Each angle is smoothed against its previous value before it is stored and sent
                // to the overlay.
                val newAxisX = lowPass(x, axisX.toDouble())
                val newAxisY = lowPass(y, axisY.toDouble())
                val newAxisZ = lowPass(z, axisZ.toDouble())

                axisX = newAxisX.toFloat()
                axisY = newAxisY.toFloat()
                axisZ = newAxisZ.toFloat()

                azimuthChanged(axisX, axisY, axisZ)
            } else {
                if (sensEvent.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                    mGravity = sensEvent.values
                }

                if (sensEvent.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                    mGeomagnetic = sensEvent.values
                }

                if (mGravity != null && mGeomagnetic != null) {

                    val r = FloatArray(9)
                    val I = FloatArray(9)

                    // getRotationMatrix returns false when the readings cannot give a matrix, and
                    // the event is then ignored.
                    if (SensorManager.getRotationMatrix(r, I, mGravity, mGeomagnetic)) {

                        val orientation = FloatArray(3)
                        SensorManager.getOrientation(r, orientation)
                        val x = Math.toDegrees(orientation[0].toDouble())
                        val y = 0.0
                        val z = 0.0

                        // getOrientation gives an azimuth from -180 to 180, so adding 360 and
                        // taking the remainder maps it into 0 up to 360: -90 gives 270 and 45
                        // stays 45.
                        axisX = ((x + 360) % 360).toFloat()

                        // These guards catch float results at the edges, such as a remainder that
                        // rounds to 360f.
                        if (axisX >= 360) {axisX -= 360}
                        if (axisX < 0) {axisX += 360}

                        // This path gives no tilt, so the vertical offset is zero, and no
                        // smoothing is applied.
                        axisY = y.toFloat()
                        axisZ = z.toFloat()

                        azimuthChanged(axisX, axisY, axisZ)
                    }
                }
            }
        }
    }

    /**
     * Blends the new angle into the previous one, giving the new value a weight of 0.15: previous
     * 10 and new 20 give 10*0.85 + 20*0.15 = 11.5.
     */
    private fun lowPass(input: Double, output: Double): Double {

        val angularDistance = abs(input - output)
        val constant = 0.85

        // A gap above 355 degrees counts as a jump, and the new value is returned unsmoothed:
        // previous 179 and new -179 differ by 358, so the result is -179.
        if (angularDistance > 355) return input
        // A smaller gap across the seam is taken the short way round: previous 170 and new -175
        // average as 170 and 185, giving 172.25.
        val near = if (input - output > 180) input - 360 else if (input - output < -180) input + 360 else input

        // Near the seam the result can pass 180: previous 180 and new -175 differ by 355, so the
        // new value becomes 185 and the result is 180.75.
        return output * constant + near * (1 - constant)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
