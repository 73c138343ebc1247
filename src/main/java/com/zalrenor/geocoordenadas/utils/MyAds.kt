/*
 * Manages Google Mobile Ads for one Context: an interstitial, a rewarded video, a banner passed in
 * by callers, and a queue of preloaded native ads. The constructor creates the interstitial,
 * starts loading it and obtains the rewarded instance, but only when prefs.noAds() is false. The
 * public getters mInterstitialAd and mRewardedVideoAd return null while ads are disabled, and the
 * other methods go through them, so each ad call quietly does nothing then. loadNativeAd serves a
 * queued ad or requests a fresh one, then tops up the queue. onPause and onResume follow the host
 * lifecycle, and clear releases every ad held.
 */
package com.zalrenor.geocoordenadas.utils

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.zalrenor.geocoordenadas.prefs
import com.zalrenor.geocoordenadas.R

import java.util.ArrayDeque
import java.util.Queue

class MyAds(val context: Context){
    /**
     * FIFO queue: getNativeAdsData appends ads as they arrive, and each loadNativeAd call takes
     * the oldest one.
     */
    private val nativeAds: Queue<UnifiedNativeAd> = ArrayDeque()
    private var interstitial: InterstitialAd? = null
    private var rewarded: RewardedVideoAd? = null

    init {
        if (!prefs.noAds()) {
            interstitial = InterstitialAd(context)
            // The getter returns the interstitial just created, because noAds() was false a moment
            // earlier.
            mInterstitialAd?.apply {
                if (!isLoaded && !isLoading) {
                    try {
                        adUnitId = context.getString(R.string.intersticial_ad_id)
                    } catch (e: Exception) { }

                    loadAd(AdRequest.Builder().build())
                }
            }
            // The rewarded instance is fetched only if none is held yet.
            if(mRewardedVideoAd == null)
                rewarded = MobileAds.getRewardedVideoAdInstance(context)
        }
    }

    /**
     * Fills each asset view from the ad. Optional assets that are absent are set INVISIBLE rather
     * than GONE, so the layout keeps their space. Any exception, such as a view of the wrong type
     * failing its cast, is logged and hides the whole ad view.
     */
    internal fun configNativeAd(ad: UnifiedNativeAd, adView: UnifiedNativeAdView){
        try{
            adView.visibility = View.VISIBLE
            (adView.headlineView as TextView).text = ad.headline
            (adView.bodyView as TextView).text = ad.body
            (adView.callToActionView as Button).text = ad.callToAction

            val icon = ad.icon
            if (icon == null) {
                adView.iconView.visibility = View.INVISIBLE
            } else {
                (adView.iconView as ImageView).setImageDrawable(icon.drawable)
                adView.iconView.visibility = View.VISIBLE
            }
            if (ad.price == null) {
                adView.priceView.visibility = View.INVISIBLE
            } else {
                adView.priceView.visibility = View.VISIBLE
                (adView.priceView as TextView).text = ad.price
            }
            if (ad.store == null) {
                adView.storeView.visibility = View.INVISIBLE
            } else {
                adView.storeView.visibility = View.VISIBLE
                (adView.storeView as TextView).text = ad.store
            }
            if (ad.starRating == null) {
                adView.starRatingView.visibility = View.INVISIBLE
            } else {
                (adView.starRatingView as RatingBar).rating = ad.starRating!!.toFloat()
                adView.starRatingView.visibility = View.VISIBLE
            }
            if (ad.advertiser == null) {
                adView.advertiserView.visibility = View.INVISIBLE
            } else {
                (adView.advertiserView as TextView).text = ad.advertiser
                adView.advertiserView.visibility = View.VISIBLE
            }
            // Called after all assets are filled, which hands the ad over to the view.
            adView.setNativeAd(ad)
        } catch (e: Exception) {
            Crashlytics.logException(e)
            adView.visibility = View.GONE
        }

    }

    // Preloads native ads into the queue unless it already holds more than five
    private fun getNativeAdsData(){
        // With six or more ads queued nothing is requested; otherwise three more are asked for, so
        // a queue of 5 can grow to 8.
        if(nativeAds.size > 5) return

        AdLoader.Builder(context, context.getString(R.string.native_ad_id))
            .forUnifiedNativeAd {
                nativeAds.add(it)
            }
            .build()
            .loadAds(AdRequest.Builder().build(), 3)
    }

    /**
     * Releases the rewarded ad, the optional banner and every queued native ad.
     */
    fun clear(adView: AdView? = null) {
        interstitial = null
        mRewardedVideoAd?.destroy(context)
        rewarded = null
        adView?.visibility = View.GONE
        adView?.destroy()
        // Each queued ad is destroyed before the queue is emptied.
        nativeAds.forEach { it.destroy() }
        nativeAds.clear()
    }

    /**
     * Checked on every access, so a change to the preference takes effect without rebuilding this
     * object.
     */
    val mInterstitialAd: InterstitialAd?
        get() =
            if (prefs.noAds()) null
            else interstitial

    val mRewardedVideoAd: RewardedVideoAd?
        get() =
            if (prefs.noAds()) null
            else rewarded

    /**
     * When ads are disabled the view is hidden. Otherwise a queued ad is shown at once, or a new
     * one is requested.
     */
    fun loadNativeAd(adView: UnifiedNativeAdView?) {
        try{
            if (prefs.noAds()) adView?.visibility = View.GONE
            else{
                val ad = nativeAds.poll()
                if(ad != null) configNativeAd(ad, adView!!)
                else {
                    // Nothing is queued, so one ad is requested for this view. It is filled in on
                    // success and hidden on failure.
                    AdLoader.Builder(context, context.getString(R.string.native_ad_id))
                        .forUnifiedNativeAd { loadedAd ->
                            configNativeAd(loadedAd, adView!!)
                        }
                        .withAdListener(
                            object : AdListener() {
                                override fun onAdFailedToLoad(errorCode: Int) {
                                    adView!!.visibility = View.GONE
                                }
                            }).build()
                        .loadAd(AdRequest.Builder().build())
                }
                // Runs on both paths, so the next call is more likely to find a queued ad.
                getNativeAdsData()
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
            adView?.visibility = View.GONE
        }
    }

    fun loadRewardedVideo(listener: RewardedVideoAdListener) {
        // The listener is set before loading so that it receives the load callbacks.
        mRewardedVideoAd?.rewardedVideoAdListener = listener
        mRewardedVideoAd?.loadAd(context.getString(R.string.rewarded_ad_id), AdRequest.Builder().build())
    }

    fun onPause() {
        mRewardedVideoAd?.pause(context)
    }

    fun onResume(adView: AdView? = null) {
        // The rewarded ad is always resumed. With a banner, the banner is also reloaded and the
        // native queue refilled, or the banner is hidden.
        mRewardedVideoAd?.resume(context)
        if(adView != null && !prefs.noAds()) {
            adView.visibility = View.VISIBLE
            adView.loadAd(AdRequest.Builder().build())
            getNativeAdsData()
        } else adView?.visibility = View.GONE
    }
}
