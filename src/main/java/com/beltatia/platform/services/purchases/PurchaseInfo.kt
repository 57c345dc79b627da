/*
 * Holds one purchase's data. Equality and hashing use only sku, orderId and token, so expiry,
 * subscription and free-trial fields never affect comparisons.
 */
package com.beltatia.platform.services.purchases

open class PurchaseInfo @JvmOverloads constructor(
    val sku: String,
    val orderId: String = "",
    val token: String = "",
    val isSubscription: Boolean = false,
    val subscriptionExpireTime: Long = 0,
    val isFreeTrial: Boolean = false
) {
    override fun equals(other: Any?): Boolean {
        val that = if (other is PurchaseInfo) other else null
        // A non-PurchaseInfo argument makes that null, and the non-null sku then never equals it.
        return sku == that?.sku &&
                orderId == that.orderId &&
                token == that.token
    }

    override fun hashCode(): Int {
        var result = sku.hashCode()
        result = 31 * result + orderId.hashCode()
        result = 31 * result + token.hashCode()
        return result
    }
}
