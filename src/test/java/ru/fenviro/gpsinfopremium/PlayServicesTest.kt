package ru.fenviro.gpsinfopremium

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.install.model.AppUpdateType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import ru.fenviro.gpsinfopremium.stubs.Device
import ru.fenviro.gpsinfopremium.stubs.ShadowAppUpdateManagerFactory
import ru.fenviro.gpsinfopremium.stubs.ShadowSupportMapFragment
import ru.fenviro.gpsinfopremium.ui.activities.MainActivity
import ru.fenviro.gpsinfopremium.ui.fragments.MapGpsFragment
import ru.fenviro.gpsinfopremium.ui.fragments.SkyFragment

/** The jobs that run through Google Play services and the Play Store (their stand-ins in stubs/). */
class PlayServicesTest : AppRun() {

    @Test
    fun mapTurnsOnMyLocationAndMovesTheCameraToTheFixAtZoom14() {
        Device.grantLocation()
        // The fix is set before launch, so it is already the last location when the map becomes
        // ready.
        Device.fix(48.8566, 2.3522, 35.0, 0f, 0f, 5f)
        val activity = launch().get()

        activity.tab(R.id.navigation_map)

        val map = activity.map
        assertTrue(map.isMyLocationEnabled)
        assertTrue(map.uiSettings.isMyLocationButtonEnabled)
        assertEquals(LatLng(48.8566, 2.3522), map.cameraPosition.target)
        // The camera must end up on the fix at zoom level 14.
        assertEquals(14f, map.cameraPosition.zoom)
    }

    @Test
    fun withCoarseLocationOnlyTheMapStillMovesToTheFix() {
        // Only coarse location is granted here, where the other tests use Device.grantLocation.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        Device.fix(48.8566, 2.3522, 35.0, 0f, 0f, 5f)
        val activity = launch().get()
        activity.tab(R.id.navigation_map)

        assertEquals(LatLng(48.8566, 2.3522), activity.map.cameraPosition.target)
    }

    /** The map that the stand-in handed to the Map screen's SupportMapFragment. */
    private val MainActivity.map: GoogleMap
        get() = Shadow.extract<ShadowSupportMapFragment>((screen as MapGpsFragment).childFragmentManager.findFragmentById(R.id.map)).map

    @Test
    fun aMapReadyAfterLeavingTheTabIsIgnored() {
        Device.grantLocation()
        val activity = launch().get()
        // The map tab is opened and left before the map is ready; the late callback must neither
        // crash nor move the screen away from Sky.
        activity.passThrough(R.id.navigation_map)

        assertTrue(activity.screen is SkyFragment)
    }

    @Test
    fun withGpsOnTheSettingsCheckRegistersForGpsFixes() {
        Device.grantLocation()
        shadowOf(Device.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val activity = launch().get()
        Device.idle()

        // The fix is sent after launch, so it can reach activity.location only through the updates
        // that the settings check registered.
        val fix = Device.fix(59.9386, 30.3141, 10.0, 0f, 0f, 4f)

        assertEquals(fix.latitude, activity.location!!.latitude, 0.0)
        assertEquals(fix.longitude, activity.location!!.longitude, 0.0)
        // While GPS was on, no resolution was started.
        assertNull(shadowOf(activity).lastIntentSenderRequest)
    }

    @Test
    fun withGpsOffTheSettingsResolutionIsStarted() {
        Device.grantLocation()
        shadowOf(Device.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val run = launch()
        val activity = run.get()
        Device.idle()

        val asked = shadowOf(activity).lastIntentSenderRequest
        assertNotNull(asked)
        // The settings resolution is expected under request code 199, and the cancelled result
        // below is delivered with that same code.
        assertEquals(199, asked.requestCode)

        // declined, it is not asked again on the resume that follows
        shadowOf(activity).callOnActivityResult(199, Activity.RESULT_CANCELED, null)
        run.pause().resume()
        Device.idle()
        // The request is still the same object, so the resume after the cancel started no new
        // resolution.
        assertSame(asked, shadowOf(activity).lastIntentSenderRequest)
    }

    @Test
    fun drawerSharesTheAppAndMyPositionOrSaysSorryWithoutAFix() {
        Device.grantLocation()
        shadowOf(Device.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val activity = launch().get()
        Device.idle()

        activity.drawerItem(R.id.nav_sharecoords)
        // Before any fix, sharing coordinates starts no activity and shows the sorry snackbar
        // instead.
        assertNull(shadowOf(activity).nextStartedActivity)
        val snackbar = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(activity.getString(R.string.sorry_no_location), snackbar.text.toString())

        // With GPS enabled at launch, this fix reaches the activity, and each of the three drawer
        // items then starts one ACTION_SEND.
        Device.fix(48.8566, 2.3522, 35.0, 0f, 0f, 5f)
        activity.drawerItem(R.id.nav_sharecoords)
        assertEquals("My location is: 48.8566, 2.3522", sent(activity))
        activity.drawerItem(R.id.nav_sendcoords)
        assertEquals("My location: https://www.google.com/maps/search/google+maps/@48.8566,2.3522,14z", sent(activity))
        activity.drawerItem(R.id.nav_shareapp)
        assertEquals("https://play.google.com/store/apps/details?id=ru.fenviro.gpsinfo", sent(activity))
    }

    private fun MainActivity.drawerItem(id: Int) {
        val drawer = findViewById<View>(R.id.navView)
        // The drawer is opened without animation, so it counts as open without any frame being
        // drawn.
        findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(drawer, false)
        // performIdentifierAction runs the NavigationView's item handler as a tap on that item
        // would.
        findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(id, 0)
        // the close animation's end, which no frame drives here
        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(drawer, false)
        Device.idle()
    }

    private fun sent(activity: MainActivity): String {
        // nextStartedActivity takes the intent off Robolectric's queue, so each call sees only the
        // activity started by the latest drawer item.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        // A missing EXTRA_TEXT fails here through the non-null assertion.
        return intent.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun anImmediateUpdateIsStartedAndCompletedOnceDownloaded() {
        // The fake gets an available immediate update before launch, so the activity's start-up
        // check finds it and opens the immediate flow.
        val store = ShadowAppUpdateManagerFactory.fake(Device.app())
        store.setUpdateAvailable(62, AppUpdateType.IMMEDIATE)
        launch()
        Device.idle()
        assertTrue(store.isImmediateFlowVisible)

        // The fake needs these steps in this order; its install splash shows only once the app
        // calls completeUpdate on the downloaded update.
        store.userAcceptsUpdate()
        store.downloadStarts()
        store.downloadCompletes()
        Device.idle()

        assertTrue(store.isInstallSplashScreenVisible)
    }

    @Test
    fun withNoUpdateNoFlowStarts() {
        // No update was made available, so after launch neither the immediate flow nor the
        // confirmation dialog is showing.
        launch()
        Device.idle()

        val store = ShadowAppUpdateManagerFactory.fake(Device.app())
        assertFalse(store.isImmediateFlowVisible)
        assertFalse(store.isConfirmationDialogVisible)
    }
}
