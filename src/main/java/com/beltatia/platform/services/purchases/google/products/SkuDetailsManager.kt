/*
 * Does the same job as the ProductDetails-based manager, using the SkuDetails API instead. Query
 * results go straight to the listener, addProducts builds a map keyed by sku, and the cached
 * entries fill the purchase and subscription-update params.
 */
package com.beltatia.platform.services.purchases.google.products

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.google.toProductInfo

class SkuDetailsManager : ProductsManager {

    private var products = mapOf<String, SkuDetails>()

    override val isEmpty: Boolean
        get() = products.isEmpty()

    override fun setDetails(
        purchaseParams: BillingFlowParams.Builder,
        productId: ProductId
    ) {
        // An unknown sku leaves the builder untouched.
        products[productId]?.let {
            purchaseParams.setSkuDetails(it)
        }
    }

    override fun setUpdateParams(
        purchaseParams: BillingFlowParams.Builder,
        oldPurchaseToken: String
    ) {
        // Uses the sku setters of SubscriptionUpdateParams with the same immediate time-proration
        // mode as the product-details path.
        val updateParams = BillingFlowParams.SubscriptionUpdateParams
            .newBuilder()
            .setOldSkuPurchaseToken(oldPurchaseToken)
            .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
            .build()
        purchaseParams.setSubscriptionUpdateParams(updateParams)
    }

    override fun getProductInfoList(): List<ProductInfo> = products.mapValues { it.value.toProductInfo() }.values.toList()

    override fun getProductInfo(productId: ProductId): ProductInfo? =
        products[productId]?.toProductInfo()

    override fun queryProductDetails(
        billingClient: BillingClient,
        itemType: InAppItemType,
        productIdList: List<ProductId>,
        listener: (BillingResult, List<Any>) -> Unit
    ) {
        val params = SkuDetailsParams.newBuilder().setSkusList(productIdList).setType(itemType)
        // A null result list becomes an empty one, so the listener always receives a list.
        billingClient.querySkuDetailsAsync(params.build()){ billingResult, skuDetailsList ->
            listener.invoke(billingResult, skuDetailsList ?: listOf())
        }
    }

    override fun addProducts(newProducts: List<Any>) {
        // Each element must be a SkuDetails, or the cast throws. The old map is replaced, and when
        // a sku appears twice the last entry is kept.
        products = newProducts.map { it as SkuDetails }.associateBy { it.sku }
    }
}
