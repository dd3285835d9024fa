/*
 * Each resume reads keepScreen from AppPreferences and sets or clears the window's keep-screen-on
 * flag. The test changes the preference between pause-resume cycles and masks that one flag out of
 * the window attributes.
 */
package ru.fenviro.gpsinfopremium

import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.fenviro.gpsinfopremium.utils.AppPreferences

class KeepScreenTest : AppRun() {

    @Test
    fun everyResumeAppliesTheStoredKeepScreen() {
        val controller = launch()
        val flags = { controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }

        AppPreferences.instance.keepScreen = true
        controller.pause().resume()
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags())

        AppPreferences.instance.keepScreen = false
        controller.pause().resume()
        assertEquals(0, flags())
    }
}
