// Stand-in for KinApp billing's models (not served here).
package com.github.stephenvinouze.core.models

enum class KinAppProductType { INAPP, SUBSCRIPTION }

enum class KinAppPurchaseResult { SUCCESS, ALREADY_OWNED, INVALID_PURCHASE, CANCEL }

data class KinAppPurchase(
    val orderId: String,
    val productId: String,
    val purchaseToken: String,
    val purchaseTime: Long
)
