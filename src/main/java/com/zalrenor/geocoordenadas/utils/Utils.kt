/*
 * Formats coordinates, distances and speeds for display, reading the unit and coordinate style
 * from prefs on every call, and holds two device helpers: a network check and a broadcast of the
 * current coordinates to the location widget.
 */
package com.zalrenor.geocoordenadas.utils

import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import com.zalrenor.geocoordenadas.R
import com.zalrenor.geocoordenadas.prefs
import com.zalrenor.geocoordenadas.widget.MyLocationWidget
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

object Utils {
    const val FEET_PER_METRE = 3.28084
    private const val METRES_PER_MILE = 1609.344
    private const val MPH_PER_METRE_PER_SECOND = 2.236936

    // Coordinates use Locale.US, so the decimal separator is always a dot.
    private fun formatCoordinate(value: Double, positive: String, negative: String): String {
        // Decimal style keeps the sign and six decimals, e.g. 12.5 gives "12.500000".
        if (!prefs.isDMSFormat()) return String.format(Locale.US, "%.6f", value)
        // Rounded to hundredths of a second first, so 59.999" becomes 1' and never 60.00".
        val centiseconds = (abs(value) * 360000).roundToLong()
        val degrees = centiseconds / 360000
        val minutes = centiseconds % 360000 / 6000
        val seconds = centiseconds % 6000 / 100.0
        // Zero and positive values take the positive letter, so the equator shows as N.
        return String.format(Locale.US, "%d°%d'%.2f\"%s", degrees, minutes, seconds,
            if (value >= 0) positive else negative)
    }

    /**
     * E.g. -23.5 gives 23°30'0.00"S in DMS format, else "-23.500000".
     */
    fun formatLatitude(lat: Double, context: Context): String = formatCoordinate(lat, "N", "S")

    fun formatLongitude(lng: Double, context: Context): String = formatCoordinate(lng, "E", "W")

    fun formatCoordinates(location: Location, context: Context): Array<String> =
        arrayOf(formatLatitude(location.latitude, context), formatLongitude(location.longitude, context))

    /**
     * Metres, or feet when imperial units are chosen.
     */
    fun formatSize(value: Double, context: Context): String =
        if (prefs.isMetric()) String.format("%.1f m", value)
        else String.format("%.1f ft", value * FEET_PER_METRE)

    fun formatSize(value: Float, context: Context): String = formatSize(value.toDouble(), context)

    /**
     * Takes metres; gives kilometres, or miles when imperial units are chosen.
     */
    fun formatMegaSize(value: Float, context: Context): String =
        if (prefs.isMetric()) String.format("%.2f km", value / 1000.0)
        else String.format("%.2f mi", value / METRES_PER_MILE)

    /**
     * E.g. 10 m/s shows as 36.0 km/h, or as 22.4 mph with imperial units.
     */
    fun formatSpeed(metresPerSecond: Double, context: Context): String =
        if (prefs.isMetric()) String.format("%.1f km/h", metresPerSecond * 3.6)
        else String.format("%.1f mph", metresPerSecond * MPH_PER_METRE_PER_SECOND)

    fun isNetwork(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // False both when there is no active network and when it is not connected.
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Hands both formatted coordinates to the widget's "nl" action.
     */
    fun sendLocationToWidget(context: Context, location: Location) {
        // An explicit intent, so it goes to MyLocationWidget; the extra holds latitude and
        // longitude as formatted text under the key from R.string.location_key.
        context.sendBroadcast(Intent(context, MyLocationWidget::class.java).apply {
            action = "nl"
            putExtra(context.getString(R.string.location_key), formatCoordinates(location, context))
        })
    }
}
