package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.beltatia.platform.services.purchases.ReceiptType

/**
 * A Play purchase as this library handles it. The receipt verifier fills the fields declared in
 * the body; the others come from the purchase's JSON.
 */
class PurchaseCompat(
    val signature: String,
    val itemType: String,
    val currencyCode: String,
    val orderId: String,
    val originalTransactionId: String,
    val packageName: String,
    val productId: String,
    val purchaseTime: Long,
    val purchaseState: Int,
    val developerPayload: String,
    val isAcknowledged: Boolean,
    val token: String,
    val originalJson: String,
    var subscriptionExpireTime: Long,
    val isAutoRenewing: Boolean,
    val originalPurchase: Purchase?
) {
    var isFreeTrial = false
    var account = ""
    var isUpgraded = false
    var cancellationDateTime = 0L
    var receiptType = ReceiptType.PRODUCTION

    val isSubscription: Boolean
        get() = itemType == BillingClient.ProductType.SUBS

    /** The purchase token, unique for each purchase. */
    val id: String
        get() = token
}
