/*
 * Feeds paged Geolocation rows into a RecyclerView and picks a plain location row or an ad row for
 * each position. getItemViewType tags the ad positions, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder hands the loaded item, the view model and the activity to the
 * holder. The DiffUtil callback compares rows by id, then by full equality.
 */
package com.zalrenor.geocoordenadas.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil

import com.zalrenor.geocoordenadas.GeolocationViewModel
import com.zalrenor.geocoordenadas.MainActivity
import com.zalrenor.geocoordenadas.R
import com.zalrenor.geocoordenadas.prefs
import com.zalrenor.geocoordenadas.adapters.viewHolder.LocationAdViewHolder
import com.zalrenor.geocoordenadas.adapters.viewHolder.LocationViewHolder
import com.zalrenor.geocoordenadas.db.Geolocation

class PagingLocationsAdapter(private val viewModel: GeolocationViewModel, val activity: MainActivity)
    : PagedListAdapter<Geolocation, LocationViewHolder>(DIFF_CALLBACK) {

    override fun onBindViewHolder(holder: LocationViewHolder, position: Int) {
        // getItem returns null for a placeholder that has not been loaded yet, so the holder is
        // cleared instead of keeping stale data from a recycled row.
        getItem(position)?.let {
            holder.bindTo(it, viewModel, activity)
        } ?: run {
            holder.clear()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocationViewHolder {
        // When prefs.noAds() is true, a position tagged 99 still gets a plain LocationViewHolder.
        // For example, position 1 is type 99 but inflates location_item.
        if (viewType == 99 && !prefs.noAds()) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.location_ad_item, parent, false)
            return LocationAdViewHolder(view)
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.location_item, parent, false)
        return LocationViewHolder(view)
    }

    // View type 99 marks rows that carry a native ad: position 1 and every third position after that
    override fun getItemViewType(position: Int): Int = when {
        position == 1 -> 99
        // Position 0 is excluded because 0 % 3 == 0, so among positions 0..6 the ad type falls on
        // 1, 3 and 6.
        position > 0 && position % 3 == 0 -> 99
        else -> super.getItemViewType(position)
    }

    companion object {
        private val DIFF_CALLBACK =
            object : DiffUtil.ItemCallback<Geolocation>() {
                // Same id means the same row, so DiffUtil can match rows that moved between lists.
                override fun areItemsTheSame(oldItem: Geolocation, newItem: Geolocation): Boolean =
                    oldItem.id == newItem.id

                // Uses Geolocation's equals to decide whether a matched row needs rebinding.
                override fun areContentsTheSame(oldItem: Geolocation, newItem: Geolocation): Boolean =
                    oldItem == newItem
            }
    }
}
