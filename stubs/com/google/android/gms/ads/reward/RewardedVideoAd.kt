// Stand-in for Google Mobile Ads' rewarded video (not served here): no video ever loads; each
// load fails with no fill, reported on the main looper.
package com.google.android.gms.ads.reward

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.postNoFill

class RewardItem(val type: String, val amount: Int)

interface RewardedVideoAdListener {
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoAdOpened()
    fun onRewardedVideoStarted()
    fun onRewardedVideoAdClosed()
    fun onRewarded(rewardItem: RewardItem?)
    fun onRewardedVideoAdLeftApplication()
    fun onRewardedVideoAdFailedToLoad(errorCode: Int)
    fun onRewardedVideoCompleted()
}

class RewardedVideoAd {
    var rewardedVideoAdListener: RewardedVideoAdListener? = null
    val isLoaded = false

    fun loadAd(adUnitId: String, request: AdRequest) =
        postNoFill { rewardedVideoAdListener?.onRewardedVideoAdFailedToLoad(it) }

    // Nothing is loaded, so nothing is shown.
    fun show() {}

    fun pause(context: Context) {}

    fun resume(context: Context) {}

    fun destroy(context: Context) {
        rewardedVideoAdListener = null
    }
}
