package com.beltatia.platform.services.purchases

import android.app.Activity

import com.beltatia.platform.services.purchases.internal.ConsumeOperation

/**
 * Store-independent billing API. BillingManagerFactory returns it backed by Google, Amazon or
 * Xiaomi, so callers never depend on a concrete store class.
 */
interface IBilling {

    /**
     * Returns true if billing support for in-app purchases and subscriptions is available, false otherwise
     */
    fun checkIfBillingIsAvailable(): Boolean

    /**
     * Returns the user's purchase information of a given product (one time product)
     *
     * @param productId product's identifier
     * @return purchase information of the product or null if it has not been bought
     */
    fun getPurchase(productId: String): PurchaseInfo?

    /**
     * Returns all the user's purchase information
     *
     * @return list of all the user's purchases
     */
    fun getPurchases(): List<PurchaseInfo>

    /**
     * Returns product details for a given product identifier (could be a non-consumable or consumable product)
     *
     * @param productId product's identifier
     * @return ProductInfo class with the details of the product
     */
    fun getProduct(productId: String): ProductInfo?

    /**
     * Returns products details for all the products that were passed when initializing the billing manager
     *
     * @return list of products
     */
    fun getProductsList(): List<ProductInfo>

    /**
     * Consumes a product if it has already been bought.
     *
     * @param consumeOperation Information about the operation being performed.
     */
    fun consumeProduct(consumeOperation: ConsumeOperation)

    /**
     * Request purchase over specific product (one time products).
     *
     * @param productId Product sku
     * @param activity   Activity that triggered the IAP.
     */
    fun requestPurchase(productId: String, activity: Activity)

    /**
     * Request purchase over specific product (consumables or non-consumable products).
     *
     * @param productId           Product sku
     * @param activity            Activity that triggered the IAP
     * @param gameLocation        Un-hashed discreet location where the purchase is triggered
     * @param customTrackingParams Custom tracking information for the purchase
     */
    fun requestPurchase(
        productId: String,
        activity: Activity,
        gameLocation: String?,
        customTrackingParams: Map<String, String>?
    )

    /**
     * Subscribe to a specific subscription (subscription products)
     */
    fun requestSubscription(productId: String, activity: Activity)

    /**
     * Subscribe to a specific subscription (subscription products)
     */
    fun requestSubscription(
        productId: String,
        activity: Activity,
        gameLocation: String?,
        customTrackingParams: Map<String, String>?,
        idsToReplace: Array<String>?
    )

    /**
     * Update local list of user's purchases
     */
    fun updatePurchasesList()

    /**
     * Completes requests to Play Stores for updating product's information
     */
    fun updateProductsList()

    /**
     * Performs a reset of subscription expiration times
     */
    fun resetSubscriptionExpirations()

    /**
     * Notifies the billing library that application is being destroyed.
     */
    fun onDestroy()
}
