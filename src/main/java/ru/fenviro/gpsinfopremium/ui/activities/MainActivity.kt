/*
 * Hosts one fragment container, switched by a bottom navigation bar, and a side drawer whose items
 * share the app link or the current position. On creation it applies the stored theme, starts an
 * immediate in-app update when one is available, and shows SkyFragment unless a fragment was
 * restored. On resume, if both location permissions are granted, it checks the device's location
 * settings and registers itself for GPS updates, keeping the latest fix in `location` for the
 * drawer's share items; otherwise it explains the permission once and can then request it.
 * `arOpened` records whether ARFragment is showing, so Back and the bottom bar return to
 * SkyFragment. onStop stops the GPS updates and LocationHelperNew's listener, and onStart and
 * onResume start them again.
 */
package ru.fenviro.gpsinfopremium.ui.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.gms.tasks.OnSuccessListener

import ru.fenviro.gpsinfopremium.R
import ru.fenviro.gpsinfopremium.customview.CustomDialog
import ru.fenviro.gpsinfopremium.helper.LocationHelperNew
import ru.fenviro.gpsinfopremium.presenter.Presenter
import ru.fenviro.gpsinfopremium.ui.fragments.ARFragment
import ru.fenviro.gpsinfopremium.ui.fragments.InfoFragment
import ru.fenviro.gpsinfopremium.ui.fragments.MapGpsFragment
import ru.fenviro.gpsinfopremium.ui.fragments.SignalFragment
import ru.fenviro.gpsinfopremium.ui.fragments.SkyFragment
import ru.fenviro.gpsinfopremium.ui.fragments.TimeFragment
import ru.fenviro.gpsinfopremium.utils.AppPreferences

/**
 * Implements LocationListener so that enLoc can register the activity itself with LocationManager;
 * of the listener callbacks, only onLocationChanged stores anything.
 */
class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener, LocationListener {

    private var locationManager: LocationManager? = null
    /**
     * Latest GPS fix from onLocationChanged. It is null until the first fix arrives and is never
     * cleared when updates stop, so the share items can send a position from before the last
     * onStop.
     */
    var location: Location? = null
    /**
     * True while ARFragment fills the container; openAR sets it, and Back and the bottom bar clear
     * it when they bring back a regular tab fragment.
     */
    public var arOpened: Boolean = false
    /**
     * Set after the permission explanation dialog is shown, so later onResume calls skip it. As a
     * plain instance field it starts false again in a recreated activity.
     */
    var showedGetLocationDialog = false
    /**
     * Set by onActivityResult when the settings resolution dialog does not return RESULT_OK; from
     * then on enLoc no longer shows that dialog for this instance.
     */
    var declinedLocationSettings = false

    /**
     * Created in onCreate; onDestroy unregisters updateListener from it.
     */
    var updateManager: AppUpdateManager? = null
    /**
     * Only cleared here, in onStop, where removeCallbacksAndMessages(null) drops every pending
     * callback and message.
     */
    var adsHandler: Handler = Handler()
    /**
     * Request code handed to startUpdateFlowForResult.
     */
    val UPDATE_REQUEST_CODE = 1
    /**
     * Request code for the location settings resolution dialog; onActivityResult matches on it.
     */
    private val REQUESTLOCATION = 199

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // The theme must be set before super.onCreate and setContentView, so that the inflated
        // views use it.
        setTheme(AppPreferences.instance.theme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(findViewById(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setHomeButtonEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        updateManager = AppUpdateManagerFactory.create(this)

        val appUpdateInfoTask = updateManager?.appUpdateInfo
        // The update check is asynchronous; registering the listener before the result arrives
        // lets a later DOWNLOADED state reach updateListener.
        updateManager?.registerListener(updateListener)

        appUpdateInfoTask?.let {
            appUpdateInfoTask.addOnSuccessListener(object : OnSuccessListener<AppUpdateInfo>{
                override fun onSuccess(appUpdateInfo: AppUpdateInfo) {

                    // The full-screen update flow starts only when an update is available and
                    // allows the IMMEDIATE type; an update that allows only other types is ignored
                    // here.
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)){
                        updateManager?.let {
                            updateManager?.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE,
                             this@MainActivity, UPDATE_REQUEST_CODE)
                        }
                    }

                }
            })
        }

        // The toggle links the toolbar's home button to the drawer and draws the open/close icon;
        // syncState makes the icon match the drawer's current state.
        val toggle = ActionBarDrawerToggle(this, findViewById(R.id.drawerLayout), findViewById<Toolbar>(R.id.toolbar),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close)

        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(toggle)
        toggle.syncState()
        // Taps on drawer menu items go to this activity's onNavigationItemSelected.
        findViewById<NavigationView>(R.id.navView).setNavigationItemSelectedListener(this)

        //Init first launch fragment
        var fragment: Fragment? = null
        // Only a new activity starts on SkyFragment; a recreated one keeps the restored fragment,
        // which matches the restored bottom tab (or is AR, opened from Sky).
        if (savedInstanceState == null) {
            var transaction = supportFragmentManager.beginTransaction()
            fragment = SkyFragment()
            transaction.replace(R.id.fragment_container, fragment)
            transaction.commit()
        } else arOpened = supportFragmentManager.findFragmentById(R.id.fragment_container) is ARFragment


