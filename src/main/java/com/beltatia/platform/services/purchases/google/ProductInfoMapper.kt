/*
 * Converts both Play Billing product models, ProductDetails and SkuDetails, into the library's
 * ProductInfo.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.ProductType

/** A subscription shows the price of its first offer's last (recurring) pricing phase. */
fun ProductDetails.toProductInfo(): ProductInfo {
    // A one-time offer marks an in-app product, so its price is returned and the subscription path
    // is skipped.
    oneTimePurchaseOfferDetails?.let {
        return ProductInfo(productId, it.formattedPrice, it.priceAmountMicros, title, it.priceCurrencyCode, ProductType.IN_APP)
    }
    // With no offer or no phase, the result has an empty price, 0 micros and an empty currency. A
    // phase list of a free trial followed by a 4.99 monthly phase gives 4.99.
    val phase = subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()
    return ProductInfo(
        productId, phase?.formattedPrice ?: "", phase?.priceAmountMicros ?: 0L, title,
        phase?.priceCurrencyCode ?: "", ProductType.SUBSCRIPTION
    )
}

/**
 * Every type other than SUBS is mapped to IN_APP.
 */
fun SkuDetails.toProductInfo(): ProductInfo = ProductInfo(
    sku, price, priceAmountMicros, title, priceCurrencyCode,
    if (type == BillingClient.ProductType.SUBS) ProductType.SUBSCRIPTION else ProductType.IN_APP
)
