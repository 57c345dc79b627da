/*
 * Receives purchase-flow results from the billing client and turns each response code into
 * analytics events and a BillingListener result. The mutable fields currentProduct, currencyCode
 * and analyticsParams must describe the product being bought when the callback arrives. They
 * decide the item type of every returned purchase, which product failures are reported against,
 * and which params are forwarded. On OK, purchases are mapped through PurchaseMapper and passed to
 * UpdatePurchaseHandler. Every other code ends with onPurchaseFinished and never calls the
 * handler.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingAnalytics
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseInfo

internal class PurchaseUpdatedListener(
        private val billingAnalytics: BillingAnalytics,
        private val billingListener: BillingListener,
        private val purchaseHandler: UpdatePurchaseHandler
) : PurchasesUpdatedListener {
    /**
     * This placeholder is the product reported in failures if no real product has been set.
     */
    var currentProduct = PurchaseInfo("unknown")
    var currencyCode = ""
    var analyticsParams: Map<String, Map<String, String>> = emptyMap()

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // purchases may be null even on OK, which orEmpty turns into an empty list.
        val responseCode = billingResult.responseCode
        Logger.log(
                this@PurchaseUpdatedListener,
                "onPurchasesUpdated resultCode: ${BillingResponse.getByCode(responseCode).label}"
        )
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // The item type comes from currentProduct, not from each purchase. If it is a
                // subscription, every purchase in this callback is mapped as SUBS. Purchases that
                // fail to map become null and are dropped by mapNotNull.
                val purchaseList = purchases.orEmpty().mapNotNull { purchase ->
                    val type =
                            if (currentProduct.isSubscription) BillingClient.ProductType.SUBS
                            else BillingClient.ProductType.INAPP

                    val compatPurchase = PurchaseMapper.mapToDomain(
                            purchase = purchase,
                            currencyCode = currencyCode,
                            itemType = type
                    )

                    // Raw purchaseState values from the purchase JSON: 0 = purchased, 4 = pending
                    when (compatPurchase?.purchaseState) {
                        // Only the success analytics event fires here, and BillingListener gets no
                        // onPurchaseFinished call in this branch.
                        0 -> {
                            billingAnalytics.onPurchaseSucceeded(
                                    productId = compatPurchase.productId,
                                    transactionId = compatPurchase.orderId,
                                    transactionTimestamp = compatPurchase.purchaseTime,
                                    transactionState = "purchased"
                            )
                        }
                        4 -> {
                            // This builds a new PurchaseInfo from the mapped productId instead of
                            // using currentProduct, so the pending result names the purchased
                            // product.
                            billingListener.onPurchaseFinished(
                                    purchaseInfo = PurchaseInfo(compatPurchase.productId),
                                    result = BillingListener.PurchaseResult.PURCHASE_PENDING
                            )
                        }
                    }

                    compatPurchase
                }
                // Every parsed purchase is forwarded, including pending ones and states other than
                // 0 or 4, which raise no event. These come from a purchase flow, so they are a purchase
                // update: acknowledged and reported to the listener.
                purchaseHandler.handlePurchasesUpdate(
                        resultCode = responseCode,
                        purchases = purchaseList,
                        isPurchaseUpdate = true,
                        analyticsParams = analyticsParams
                )
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Logger.log(
                        this@PurchaseUpdatedListener,
                        "onPurchasesUpdated() - user cancelled the purchase flow - skipping"
                )

                // Analytics and the listener both report currentProduct, because a cancelled flow
                // returns no purchases to read a product from.
                billingAnalytics.onPurchaseFailed_UserCanceled(
                        productId = currentProduct.sku
                )

                billingListener.onPurchaseFinished(
                        purchaseInfo = currentProduct,
                        result = BillingListener.PurchaseResult.USER_CANCELED
                )
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // The owned purchases are not passed to the handler from this branch, and only the
                // PRODUCT_ALREADY_OWNED result is reported.
                billingAnalytics.onPurchaseFailedItemOwned(
                        productId = currentProduct.sku
                )

                billingListener.onPurchaseFinished(
                        purchaseInfo = currentProduct,
                        result = BillingListener.PurchaseResult.PRODUCT_ALREADY_OWNED
                )
            }
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                Logger.log(
                        this@PurchaseUpdatedListener,
                        "Item unavailable, please make sure the app is at least in the alpha " +
                                "track and the version code is equal or bigger than the published app. " +
                                "ResultCode: $responseCode"
                )

                // An unavailable item is reported to the listener as SKU_INVALID.
                billingAnalytics.onPurchaseFailedItemUnavailable(
                        productId = currentProduct.sku
                )

                billingListener.onPurchaseFinished(
                        purchaseInfo = currentProduct,
                        result = BillingListener.PurchaseResult.SKU_INVALID
                )
            }
            else -> {
                // Every response code not handled above ends here, and the billing debug message
                // is sent with the raw code to analytics.
                billingAnalytics.onPurchaseFailed_GeneralIssue(
                        productId = currentProduct.sku,
                        errorCode = responseCode,
                        errorMessage = billingResult.debugMessage
                )

                billingListener.onPurchaseFinished(
                        purchaseInfo = currentProduct,
                        result = BillingListener.PurchaseResult.FAILED
                )
            }
        }
    }
}
