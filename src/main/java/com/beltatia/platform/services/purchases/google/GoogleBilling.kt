/*
 * Wraps a Play Billing client behind the IBilling interface, covering connection setup, product
 * loading, purchases, subscriptions, restores and consumption. Creating the object starts the
 * connection at once, and a successful setup runs on the single-thread executor: it reports
 * availability, loads product details and queries existing purchases. Purchase and subscription
 * requests wait until products are loaded. They record tracking params and the current product on
 * the shared PurchaseUpdatedListener before launching the billing flow. RetryHandler drives
 * reconnects and product-query retries, and queries use the currency code taken from the first
 * loaded product.
 */
package com.beltatia.platform.services.purchases.google

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingAnalytics
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.CustomPlayerIdProvider
import com.beltatia.platform.services.purchases.IBilling
import com.beltatia.platform.services.purchases.PayloadBuilder
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.PurchaseInfo
import com.beltatia.platform.services.purchases.google.products.ProductsManager
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.internal.ConsumeOperation

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The constructor is internal and its init block connects immediately, so every collaborator must
 * be usable as soon as the object exists.
 */
class GoogleBilling internal constructor(
    private val billingClient: BillingClient,
    private val productIds: List<String>,
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val purchaseUpdated: PurchaseUpdatedListener,
    private val purchaseHandler: UpdatePurchaseHandler,
    private val validator: ReceiptVerifier,
    private val purchaseConsumer: PurchaseConsumer,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val retryHandler: RetryHandler,
    private val debug: Boolean,
    private val productsManager: ProductsManager,
    context: Context
) : IBilling {

    /**
     * One worker thread, so setup, product queries, purchase queries and consume runnables that
     * are queued here run one at a time in submission order.
     */
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Keyed by product id; a later request for the same product overwrites its entry. The same map
     * object is assigned to purchaseUpdated and passed to every PurchaseQuery.
     */
    private val analyticsParamsByProductId: MutableMap<String, Map<String, String>> = LinkedHashMap()
    /**
     * Set only after a product list load succeeds; queryPurchases reads it when the query is
     * created, so a query built before products load gets this initial value.
     */
    private var currencyCode = ""

    /**
     * Lazy, so one Runnable is built on first use and reused by every reconnect. Purchases found
     * at setup reach the handler with the flag false.
     */
    private val setupListener: Runnable by lazy {
        Runnable {
            billingListener.onBillingStarted(checkIfBillingIsAvailable())
            if (checkIfBillingIsAvailable()) {
                startProductsListUpdate()
                queryPurchases(object : OnQueryPurchasesListener {
                    override fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>, analyticsParams: Map<String, Map<String, String>>) {
                        purchaseHandler.handlePurchasesUpdate(resultCode, purchases, false, analyticsParams)
                    }
                })
            }
        }
    }

    /**
     * Same as the setup listener except the handler flag is true; only updatePurchasesList uses
     * it.
     */
    private val defaultQueryListener: OnQueryPurchasesListener by lazy {
        object : OnQueryPurchasesListener {
            override fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>, analyticsParams: Map<String, Map<String, String>>) {
                purchaseHandler.handlePurchasesUpdate(resultCode, purchases, true, analyticsParams)
            }
        }
    }

    /**
     * The cache is initialized before connecting, because a successful connection queues
     * setupListener, which queries purchases.
     */
    init {
        SubscriptionCache.Init(context, debug)
        startServiceConnection(setupListener)
    }

    private fun setCurrencyCode(currencyCode: String) {
        this.currencyCode = currencyCode
        purchaseUpdated.currencyCode = currencyCode
    }

    /**
     * On OK the backoff is reset and the success runnable is queued on the executor. On any other
     * code the failure is reported and the same runnable is retried. A later disconnect also
     * retries with that runnable, so its work repeats after every reconnect.
     */
    private fun startServiceConnection(executeOnSuccess: Runnable) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val resultCode = billingResult.responseCode
                Logger.log(this@GoogleBilling, "onBillingSetupFinished resultCode: ${BillingResponse.getByCode(resultCode).label}")
                if (resultCode == BillingClient.BillingResponseCode.OK) {
                    retryHandler.resetWaitTime()
                    executor.execute(executeOnSuccess)
                } else {
                    billingAnalytics.onInitializationFailed("${billingResult.responseCode} ${BillingResponse.getByCode(billingResult.responseCode).label}", billingResult.debugMessage)
                    retryHandler.retry {
                        startServiceConnection(executeOnSuccess)
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                retryHandler.retry {
                    startServiceConnection(executeOnSuccess)
                }
            }
        })
    }

    /**
     * Stops the verifier and destroys the subscription cache, synchronized on this instance.
     */
    @Synchronized
    override fun onDestroy() {
        validator.stopVerifier()
        SubscriptionCache.destroy()
    }

    override fun checkIfBillingIsAvailable(): Boolean {
        return billingClient.isReady
    }

    /**
     * Overload with no game location and an empty tracking map.
     */
    override fun requestPurchase(productId: String, activity: Activity) =    requestPurchase(productId, activity, null, emptyMap())


    /**
     * Runs only once products are loaded. ProductNotAvailableException just ends the request,
     * because setupPurchase has already reported the failure.
     */
    override fun requestPurchase(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?) {
        executeWhenProductsLoaded(Runnable {
            Logger.log(this, "Requesting purchase; productId=$productId")
            try {
                setupPurchase(productId, gameLocation, customTrackingParams, false)
            } catch (e: ProductNotAvailableException) {
                return@Runnable
            }
            val purchaseParams = BillingFlowParams.newBuilder()
            productsManager.setDetails(purchaseParams, productId)
            launchBillingFlow(productId, activity, purchaseParams)
        })
    }

    override fun requestSubscription(productId: String, activity: Activity) =
        requestSubscription(productId, activity, null, emptyMap(), null)


    /**
     * Only the first id in idsToReplace is considered. For example, with ["monthly","yearly"] only
     * "monthly" is looked up. A null or empty array gives "", and update params are added only
     * when an owned purchase with a non-empty token is found.
     */
    override fun requestSubscription(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?, idsToReplace: Array<String>?) {
        executeWhenProductsLoaded(Runnable {
            Logger.log(this, "Requesting subscription; productId=$productId")
            try {
                setupPurchase(productId, gameLocation, customTrackingParams, true)
            } catch (e: ProductNotAvailableException) {
                return@Runnable
            }
            val purchaseParams = BillingFlowParams.newBuilder()
            productsManager.setDetails(purchaseParams, productId)
            // Replace the first listed subscription when the user already owns it
            val idToReplace = idsToReplace?.getOrNull(0).orEmpty()
            val purchase = getPurchase(idToReplace)
            val oldToken = purchase?.token
            if (!oldToken.isNullOrEmpty()) {
                productsManager.setUpdateParams(purchaseParams, oldToken)
            }
            launchBillingFlow(productId, activity, purchaseParams)
        })
    }

    /**
     * The initiation event is always logged first, even when the product turns out to be unknown.
     * When the product is unknown, the backoff is reset, failure is reported and the exception is
     * thrown before any shared state changes.
     */
    private fun setupPurchase(productId: String, gameLocation: String?, customTrackingParams: Map<String, String>?, isSubs: Boolean) {
        billingAnalytics.onPurchaseInitiated(productId, gameLocation, customTrackingParams)
        if (!isProductAvailable(productId)) {
            retryHandler.resetWaitTime()
            sendProductNotFoundEvent(productId, gameLocation)
            throw ProductNotAvailableException()
        }

        // A null tracking map is stored as an empty map. Each purchase request reassigns the whole
        // map to purchaseUpdated, along with a PurchaseInfo whose other fields are placeholders.
        analyticsParamsByProductId[productId] = customTrackingParams ?: emptyMap<String, String>()
        purchaseUpdated.analyticsParams = analyticsParamsByProductId
        purchaseUpdated.currentProduct = PurchaseInfo(productId, "", "", isSubs, 0, false)
    }

    private fun isProductAvailable(productId: String): Boolean {
        val product = getProduct(productId)
        return product != null
    }

    /**
     * The listener gets a PurchaseInfo holding only the product id, with result FAILED.
     */
    private fun sendProductNotFoundEvent(productId: String, gameLocation: String?) {
        billingAnalytics.onPurchaseFailed_ProductNotFound(productId, gameLocation)
        billingListener.onPurchaseFinished(PurchaseInfo(productId), BillingListener.PurchaseResult.FAILED)
    }

    /**
     * Only the result returned by launchBillingFlow is checked here. A non-OK code reports a
     * general issue and FAILED, while OK means the flow was launched and the outcome is not
     * handled in this method.
     */
    private fun launchBillingFlow(productId: String, activity: Activity, purchaseParams: BillingFlowParams.Builder) {
        Logger.log(this, "Google billing launching purchase")
        val billingResult = billingClient.launchBillingFlow(activity, purchaseParams.build())
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            billingAnalytics.onPurchaseFailed_GeneralIssue(productId, billingResult.responseCode, billingResult.debugMessage)
            billingListener.onPurchaseFinished(PurchaseInfo(productId), BillingListener.PurchaseResult.FAILED)
        }
    }

    /**
     * For every purchase the query returns, the handler is updated, consumption is started and a
     * consume request is logged. An empty purchase list does nothing.
     */
    fun consumeAllPurchases() {
        queryPurchases(object : OnQueryPurchasesListener {
            override fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>, analyticsParams: Map<String, Map<String, String>>) {
                for (purchaseCompat in purchases) {
                    purchaseHandler.handlePurchasesUpdate(resultCode, purchases, false, analyticsParams)
                    startConsumeFlow(purchaseCompat.productId)
                    billingAnalytics.onConsumeRequested(purchaseCompat.productId)
                }
            }
        })
    }


    /**
     * The consume starts only after a fresh purchase query has been passed to the handler, so
     * getConsumeRunnable is asked after that update.
     */
    override fun consumeProduct(consumeOperation: ConsumeOperation) {
        val productId = consumeOperation.productId
        billingAnalytics.onConsumeRequested(productId)
        Logger.log(this, "Consuming product; productId=%s", productId)
        queryPurchases(object : OnQueryPurchasesListener {
            override fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>, analyticsParams: Map<String, Map<String, String>>) {
                purchaseHandler.handlePurchasesUpdate(resultCode, purchases, false, analyticsParams)
                startConsumeFlow(productId)
            }
        })
    }

    /**
     * When the consumer returns null for the product, nothing is queued and no further event is
     * sent.
     */
    private fun startConsumeFlow(productId: String) {
        val consumeRunnable = purchaseConsumer.getConsumeRunnable(productId)
        if (consumeRunnable != null) {
            executeWhenInitialized(consumeRunnable)
        }
    }

    /**
     * In debug builds any failure is rethrown wrapped in a RuntimeException; otherwise it is
     * logged as a warning and swallowed.
     */
    override fun resetSubscriptionExpirations() {
        try {
            validator.removeAllSubscriptions()
            SubscriptionCache.getInstance().resetSubscriptionExpirations()
        } catch (e: Exception) {
            if (debug) {
                throw RuntimeException(e)
            } else {
                Logger.warn(this, e)
                return
            }
        }
    }

    /**
     * The backoff is reset so a manual refresh does not wait out an earlier retry delay.
     */
    override fun updateProductsList() {
        Logger.log(this, "Updating product list")
        retryHandler.resetWaitTime()
        startProductsListUpdate()
    }

    /**
     * onComplete runs only after both queries succeed. With no product ids nothing is queried, and
     * neither the listener nor onComplete is called.
     */
    private fun startProductsListUpdate(onComplete: () -> Unit = {}) {
        executeWhenInitialized(Runnable {
            if (productIds.isEmpty()) return@Runnable

            // Subscriptions are queried first, and in-app products are queried only if that query
            // returns OK. A failure in either query goes to the shared error handler.
            productsManager.queryProductDetails(billingClient, BillingClient.ProductType.SUBS, productIds) { billingResult, subsDetails ->
                val subsResultCode = billingResult.responseCode
                Logger.log(this, "onSkuDetailsResponse(SUBS) resultCode: ${BillingResponse.getByCode(subsResultCode).label}")
                if (subsResultCode != BillingClient.BillingResponseCode.OK) {
                    handleProductsListUpdateError(billingResult)
                    return@queryProductDetails
                }

                productsManager.queryProductDetails(billingClient, BillingClient.ProductType.INAPP, productIds) { billingResult, iapDetails ->
                    Logger.log(this, "onSkuDetailsResponse(INAPP) response code: ${BillingResponse.getByCode(billingResult.responseCode).label}")
                    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        handleProductsListUpdateError(billingResult)
                        return@queryProductDetails
                    }

                    retryHandler.resetWaitTime()
                    // In-app details come first in the combined list. For example, 3 in-app plus 2
                    // subscription details add 5 products.
                    val totalDetails = iapDetails + subsDetails
                    Logger.log(this, "Adding products, totalling ${totalDetails.size} products")
                    productsManager.addProducts(totalDetails)

                    // The currency comes from the first product in the manager's list. An empty
                    // list leaves the currency unchanged.
                    val firstProduct = getProductsList().firstOrNull()
                    firstProduct?.let {
                        setCurrency(it.currencyCode)
                    }

                    billingListener.onProductsUpdateFinished(true)
                    onComplete()
                }
            }
        })
    }

    /**
     * The first lambda retries the whole two-step query. The second reports the failure to
     * analytics and tells the listener false; RetryHandler decides when that second lambda runs.
     */
    private fun handleProductsListUpdateError(billingResult: BillingResult) {
        retryHandler.retry({ startProductsListUpdate() },
            {
                billingAnalytics.onProductQueryFailed("${billingResult.responseCode} ${BillingResponse.getByCode(billingResult.responseCode).label}", billingResult.debugMessage)
                billingListener.onProductsUpdateFinished(false)
            }
        )
    }

    /**
     * Analytics keeps the first currency it receives, while the local code and purchaseUpdated
     * take the newest one on every load.
     */
    private fun setCurrency(currencyCode: String) {
        if (!billingAnalytics.isCurrencySet()) {
            billingAnalytics.setCurrency(currencyCode)
        }
        setCurrencyCode(currencyCode = currencyCode)
    }

    override fun getProductsList(): List<ProductInfo> {
        return productsManager.getProductInfoList()
    }

    override fun getProduct(productId: String): ProductInfo? {
        Logger.log(this, "Retrieving product; productId=$productId")
        return productsManager.getProductInfo(productId)
    }

    /**
     * Clears the validator's purchases and the subscription expirations before querying, so the
     * restore rebuilds them from the query result.
     */
    override fun updatePurchasesList() {
        executeWhenInitialized(Runnable {
            Logger.log(this, "Updating purchases")
            validator.removeAllPurchases()
            resetSubscriptionExpirations()
            billingAnalytics.onRestorePurchasesRequested()
            queryPurchases(defaultQueryListener)
        })
    }

    override fun getPurchases(): List<PurchaseInfo> {
        return purchasedProductsManager.purchasedProducts
    }

    override fun getPurchase(productId: String): PurchaseInfo? {
        return purchasedProductsManager.getPurchase(productId)
    }

    /**
     * When the client is ready the runnable is queued directly. Otherwise it reconnects with a
     * runnable that runs the full setup first and then queues the original. That runnable itself
     * runs on the executor, so the original is queued behind setup.
     */
    private fun executeWhenInitialized(runnable: Runnable) {
        if (checkIfBillingIsAvailable()) {
            executor.execute(runnable)
        } else {
            retryHandler.resetWaitTime()
            startServiceConnection(Runnable {
                setupListener.run()
                executor.execute(runnable)
            })
        }
    }

    /**
     * When products are present, the runnable runs on the caller's thread. Otherwise it runs from
     * inside the product query callback, and only if the load succeeds.
     */
    private fun executeWhenProductsLoaded(runnable: Runnable) {
        if (productsManager.isEmpty) {
            startProductsListUpdate { runnable.run() }
        } else {
            runnable.run()
        }
    }

    /**
     * Each query gets its own RetryHandler on a new one-thread scheduled pool. It also takes the
     * current currency code as it is at this call.
     */
    private fun queryPurchases(listener: OnQueryPurchasesListener) {
        val queryRetryHandler = RetryHandler(Executors.newScheduledThreadPool(1))
        executeWhenInitialized(PurchaseQuery(billingClient, billingAnalytics, listener, currencyCode, queryRetryHandler, purchasedProductsManager, analyticsParamsByProductId))
    }

    /**
     * This and the two setters below pass their value straight to the validator.
     */
    fun setPayloadBuilder(builder: PayloadBuilder?) {
        validator.setPayloadBuilder(builder = builder)
    }

    fun setCustomPlayerIdProvider(provider: CustomPlayerIdProvider?) {
        validator.setCustomPlayerIdProvider(provider = provider)
    }

    fun setAdId(adId: String?) {
        validator.setAdId(adId = adId)
    }
}
