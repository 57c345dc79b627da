/*
 * Contract for the store's product catalog. It queries product details by item type, keeps the
 * returned details, lists them as ProductInfo and fills purchase flow parameters from them.
 */
package com.beltatia.platform.services.purchases.google.products

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.beltatia.platform.services.purchases.ProductInfo

typealias ProductId = String

/** BillingClient.ProductType.INAPP or SUBS. */
typealias InAppItemType = String

/** Queries and keeps the store's products, with the Play API the device supports. */
interface ProductsManager {
    val isEmpty: Boolean

    /**
     * Puts the kept details of productId into the purchase flow builder.
     */
    fun setDetails(purchaseParams: BillingFlowParams.Builder, productId: ProductId)

    /**
     * Adds the token of the purchase being replaced to the flow builder.
     */
    fun setUpdateParams(purchaseParams: BillingFlowParams.Builder, oldPurchaseToken: String)

    fun getProductInfoList(): List<ProductInfo>

    fun getProductInfo(productId: ProductId): ProductInfo?

    fun queryProductDetails(
        billingClient: BillingClient,
        itemType: InAppItemType,
        productIdList: List<ProductId>,
        listener: (BillingResult, List<Any>) -> Unit
    )

    /**
     * Takes detail objects as List<Any>, the same type the query listener delivers.
     */
    fun addProducts(newProducts: List<Any>)
}
