/*
 * Shows live position readings and satellite counts as text fields. Fixes reach onLocationChanged
 * by two paths: a one-off cached fix from the fused client when the view is created, and repeating
 * updates from the platform LocationManager that startLocation requests. Satellite data arrives
 * through updateSatellites while the fragment is registered with LocationHelperNew. Platform
 * updates are requested in onViewCreated and onStart. Both registrations are undone in onStop, so
 * the fields refresh only while the fragment is started.
 */
package ru.fenviro.gpsinfopremium.ui.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.abs

import ru.fenviro.gpsinfopremium.R
import ru.fenviro.gpsinfopremium.helper.LocationHelperNew
import ru.fenviro.gpsinfopremium.helper.SatellitesDataListener
import ru.fenviro.gpsinfopremium.model.SatelliteData

/**
 * Serves as both the platform LocationListener and the satellite listener, so the same instance
 * goes to requestLocationUpdates, removeUpdates, addListener and removeListener.
 */
class InfoFragment : Fragment(), LocationListener, SatellitesDataListener {

    /**
     * Set in onViewCreated and read by startLocation and onStop; while it is null, startLocation
     * requests nothing and onStop removes nothing.
     */
    var locationManager: LocationManager? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        locationManager =
            (context?.getSystemService(Context.LOCATION_SERVICE)) as LocationManager

        val ctx = context

        // Without a context the cached-fix lookup is skipped; startLocation below makes its own
        // context check.
        if (ctx != null) {
            val fusedLocationClient =
                LocationServices.getFusedLocationProviderClient(ctx)

            // The cached fix is requested only when both fine and coarse permission are granted.
            if (ActivityCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // lastLocation gives the most recent cached fix, which can be null; a non-null fix
                // fills the fields at once instead of waiting for the first platform update.
                fusedLocationClient.lastLocation
                    .addOnSuccessListener(object : OnSuccessListener<Location> {
                        override fun onSuccess(location: Location?) {
                            if (location != null) {
                                this@InfoFragment.onLocationChanged(location)
                            }
                        }
                    })
            }
        }

