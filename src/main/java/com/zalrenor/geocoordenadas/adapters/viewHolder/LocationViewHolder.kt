/*
 * Shows one saved Geolocation as a RecyclerView row and connects the row's buttons to actions.
 * bindTo fills in the name, the formatted latitude and longitude and an optional creation date. It
 * then sets click listeners: delete goes to the view model, edit opens a dialog, map navigates
 * through MainActivity, and share opens a popup menu with four choices. clear empties the text
 * fields and hides the date, so a reused row shows nothing stale until bindTo runs again. Each
 * bindTo call replaces the listeners, which then act on the location passed to that call.
 */
package com.zalrenor.geocoordenadas.adapters.viewHolder

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ShareCompat
import androidx.recyclerview.widget.RecyclerView
import com.github.zawadz88.materialpopupmenu.popupMenu
import com.google.android.material.button.MaterialButton
import com.zalrenor.geocoordenadas.GeolocationViewModel
import com.zalrenor.geocoordenadas.ImageActivity
import com.zalrenor.geocoordenadas.MainActivity
import com.zalrenor.geocoordenadas.R
import com.zalrenor.geocoordenadas.db.Geolocation
import com.zalrenor.geocoordenadas.utils.Dialogs
import com.zalrenor.geocoordenadas.utils.Utils
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The class and bindTo are open, so a subclass can change how a row is bound.
 */
open class LocationViewHolder(itemView:View) : RecyclerView.ViewHolder(itemView) {

    val name:TextView = itemView.findViewById(R.id.list_item_name)
    val latitude:TextView = itemView.findViewById(R.id.list_item_latitude)
    val longitude:TextView = itemView.findViewById(R.id.list_item_longitude)
    private val data:TextView = itemView.findViewById(R.id.list_item_date)
    private val deleteBtn:MaterialButton = itemView.findViewById(R.id.list_item_delete)
    private val editBtn: MaterialButton = itemView.findViewById(R.id.list_item_edit)
    private val mapBtn:MaterialButton    = itemView.findViewById(R.id.list_item_on_map)
    private val shareBtn:AppCompatImageView = itemView.findViewById(R.id.list_item_share)

    fun clear(){
        name.text = ""
        latitude.text = ""
        longitude.text = ""
        // The date stays hidden after clear, and bindTo shows it again only when createdAt is
        // non-null.
        data.visibility = View.GONE
    }

    /**
     * activity serves both as the Context for strings and coordinate formatting and as the target
     * for navigation, starting activities and analytics logging.
     */
    open fun bindTo(location:Geolocation, viewModel: GeolocationViewModel, activity: MainActivity){


            name.text = location.name
            latitude.text =
                    Utils.formatLatitude(location.lat, activity)

            longitude.text =
                    Utils.formatLongitude(location.lng, activity)

            //Configure data
            val createdAt = location.createdAt
            // When createdAt is present, createdAt.time is formatted with a short date and a
            // medium time in the default locale.
            if(createdAt != null){
                val dateFormat =
                    SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
                data.text = dateFormat.format(createdAt.time)
                data.visibility = View.VISIBLE
            }else{
                // The date must be hidden explicitly, because a reused view may still show the
                // previous row's date as visible.
                data.visibility = View.GONE
            }

        deleteBtn.setOnClickListener {
            // Any exception from the delete is caught and dropped, so a failed delete has no
            // visible effect on the click.
            try {
                viewModel.delete(location)
            }catch (e:Exception){}
        }

        // The dialog receives the view model and the location, so the edit is made outside this
        // holder.
        editBtn.setOnClickListener {
            Dialogs.showEditDialog(activity,viewModel,location)
        }

        mapBtn.setOnClickListener {
            try {
                activity.gotoMapLocation(location)
            }catch (e:Exception){}
        }

        shareBtn.setOnClickListener { view->
            val menu = popupMenu {
                section{
                    title = activity.getString(R.string.share_as)
                    item{
                        label = activity.getString(R.string.text)
                        icon = R.drawable.ic_textsms
                        callback = {
                            val shareCompat = ShareCompat.IntentBuilder.from(activity)
                                .setText(activity.getString(R.string.share_as_text_holder,
                                    Utils.formatLatitude(location.lat,activity),
                                    Utils.formatLongitude(location.lng,activity)))
                                .setType("text/plain")
                                activity.startActivity(shareCompat.intent)


                        }
                    }
                    item {
                        label = activity.getString(R.string.map_link)
                        icon  = R.drawable.ic_map
                        // Coordinates for the map link use %f with Locale.US, so the decimal
                        // separator is always a dot and there are six decimals. For example,
                        // 40.4168 becomes "40.416800", unlike the localized text shared by the
                        // first item.
                        callback = {
                            val shareCompat = ShareCompat.IntentBuilder.from(activity)
                                .setText(activity.getString(R.string.google_maps_url,
                                    String.format(Locale.US, "%f", location.lat),
                                    String.format(Locale.US, "%f", location.lng)))
                                .setType("text/plain")
                            activity.startActivity(shareCompat.intent)
                        }
                    }
                    item {
                        label = activity.getString(R.string.with_photo)
                        icon = R.drawable.ic_camera_alt
                        callback = {
                            if(Utils.isNetwork(activity)) {
                                activity.mFirebaseAnalytics.logEvent("photo", null)
                            }
                            activity.startActivity(Intent(activity, ImageActivity::class.java).apply {
                                // The extras carry the coordinates and the name to ImageActivity
                                // under the keys lat, lon and title.
                                putExtra("lat", location.lat)
                                putExtra("lon", location.lng)
                                putExtra("title", location.name)
                            })
                        }
                    }
                    item {
                        label = activity.getString(R.string.qrcode)
                        icon = R.drawable.ic_line_style
                        callback = {
                            if(Utils.isNetwork(activity)) {
                                activity.mFirebaseAnalytics.logEvent("qrcode", null)
                            }
                            Dialogs.showQRCode(activity,location)
                        }
                    }
                }
            }

            // The menu is anchored to the share view that was clicked.
            menu.show(activity,view)
        }
    }
}
