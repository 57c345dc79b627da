package com.beltatia.platform.services.purchases.google

import com.beltatia.platform.services.purchases.PurchaseInfo

/** The purchases the player owns, as last restored or bought. */
class PurchasedProductsManager {
    private val purchases = mutableListOf<PurchaseInfo>()

    val purchasedProducts: List<PurchaseInfo>
        get() = synchronized(this) { purchases.toList() }

    @Synchronized
    fun getPurchase(productId: String): PurchaseInfo? = purchases.lastOrNull { it.sku == productId }

    /** Replaces an equal purchase (same sku, order and token), so its newer details are kept. */
    @Synchronized
    fun addPurchaseInfo(purchaseInfo: PurchaseInfo) {
        purchases.remove(purchaseInfo)
        purchases.add(purchaseInfo)
    }

    @Synchronized
    fun removePurchaseInfo(purchaseInfo: PurchaseInfo) {
        purchases.remove(purchaseInfo)
    }

    @Synchronized
    fun clearPurchases() {
        purchases.clear()
    }
}