        startLocation()
    }

    override fun onStart() {
        super.onStart()
        startLocation()

        // Pairs with removeListener in onStop, so satellite callbacks reach this fragment only
        // between start and stop.
        LocationHelperNew.instance.addListener(this)
    }

    /**
     * The missing-permission lint warning is suppressed because both permissions are checked just
     * before the requests. Each provider that is enabled at call time is asked for updates at most
     * every 3000 ms and after at least 10 m of movement. A provider disabled now is not asked
     * again until startLocation runs next, since onProviderEnabled does nothing.
     */
    @SuppressLint("MissingPermission")
    fun startLocation() {
        if (locationManager != null) {

            val ctx = context
            if (ctx != null) {
                if (ActivityCompat.checkSelfPermission(
                        ctx,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED &&
                    (ActivityCompat.checkSelfPermission(
                        ctx,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED)
                ) {

                    if (this@InfoFragment.locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        this@InfoFragment.locationManager!!.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            3000,
                            10f,
                            this@InfoFragment
                        )

                        this@InfoFragment.locationManager!!.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            3000,
                            10f,
                            this@InfoFragment
                        )
                    }

                    if (this@InfoFragment.locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        this@InfoFragment.locationManager!!.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            3000,
                            10f,
                            this@InfoFragment
                        )
                    }

                    // The passive provider only passes on fixes produced for other requests.
                    if (this@InfoFragment.locationManager!!.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                        this@InfoFragment.locationManager!!.requestLocationUpdates(
                            LocationManager.PASSIVE_PROVIDER,
                            3000,
                            10f,
                            this@InfoFragment
                        )
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()

        if (locationManager != null) {
            // Removes this listener from every provider that startLocation registered it with, so
            // no fixes arrive while stopped.
            locationManager!!.removeUpdates(this)
        }

        LocationHelperNew.instance.removeListener(this)
    }

    // Formats as degrees, minutes and seconds followed by the cardinal letter
    fun getFormattedLatitude(latitude: Double): String {
        try {
            // Rounding to whole seconds of arc before splitting keeps minutes and seconds below
            // 60. For -33.8688: 3600 × -33.8688 = -121927.68, rounded to -121928. Division
            // truncates toward zero, giving -33 degrees and remainder -3128, which is 52 minutes
            // and 8 seconds. The result is 33°52'8"S.
            val l = (Math.round(3600 * latitude)).toInt()
            val latdegs = l / 3600
            val latmins = abs(l%3600) / 60
            val latsecs = abs(l%3600) % 60
            // The letter comes from l rather than from the degrees because latdegs is 0 between -1
            // and 0 degrees; -0.5 gives l = -1800, shown as 0°30'0"S.
            val latCardinal = if (l >= 0) "N" else "S"

            return abs(latdegs)
                .toString() + "°" + latmins + "'" + latsecs + "\"" + latCardinal
        }
        catch (e: Exception) {
            // The fallback prints the raw decimal value, eight characters wide with five decimals.
            return String.format("%8.5f", latitude)
        }
    }

    // Formats as degrees, minutes and seconds followed by the cardinal letter
    fun getFormattedLongitude(longitude: Double): String {
        try {
            // Same steps as getFormattedLatitude, using E and W: 151.2093 gives l = 544353, which
            // is 151 degrees with remainder 753, or 12 minutes and 33 seconds, shown as
            // 151°12'33"E.
            val l = (Math.round(3600 * longitude)).toInt()
            val londegs = l / 3600
            val lonmins = abs(l%3600) / 60
            val lonsecs = abs(l%3600) % 60
            val lonCardinal = if (l >= 0) "E" else "W"

            return abs(londegs)
                .toString() + "°" + lonmins + "'" + lonsecs + "\"" + lonCardinal
        }
        catch (e: Exception) {
            return String.format("%8.5f", longitude)
        }
    }

    /**
     * Writes one reading per text field. A write is skipped when the fragment has no view or the
     * layout lacks that id, so a fix that arrives without a view changes nothing.
     */
    override fun onLocationChanged(location: Location?) {
        if (location != null) {
            if (view != null) {
                view!!.findViewById<TextView>(R.id.txtAccuracy)?.let {
                    // Accuracy and altitude are rounded to whole metres in the device's locale.
                    it.text = getString(R.string.distance_meters, String.format(Locale.getDefault(), "%.0f", location.accuracy))
                }
            }

            if (view != null) {
                view!!.findViewById<TextView>(R.id.txtAltitude)?.let {
                    it.text = getString(R.string.distance_meters, String.format(Locale.getDefault(), "%.0f", location.altitude))
                }
            }

            if (view != null) {
                view!!.findViewById<TextView>(R.id.txtLatitude1)?.let {
                    it.text = getFormattedLatitude(location.latitude)
                }
            }

            if (view != null) {
                view!!.findViewById<TextView>(R.id.txtLatitude2)?.let {
                    it.text = location.latitude.toString()
                }
            }

            if (view != null) {
                view!!.findViewById<TextView>(R.id.txtLongitude1)?.let {
                    it.text = getFormattedLongitude(location.longitude)
                }
            }

            if (view != null) {
                view!!.findViewById<TextView>(R.id.txtLongitude2)?.let {
                    it.text = location.longitude.toString()
                }
            }

            if (view != null) {
                view!!.findViewById<TextView>(R.id.txtSpeed1)?.let {
                    // location.speed is in metres per second and is shown unconverted, with no
                    // decimals.
                    it.text = getString(R.string.speed_meters, String.format(Locale.getDefault(), "%.0f", location.speed))
                }
            }

            if (view != null) {
                view!!.findViewById<TextView>(R.id.txtSpeed2)?.let {
                    // Converts m/s to km/h by dividing by 1000 and multiplying by 3600: 10 m/s
                    // gives 36.00.
                    it.text = getString(R.string.speed_kilometers, String.format(Locale.getDefault(), "%.2f", (location.speed / 1000) * 3600))
                }
            }

            if (view != null) {
                view!!.findViewById<TextView>(R.id.txtSpeed3)?.let {
                    // Converts m/s to miles per hour at 1609.34 m per mile: 10 m/s gives 22.37.
                    it.text = getString(R.string.speed_miles, String.format(Locale.getDefault(), "%.2f", (location.speed / 1609.34) * 3600))
                }
            }

            if (view != null) {
                view!!.findViewById<TextView>(R.id.txtBearing)?.let {
                    it.text = getString(R.string.graduses, String.format(Locale.getDefault(), "%.2f", location.bearing))
                }
            }
        }
    }

    /**
     * Provider state changes are ignored, and requests are not renewed here.
     */
    override fun onProviderDisabled(provider: String?) {

    }

    override fun onProviderEnabled(provider: String?) {

    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }

    /**
     * LocationHelperNew calls this for each satellite update while the fragment is registered.
     * Each call also reads the helper's firstFixTime.
     */
    override fun updateSatellites(satelliteData: SatelliteData) {
        if (view != null) {
            view!!.findViewById<TextView>(R.id.txtTotalFix)?.let {
                // Both counts are turned into strings by concatenating them with an empty string
                // before they fill the total_fix format.
                it.text =
                    getString(R.string.total_fix, "" + satelliteData.totalCount, "" + satelliteData.usedInFix)
            }
        }

        val firstFixTime = LocationHelperNew.instance.firstFixTime
        if (firstFixTime != null) {
            val d = Date()
            // The formatter works in UTC, so the millisecond count prints as its UTC time of day.
            // For example, 45000 shows 00:00:45.
            d.time = firstFixTime

            // A new formatter is built on each call; HH is 24-hour, so 3723000 ms shows 01:02:03.
            val dateFormatter = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
            dateFormatter.timeZone = TimeZone.getTimeZone("UTC")
            val firstFix = dateFormatter.format(d)

            if (view != null) {
                view!!.findViewById<TextView>(R.id.txtFirstFix)?.let {
                    it.text = firstFix
                }
            }
        }
        else {
            // A dash stands in for the time while firstFixTime is null.
            if (view != null) {
                view!!.findViewById<TextView>(R.id.txtFirstFix)?.let {
                    it.text = "-"
                }
            }
        }
    }
}
