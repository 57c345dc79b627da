package com.beltatia.platform.services.purchases

/**
 * Callbacks for billing events; the purchase, consume and exception callbacks carry their own
 * results.
 */
interface BillingListener {
    /**
     * Called when the billing service has started.
     *
     * @param success indicates if the onBillingStarted was successful
     */
    fun onBillingStarted(success: Boolean)

    fun onPurchaseFinished(purchaseInfo: PurchaseInfo, result: PurchaseResult)
    fun onConsumeFinished(consumeInfo: ConsumeInfo, success: Boolean)
    fun onSubscriptionExpirationUpdated(purchaseInfo: PurchaseInfo)

    /**
     * Called when the list of ProductInfo was updated.
     *
     * @param success indicates if the query was successful.
     */
    fun onProductsUpdateFinished(success: Boolean)

    /**
     * Called when the list of Purchases was updated.
     *
     * @param success indicates if the query was successful.
     */
    fun onPurchasesUpdateFinished(success: Boolean)

    fun onException(e: Exception)

    /**
     * Called when the purchases of the product are canceled.
     *
     * @param productId
     */
    fun onCancelProduct(productId: String)

    /**
     * Called when the purchases of the product are refunded.
     *
     * @param productId
     */
    fun onRefundProduct(productId: String)

    /**
     * Outcome of a purchase request, delivered through onPurchaseFinished together with the
     * purchase details.
     */
    enum class PurchaseResult {
        SUCCESS, SKU_INVALID, FAILED, PRODUCT_ALREADY_OWNED, RECEIPT_INVALID, USER_CANCELED, PURCHASE_PENDING
    }
}