        //init navigation
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(object: BottomNavigationView.OnNavigationItemSelectedListener{
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // Read before clearing: while AR shows, the bottom bar still selects the tab that
                // was active before, so a tap on that tab must not count as a reselect.
                val leavingAR = arOpened
                arOpened = false
                val navigation = findViewById<BottomNavigationView>(R.id.navigation)
                // Reselecting the current tab builds no new fragment, and returning false leaves
                // the selection unchanged; from AR, the Sky tab brings back SkyFragment.
                if (navigation.selectedItemId == item.itemId && !leavingAR) {
                    return false
                }
                var fragment: Fragment? = null
                // An id not listed leaves fragment null, so nothing is replaced, yet true is still
                // returned and the tab becomes selected.
                when(item.itemId) {
                    R.id.navigation_information -> fragment = InfoFragment()
                    R.id.navigation_map -> fragment = MapGpsFragment()
                    R.id.navigation_signal -> fragment = SignalFragment()
                    R.id.navigation_sky -> fragment = SkyFragment()
                    R.id.navigation_time -> fragment = TimeFragment()
                }
                if (fragment != null) {
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.replace(R.id.fragment_container, fragment)
                    transaction.commit()
                }
                return true
            }

        })


    }

    /**
     * Completes the install once the download reports DOWNLOADED; every other install state is
     * ignored.
     */
    val updateListener: InstallStateUpdatedListener = object : InstallStateUpdatedListener {
        override fun onStateUpdate(state: InstallState) {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                updateManager?.completeUpdate()
            }
        }
    }

    /**
     * Sets the flag before replacing the fragment so Back and the bottom bar know to restore a tab
     * fragment; the bottom bar's selection is not changed.
     */
    fun openAR() {
        arOpened = true
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container, ARFragment())
        transaction.commit()
    }

    override fun getPresenter(): Presenter? {
        return null
    }

    override fun onResume() {
        super.onResume()

        // Both fine and coarse permission must be granted; with only one of them the dialog branch
        // runs instead. enLoc handles the GPS updates owned by this activity, and startWork starts
        // the helper's listener.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            enLoc()

            startWork()
        } else {
            // Yes asks only for fine location through getFineLocationPermissions; No just closes
            // the dialog. Either way the flag set below keeps the dialog from returning on later
            // resumes.
            if (!showedGetLocationDialog) {
                val customDialog = CustomDialog(this)
                customDialog.setMessage(getString(R.string.need_fine_location_text))
                customDialog.setTitle(getString(R.string.permission_required))

                customDialog.setPositiveButton(getString(R.string.yes), object:CustomDialog.BtnClickListener{
                    override fun onClick(dialog: CustomDialog) {
                        dialog.dismiss()
                        getFineLocationPermissions()
                    }
                })

                customDialog.setNegativeButton(getString(R.string.no), object:CustomDialog.BtnClickListener{
                    override fun onClick(dialog: CustomDialog) {
                        dialog.dismiss()
                    }
                })

                customDialog.show()

                showedGetLocationDialog = true
            }
        }
    }

    fun startWork() {
        // Needs only fine location, unlike onResume, which checks both. It runs from onStart,
        // onResume and a fully granted permission result, so the helper can be asked to start more
        // than once.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationHelperNew.instance.startListener(getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        }
    }

    fun getFineLocationPermissions(){
        // The result handler, onRequestPermissionsResult, starts work when every returned grant is
        // positive and does not check this code of 1.
        requestPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1, null)
    }

    /**
     * Asks the settings client whether the device settings satisfy a high-accuracy request; if
     * they do and the GPS provider is on, it registers this activity directly with
     * LocationManager. The LocationRequest is used only for this settings check.
     */
    private fun enLoc() {

        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // Values are in milliseconds: updates about every 3000 ms and never faster than every 1000
        // ms.
        locationRequest.interval = 3000
        locationRequest.fastestInterval = 1000

        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)

        LocationServices.getSettingsClient(this).checkLocationSettings(builder.build()).addOnCompleteListener(
                object : OnCompleteListener<LocationSettingsResponse>{
                    override fun onComplete(task: Task<LocationSettingsResponse>) {
                        try {
                            // getResult throws ApiException when the settings are not satisfied,
                            // which sends control to the catch block; reaching the next line means
                            // they are satisfied.
                            task.getResult(ApiException::class.java)

                            // Satisfied settings do not prove the GPS provider itself is on, so it
                            // is checked here along with both permissions before registering.
                            if (locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) && ActivityCompat.checkSelfPermission(this@MainActivity,
                                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this@MainActivity,
                                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                                // Delivers a fix at most every 3000 ms and only after at least 10
                                // meters of movement; onStop removes this registration.
                                locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 10f, this@MainActivity)
                            }

                        } catch (exception: ApiException) {

                            when (exception.statusCode) {
                                // Only RESOLUTION_REQUIRED is handled. Any other status leaves no
                                // GPS updates registered. After the resolution dialog closes,
                                // onResume runs enLoc again, which starts it again only if the
                                // user did not decline it.
                                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {

                                    Log.e("STATUS", "RESOLUTION REQUIRED")

                                    try {
                                        // For this status the exception is a
                                        // ResolvableApiException. startResolutionForResult shows
                                        // the system settings dialog, whose outcome returns to
                                        // onActivityResult under REQUESTLOCATION.
                                        val resolvableApiException = exception as ResolvableApiException
                                        if (!declinedLocationSettings) resolvableApiException.startResolutionForResult(this@MainActivity, REQUESTLOCATION)
                                    }catch (e : Exception){
                                        // the settings resolution dialog could not be shown
                                    }
                                }

                            }
                        }
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK, including a cancel, marks the settings as declined. An
        // OK result changes nothing here, and the next onResume registers updates through enLoc.
        if (requestCode == REQUESTLOCATION && resultCode != RESULT_OK) declinedLocationSettings = true
    }

    /**
     * The chosen action runs only after the drawer has finished closing. A one-shot toggle is
     * added as a drawer listener, and its onDrawerClosed acts on the tapped item and then removes
     * itself.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        val closeToggle = object : ActionBarDrawerToggle(this, findViewById(R.id.drawerLayout), null, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
            }

            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                when(item.itemId) {

                    R.id.nav_shareapp -> {
                        val shareIntent = Intent(Intent.ACTION_SEND)
                        // Sends a fixed store link as plain text with ACTION_SEND.
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=ru.fenviro.gpsinfo")
                        shareIntent.type = "text/plain"
                        startActivity(shareIntent)
                    }

                    R.id.nav_sharecoords -> {
                        // Reads the last fix stored by onLocationChanged; with no fix yet,
                        // showError is called with sorry_no_location instead.
                        var myLoc = location

                        if (myLoc != null) {
                            val shareIntent = Intent()
                            shareIntent.action = Intent.ACTION_SEND
                            // Latitude and longitude are turned into text with Double.toString and
                            // filled into my_location_is; a fix at 55.75, 37.62 passes "55.75" and
                            // "37.62".
                            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.my_location_is, myLoc.latitude.toString(), myLoc.longitude.toString()))
                            shareIntent.type = "text/plain"
                            startActivity(shareIntent)
                        } else {
                            showError(R.string.sorry_no_location)
                        }
                    }

                    R.id.nav_sendcoords -> {
                        var myLoc = location

                        if (myLoc != null) {
                            val shareIntent = Intent()
                            shareIntent.action = Intent.ACTION_SEND
                            // Appends a maps search address to my_location_send, with the
                            // coordinates and zoom 14; a fix at 55.75, 37.62 ends in
                            // "@55.75,37.62,14z".
                            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.my_location_send) + " " + "https://www.google.com/maps/search/google+maps/@${myLoc.latitude},${myLoc.longitude},14z")
                            shareIntent.type = "text/plain"
                            startActivity(shareIntent)
                        } else {
                            showError(R.string.sorry_no_location)
                        }
                    }
                }

                // Removing itself stops later drawer closes from repeating this item's action.
                findViewById<DrawerLayout>(R.id.drawerLayout).removeDrawerListener(this)
            }
        }

        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(closeToggle)
        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(findViewById<NavigationView>(R.id.navView))
        return true
    }

    override fun onBackPressed() {
        // Back from AR shows SkyFragment instead of finishing; in every other case the default
        // back handling runs.
        if (arOpened){
            arOpened = false
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.fragment_container, SkyFragment())
            transaction.commit()
            return
        }
        super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        // Restarts the helper's listener that onStop stopped.
        startWork()
    }

    override fun onDestroy() {
        super.onDestroy()
        updateManager?.unregisterListener(updateListener)
    }

    override fun onStop() {
        super.onStop()
        adsHandler.removeCallbacksAndMessages(null)
        // Stops both location sources: the GPS registration made in enLoc and LocationHelperNew's
        // listener. onStart and onResume start them again.
        locationManager?.removeUpdates(this)
        LocationHelperNew.instance.stopService(getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grant array, which Android delivers when the request is interrupted, changes
        // nothing. Otherwise work starts only if every entry is granted, and a single denial sets
        // permissionsFailed instead.
        if (grantResults.isNotEmpty()) {
            var result = true
            for (i in grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED){
                    result = false
                }
            }
            if (result){
                startWork()
            } else
                permissionsFailed = true
        }
    }

    override fun onLocationChanged(loc: Location?) {
        // This stored fix is what the drawer's share items send; it comes only from the GPS
        // registration made in enLoc.
        location = loc
    }

    /**
     * Provider changes are ignored; a GPS provider switched on later is picked up only when
     * onResume runs enLoc again.
     */
    override fun onProviderDisabled(provider: String?) {}

    override fun onProviderEnabled(provider: String?) {}

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
