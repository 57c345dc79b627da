/*
 * Maps verification outcomes to BillingAnalytics calls. Success reports validation and flow
 * completion by ids, then sends either a restore event for purchase updates or a flow-completed
 * event with the whole purchase. Denial and failure each send one event.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.BillingAnalytics
import com.beltatia.platform.services.purchases.google.PurchaseCompat

class VerifierEventsSender(private val billingAnalytics: BillingAnalytics) {

    fun sendSuccessEvents(purchase: PurchaseCompat, analyticsParams: Map<String, String>, isPurchaseUpdate: Boolean) {
        billingAnalytics.onReceiptValidationSucceeded(purchase.productId, purchase.orderId)
        billingAnalytics.onPurchaseFlowCompleted(purchase.productId, purchase.orderId, analyticsParams)
        // Purchase updates count as restores rather than as new completed flows.
        if (isPurchaseUpdate) {
            billingAnalytics.onPurchaseRestore(purchase, analyticsParams)
        } else {
            billingAnalytics.onPurchaseFlowCompleted(purchase, analyticsParams)
        }
    }

    fun sendDeniedEvent(purchase: PurchaseCompat) {
        billingAnalytics.onReceiptValidationDenied(purchase.productId, purchase.orderId)
    }

    fun sendFailedEvent(message: String) {
        billingAnalytics.onReceiptValidationFailed(message)
    }
}
