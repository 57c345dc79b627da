/*
 * Loads every in-app purchase, and subscription purchases where the device supports them, then
 * reports them together to a listener. It retries through RetryHandler when a query fails. run
 * resets the retry wait and calls queryPurchases, which blocks the calling thread under this
 * object's lock. Inside it, requestByType turns each asynchronous queryPurchasesAsync callback
 * into a suspended result. On success it resets the wait time, clears purchasedProductsManager and
 * passes the combined list with OK. A non-OK response raises PurchaseQueryFailedException, which
 * is logged, sent to analytics and retried.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryPurchasesParams
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingAnalytics
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine

internal class PurchaseQuery(
        private val billingClient: BillingClient,
        private val billingAnalytics: BillingAnalytics,
        private val listener: OnQueryPurchasesListener,
        private val currencyCode: String,
        private val retryHandler: RetryHandler,
        private val purchasedProductsManager: PurchasedProductsManager,
        private val analyticsParams: Map<String, Map<String, String>>
) : Runnable {

    override fun run() {
        retryHandler.resetWaitTime()
        queryPurchases()
    }

    /**
     * The lock plus runBlocking let only one query run at a time on this instance, and the thread
     * waits for both callbacks. The in-app query runs first, so an in-app failure throws before
     * subscriptions are asked for.
     */
    fun queryPurchases() {
        synchronized(this) {
            try {
                runBlocking {
                    val inAppPurchases = requestByType(BillingClient.ProductType.INAPP)
                    val subsPurchases = if (areSubscriptionsSupported()) {
                        requestByType(BillingClient.ProductType.SUBS)
                    } else {
                        emptyList()
                    }
                    // Runs only after both queries succeed, so stored purchases are cleared just
                    // before the fresh list reaches the listener.
                    cleanUp()
                    Logger.warn(this, "Query inventory was successful.")
                    listener.onPurchasesUpdate(
                            BillingClient.BillingResponseCode.OK,
                            inAppPurchases + subsPurchases,
                            analyticsParams
                    )
                }
            } catch (e: PurchaseQueryFailedException) {
                Logger.warn(this@PurchaseQuery, e.message)
                billingAnalytics.onRestorePurchasesFailed(e.responseCode, e.message)
                // The retry calls queryPurchases, not run, so it does not reset the wait time
                // itself and RetryHandler's wait can grow between attempts.
                retryHandler.retry(this@PurchaseQuery::queryPurchases)
            }
        }
    }

    private suspend fun requestByType(type: String): List<PurchaseCompat> {
        // Suspends until the billing callback resumes the continuation, either with a list or with
        // an exception.
        return suspendCancellableCoroutine { continuation ->
            val startTimeMillis = System.currentTimeMillis()
            val params = QueryPurchasesParams.newBuilder().setProductType(type).build()
            billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
                Logger.log(
                        this@PurchaseQuery,
                        "Querying $type elapsed time: ${(System.currentTimeMillis() - startTimeMillis)} ms"
                )
                Logger.log(
                        this@PurchaseQuery,
                        "Querying $type result code: ${(BillingResponse.getByCode(billingResult.responseCode).label)} res: ${purchases.size}"
                )

                val resultCode = billingResult.responseCode
                try {
                    if (resultCode == BillingClient.BillingResponseCode.OK) {
                        val results = mutableListOf<PurchaseCompat>()
                        purchases.forEach {
                            // Purchases whose JSON cannot be parsed map to null and are left out.
                            // The queried product type becomes each purchase's item type.
                            PurchaseMapper.mapToDomain(it, currencyCode, type)?.run {
                                        results.add(this)
                                    }
                        }

                        // The isActive check stops a resume after the coroutine was cancelled or
                        // already resumed.
                        if (continuation.isActive)
                                continuation.resume(results)
                    } else {
                        if (continuation.isActive) {
                            continuation.resumeWithException(
                                    PurchaseQueryFailedException(type, resultCode)
                            )
                        }
                    }
                } catch (e: IllegalStateException) {
                    // An IllegalStateException thrown while resuming is logged, and another
                    // queryPurchases is scheduled through the retry handler.
                    Logger.warn(this@PurchaseQuery, e.message)
                    retryHandler.retry(this@PurchaseQuery::queryPurchases)
                }
            }
        }
    }

    private fun cleanUp() {
        retryHandler.resetWaitTime()
        purchasedProductsManager.clearPurchases()
    }

    /**
     * Keeps the raw responseCode for analytics and puts its label in the message. For example, a
     * SUBS failure reads "Failed to query subs code:" followed by the label.
     */
    private inner class PurchaseQueryFailedException(
            queryType: String,
            val responseCode: Int
    ) : Exception("Failed to query $queryType code:${BillingResponse.getByCode(responseCode).label}")

    /**
     * The feature check returns its result at once. Any code other than OK counts as unsupported,
     * so the subscription list becomes empty.
     */
    private fun areSubscriptionsSupported(): Boolean {
        val resultCode =
                billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                        .responseCode

        Logger.log(
                this@PurchaseQuery,
                "areSubscriptionsSupported resultCode: ${BillingResponse.getByCode(resultCode).label}"
        )

        return resultCode == BillingClient.BillingResponseCode.OK
    }
}
