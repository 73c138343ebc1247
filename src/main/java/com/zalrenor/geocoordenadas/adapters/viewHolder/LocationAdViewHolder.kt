/*
 * Ad row holder: each bind registers the native ad layout's asset views on UnifiedNativeAdView,
 * asks a MyAds instance from Koin to load a native ad into it, and then runs the base location
 * binding.
 */
package com.zalrenor.geocoordenadas.adapters.viewHolder

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.zalrenor.geocoordenadas.GeolocationViewModel
import com.zalrenor.geocoordenadas.MainActivity
import com.zalrenor.geocoordenadas.R
import com.zalrenor.geocoordenadas.db.Geolocation
import com.zalrenor.geocoordenadas.utils.MyAds

import org.koin.android.ext.android.getKoin

class LocationAdViewHolder(itemView: View) : LocationViewHolder(itemView) {

    private val adView: UnifiedNativeAdView = itemView.findViewById(R.id.itemNativeAdView)

    override fun bindTo(location: Geolocation, viewModel: GeolocationViewModel, activity: MainActivity) {
        // Resolved from the activity's Koin container on first use, which happens at the
        // loadNativeAd call below.
        val ads: MyAds by lazy { activity.getKoin().get<MyAds>() }
        // The asset views are all registered before loadNativeAd runs, so they are in place when
        // it works with adView.
        adView.mediaView = itemView.findViewById<MediaView>(R.id.item_ad_media)
        adView.headlineView = itemView.findViewById<TextView>(R.id.item_ad_headline)
        adView.bodyView = itemView.findViewById<TextView>(R.id.item_ad_body)
        adView.callToActionView = itemView.findViewById<Button>(R.id.item_ad_call_to_action)
        adView.iconView = itemView.findViewById<ImageView>(R.id.item_ad_icon)
        adView.priceView = itemView.findViewById<TextView>(R.id.item_ad_price)
        adView.starRatingView = itemView.findViewById<RatingBar>(R.id.item_ad_stars)
        adView.storeView = itemView.findViewById<TextView>(R.id.item_ad_store)
        adView.advertiserView = itemView.findViewById<TextView>(R.id.item_ad_advertiser)

        // Runs on every bind, including rebinding a recycled holder.
        ads.loadNativeAd(adView)

        // Called last, so the location content is bound after the ad setup.
        super.bindTo(location, viewModel, activity)
    }
}
