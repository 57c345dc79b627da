/*
 * Turns a callback-based receipt check into a suspending Boolean that is true only for a valid
 * receipt. For a valid receipt it stores the purchase, sends success events, starts acknowledgment
 * and reports SUCCESS to the billing listener once acknowledgment calls back. An invalid receipt
 * sends a denied event and reports RECEIPT_INVALID. An exception sends a failed event and is
 * forwarded to the listener.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseInfo
import com.beltatia.platform.services.purchases.google.PurchaseAcknowledger
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class PurchaseVerifier(
    private val receiptVerifier: ReceiptVerifier,
    private val billingListener: BillingListener,
    private val eventsSender: VerifierEventsSender,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val purchaseAcknowledger: PurchaseAcknowledger
) {

    suspend fun validatePurchase(
        purchase: PurchaseCompat,
        analyticsParams: Map<String, String>,
        isPurchaseUpdate: Boolean
    ) = suspendCoroutine<Boolean> { continuation ->
        receiptVerifier.verifyReceipt(purchase, object : ReceiptVerifier.ReceiptValidatorListener {
            override fun onValidReceipt(validatedPurchase: PurchaseCompat) {
                val purchaseInfo = PurchaseInfo(
                    sku = validatedPurchase.productId,
                    orderId = validatedPurchase.orderId,
                    token = validatedPurchase.token,
                    isSubscription = validatedPurchase.isSubscription,
                    subscriptionExpireTime = validatedPurchase.subscriptionExpireTime
                )
                // Stored before acknowledgment, so the purchase is recorded even while
                // acknowledgment is still pending.
                purchasedProductsManager.addPurchaseInfo(purchaseInfo)

                eventsSender.sendSuccessEvents(validatedPurchase, analyticsParams, isPurchaseUpdate)

                purchaseAcknowledger.acknowledgePurchase(validatedPurchase) {
                    billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SUCCESS)
                }

                // Resumes right after starting acknowledgment without waiting for it, so the
                // caller may go on before SUCCESS is reported.
                continuation.resume(true)
            }

            override fun onInvalidReceipt(invalidPurchase: PurchaseCompat) {
                val purchaseInfo = PurchaseInfo(
                    sku = invalidPurchase.productId,
                    orderId = invalidPurchase.orderId,
                    token = invalidPurchase.token,
                    isSubscription = invalidPurchase.isSubscription,
                    subscriptionExpireTime = invalidPurchase.subscriptionExpireTime
                )
                // Invalid purchases are neither stored nor acknowledged.
                eventsSender.sendDeniedEvent(invalidPurchase)
                billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.RECEIPT_INVALID)

                continuation.resume(false)
            }

            override fun onException(e: Exception) {
                // A null exception message is sent as an empty string.
                eventsSender.sendFailedEvent(e.message ?: "")
                billingListener.onException(e)

                continuation.resume(false)
            }
        })
    }
}
