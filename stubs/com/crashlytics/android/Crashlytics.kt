// Stand-in for Crashlytics (not served here): reported exceptions go to the device log.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    @JvmStatic
    fun logException(e: Throwable) {
        Log.e("Crashlytics", "Non-fatal exception", e)
    }
}
