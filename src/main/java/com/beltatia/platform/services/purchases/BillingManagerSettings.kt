/*
 * Collects what the billing factory needs: the Android context, the listener, a debug flag, the
 * store type, and a string-keyed property map holding store-specific values under the companion
 * keys. The publicKey and products getters read that map and fall back to null or an empty list
 * when their key is unset.
 */
package com.beltatia.platform.services.purchases

import android.content.Context

import com.beltatia.platform.services.analytics.AnalyticsManager

import java.util.HashMap

class BillingManagerSettings(val context: Context, val analyticsManager: AnalyticsManager, var billingListener: BillingListener) {

    private val properties = HashMap<String, Any>()

    var isDebug = false
    internal var type = BillingManagerType.NONE
    /**
     * This is built once at construction from the given analyticsManager and context.
     */
    internal var billingAnalytics = BillingAnalytics(analyticsManager, context=context)

    /**
     * Putting a key that already exists replaces its earlier value.
     */
    fun putProperty(key: String, value: Any) {
        properties[key] = value
    }

    fun getProperty(key: String): Any? {
        return properties[key]
    }

    val publicKey: String?
        get() {
            val value = properties[PUBLIC_KEY]
            return if (value != null) value as String else null
        }

    val products: List<String>
        get() {
            val value = properties[PRODUCTS_KEY]
            return if (value != null) value as List<String> else emptyList()
        }

    companion object {
        const val RECEIPT_VERIFIER = "receiptVerifier"
        const val PUBLIC_KEY = "publicKey"
        const val PRODUCTS_KEY = "productsKey"
        const val SKU_VALIDATOR_WHITE_LIST = "skuWhiteList"
        const val CUSTOM_PLAYER_ID_PROVIDER = "customPlayerIdProvider"
        const val XIAOMI_CONSUMABLES = "xiaomiConsumables"
        const val XIAOMI_NON_CONSUMABLES = "xiaomiNonConsumables"
        const val APP_ID = "appId"
    }
}
