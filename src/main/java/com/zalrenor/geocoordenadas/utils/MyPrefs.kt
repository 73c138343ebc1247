/*
 * Typed getters and setters over the app's default SharedPreferences, each pair bound to one key
 * and one default. Setters write with apply(), which commits in the background. noAds combines the
 * PRO flag with a stored expiry time that setNoAds sets.
 */
package com.zalrenor.geocoordenadas.utils

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.zalrenor.geocoordenadas.ThemeType

import java.util.Calendar

class MyPrefs(context: Context) {
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun isPRO(): Boolean = prefs.getBoolean("pro", false)

    fun setPRO(value: Boolean){
        prefs.edit().putBoolean("pro", value).apply()
    }

    // Ads are off for PRO users or until the stored reward expiry time
    fun noAds(): Boolean {
        if(isPRO()) return true
        val cal = Calendar.getInstance()
        // A missing key reads as 0, and the current epoch time is always above that, so ads stay
        // on until setNoAds has run.
        return cal.timeInMillis < prefs.getLong("no_ads", 0L)
    }

    fun setNoAds(){
        // The expiry is counted from now, not from any earlier expiry. A call at time T stores T
        // plus three days, and a second call a day later stores T plus four days.
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, 3)
        prefs.edit().putLong("no_ads", cal.timeInMillis).apply()
    }

    fun isWidgetSync(): Boolean = prefs.getBoolean("wd", false)

    fun setWidgetSync(value: Boolean){
        prefs.edit().putBoolean("wd", value).apply()
    }

    /**
     * Falls back to ThemeType.AUTO.value when no theme is stored.
     */
    fun getTema(): Int =
        prefs.getInt("tema", ThemeType.AUTO.value)

    fun setTema(value: Int){
        prefs.edit().putInt("tema", value).apply()
    }

    /**
     * Defaults to true when the key is unset.
     */
    fun isMetric(): Boolean = prefs.getBoolean("sm", true)

    fun setMetric(value: Boolean){
        prefs.edit().putBoolean("sm", value).apply()
    }

    /**
     * Defaults to true when the key is unset.
     */
    fun isDMSFormat(): Boolean = prefs.getBoolean("cf", true)

    fun setDMSFormat(value: Boolean){
        prefs.edit().putBoolean("cf", value).apply()
    }

    /**
     * Reads 0 until setWidgetSyncTime has stored a value.
     */
    fun getWidgetSyncTime(): Long = prefs.getLong("lstk", 0L)

    fun setWidgetSyncTime(value: Long){
        prefs.edit().putLong("lstk", value).apply()
    }

    fun getCompassOffset(): Float = prefs.getFloat("c_offset", 0F)

    fun setCompassOffset(value: Float){
        prefs.edit().putFloat("c_offset", value).apply()
    }
}
