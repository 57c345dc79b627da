/*
 * Verifies a subscription purchase against the receipt server only when it expires within a day,
 * and turns the ReceiptVerifier listener callbacks into one suspending Boolean result. A valid
 * receipt saves free-trial data and raises the cached expiry only when the new one is later. It
 * also records the verification time, sends analytics and acknowledges the purchase. An invalid
 * receipt or an exception reports to BillingListener and yields false.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseInfo
import com.beltatia.platform.services.purchases.google.FreeTrialHandler
import com.beltatia.platform.services.purchases.google.PurchaseAcknowledger
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import com.beltatia.platform.services.purchases.google.SubscriptionCache
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class SubscriptionVerifier(
    private val receiptVerifier: ReceiptVerifier,
    internal val billingListener: BillingListener,
    private val eventsSender: VerifierEventsSender,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val purchaseAcknowledger: PurchaseAcknowledger,
    private val freeTrialHandler: FreeTrialHandler
) {

    /**
     * Returns true without a network call when the subscription is still more than a day from
     * expiry. Each callback below resumes the continuation once, because a second resume from
     * suspendCoroutine would throw IllegalStateException.
     */
    suspend fun validateSubscription(purchase: PurchaseCompat, analyticsParams: Map<String, String>, isPurchaseUpdate: Boolean) = suspendCoroutine<Boolean> { continuation ->

        if (!shouldVerifySubscription(purchase.subscriptionExpireTime)) {
            continuation.resume(true)
            return@suspendCoroutine
        }

        receiptVerifier.verifyReceipt(purchase, object : ReceiptVerifier.ReceiptValidatorListener {

            override fun onValidReceipt(compat: PurchaseCompat) {
                val purchaseInfo = PurchaseInfo(
                    compat.productId,
                    compat.orderId,
                    compat.token,
                    compat.isSubscription,
                    compat.subscriptionExpireTime,
                    compat.isFreeTrial
                )
                freeTrialHandler.saveFreeTrial(purchaseInfo)
                val subsCache = SubscriptionCache.getInstance()
                val oldExpire = subsCache.getCachedSubscriptionExpirationTime(compat.productId)
                // Keeps the cached expiry from moving backwards: with 2000 cached and 1500
                // verified, nothing is cached, stored or announced, though the timestamp and
                // events below still happen.
                if (compat.subscriptionExpireTime > oldExpire) {
                    subsCache.cacheSubscriptionExpirationTime(compat.productId, compat.subscriptionExpireTime)
                    purchasedProductsManager.addPurchaseInfo(purchaseInfo)
                    billingListener.onSubscriptionExpirationUpdated(purchaseInfo)
                }
                subsCache.updateLastSubscriptionVerificationTimestamp(compat.productId)
                eventsSender.sendSuccessEvents(compat, analyticsParams, isPurchaseUpdate)
                // The purchase-finished callback waits for acknowledgement, but the continuation
                // resumes right after this call without waiting for it.
                purchaseAcknowledger.acknowledgePurchase(compat) {
                    billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SUCCESS)
                }
                continuation.resume(true)
            }

            override fun onInvalidReceipt(compat: PurchaseCompat) {
                SubscriptionCache.getInstance()
                        .updateLastSubscriptionVerificationTimestamp(compat.productId)
                val purchaseInfo = PurchaseInfo(compat.productId, compat.orderId, compat.token,
                        compat.isSubscription, compat.subscriptionExpireTime)
                eventsSender.sendDeniedEvent(compat)
                billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.RECEIPT_INVALID)
                continuation.resume(false)
            }

            override fun onException(e: Exception) {
                eventsSender.sendFailedEvent(e.message ?: "")
                billingListener.onException(e)
                continuation.resume(false)
            }

        })

    }

    /**
     * Example: an expiry 36 hours ahead leaves 129,600,000 ms, which is not below 86,400,000, so
     * false; an expiry already past gives a negative gap and true.
     */
    private fun shouldVerifySubscription(expireTime: Long): Boolean {
        val expiry = expireTime - Date().time
        return expiry < TimeUnit.DAYS.toMillis(1)
    }


}
