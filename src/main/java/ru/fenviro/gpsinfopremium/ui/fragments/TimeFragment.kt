/*
 * Shows the sunrise and sunset times at four twilight levels for the device's last known position,
 * together with a ticking clock of the local time at that position. onViewCreated asks the fused
 * location client for the last location and passes it to locationChanged. That method fills the
 * sun times and, when needed, calls loadAccuracyTime, whose web request (or the device clock, on
 * failure) yields a TimeDTO kept in loadedTime. showTime reads loadedTime, starts a 200 ms ticker
 * on timeHandler and fills the zone, country and offset labels. onStop cancels pending requests
 * and the ticker, and onStart resumes the ticker.
 */
package ru.fenviro.gpsinfopremium.ui.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.location.LocationServices
import com.google.android.material.snackbar.Snackbar
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone

import kotlin.math.abs

import ru.fenviro.gpsinfopremium.R
import ru.fenviro.gpsinfopremium.customview.TimeShadow
import ru.fenviro.gpsinfopremium.dto.TimeDTO
import ru.fenviro.gpsinfopremium.model.ModelApiImpl

class TimeFragment : Fragment() {
    var locationManager: LocationManager? = null
    private var compositeDisposable: CompositeDisposable = CompositeDisposable()
    /**
     * Outlives view recreation, so onViewCreated can redraw without a new request; its location is
     * the position the time was fetched for, which drives the 1 km reload check.
     */
    private var loadedTime: TimeDTO? = null

    private var offset: Long = 0

