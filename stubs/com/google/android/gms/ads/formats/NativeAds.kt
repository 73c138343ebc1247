// Stand-in for Google Mobile Ads' native ad formats (not served here): the views hold their
// asset views; no ad ever arrives to fill them.
package com.google.android.gms.ads.formats

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class UnifiedNativeAd(
    val headline: String?,
    val body: String?,
    val callToAction: String?,
    val icon: Image?,
    val price: String?,
    val store: String?,
    val starRating: Double?,
    val advertiser: String?
) {
    class Image(val drawable: Drawable?)

    // Nothing is held, so nothing is freed.
    fun destroy() {}
}

class MediaView : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}

class UnifiedNativeAdView : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    lateinit var mediaView: MediaView
    lateinit var headlineView: View
    lateinit var bodyView: View
    lateinit var callToActionView: View
    lateinit var iconView: View
    lateinit var priceView: View
    lateinit var starRatingView: View
    lateinit var storeView: View
    lateinit var advertiserView: View

    // No ad is served, so there are no clicks or impressions to track.
    fun setNativeAd(ad: UnifiedNativeAd) {}
}
