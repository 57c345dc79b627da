/*
 * Handles a billing result and its purchases. A non-OK code is reported and stops processing.
 * Otherwise each purchase in the purchased state is validated in its own async job, recorded with
 * purchasedProductsManager and, for live updates, acknowledged. Canceled and refunded purchases
 * set per-product flags in SharedPreferences and notify the listener. Those flags are cleared
 * again whenever a purchase is valid. For updates, onPurchasesUpdateFinished(true) comes only
 * after every validation job has finished.
 */
package com.beltatia.platform.services.purchases.google

import android.content.SharedPreferences
import androidx.annotation.VisibleForTesting
import com.android.billingclient.api.BillingClient
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingAnalytics
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseInfo
import com.beltatia.platform.services.purchases.google.verifier.PurchaseVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.google.verifier.SubscriptionVerifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

class UpdatePurchaseHandler(private val sharedPrefs: SharedPreferences,
                            private val billingAnalytics: BillingAnalytics,
                            private val billingListener: BillingListener,
                            private val subscriptionVerifier: SubscriptionVerifier,
                            private val purchaseVerifier: PurchaseVerifier,
                            private val validatorSkuAcceptList: List<String>,
                            private val receiptVerifier: ReceiptVerifier,
                            private val purchasedProductsManager: PurchasedProductsManager,
                            private val purchaseAcknowledger: PurchaseAcknowledger) {



    fun handlePurchasesUpdate(
        resultCode: Int,
        purchases: List<PurchaseCompat>,
        isPurchaseUpdate: Boolean,
        analyticsParams: Map<String, Map<String, String>>
    ) {
        Logger.log(this, "handlePurchasesUpdate resultCode: " + BillingResponse.getByCode(resultCode).label)

        // Any non-OK code is logged to analytics as a restore failure, even for a live purchase
        // update; the listener hears about it only for updates, and no purchase in the list is
        // looked at.
        if (resultCode != BillingClient.BillingResponseCode.OK) {
            billingAnalytics.onRestorePurchasesFailed(resultCode, "failed")

            if (isPurchaseUpdate) {
                billingListener.onPurchasesUpdateFinished(false)
            }
            return
        }

        // With Dispatchers.Unconfined the coroutine runs on the calling thread until its first
        // suspension, so this method can return before validation ends; the rest then resumes on
        // whatever thread the verifier resumes it on.
        CoroutineScope(Dispatchers.Unconfined).launch {
            val jobs = arrayListOf<Deferred<Unit>>()

            for (purchase in purchases) {
                // 0 is the purchased state
                if (purchase.purchaseState == 0) {
                    jobs.add( async {
                        // Analytics params are looked up by productId; a product with no entry
                        // gets an empty map.
                        processOKPurchase(purchase, analyticsParams.getOrElse(purchase.productId){ mapOf()}, isPurchaseUpdate)
                    })
                } else {
                    // Canceled and refunded purchases are handled right away inside the loop
                    // rather than as jobs.
                    processInvalidPurchases(purchase, isPurchaseUpdate)
                }
            }

            // If any job throws, awaitAll rethrows and the finished callback below is never
            // reached.
            jobs.awaitAll()

            if (isPurchaseUpdate) {
                billingListener.onPurchasesUpdateFinished(true)
            }

        }
    }

    @VisibleForTesting
    suspend fun processOKPurchase(
        purchase: PurchaseCompat,
        analyticsParams: Map<String, String>,
        isPurchaseUpdate: Boolean
    ) {
        // Restore success is reported for every purchased-state purchase before it is validated,
        // including ones that later turn out invalid.
        billingAnalytics.onRestorePurchasesSucceeded()

        if (purchase.isSubscription) {
            val expireTime = SubscriptionCache.getInstance().getCachedSubscriptionExpirationTime(purchase.productId)
            // The cached expiry overwrites the field on the purchase itself, so it ends up in
            // every PurchaseInfo built from it below.
            purchase.subscriptionExpireTime = expireTime
        }

        val isValid = isValid(
            purchase,
            analyticsParams,
            receiptVerifier,
            purchaseVerifier,
            subscriptionVerifier,
            validatorSkuAcceptList,
            isPurchaseUpdate
        )

        if (isValid) {
            processPurchasedState(purchase, isPurchaseUpdate)

            // processPurchasedState has already added a PurchaseInfo for this purchase, so a
            // product not on the list is passed to addPurchaseInfo a second time here.
            if (!isOnAcceptList(purchase, validatorSkuAcceptList)) {
                billingAnalytics.onPurchaseFlowCompleted(purchase.productId, purchase.orderId, analyticsParams)

                val purchaseInfo = PurchaseInfo(purchase.productId, purchase.orderId, purchase.token, purchase.isSubscription, purchase.subscriptionExpireTime)
                purchasedProductsManager.addPurchaseInfo(purchaseInfo)
            }
        }
    }

    private suspend fun isValid(
        purchase: PurchaseCompat,
        analyticsParams: Map<String, String>,
        receiptVerifier: ReceiptVerifier,
        purchaseVerifier: PurchaseVerifier,
        subscriptionVerifier: SubscriptionVerifier,
        validatorSkuAcceptList: List<String>,
        isPurchaseUpdate: Boolean
    ): Boolean {
        // Only productIds on validatorSkuAcceptList reach a verifier; any other product is treated
        // as valid with no check.
        if (!isOnAcceptList(purchase, validatorSkuAcceptList)) {
            return true
        }

        val verifiedPurchases = receiptVerifier.verifiedPurchases
        // A one-time purchase whose id is already in receiptVerifier.verifiedPurchases is accepted
        // without another call; subscriptions are always checked again.
        val usedPurchase = verifiedPurchases.any { it.id == purchase.id }

        if (!purchase.isSubscription && usedPurchase) {
            return true
        }

        if (!purchase.isSubscription) {
            return purchaseVerifier.validatePurchase(purchase, analyticsParams, isPurchaseUpdate)
        }

        return subscriptionVerifier.validateSubscription(purchase, analyticsParams, isPurchaseUpdate)
    }

    private fun isOnAcceptList(purchase: PurchaseCompat, validatorSkuAcceptList: List<String>): Boolean {
        return validatorSkuAcceptList.contains(purchase.productId)
    }


    private fun processPurchasedState(purchase: PurchaseCompat, isPurchaseUpdate: Boolean) {
        val purchaseInfo = with(purchase) {
            val purchaseInfo = PurchaseInfo(productId, orderId, token, isSubscription, subscriptionExpireTime)
            purchasedProductsManager.addPurchaseInfo(purchaseInfo)

            // Both flags are reset to false, so a later canceled or refunded state for this
            // product will be acted on again.
            refund(this.productId, false)
            cancel(this.productId, false)
            purchaseInfo
        }

        if (isPurchaseUpdate) {
            // onPurchaseFinished(SUCCESS) fires only from the acknowledger's callback, so it
            // depends on that callback being invoked.
            purchaseAcknowledger.acknowledgePurchase(purchase) {
                billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SUCCESS)
            }
        }
    }

    @VisibleForTesting
    fun processInvalidPurchases(purchase: PurchaseCompat, isPurchaseUpdate: Boolean) {
        // Only states 1 and 2 are handled; any other non-purchased state is ignored.
        when (purchase.purchaseState) {
            // canceled
            1 -> if (!isCanceled(purchase.productId)) {
                if (isPurchaseUpdate) {
                    billingListener.onCancelProduct(purchase.productId)
                }
                refund(purchase.productId, true)
                // Each branch sets both flags to true. After a cancel, a later refund of the same
                // product is therefore skipped until a valid purchase clears the flags.
                cancel(purchase.productId, true)
            }
            // refunded
            2 -> if (!isRefunded(purchase.productId)) {
                if (isPurchaseUpdate) {
                    billingListener.onRefundProduct(purchase.productId)
                }
                refund(purchase.productId, true)
                cancel(purchase.productId, true)
            }
        }
    }

    private fun refund(productId: String, refund: Boolean) {
        val editor = sharedPrefs.edit()
        // Flags are stored under productId plus a fixed suffix; for "coins" this gives the key
        // "coinsRefund". apply() commits to memory at once and writes to disk in the background.
        editor.putBoolean(productId + "Refund", refund)
        editor.apply()
    }

    private fun cancel(productId: String, cancel: Boolean) {
        val editor = sharedPrefs.edit()
        editor.putBoolean(productId + "Cancel", cancel)
        editor.apply()
    }

    private fun isCanceled(productId: String): Boolean {
        // A missing key reads as true, the same as a product already canceled.
        return sharedPrefs.getBoolean(productId + "Cancel", true)
    }

    private fun isRefunded(productId: String): Boolean {
        // As with isCanceled, a missing key reads as already refunded.
        return sharedPrefs.getBoolean(productId + "Refund", true)
    }
}
