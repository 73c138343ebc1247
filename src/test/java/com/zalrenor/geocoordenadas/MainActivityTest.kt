/*
 * Checks that the main screen shows five tabs by default and a sixth only when the package manager
 * reports a compass sensor.
 */
package com.zalrenor.geocoordenadas

import android.content.pm.PackageManager
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Stopping Koin lets the next test's application start its own context.
     */
    @After
    fun tearDown() = stopKoin()

    @Test
    fun startsWithItsTabsAndACompassTabWhereTheSensorExists() {
        val plain = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(5, plain.findViewById<TabLayout>(R.id.tabs).tabCount)

        // The feature is set between the two builds, so only the second activity sees it when it
        // is created.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true)
        val withCompass = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(6, withCompass.findViewById<TabLayout>(R.id.tabs).tabCount)
    }
}
