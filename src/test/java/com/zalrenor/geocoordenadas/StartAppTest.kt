/*
 * Starts MainActivity with location permission and feeds one GPS fix. It checks that the position
 * tab shows the fix in default formatting, then renders the window to a PNG and prints the shown
 * values. Native graphics mode makes draw produce real pixels.
 */
package com.zalrenor.geocoordenadas

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: MainActivity through MyApplication, resumed, one fix delivered
 * through the location stand-in, and the screen written to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @After
    fun tearDown() = stopKoin()

    @Test
    fun aFixReachesThePositionTab() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -23.55052
            longitude = -46.633308
            altitude = 760.0
            accuracy = 12f
            speed = 10f
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()

        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        // Worked: 0.55052 × 60 = 33.0312 gives 33', and 0.0312 × 60 = 1.87". For longitude,
        // 0.633308 × 60 = 37.99848 gives 37', and 0.99848 × 60 = 59.91".
        assertEquals("23°33'1.87\"S", text(R.id.locationLatitude))
        assertEquals("46°37'59.91\"W", text(R.id.locationLongitude))
        assertEquals("760.0 m", text(R.id.locationElevation))
        assertEquals("12.0 m", text(R.id.locationAccurancy))
        // 10 m/s × 3.6 = 36 km/h, and the progress bar is expected gone once a fix is shown.
        assertEquals("36.0 km/h", text(R.id.locationSpeed))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.locationProgressBar).visibility)

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is resolved against the working directory; without a target folder there,
        // outputStream throws FileNotFoundException.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        listOf(R.id.locationLatitude, R.id.locationLongitude, R.id.locationElevation,
            R.id.locationAccurancy, R.id.locationSpeed).forEach { println(text(it)) }
    }
}
