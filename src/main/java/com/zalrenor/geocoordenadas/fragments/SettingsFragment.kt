/*
 * Binds the settings tab's controls to prefs: a theme radio group, metric and DMS switches, and a
 * remove-ads button. Each control is first set from the stored value and then given a listener
 * that writes each change back at once.
 */
package com.zalrenor.geocoordenadas.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.zalrenor.geocoordenadas.MainActivity
import com.zalrenor.geocoordenadas.R
import com.zalrenor.geocoordenadas.ThemeType
import com.zalrenor.geocoordenadas.prefs

/**
 * Stores the settings in MyPrefs; the other tabs read them when they format.
 */
class SettingsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Checked from prefs before the listeners are set, so showing the tab changes nothing.
        val theme = requireView().findViewById<RadioGroup>(R.id.settingsTheme)
        // Any stored theme value other than dark or light selects the automatic option.
        theme.check(when (prefs.getTema()) {
            ThemeType.DARK.value -> R.id.settingsThemeDark
            ThemeType.LIGHT.value -> R.id.settingsThemeLight
            else -> R.id.settingsThemeAuto
        })
        theme.setOnCheckedChangeListener { _, checkedId ->
            val type = when (checkedId) {
                R.id.settingsThemeDark -> ThemeType.DARK
                R.id.settingsThemeLight -> ThemeType.LIGHT
                else -> ThemeType.AUTO
            }
            // Stored before it is applied, so the choice survives the activity restart that a
            // night-mode change can cause.
            prefs.setTema(type.value)
            // The same mapping MyApplication applies at start.
            AppCompatDelegate.setDefaultNightMode(when (type) {
                ThemeType.DARK -> AppCompatDelegate.MODE_NIGHT_YES
                ThemeType.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
                ThemeType.AUTO -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            })
        }

        val metric = requireView().findViewById<SwitchCompat>(R.id.settingsMetric)
        metric.isChecked = prefs.isMetric()
        // Only stores the flag, which Utils.formatSize and the other unit formatters read on each
        // call.
        metric.setOnCheckedChangeListener { _, checked -> prefs.setMetric(checked) }

        val dms = requireView().findViewById<SwitchCompat>(R.id.settingsDms)
        dms.isChecked = prefs.isDMSFormat()
        // Read by Utils.formatCoordinate, which chooses between decimal degrees and degrees,
        // minutes and seconds.
        dms.setOnCheckedChangeListener { _, checked -> prefs.setDMSFormat(checked) }

        // The cast requires the hosting activity to be MainActivity; the ad removal itself happens
        // there.
        requireView().findViewById<Button>(R.id.settingsRemoveAds).setOnClickListener {
            (activity as MainActivity).removeAds()
        }
    }
}
