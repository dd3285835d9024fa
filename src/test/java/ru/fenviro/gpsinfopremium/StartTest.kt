/*
 * Checks the activity as it first comes up: Sky as the screen, the five bottom tabs in order, the
 * action bar, the drawer toggle and DarkTheme. It also checks that a recreated activity shows the
 * screen of the tab that was selected.
 */
package ru.fenviro.gpsinfopremium

import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.fenviro.gpsinfopremium.stubs.Device
import ru.fenviro.gpsinfopremium.ui.fragments.SignalFragment
import ru.fenviro.gpsinfopremium.ui.fragments.SkyFragment

class StartTest : AppRun() {

    @Test
    fun startOpensSkyInDarkThemeWithToolbarDrawerAndFiveTabs() {
        val activity = launch().get()

        assertTrue(activity.screen is SkyFragment)
        val menu = activity.findViewById<BottomNavigationView>(R.id.navigation).menu
        assertEquals(
            listOf(R.id.navigation_sky, R.id.navigation_signal, R.id.navigation_information, R.id.navigation_map, R.id.navigation_time),
            (0 until menu.size()).map { menu.getItem(it).itemId })
        assertEquals(R.id.navigation_sky, activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        assertNotNull(activity.supportActionBar)
        // the drawer toggle sets its hamburger as the toolbar's navigation icon
        assertNotNull(activity.findViewById<Toolbar>(R.id.toolbar).navigationIcon)
        assertEquals(R.style.DarkTheme, activity.themeResId)
    }

    @Test
    fun aRecreatedActivityKeepsTheScreenOfItsSelectedTab() {
        val run = launch()
        run.get().tab(R.id.navigation_signal)
        // After recreation, both the selected tab and the fragment shown must come back as Signal
        // rather than the default Sky.
        run.recreate()
        Device.idle()

        assertEquals(R.id.navigation_signal, run.get().findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        assertTrue(run.get().screen is SignalFragment)
    }
}
