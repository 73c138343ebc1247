/*
 * Checks the compass tab's heading text and rose rotation against simulated accelerometer and
 * magnetometer readings, on a device that reports the compass feature. Readings reach the
 * listeners through the shadow sensor manager. The stored compass offset is changed both directly
 * and through the tab's dialog, and a final tab switch confirms that the paused fragment stops
 * updating.
 */
package com.zalrenor.geocoordenadas

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class CompassTest {
    // The top-level prefs outlives the test's app.
    @Before
    fun noOffset() = prefs.setCompassOffset(0f)

    /**
     * Stopping Koin lets the next test's application start its own context.
     */
    @After
    fun tearDown() = stopKoin()

    @Test
    fun sensorsGiveTheHeadingShiftedByTheOffset() {
        val app = RuntimeEnvironment.getApplication()
        // The feature and both sensors are registered before the activity is built, so the
        // activity adds the compass tab, which page 3 opens, and finds the sensors there.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true)
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val (acc, mag) = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
            .map { ShadowSensor.newInstance(it).also(sensors::addSensor) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        pager.currentItem = 3
        shadowOf(Looper.getMainLooper()).idle()

        val heading = activity.findViewById<TextView>(R.id.compassHeading)
        // Gravity lies along z only, so the device is flat and the x,y magnetic vector alone sets
        // the heading: (0, 30) reads 0° N and (-30, 0) reads 90° E.
        fun feed(x: Float, y: Float) = listOf(acc to floatArrayOf(0f, 0f, 9.81f), mag to floatArrayOf(x, y, -40f))
            .forEach { sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(it.first, it.second).build()) }
        feed(0f, 30f)
        assertEquals("0° N", heading.text.toString())
        feed(-30f, 0f)
        assertEquals("90° E", heading.text.toString())
        // The rose turns opposite to the heading: a 90° heading gives a rotation of -90°.
        assertEquals(-90f, activity.findViewById<View>(R.id.compassRose).rotation, 0f)

        // The offset is added to the sensed heading: 90 + 45 = 135, shown as SE.
        prefs.setCompassOffset(45f)
        feed(-30f, 0f)
        assertEquals("135° SE", heading.text.toString())

        // The tab's offset control: 90 - 100 wraps to 350.
        activity.findViewById<View>(R.id.compassOffset).performClick()
        // The dialog's custom frame holds the EditText as its first child.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("-100")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles so the positive button's handling and the heading refresh run.
        shadowOf(Looper.getMainLooper()).idle()
        // The offset is stored as typed, sign included. Only the displayed heading wraps into
        // 0–359.
        assertEquals(-100f, prefs.getCompassOffset(), 0f)
        assertEquals("350° N", heading.text.toString())

        // Off the tab the fragment is paused and no longer listens.
        pager.currentItem = 4
        shadowOf(Looper.getMainLooper()).idle()
        feed(0f, 30f)
        // Input of (0, 30) would change the heading if the fragment were listening, but the text
        // keeps its last value.
        assertEquals("350° N", heading.text.toString())
    }
}
