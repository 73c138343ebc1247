// Stand-in for KinApp billing (not served here): it answers unpaid; no purchase can succeed.
package com.github.stephenvinouze.core.managers

import android.app.Activity
import android.content.Context
import com.github.stephenvinouze.core.models.KinAppProductType
import com.github.stephenvinouze.core.models.KinAppPurchase
import com.github.stephenvinouze.core.models.KinAppPurchaseResult

class KinAppManager(private val context: Context, private val licenceKey: String) {
    private var listener: KinAppListener? = null

    fun bind(listener: KinAppListener) {
        this.listener = listener
        listener.onBillingReady()
    }

    fun unbind() {
        listener = null
    }

    // No payment is ever taken, so the purchase ends unpaid.
    fun purchase(activity: Activity, productId: String, productType: KinAppProductType) {
        listener?.onPurchaseFinished(KinAppPurchaseResult.CANCEL, null)
    }

    interface KinAppListener {
        fun onBillingReady()
        fun onPurchaseFinished(purchaseResult: KinAppPurchaseResult, purchase: KinAppPurchase?)
    }
}
