// Stand-in for Google Mobile Ads (not served here): no ad ever loads; each load fails with
// no fill, reported on the main looper.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.formats.UnifiedNativeAd

internal fun postNoFill(report: (Int) -> Unit) {
    Handler(Looper.getMainLooper()).post { report(AdRequest.ERROR_CODE_NO_FILL) }
}

open class AdListener {
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}

class AdLoader private constructor(private val listener: AdListener?) {
    fun loadAd(request: AdRequest) = loadAds(request, 1)

    fun loadAds(request: AdRequest, count: Int) = postNoFill { listener?.onAdFailedToLoad(it) }

    class Builder(context: Context, adUnitId: String) {
        private var listener: AdListener? = null

        // No ad arrives, so the loaded-ad listener is never called.
        fun forUnifiedNativeAd(onLoaded: (UnifiedNativeAd) -> Unit) = this

        fun withAdListener(listener: AdListener) = apply { this.listener = listener }

        fun build() = AdLoader(listener)
    }
}

class AdView : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    // No banner is served: the view stays empty.
    fun loadAd(request: AdRequest) {}

    fun destroy() {}
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    val isLoaded = false
    var isLoading = false
        private set

    fun loadAd(request: AdRequest) {
        isLoading = true
        postNoFill {
            isLoading = false
            adListener?.onAdFailedToLoad(it)
        }
    }

    // Nothing is loaded, so nothing is shown.
    fun show() {}
}

object MobileAds {
    private val rewardedVideoAd = com.google.android.gms.ads.reward.RewardedVideoAd()

    fun getRewardedVideoAdInstance(context: Context) = rewardedVideoAd
}
