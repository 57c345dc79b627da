/*
 * Adapts Amazon's in-app purchasing SDK to the IBilling contract. Each request becomes a
 * PurchasingService call, and its answer arrives later on the inner listener. A single
 * operationInProgress flag serialises the work: every request that reaches the SDK sets it, the
 * matching callback clears it, and any request made in between is refused at once. Product data
 * fills productsInfoList, purchase updates replace productsPurchased, and purchase results go to
 * billingListener and billingAnalytics. Per-SKU cancel flags are stored in SharedPreferences so
 * that a cancelled receipt reaches the listener once after the SKU was last seen as owned.
 */
package com.beltatia.platform.services.purchases.amazon

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.UserDataResponse
import com.beltatia.platform.services.purchases.BillingAnalytics
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.ConsumeInfo
import com.beltatia.platform.services.purchases.IBilling
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.ProductType
import com.beltatia.platform.services.purchases.PurchaseInfo
import com.beltatia.platform.services.purchases.internal.ConsumeOperation

/**
 * The constructor registers the listener straight away and reports billing as started with true,
 * without waiting for any SDK answer.
 */
class AmazonBilling(
    context: Context,
    private val productIds: List<String>,
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener

    ) : IBilling {

    /**
     * Rebuilt only by a SUCCESSFUL product-data response that carries data. It keeps the order of
     * productIds and skips SKUs the SDK did not return.
     */
    private val productsInfoList : ArrayList<ProductInfo> = ArrayList()
    /**
     * Filled when a purchase starts and emptied for that id only on success. After a failure the
     * entry stays until the next purchase of the same id overwrites it.
     */
    private val analyticsParamsByProductId = mutableMapOf<String, Map<String, String>>()

    /**
     * Shared by purchases, product updates and purchase updates, so only one of them can be
     * outstanding at a time.
     */
    private var operationInProgress = false
    /**
     * Holds one boolean per SKU under the key "<sku>Cancel".
     */
    private val sharedPreferences : SharedPreferences = context.getSharedPreferences("com.topfreegames.billing", Context.MODE_PRIVATE)
    private var productsPurchased: List<PurchaseInfo> = emptyList()
    /**
     * The purchase callback charges every response to this value, so it must describe the single
     * purchase in flight.
     */
    private var currentProductId : String = ""

    init {
        val purchasingListener: PurchasingListener = AmazonPurchasingListener()
        PurchasingService.registerListener(context, purchasingListener)
        billingListener.onBillingStarted(true)
    }

    override fun onDestroy() {

    }

    override fun requestPurchase(productId: String, activity: Activity) {
        // Uses no game location and an empty tracking map.
        return requestPurchase(productId, activity, null, emptyMap())
    }

    override fun requestPurchase(
        productId: String,
        activity: Activity,
        gameLocation: String?,
        customTrackingParams: Map<String, String>?
    ) {
        val isIdle = !operationInProgress

        // While busy, the refusal is recorded in analytics first, and the else branch below then
        // reports FAILED to the listener.
        if (!isIdle) {
            billingAnalytics.onPurchaseFailed_AlreadyProcessing(productId, gameLocation)
        }

        if (isIdle) {
            operationInProgress = true
            // Set before the SDK call so the later response is charged to this SKU.
            currentProductId = productId
            PurchasingService.purchase(productId)            

            // A null map is stored as empty.
            analyticsParamsByProductId[productId] = customTrackingParams ?: emptyMap()

            billingAnalytics.onPurchaseInitiated(productId, gameLocation, customTrackingParams)
        } else {
            val purchaseInfo = PurchaseInfo(productId)
            billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED)
        }
    }

    override fun requestSubscription(productId: String, activity: Activity) {
        // Subscriptions use the plain purchase path; the overload below ignores idsToReplace.
        return requestPurchase(productId, activity, null, emptyMap())
    }

    override fun requestSubscription(
        productId: String,
        activity: Activity,
        gameLocation: String?,
        customTrackingParams: Map<String, String>?,
        idsToReplace: Array<String>?
    ) {
        requestPurchase(productId, activity, gameLocation, customTrackingParams)
    }

    override fun updatePurchasesList() {
        if (operationInProgress) {
            billingListener.onPurchasesUpdateFinished(false)
        } else {
            operationInProgress = true
            // Passing true asks the SDK for the full receipt history rather than only the changes
            // since the last call.
            PurchasingService.getPurchaseUpdates(true)            
        }
    }

    override fun updateProductsList() {
        if (operationInProgress) {
            billingListener.onProductsUpdateFinished(false)
        } else {            
            operationInProgress = true
            // The SDK takes a set, so duplicate ids in productIds collapse into one request.
            PurchasingService.getProductData(HashSet(productIds))            
        }
    }

    override fun getProduct(productId: String): ProductInfo? {
        // Linear search that returns null until a product update has succeeded.
        return productsInfoList.find { productInfo -> productInfo.sku == productId }
    }

    override fun getProductsList(): List<ProductInfo> {
        // Returns the live list, which the next successful product update clears and refills.
        return productsInfoList
    }

    override fun getPurchases(): List<PurchaseInfo> {
        return productsPurchased
    }

    override fun getPurchase(productId: String): PurchaseInfo? {
        return null
    }

    override fun consumeProduct(consumeOperation: ConsumeOperation) {
        val orderId = "order_id_not_supported_amazon" //We don't use this parameter
        val consumeInfo = ConsumeInfo(consumeOperation.productId, orderId)

        // Makes no SDK call and reports success synchronously. Fulfillment is sent to Amazon from
        // the purchase-updates callback instead.
        billingListener.onConsumeFinished(consumeInfo, true)
    }

    override fun checkIfBillingIsAvailable(): Boolean {
        // Availability only means that no SDK request is outstanding.
        return !operationInProgress
    }

    override fun resetSubscriptionExpirations() {

    }

    private inner class AmazonPurchasingListener : PurchasingListener {
        override fun onProductDataResponse(productDataResponse: ProductDataResponse) {
            // The flag is cleared first, so new requests are accepted whatever the status turns
            // out to be.
            operationInProgress = false
            val status = productDataResponse.requestStatus
            val success = status == ProductDataResponse.RequestStatus.SUCCESSFUL
            when (status) {
                ProductDataResponse.RequestStatus.SUCCESSFUL -> {
                    billingAnalytics.onRestorePurchasesSucceeded()
                    val productsData = productDataResponse.productData
                    // With null data the previous list is kept. Otherwise it is rebuilt: for
                    // productIds [a, b, c] with data for a and c, the list becomes [a, c].
                    if (productsData != null) {
                        productsInfoList.clear()
                        for (sku in productIds) {
                            if (productsData.containsKey(sku)) {
                                val product = productsData[sku]
                                if (product != null) {
                                    // Only sku, price and title come from the SDK; the other
                                    // fields get fixed values and every entry is typed IN_APP.
                                    productsInfoList.add(ProductInfo(sku, product.price, 0, product.title, "", ProductType.IN_APP))
                                }
                            }
                        }                        
                    }
                }
                else -> billingAnalytics.onRestorePurchasesFailed(status.ordinal, status.name)
            }
            // Reports success whenever the status was SUCCESSFUL, even if the data was null and
            // the list was left unchanged.
            billingListener.onProductsUpdateFinished(success)
        }

        override fun onPurchaseResponse(purchaseResponse: PurchaseResponse?) {
            val purchaseInfo = PurchaseInfo(currentProductId)            

            operationInProgress = false
            // A null response has no status, so it falls into the else branch.
            when (purchaseResponse?.requestStatus) {
                PurchaseResponse.RequestStatus.SUCCESSFUL -> {
                    val receipt = purchaseResponse!!.receipt
                    val orderId = receipt.receiptId

                    // The receipt gives the purchase time in milliseconds; no currency is read, so
                    // "?" is sent.
                    val purchaseTimestampMs = receipt.purchaseDate.time
                    val transactionCurrencyCode = "?"

                    billingAnalytics.onPurchaseSucceeded(currentProductId, orderId, purchaseTimestampMs, transactionCurrencyCode)

                    // Removing the entry hands the stored params to analytics once and stops them
                    // leaking into a later purchase.
                    val customTrackingParams = analyticsParamsByProductId.remove(currentProductId)
                    billingAnalytics.onPurchaseFlowCompleted(currentProductId, orderId, customTrackingParams)

                    billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SUCCESS)
                    //If the purchase was performed successfully, consider the cancel is not needed and cache it
                    cancel(currentProductId, false)
                   
                }
                PurchaseResponse.RequestStatus.FAILED -> {
                    billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED)
                    // Each status passes its own numeric code and label to analytics: 0 for
                    // unknown, 1 already purchased, 2 failed, 3 not supported, 4 invalid SKU.
                    billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 2, "Failed")
                }
                PurchaseResponse.RequestStatus.INVALID_SKU -> {
                    billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SKU_INVALID)
                    billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 4, "Invalid SKU")
                }
                PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> {
                    billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.PRODUCT_ALREADY_OWNED)
                    billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 1, "Already purchased")
                }
                PurchaseResponse.RequestStatus.NOT_SUPPORTED -> {
                    billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED)
                    billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 3, "Not supported")
                }
                else -> {
                    billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED)
                    billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 0, "?")
                }
            }

        }

        override fun onUserDataResponse(userDataResponse: UserDataResponse) {

        }

        override fun onPurchaseUpdatesResponse(purchaseUpdatesResponse: PurchaseUpdatesResponse) {
            // Clears the flag before reading the status, as the other callbacks do.
            operationInProgress = false
            // Process receipts
            when (purchaseUpdatesResponse.requestStatus) {
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL -> {
                    // Replaces the whole list, and cancelled receipts are left out of it.
                    productsPurchased = purchaseUpdatesResponse.receipts
                        .mapNotNull { receipt ->
                            val sku = receipt.sku

                            // Example: a SKU bought earlier has false stored. Its first cancelled
                            // receipt fires onCancelProduct and stores true, so later updates skip
                            // it.
                            if (receipt.isCanceled) {
                                if (!isCancelCached(sku)) {
                                    billingListener.onCancelProduct(sku)
                                    cancel(sku, true)
                                }
                                null
                            } else {
                                cancel(sku, false)
                                // Every non-cancelled receipt is reported as FULFILLED on each
                                // successful update, and its flag is reset to false.
                                PurchasingService.notifyFulfillment(
                                    receipt.receiptId,
                                    FulfillmentResult.FULFILLED
                                )
                                PurchaseInfo(sku, receipt.receiptId)
                            }
                        }
                    billingListener.onPurchasesUpdateFinished(true)                        
                }
                else -> {
                    billingListener.onPurchasesUpdateFinished(false)
                }
            }
        }

        private fun isCancelCached(sku: String): Boolean {
            // A SKU with no stored flag reads as true. A cancelled receipt is therefore reported
            // only after a success or a non-cancelled receipt has stored false.
            return sharedPreferences.getBoolean("${sku}Cancel", true)
        }

        private fun cancel(sku: String, cancel: Boolean) {
            sharedPreferences.edit().putBoolean("${sku}Cancel", cancel).apply()
        }
    }

}
