/*
 * Covers the location-permission flow at launch. With no grant, the activity shows a CustomDialog
 * and Yes requests fine location. The result then either starts satellite updates or sets
 * permissionsFailed.
 */
package ru.fenviro.gpsinfopremium

import android.Manifest
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.fenviro.gpsinfopremium.customview.CustomDialog
import ru.fenviro.gpsinfopremium.stubs.Device

class PermissionTest : AppRun() {

    private val fine = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    @Test
    fun withoutPermissionTheDialogShowsOnceAndYesThenAGrantStartsTheSatellites() {
        val controller = launch()
        val activity = controller.get()
        // Nothing is granted before launch, so the latest dialog is the one the activity shows at
        // start.
        val dialog = ShadowDialog.getLatestDialog() as CustomDialog
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.permission_required), dialog.findViewById<TextView>(R.id.txtTitle).text.toString())
        assertEquals(activity.getString(R.string.need_fine_location_text), dialog.findViewById<TextView>(R.id.txtText).text.toString())
        assertEquals("No", dialog.findViewById<TextView>(R.id.btnNegative).text.toString())
        assertEquals("Yes", dialog.findViewById<TextView>(R.id.btnPositive).text.toString())

        dialog.findViewById<TextView>(R.id.btnPositive).performClick()
        assertFalse(dialog.isShowing)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(fine, request.requestedPermissions)

        // The shadow grant comes before the result callback, so the activity finds the permission
        // held. The one satellite sent afterwards must reach the Sky tab's in-view count.
        shadowOf(activity.application).grantPermissions(*fine)
        activity.onRequestPermissionsResult(request.requestCode, fine, intArrayOf(PackageManager.PERMISSION_GRANTED))
        Device.sendGnss(Device.gnss(sat(GnssStatus.CONSTELLATION_GPS, 3, 30f, true)))
        assertEquals("1", activity.text(R.id.txtInView))

        controller.pause().resume()
        // The latest dialog is still the same object, so the resume after the grant showed no new
        // dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertFalse(activity.permissionsFailed)
    }

    @Test
    fun aDenialSetsPermissionsFailed() {
        val activity = launch().get()
        (ShadowDialog.getLatestDialog() as CustomDialog).findViewById<TextView>(R.id.btnPositive).performClick()

        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, fine,
            intArrayOf(PackageManager.PERMISSION_DENIED))

        assertTrue(activity.permissionsFailed)
    }
}
