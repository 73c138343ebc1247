/*
 * Handles the confirm button of the circle-radius dialog: it reads the typed radius, draws a
 * circle on the fragment's map around the fragment's stored center, and records it in the
 * fragment's circle table. Whatever the outcome, the fragment is set back to idle and its
 * temporary markers are removed.
 */
package com.zalrenor.geocoordenadas.fragments

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.zalrenor.geocoordenadas.R
import com.zalrenor.geocoordenadas.prefs
import com.zalrenor.geocoordenadas.model.MapState
import com.zalrenor.geocoordenadas.utils.Utils

internal class MapClickDialogListener(
    private val dialogView: View,
    private val fragment: MapFragment,
    latLng: LatLng
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        try {
            val radiusInput = dialogView.findViewById<EditText>(R.id.dialog_circle_radius)
            // Commas become dots so decimal-comma input parses, e.g. "12,5" gives 12.5;
            // non-numeric or empty text throws and is caught below.
            var radius = radiusInput.text.toString().replace(",", ".").toDouble()
            if (!prefs.isMetric()) {
                // Without metric prefs the input counts as feet, and CircleOptions.radius expects
                // metres.
                radius /= Utils.FEET_PER_METRE // Convert to meters
            }
            if (radius > 0) { // Verifica se o raio é maior que zero
                // With a null map nothing is drawn and no toast is shown.
                fragment.map?.apply {
                    val circleOptions = CircleOptions()
                        .center(fragment.circleCenter)
                        .radius(radius)
                        .strokeColor(fragment.strokeColor)
                    val circle = addCircle(circleOptions)
                    // Each circle handle is keyed to the options that built it, for later lookup
                    // by the fragment.
                    fragment.circles[circle] = circleOptions
                }
            } else {
                Toast.makeText(
                    fragment.context,
                    R.string.invalid_distance,
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            // Parse failures get the same message as a non-positive or NaN radius.
            Toast.makeText(fragment.context, R.string.invalid_distance, Toast.LENGTH_SHORT)
                .show()
        } finally {
            // The finally block runs on success and failure alike, so the fragment always leaves
            // its current state.
            fragment.currentState = MapState.IDLE
            fragment.hideCancelButton()
            fragment.hideHint()
            fragment.showCommonButtons()
            // Markers are taken off the map before the list is emptied, so none stays drawn.
            for (marker in fragment.tempMarkers) {
                marker.remove()
            }
            fragment.tempMarkers.clear()
        }
    }
}
