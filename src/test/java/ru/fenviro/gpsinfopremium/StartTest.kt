package ru.fenviro.gpsinfopremium

import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.fenviro.gpsinfopremium.ui.activities.MainActivity
import ru.fenviro.gpsinfopremium.ui.fragments.SkyFragment

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startOpensSkyInDarkThemeWithToolbarDrawerAndFiveTabs() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is SkyFragment)
        val menu = activity.findViewById<BottomNavigationView>(R.id.navigation).menu
        assertEquals(
            listOf(R.id.navigation_sky, R.id.navigation_signal, R.id.navigation_information, R.id.navigation_map, R.id.navigation_time),
            (0 until menu.size()).map { menu.getItem(it).itemId })
        assertEquals(R.id.navigation_sky, activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        assertTrue(activity.supportActionBar != null)
        // the drawer toggle sets its hamburger as the toolbar's navigation icon
        assertNotNull(activity.findViewById<Toolbar>(R.id.toolbar).navigationIcon)
        val theme = activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource
        assertEquals(R.style.DarkTheme, theme)
    }
}
