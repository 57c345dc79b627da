/*
 * Caches Play Billing ProductDetails by product id and uses them to fill a BillingFlowParams
 * builder for purchases and subscription replacements. queryProductDetails passes the raw query
 * result to its listener without storing it. The caller then hands that list to addProducts, and
 * only after that do setDetails, getProductInfo and getProductInfoList see those products.
 */
package com.beltatia.platform.services.purchases.google.products

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.google.toProductInfo

class ProductDetailsManager : ProductsManager {

    /**
     * Replaced as a whole by addProducts rather than changed in place.
     */
    private var products = mapOf<String, ProductDetails>()

    override val isEmpty: Boolean
        get() = products.isEmpty()

    override fun setDetails(
        purchaseParams: BillingFlowParams.Builder,
        productId: ProductId
    ) {
        // An id that is not cached leaves the builder unchanged.
        products[productId]?.let {
            val params = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(it)
                .build()
            purchaseParams.setProductDetailsParamsList(listOf(params))
        }
    }

    override fun setUpdateParams(
        purchaseParams: BillingFlowParams.Builder,
        oldPurchaseToken: String
    ) {
        // The old token picks the subscription being replaced, and the proration mode is the same
        // for every replacement made here.
        val updateParams = BillingFlowParams.SubscriptionUpdateParams
            .newBuilder()
            .setOldPurchaseToken(oldPurchaseToken)
            .setReplaceProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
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
        // The cached map is changed only by addProducts.
        val productList = productIdList.map {
            // Every id is queried with the same product type, so ids of different types need
            // separate calls.
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(itemType)
                .build()
        }
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            listener.invoke(billingResult, productDetailsList)
        }
    }

    override fun addProducts(newProducts: List<Any>) {
        // Each element must be a ProductDetails, or the cast throws. The previous cache is thrown
        // away, and when an id appears twice the last entry wins.
        products = newProducts.map { it as ProductDetails }.associateBy { it.productId }
    }
}
