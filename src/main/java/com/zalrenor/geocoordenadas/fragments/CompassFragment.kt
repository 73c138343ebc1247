/*
 * Turns accelerometer and magnetometer readings into a heading, shown as text and as a rotated
 * rose. onSensorChanged keeps the latest reading of each sensor and, once both exist, derives the
 * azimuth; showHeading then adds the offset from prefs and draws. The sensors are heard only
 * between onResume and onPause, and the offset dialog saves a new offset and redraws at once.
 */
package com.zalrenor.geocoordenadas.fragments

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.zalrenor.geocoordenadas.R
import com.zalrenor.geocoordenadas.prefs

/**
 * Shows the heading from the accelerometer and the magnetic field, shifted by the offset kept in
 * MyPrefs.
 */
class CompassFragment : Fragment(), SensorEventListener {

    private val sensorManager by lazy { requireContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager }
    /**
     * Latest readings of each sensor; a heading needs both.
     */
    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null
    /**
     * Azimuth in degrees, -180..180; null until the first usable rotation matrix, so nothing is
     * drawn before then.
     */
    private var azimuth: Float? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_compass, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.compassOffset).setOnClickListener { showOffsetDialog() }
    }

    override fun onResume() {
        super.onResume()
        // unregisterListener(this) in onPause stops both registrations at once.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI)
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI)
    }

    override fun onPause() {
        super.onPause()
        sensorManager.unregisterListener(this)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            // Cloned because the framework can reuse the event's values array.
            Sensor.TYPE_ACCELEROMETER -> gravity = event.values.clone()
            Sensor.TYPE_MAGNETIC_FIELD -> geomagnetic = event.values.clone()
        }
        val g = gravity ?: return
        val m = geomagnetic ?: return
        val rotation = FloatArray(9)
        // A false result keeps the previous heading on screen.
        if (!SensorManager.getRotationMatrix(rotation, null, g, m)) return
        val orientation = FloatArray(3)
        SensorManager.getOrientation(rotation, orientation)
        azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()
        showHeading()
    }

    // The heading is (azimuth + offset) in whole degrees, 0..359; the rose turns so its tip points north.
    private fun showHeading() {
        val a = azimuth ?: return
        // E.g. azimuth -170.4 and offset 5: round gives -165, % 360 keeps -165, +360 gives 195, %
        // 360 keeps 195; the +360 lifts negative sums into 0..359.
        val heading = ((Math.round(a + prefs.getCompassOffset()) % 360) + 360) % 360
        // Each sector spans 45 degrees centred on its direction: 195 gives 217/45 = 4, S; 350
        // gives 372/45 = 8, which % 8 wraps to N.
        val cardinal = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")[((heading + 22) / 45) % 8]
        requireView().findViewById<TextView>(R.id.compassHeading).text =
            getString(R.string.compass_heading, heading, cardinal)
        requireView().findViewById<ImageView>(R.id.compassRose).rotation = -heading.toFloat()
    }

    private fun showOffsetDialog() {
        val input = EditText(requireContext())
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
        input.setText(prefs.getCompassOffset().toString())
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.compass_offset)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                input.text.toString().toFloatOrNull()?.let {
                    // Reached only when the text parses as a float; otherwise the stored offset is
                    // kept.
                    prefs.setCompassOffset(it)
                    // Uses the last azimuth, so the change shows before the next sensor event.
                    showHeading()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
