/*
 * Callback contract for receiving the three smoothed orientation angles, in degrees.
 */
package ru.fenviro.gpsinfopremium.helper

interface SensorListener {

	fun azimuthChanged(axisX: Float, axisY: Float, axisZ: Float)
}
