/*
 * Collects position, satellite and orientation readings from the Android location and sensor
 * services into one shared object, then passes them on to registered listeners. startAllSensors
 * must run first. It obtains the system managers and calls addLocationListener(null) and
 * addSensorListener(null), which register this object with those services. Platform callbacks then
 * update the cached location, the satellite list or the axis angles. The updates reach listeners
 * through updateLocation, updateSatellites and updateSensors.
 */
package ru.fenviro.gpsinfopremium.helper

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.GpsSatellite
import android.location.GpsStatus
import android.location.Location
import android.location.LocationManager
import android.opengl.Matrix
import android.os.Bundle
import androidx.core.app.ActivityCompat

import com.google.android.gms.location.LocationServices

import ru.fenviro.gpsinfopremium.dto.TimeDTO

/**
 * Acts as the platform listener for location, GPS status and sensor events, so the one registered
 * instance receives the callbacks of all three.
 */
class LocationHelper :
	android.location.LocationListener,
	GpsStatus.Listener, SensorEventListener {

	companion object {
		/**
		 * Created on first access through the nested holder object; callers share this one
		 * instance and its listener lists.
		 */
		val instance: LocationHelper by lazy { Holder.INSTANCE }
	}

	private object Holder {
		val INSTANCE = LocationHelper()
	}

	/**
	 * Replaced by a fresh list on each GPS status event, not appended to.
	 */
	var satellites = ArrayList<GpsSatellite>()
	var locationListeners = ArrayList<LocationListener>()
	var sensorListeners = ArrayList<SensorListener>()

	/**
	 * The last location seen, from the fused provider or a system callback; it is replayed to each
	 * listener added later.
	 */
	var cachedLocation: Location? = null
	var firstFixTime = 0

	var incomeLocation: Location? = null
	var loadedTime: TimeDTO? = null

	private var locationManager: LocationManager? = null

	/**
	 * Smoothed angles in degrees. With the rotation-vector sensor they come from the remapped
	 * matrix; otherwise axisX holds a compass azimuth in [0, 360) and the other two are 0.
	 */
	var axisX: Float = 0f
	var axisY: Float = 0f
	var axisZ: Float = 0f

	private var sensorManager: SensorManager? = null
	private var localSensor: Sensor? = null

	/**
	 * Scratch 4x4 matrices reused on every rotation-vector event, so no arrays are allocated per
	 * reading.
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
	 * Latest accelerometer and magnetometer values for the fallback path; a rotation matrix is
	 * computed from them only when both are non-null.
	 */
	private var mGravity: FloatArray? = FloatArray(9)
	private var mGeomagnetic: FloatArray? = FloatArray(9)
	override fun onLocationChanged(location: Location?) {
		location?.let { updateLocation(it) }
	}

	override fun onProviderDisabled(provider: String?) {}
	override fun onProviderEnabled(provider: String?) {}
	override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

	@SuppressLint("MissingPermission")
	override fun onGpsStatusChanged(event: Int) {
		try {
			locationManager?.let {
				val gpsStatus: GpsStatus = it.getGpsStatus(null)
				val time: Int = gpsStatus.timeToFirstFix
				val sats: MutableIterator<GpsSatellite> = gpsStatus.satellites.iterator()

				val arr = ArrayList<GpsSatellite>()
				while (sats.hasNext()) {
					val gpss: GpsSatellite = sats.next()
					arr.add(gpss)
				}
				satellites = arr
				updateSatellites()
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	override fun onSensorChanged(sensEvent: SensorEvent?) {
		sensEvent?.let { sensor ->

			if (sensor.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
				// The rotation vector becomes a 4x4 rotation matrix, then device Y is remapped to
				// world Z, the usual remap for a device held upright.
				SensorManager.getRotationMatrixFromVector(matrixVector, sensor.values)
				SensorManager.remapCoordinateSystem(
					matrixVector,
					SensorManager.AXIS_X,
					SensorManager.AXIS_Z,
					remapedCoords
				)
				Matrix.setRotateM(rotatedMatrix, 0, -0.0F, 0.0F, 1.0F, 0.0F)
				Matrix.multiplyMM(
					multipledMatrix,
					0,
					rotatedMatrix,
					0,
					remapedCoords,
					0
				)

				// axisX is a heading from atan2, in (-180, 180] degrees; Y and Z come from asin,
				// so they stay within ±90.
				val X = Math.atan2(
					multipledMatrix[1].toDouble(),
					multipledMatrix[5].toDouble()
				)
				val Y = Math.asin(multipledMatrix[9].toDouble())
				val Z = -Math.asin(multipledMatrix[10].toDouble())

				// Each new angle is blended with the previous one, so after a sudden turn the
				// value approaches it over several events.
				val newAxisX = lowPass(Math.toDegrees(X), this.axisX.toDouble())
				val newAxisY = lowPass(Math.toDegrees(Y), this.axisY.toDouble())
				val newAxisZ = lowPass(Math.toDegrees(Z), this.axisZ.toDouble())

				this.axisX = newAxisX.toFloat()
				this.axisY = newAxisY.toFloat()
				this.axisZ = newAxisZ.toFloat()
				updateSensors()
			} else {

				// Fallback when the reading is not from the rotation-vector sensor: accelerometer
				// and magnetic field events each store their latest values.
				if (sensEvent.sensor.type == Sensor.TYPE_ACCELEROMETER) mGravity = sensEvent.values
				if (sensEvent.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) mGeomagnetic =
					sensEvent.values
				if (mGravity != null && mGeomagnetic != null) {
					val R = FloatArray(9)
					val I = FloatArray(9)
					val success: Boolean =
						SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic)
					if (success) {
						val orientation = FloatArray(3)
						SensorManager.getOrientation(R, orientation)
						// The orientation azimuth arrives in radians within ±π. For example, -90
						// degrees becomes (-90+360)%360 = 270, and the two checks below keep the
						// value within [0, 360).
						var azimuth: Float = ((Math.toDegrees(orientation[0].toDouble()) + 360) % 360).toFloat()
						if (azimuth >= 360) azimuth -= 360f
						if (azimuth < 0) azimuth += 360f
						// Fallback readings are not smoothed and carry no tilt, so Y and Z are
						// reset.
						this.axisX = azimuth
						this.axisY = 0f
						this.axisZ = 0f
						updateSensors()
					}
				}
			}
		}
	}

	override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
	}

	@SuppressLint("MissingPermission")
	fun addLocationListener(listener: LocationListener?) {
		if (listener == null) {
			// Does nothing until startAllSensors has obtained the manager.
			if (locationManager != null) {
				locationManager?.addGpsStatusListener(this)

				if (locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					// Each enabled provider sends updates at most every 3000 ms and after 10 m of
					// movement.
					locationManager!!.requestLocationUpdates(
						LocationManager.GPS_PROVIDER,
						3000,
						10f,
						this
					)
				}

				if (locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					locationManager!!.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER,
						3000,
						10f,
						this
					)
				}
				if (locationManager!!.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
					locationManager!!.requestLocationUpdates(
						LocationManager.PASSIVE_PROVIDER,
						3000,
						10f,
						this
					)
				}
			}
		}

		listener?.let {
			locationListeners.add(it)
			// A new listener gets the cached location at once instead of waiting for the next fix.
			cachedLocation?.let {
				listener.locationChanged(it)
			}
		}
	}

	fun removeLocationListener(listener: LocationListener) {
		locationListeners.remove(listener)
	}

	fun addSensorListener(listener: SensorListener?) {

		// Registration with the sensor service happens only for the first listener or an explicit
		// null call, so later listeners share the existing registration. Adding a listener after
		// removeSensorListener has emptied the list registers again.
		if (sensorListeners.size == 0 || listener == null)
			sensorManager?.let {
				if (it.getSensorList(Sensor.TYPE_ROTATION_VECTOR).size != 0) {
					// Try the delays one after another until registration succeeds
					if (!it.registerListener(
							this,
							localSensor,
							SensorManager.SENSOR_DELAY_GAME
						)
					) {
						if (!it.registerListener(
								this,
								localSensor,
								SensorManager.SENSOR_DELAY_NORMAL
							)
						) {
							if (!it.registerListener(
									this,
									localSensor,
									SensorManager.SENSOR_DELAY_UI
								)
							) {
								it.registerListener(
									this,
									localSensor,
									SensorManager.SENSOR_DELAY_FASTEST
								)
							}
						}
					}
				} else {
					// Without a rotation-vector sensor, the accelerometer and magnetometer feed
					// the fallback azimuth path in onSensorChanged.
					it.registerListener(
						this,
						it.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_UI
					)
					it.registerListener(
						this,
						it.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
						SensorManager.SENSOR_DELAY_UI
					)
				}
			}

		listener?.let { sensorListeners.add(it) }
	}

	fun removeSensorListener(listener: SensorListener) {
		sensorListeners.remove(listener)
		// When the last listener leaves, this object is unregistered from all sensors.
		if (sensorListeners.size == 0)
			sensorManager?.unregisterListener(this)
	}

	fun startAllSensors(context: Context) {
		// The last known fused location is requested before any permission check; its success
		// callback seeds cachedLocation and notifies listeners.
		var fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
		fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
			location?.let {
				cachedLocation = it
				updateLocation(cachedLocation!!)
			}
		}

		// Returns without obtaining the managers when neither location permission is granted, so
		// later null calls to the add methods do nothing.
		if (ActivityCompat.checkSelfPermission(
				context,
				Manifest.permission.ACCESS_FINE_LOCATION
			) != PackageManager.PERMISSION_GRANTED &&
			ActivityCompat.checkSelfPermission(
				context,
				Manifest.permission.ACCESS_COARSE_LOCATION
			) != PackageManager.PERMISSION_GRANTED
		) {
			return
		}
		locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
		sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
		localSensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

		// System location updates need both permissions, while the sensor registration below needs
		// only one of them.
		if ((ActivityCompat.checkSelfPermission(
				context,
				Manifest.permission.ACCESS_COARSE_LOCATION
			) == PackageManager.PERMISSION_GRANTED) &&
			(ActivityCompat.checkSelfPermission(
				context,
				Manifest.permission.ACCESS_FINE_LOCATION
			) == PackageManager.PERMISSION_GRANTED)
		) {
			addLocationListener(null)
		}
		addSensorListener(null)
	}

	private fun updateLocation(location: Location) {
		this.cachedLocation = location
		try {
			// An exception from one listener is printed and skips the listeners after it for this
			// update.
			for (listener in locationListeners) {
				listener.locationChanged(location)
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	private fun updateSatellites() {
		try {
			for (listener in locationListeners) {
				listener.satellitesChanged(satellites)
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	private fun updateSensors() {
		try {
			for (listener in sensorListeners) {
				listener.azimuthChanged(this.axisX, this.axisY, this.axisZ)
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	// Smooths the angle; a jump of more than 355 degrees (wrap-around) is taken as is
	private fun lowPass(input: Double, output: Double): Double {
		var diff = Math.abs(input - output)

		if (diff > 355) {
			return input
		} else {
			// The new reading gets weight 0.15, e.g. input 20 with previous 10 gives 11.5. A gap
			// across the ±180 seam is taken the short way round: previous 170 and input -175 give
			// 172.25.
			val near = if (input - output > 180) input - 360 else if (input - output < -180) input + 360 else input
			return ((1 - 0.85) * near + 0.85 * output)
		}
	}
}
