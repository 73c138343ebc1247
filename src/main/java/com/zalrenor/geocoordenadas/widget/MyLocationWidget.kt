/*
 * Shows the device's coordinates in a home-screen widget and turns background location tracking on
 * and off from it. onReceive switches on the intent action. "sw" flips the sync flag in prefs and
 * starts or stops WidgetService. "lw" takes location batches that the fused provider delivers and
 * shows the most accurate fix. "nl" shows two strings given in an extra, and "nlp" turns sync off.
 * Every path redraws each widget instance through updateAppWidget, which reads the stored sync
 * flag to choose the visible button, so prefs must be written before the redraw.
 */
package com.zalrenor.geocoordenadas.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.view.View
import android.widget.RemoteViews

import com.google.android.gms.location.LocationResult
import com.zalrenor.geocoordenadas.MainActivity
import com.zalrenor.geocoordenadas.R
import com.zalrenor.geocoordenadas.prefs
import com.zalrenor.geocoordenadas.utils.Utils

import java.util.Calendar

class MyLocationWidget : AppWidgetProvider() {

    // An update replaces all the widget's views, so each one takes the click handlers and buttons
    // from here, with the given views' texts.
    private fun updateAppWidget(context: Context?, appWidgetManager: AppWidgetManager, appWidgetId: Int,
                                views: RemoteViews = RemoteViews(context!!.packageName, R.layout.my_location_widget)) {

        // Tapping the app icon opens MainActivity; this PendingIntent uses request code 0 for
        // every widget instance.
        val launchIntent = Intent(context, MainActivity::class.java)
        val launchPendingIntent: PendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0)

        views.apply {
            setOnClickPendingIntent(R.id.widget_app_icon, launchPendingIntent)

            // The button shown follows the stored flag, not the caller, so a caller changes prefs
            // first and then redraws.
            if (prefs.isWidgetSync())
            {
                setViewVisibility(
                        R.id.widget_sync_button_on,
                        View.VISIBLE
                )

                setViewVisibility(
                        R.id.widget_sync_button_off,
                        View.GONE
                )
            }
            else
            {
                setViewVisibility(
                        R.id.widget_sync_button_off,
                        View.VISIBLE
                )

                setViewVisibility(
                        R.id.widget_sync_button_on,
                        View.GONE
                )
            }

            val switchIntent = Intent(context, MyLocationWidget::class.java).apply {
                action = "sw"
            }

            // Using appWidgetId as the request code gives each instance its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes an existing one instead of adding another; both
            // buttons share it, so tapping either one sends "sw".
            val switchPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, switchIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            setOnClickPendingIntent(R.id.widget_sync_button_off, switchPendingIntent)
            setOnClickPendingIntent(R.id.widget_sync_button_on, switchPendingIntent)
        }

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onReceive(context: Context, intent: Intent) {

        val serviceIntent = Intent(context, WidgetService::class.java)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // All instances of this provider are redrawn in every branch, not just the one that was
        // tapped.
        val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, MyLocationWidget::class.java))

        if (intent.action == "lw")
        {
            var lastLocation: Location? = null

            if (LocationResult.hasResult(intent))
            {
                val result = LocationResult.extractResult(intent)
                val locations = result.locations

                // A smaller accuracy value is a tighter radius, so the lowest one wins; for a
                // batch with accuracies 20, 8 and 15 the fix with 8 is shown, and on a tie the
                // earlier fix is kept.
                for (location in locations) {

                    if (lastLocation == null || lastLocation.accuracy > location.accuracy) {

                        lastLocation = location
                    }
                }
            }

            if (lastLocation != null)
            {
                val latitude = lastLocation.latitude
                val longitude = lastLocation.longitude

                // 120000 ms is two minutes after sync was switched on; once that has passed,
                // tracking stops and the button flips to off, but the fix just received is still
                // written below.
                if (prefs.getWidgetSyncTime() < Calendar.getInstance().timeInMillis - 120000L)
                {
                    context.stopService(serviceIntent)

                    prefs.setWidgetSync(false)

                    for (id in ids)
                    {
                        updateAppWidget(context, appWidgetManager, id)
                    }
                }

                for (id in ids)
                {
                    val views: RemoteViews = RemoteViews(context.packageName, R.layout.my_location_widget)
                    views.setTextViewText(R.id.widget_latitude, Utils.formatLatitude(latitude, context))
                    views.setTextViewText(R.id.widget_longitude, Utils.formatLongitude(longitude, context))
                    updateAppWidget(context, appWidgetManager, id, views)
                }
            }
        }
        else if (intent.action == "sw")
        {
            // The old value decides both the direction of the toggle and whether the coordinate
            // texts are cleared afterwards.
            val oldState = prefs.isWidgetSync()

            if (oldState)
            {
                // Stop tracking

                prefs.setWidgetSync(false)

                try
                {
                    // Stopping a service that is not running does no harm; the catch only logs
                    // unexpected errors.
                    context.stopService(serviceIntent)
                }
                catch (e: Exception)
                {
                    e.printStackTrace()
                }
            }
            else
            {
                // Start tracking

                prefs.setWidgetSync(true)

                // This start time feeds the two-minute cut-off in the "lw" branch.
                prefs.setWidgetSyncTime(Calendar.getInstance().timeInMillis)

                try
                {
                    // On newer Android versions startService can throw IllegalStateException while
                    // the app is in the background; the catch logs it and leaves the flag set to
                    // on.
                    context.startService(serviceIntent)
                }
                catch (e: Exception)
                {
                    e.printStackTrace()
                }
            }

            for (id in ids)
            {
                val views: RemoteViews = RemoteViews(context.packageName, R.layout.my_location_widget)

                // oldState is the value before the toggle, so false here means sync was just turned
                // on; updateAppWidget shows the button that matches the new state.
                if (!oldState)
                {
                    // Restore initial state

                    views.setTextViewText(R.id.widget_latitude, " ")
                    // A single space, rather than an empty string, blanks out any coordinates left
                    // over from the previous session.
                    views.setTextViewText(R.id.widget_longitude, " ")
                }

                updateAppWidget(context, appWidgetManager, id, views)
            }
        }
        else if (intent.action == "nl")
        {
            try
            {
                // The extra is a string array holding the latitude at index 0 and the longitude at
                // index 1; if the extra is missing or the array is too short, the empty catch
                // drops the broadcast without touching the widget.
                val latitude = intent.getStringArrayExtra(context.getString(R.string.location_key))!![0]
                val longitude = intent.getStringArrayExtra(context.getString(R.string.location_key))!![1]

                for (id in ids)
                {
                    val views: RemoteViews = RemoteViews(context.packageName, R.layout.my_location_widget)
                    views.setTextViewText(R.id.widget_latitude, latitude)
                    views.setTextViewText(R.id.widget_longitude, longitude)
                    updateAppWidget(context, appWidgetManager, id, views)
                }
            }
            catch (e: Exception)
            {

            }
        }
        else if (intent.action == "nlp")
        {
            // WidgetService sends "nlp" when no location permission is granted, so the service is
            // stopped and the widget falls back to the off button.
            context.stopService(serviceIntent)
            prefs.setWidgetSync(false)

            for (id in ids)
            {
                updateAppWidget(context, appWidgetManager, id)
            }
        }

        // The superclass routes the standard widget broadcasts, such as APPWIDGET_UPDATE, to
        // onUpdate and the other callbacks.
        super.onReceive(context, intent)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {

        for (appWidgetId in appWidgetIds) {

            // No texts are passed here, so the full update shows the layout's default coordinate
            // texts with the button for the current sync state.
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
    }

    override fun onDisabled(context: Context) {
    }
}
