/*
 * Converts Play Billing purchases and stored JSON strings into PurchaseCompat values, and converts
 * them back to strings. mapToDomain and mapFromString both pass into createPurchase, which parses
 * the purchase's original JSON and reads its fields from it. mapToString writes only the original
 * JSON, signature and item type, so the currency code is lost on a round trip and comes back
 * empty. Bad input gives null or "{}" instead of an exception.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.Purchase
import com.tfg.libs.core.Logger
import org.json.JSONException
import org.json.JSONObject

internal object PurchaseMapper {

    private const val STRINGFIED_ITEM_TYPE = "itemType"
    private const val STRINGFIED_ORIGINAL_JSON = "originalJson"
    private const val STRINGFIED_SIGNATURE = "signature"
    private const val STRINGFIED_CURRENCY_CODE = "currencyCode"

    fun mapToDomain(
        purchase: Purchase,
        currencyCode: String,
        itemType: String
    ): PurchaseCompat? {
        // The live Purchase is kept as originalPurchase, so productId and isAutoRenewing can come
        // from it instead of from the JSON.
        with(purchase) {
            return createPurchase(
                signature = signature,
                originalJson = originalJson,
                currencyCode = currencyCode,
                itemType = itemType,
                originalPurchase = purchase
            )
        }
    }

    /**
     * getString throws when itemType, originalJson or signature is missing, and the catch turns
     * any exception into a logged null. With no originalPurchase, productId comes only from the
     * JSON and isAutoRenewing is always false.
     */
    fun mapFromString(stringfiedPurchase: String): PurchaseCompat? {
        return try {
            val jsonPurchase = JSONObject(stringfiedPurchase)
            createPurchase(
                itemType = jsonPurchase.getString(STRINGFIED_ITEM_TYPE),
                originalJson = jsonPurchase.getString(STRINGFIED_ORIGINAL_JSON),
                signature = jsonPurchase.getString(STRINGFIED_SIGNATURE),
                currencyCode = jsonPurchase.optString(STRINGFIED_CURRENCY_CODE)
            )
        } catch (e: Exception) {
            Logger.log("TFGStoreKit", e.toString())
            null
        }
    }

    fun mapToString(purchase: PurchaseCompat): String {
        return try {
            val jsonPurchase = JSONObject()
            // currencyCode is not written, so mapFromString reads it back through optString as an
            // empty string.
            jsonPurchase.accumulate(STRINGFIED_ORIGINAL_JSON, purchase.originalJson)
            jsonPurchase.accumulate(STRINGFIED_SIGNATURE, purchase.signature)
            jsonPurchase.accumulate(STRINGFIED_ITEM_TYPE, purchase.itemType)
            jsonPurchase.toString()
        } catch (e: JSONException) {
            Logger.log("TFGStoreKit", e.toString())
            "{}"
        }
    }

    private fun createPurchase(
        signature: String,
        originalJson: String,
        currencyCode: String,
        itemType: String,
        originalPurchase: Purchase? = null
    ): PurchaseCompat? {
        // An unparseable originalJson returns null, and callers drop that purchase.
        val jsonPurchase: JSONObject = try {
            JSONObject(originalJson)
        } catch (e: JSONException) {
            return null
        }

        val orderId = jsonPurchase.optString("orderId") ?: ""

        // productId prefers the live purchase's first product and falls back to the JSON
        // "productId". token uses "token", then "purchaseToken", then an empty string.
        // subscriptionExpireTime is always 0 here.
        return PurchaseCompat(
            signature = signature,
            itemType = itemType,
            currencyCode = currencyCode,
            orderId = orderId,
            originalTransactionId = getOriginalTransactionId(orderId),
            packageName = jsonPurchase.optString("packageName"),
            productId = originalPurchase?.products?.firstOrNull()
                ?: jsonPurchase.optString("productId"),
            purchaseTime = jsonPurchase.optLong("purchaseTime"),
            purchaseState = jsonPurchase.optInt("purchaseState"),
            developerPayload = jsonPurchase.optString("developerPayload"),
            isAcknowledged = jsonPurchase.optBoolean("acknowledged"),
            token = jsonPurchase.optString(
                "token",
                jsonPurchase.optString("purchaseToken")
            ),
            originalJson = originalJson,
            subscriptionExpireTime = 0L,
            isAutoRenewing = originalPurchase?.isAutoRenewing == true,
            originalPurchase = originalPurchase
        )
    }

    /**
     * Keeps the text before the first literal "..". For example, "GPA.12..3" gives "GPA.12", an id
     * with no ".." is returned whole, and an empty id gives "".
     */
    private fun getOriginalTransactionId(id: String): String {
        val originalId = id.split("..")
        return originalId[0]
    }
}