    /**
     * Runs the clock ticker on the looper of the thread that builds the fragment; showTime empties
     * it before each new ticker, and onStop empties it too.
     */
    private var timeHandler: Handler = Handler()
    /**
     * The current ticker, kept so that onStart can post it again after onStop removed it.
     */
    private var timerRunnable: Runnable? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_time, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        context?.let {
            val fusedLocationClient = LocationServices.getFusedLocationProviderClient(it)
            // Both fine and coarse permissions must already be granted; otherwise no location is
            // asked for, and the screen stays without sun times or clock unless loadedTime exists
            // from earlier.
            if (ActivityCompat.checkSelfPermission(
                    it,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                    it,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // lastLocation can yield null when no fix is cached, and that case is ignored.
                fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                    location ?: return@addOnSuccessListener
                    locationChanged(location)
                }
            }
        }
        // When the view is rebuilt while the fragment instance lives on, the kept time is drawn at
        // once instead of waiting for a location.
        loadedTime?.let { showTime() }
    }

    fun locationChanged(location: Location) {
        // The last location can arrive after the fragment has left its activity.
        context ?: return
        val calendar = Calendar.getInstance()
        val offset = calendar.timeZone.rawOffset
        val calendarTime = calendar.timeInMillis - offset
        // The library takes coordinates as strings and computes in the device's default zone, so
        // the sun times show device-local clock time for today's date in calendar.
        val sunLocation = com.luckycatlabs.sunrisesunset.dto.Location(location.latitude.toString(), location.longitude.toString())
        val sunriseSunsetCalculator = SunriseSunsetCalculator(sunLocation, TimeZone.getDefault())
        val trueCalendar = Calendar.getInstance()
        trueCalendar.timeInMillis = calendarTime

        view?.findViewById<TimeShadow>(R.id.timeShadow)?.setLocation(location)

        val sdf = SimpleDateFormat(getString(R.string.time_format), Locale.getDefault())
        // Any failure while computing or formatting is printed, and the rows not yet filled keep
        // their old text.
        try {
            view?.findViewById<TextView>(R.id.txtOfficial)?.text = getString(
                R.string.suntime_format,
                sdf.format(sunriseSunsetCalculator.getOfficialSunriseCalendarForDate(calendar).time),
                sdf.format(sunriseSunsetCalculator.getOfficialSunsetCalendarForDate(calendar).time)
            )

            view?.findViewById<TextView>(R.id.txtCivil)?.text = getString(
                R.string.suntime_format,
                sdf.format(sunriseSunsetCalculator.getCivilSunriseCalendarForDate(calendar).time),
                sdf.format(sunriseSunsetCalculator.getCivilSunsetCalendarForDate(calendar).time)
            )

            view?.findViewById<TextView>(R.id.txtNautical)?.text = getString(
                R.string.suntime_format,
                sdf.format(sunriseSunsetCalculator.getNauticalSunriseCalendarForDate(calendar).time),
                sdf.format(sunriseSunsetCalculator.getNauticalSunsetCalendarForDate(calendar).time)
            )

            view?.findViewById<TextView>(R.id.txtAstronomical)?.text = getString(
                R.string.suntime_format,
                sdf.format(sunriseSunsetCalculator.getAstronomicalSunriseCalendarForDate(calendar).time),
                sdf.format(sunriseSunsetCalculator.getAstronomicalSunsetCalendarForDate(calendar).time)
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reload the time only when none is loaded yet or the position moved more than 1 km
        loadedTime?.let {
            // A loaded time without a location counts as 0 m away and is never refreshed; moving
            // 1,500 m from the fetch point triggers a new request.
            if (it.location?.distanceTo(location) ?: 0f > 1000f) {
                loadAccuracyTime(location)
            }
        } ?: loadAccuracyTime(location)
    }

    @SuppressLint("CheckResult")
    fun loadAccuracyTime(location: Location) {
        context ?: return
        val map = HashMap<String, String>()
        // One key is picked at random per request from the time_keys array, which must not be
        // empty or nextInt throws.
        val keys = resources.getStringArray(R.array.time_keys)
        val key = keys[Random().nextInt(keys.size)]
        map["key"] = key
        map["format"] = "json"
        map["by"] = "position"
        map["lat"] = location.latitude.toString()
        map["lng"] = location.longitude.toString()
        // The request runs on the io scheduler and both callbacks run on the main thread, so they
        // can touch views and loadedTime directly.
        val disposable = ModelApiImpl().getCurrentTime(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                // The position is stored on the result so that the next locationChanged can
                // measure the distance from it.
                it.location = location
                loadedTime = it
                showTime()
            }, Consumer {
                // Fall back to the device clock when the request fails
                if (loadedTime == null) {
                    val time = TimeDTO()
                    val deviceTime = Calendar.getInstance(Locale.getDefault())
                    // Seconds of local wall time: for UTC+3 the zone offset is 10,800,000 ms, so
                    // the timestamp is (now + 10,800,000) / 1000. Daylight saving is included.
                    time.timestamp =
                        (deviceTime.timeInMillis + deviceTime.timeZone.getOffset(deviceTime.timeInMillis)) / 1000

                    time.location = location
                    // Stored as whole seconds in text, the same form showTime parses for the
                    // offset label.
                    time.gmtOffset = (deviceTime.timeZone.getOffset(deviceTime.timeInMillis) / 1000).toString()
                    loadedTime = time
                    showTime()
                }
            })
        // Held in the composite so onStop can cancel a request still in flight, in which case
        // neither callback runs.
        compositeDisposable.add(disposable)
    }

    fun showTime() {
        loadedTime ?: return
        try {
            val calendar = Calendar.getInstance()
            // A missing timestamp throws here, so the outer catch shows the no-connection
            // Snackbar.
            calendar.timeInMillis = loadedTime!!.timestamp!! * 1000
            // timestamp is the location's wall time in seconds, so subtracting the device zone
            // offset makes device-zone formatting print that wall time: with the device at UTC+3,
            // 10,800,000 ms are taken off and a wall time of 12:00 prints as 12:00.
            calendar.add(Calendar.MILLISECOND, -calendar.timeZone.getOffset(calendar.time.time))
            offset = calendar.timeInMillis - Date().time
            // Clearing the handler first stops an earlier ticker, so repeated calls never run two
            // clocks at once.
            timeHandler.removeCallbacksAndMessages(null)
            timerRunnable = Runnable {
                try {
                    val locationTime = Calendar.getInstance(Locale.getDefault())
                    // Adds the milliseconds elapsed since the DTO's timeCreated to the loaded
                    // timestamp, then removes the device zone offset as above, so the label
                    // advances with the device clock between requests.
                    locationTime.timeInMillis = loadedTime!!.timestamp!! * 1000 + (Calendar.getInstance().timeInMillis - loadedTime!!.timeCreated)
                    locationTime.add(Calendar.MILLISECOND, -locationTime.timeZone.getOffset(calendar.time.time))
                    val format = SimpleDateFormat(context?.getString(R.string.time_format), Locale.getDefault())
                    view?.findViewById<TextView>(R.id.txtAccuracyTime)?.text = format.format(locationTime.time)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    timerRunnable?.let {
                        // The runnable reposts itself every 200 ms until the handler is cleared.
                        timeHandler.postDelayed(it, 200)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            timerRunnable?.let {
                timeHandler.post(it)
            }
            view?.findViewById<TextView>(R.id.txtZoneName)?.text = loadedTime?.zoneName ?: "-"
            view?.findViewById<TextView>(R.id.txtZoneName)?.visibility = View.VISIBLE

            view?.findViewById<TextView>(R.id.txtCountryName)?.text = loadedTime?.countryName ?: "-"
            view?.findViewById<TextView>(R.id.txtCountryName)?.visibility = View.VISIBLE

            val gmt = SimpleDateFormat(getString(R.string.time_gmt), Locale.getDefault())
            gmt.timeZone = TimeZone.getTimeZone("UTC")
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            // The absolute offset in seconds becomes a UTC instant formatted with the time_gmt
            // pattern as a clock value; for "-12600" that is 12,600,000 ms, or 3 h 30 min after
            // midnight, and the sign picks the template below. A missing or unparseable offset
            // counts as 0 and is shown as positive.
            cal.timeInMillis = abs((loadedTime?.gmtOffset?.toDoubleOrNull() ?: 0.0) * 1000L).toLong()
            cal[Calendar.ZONE_OFFSET] = TimeZone.getTimeZone("UTC").rawOffset

            if (loadedTime?.gmtOffset?.toDoubleOrNull() ?: 0.0 < 0) {
                view?.findViewById<TextView>(R.id.txtOffset)?.text =
                    getString(R.string.negative_gmt, gmt.format(cal.time))
            } else {
                view?.findViewById<TextView>(R.id.txtOffset)?.text =
                    getString(R.string.positive_gmt, gmt.format(cal.time))
            }
            view?.findViewById<TextView>(R.id.txtOffset)?.visibility = View.VISIBLE
        } catch (e: Exception) {
            try {
                // The Snackbar hangs on the first child of the activity's content view; if the
                // fragment is detached or that lookup fails, the error is only printed.
                Snackbar.make(
                    (activity!!.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0),
                    R.string.no_internet_connection,
                    Snackbar.LENGTH_SHORT).show()
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    override fun onStart() {
        super.onStart()
        // Ticking stopped in onStop goes on when the kept view is shown again.
        timerRunnable?.let { timeHandler.removeCallbacks(it); timeHandler.post(it) }
    }

    override fun onStop() {
        super.onStop()
        // clear rather than dispose keeps the composite usable, so a later loadAccuracyTime can
        // add new requests.
        compositeDisposable.clear()
        // Stops the ticker, while timerRunnable stays set so that onStart can resume it.
        timeHandler.removeCallbacksAndMessages(null)
    }
}
