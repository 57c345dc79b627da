/*
 * Acknowledges a completed, not yet acknowledged Google Play purchase, retrying through
 * RetryHandler until the billing client reports OK. The caller must assign billingClient before
 * the first call. On success the retry wait is reset, analytics is told and the given callback
 * runs; each failure is reported to analytics and schedules the whole method again.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingAnalytics

class PurchaseAcknowledger(
    private val billingAnalytics: BillingAnalytics,
    private val retryHandler: RetryHandler,
) {

    /**
     * Must be set before acknowledgePurchase runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var billingClient: BillingClient

    fun acknowledgePurchase(
        purchase: PurchaseCompat,
        onPurchaseAcknowledged: () -> Unit,
    ) {
        val isAcknowledged = purchase.isAcknowledged
        // purchase state 0 means the purchase is completed
        val isPurchaseCompleted = purchase.purchaseState == 0
        // Purchases already acknowledged or in any other state are skipped with no callback and no
        // analytics event.
        if (!isAcknowledged && isPurchaseCompleted) {
            Logger.log(this, "acknowledging purchase ${purchase.productId}")

            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.token)
                .build()

            val acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { billingResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Logger.log(this, "purchase acknowledged: ${purchase.productId}")
                    retryHandler.resetWaitTime()
                    billingAnalytics.onPurchaseAcknowledged(purchase.productId)
                    onPurchaseAcknowledged()
                } else {
                    billingAnalytics.onPurchaseAcknowledgedFailed(
                        productId = purchase.productId,
                        errorCode = billingResult.responseCode,
                        errorMessage = billingResult.debugMessage,
                    )
                    // The retry reuses the same PurchaseCompat, so its isAcknowledged and
                    // purchaseState are checked again with the values it had when first passed in.
                    retryHandler.retry {
                        acknowledgePurchase(purchase, onPurchaseAcknowledged)
                    }
                }
            }

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener)
        }
    }
}
