/*
 * Turns a purchase id into a Runnable that asks the Google Play billing client to consume that
 * purchase, and handles the response. getConsumeRunnable looks the purchase up in
 * PurchasedProductsManager, and consumeAsync records its token so a second request for the same
 * token is refused. The listener from getConsumeListener releases the token; on OK it removes the
 * stored purchase and notifies analytics and BillingListener, otherwise it retries through
 * RetryHandler. Nothing reaches the billing client until the caller runs the returned Runnable.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingAnalytics
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.ConsumeInfo
import com.beltatia.platform.services.purchases.PurchaseInfo

class PurchaseConsumer(
    private val billingClient: BillingClient,
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val retryHandler: RetryHandler,
) {

    /**
     * Tokens with a consume scheduled or in flight; a token enters when its Runnable is created,
     * not when it runs, and leaves on the first billing response.
     */
    private val tokensToBeConsumed = mutableSetOf<String>()

    /**
     * Returns null for an unknown id or a token already being consumed; in both cases
     * onConsumeFinished has already been sent with false, so the caller only needs to run a
     * non-null result.
     */
    fun getConsumeRunnable(purchaseId: String): Runnable? {
        val purchase = purchasedProductsManager.getPurchase(purchaseId)

        if (purchase != null) {
            return consumeAsync(purchase)
        } else {
            // no purchase known for this id
            billingAnalytics.onConsumeFailed(purchaseId, "Unknown or invalid purchase")
            billingListener.onConsumeFinished(ConsumeInfo(purchaseId, "order_id_not_provided"), false)
        }
        return null
    }

    /**
     * Synchronized so the duplicate check and the add happen as one step, and two threads asking
     * for the same token cannot both get a Runnable.
     */
    @Synchronized
    private fun consumeAsync(purchase: PurchaseInfo): Runnable? {
        if (isAlreadyConsuming(purchase.token, purchase.sku, purchase.orderId)) {
            return null
        }
        tokensToBeConsumed.add(purchase.token)
        retryHandler.resetWaitTime()

        val consumeResponseListener = getConsumeListener(purchase)

        return Runnable {
            consumePurchase(purchase.token, consumeResponseListener)
        }
    }

    internal fun getConsumeListener(purchase: PurchaseInfo): ConsumeResponseListener {
        return ConsumeResponseListener { billingResult, _ ->
            Logger.log(purchase, "onConsumeResponse resultCode: ${BillingResponse.getByCode(billingResult.responseCode).label}")
            // Released on every response, including failures that go on to retry, so the token is
            // no longer marked while a retry waits.
            tokensToBeConsumed.remove(purchase.token)

            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    purchasedProductsManager.removePurchaseInfo(purchase)
                    billingAnalytics.onConsumeSucceeded(purchase.sku)
                    billingListener.onConsumeFinished(
                        ConsumeInfo(
                            productId = purchase.sku,
                            orderId = purchase.orderId,
                        ),
                        true,
                    )
                }

                else -> {
                    Logger.log(purchase, "consume failed reason:${billingResult.debugMessage}")
                    retryHandler.retry {
                        // Each retry builds a new listener, so a failed attempt again releases the
                        // token and retries; this code sets no limit on attempts.
                        consumePurchase(purchase.token, getConsumeListener(purchase))
                    }
                }
            }
        }
    }

    private fun isAlreadyConsuming(purchaseToken: String, productId: String, orderId: String): Boolean {
        return if (tokensToBeConsumed.contains(purchaseToken)) {
            Logger.log(this, "Token was already scheduled to be consumed - skipping...")
            billingAnalytics.onConsumeFailed(productId, "Already scheduled to be consumed")
            billingListener.onConsumeFinished(
                ConsumeInfo(
                    productId = productId,
                    orderId = orderId,
                ),
                false,
            )
            true
        } else {
            false
        }
    }

    internal fun consumePurchase(purchaseToken: String, onConsumeListener: ConsumeResponseListener) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        billingClient.consumeAsync(consumeParams, onConsumeListener)
    }
}
