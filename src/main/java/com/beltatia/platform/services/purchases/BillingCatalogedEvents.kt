/*
 * Builds the protobuf analytics events for a finished or restored in-app transaction from a
 * PurchaseCompat. Both public builders assemble the same three parts through the private helpers:
 * base, purchase and transaction metadata. Only the finished event adds the auto-renewal flag.
 * Store name and product price are read from the BillingManager singleton, so a BillingManager
 * must already be constructed or getInstance throws IllegalStateException. The remaining helpers
 * convert epoch milliseconds to Timestamp and map store strings, enums and integer states to
 * catalog enums.
 */
package com.beltatia.platform.services.purchases

import com.google.protobuf.Timestamp
import com.topfreegames.eventscatalog.catalog.libs.iap.InAppBaseMetadata
import com.topfreegames.eventscatalog.catalog.libs.iap.InAppPurchaseMetadata
import com.topfreegames.eventscatalog.catalog.libs.iap.InAppTransactionFinishedOK
import com.topfreegames.eventscatalog.catalog.libs.iap.InAppTransactionMetadata
import com.topfreegames.eventscatalog.catalog.libs.iap.InAppTransactionRestored
import com.topfreegames.eventscatalog.catalog.libs.iap.SubscriptionMetadata
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import java.util.Locale

object BillingCatalogedEvents {
    /**
     * Same parts as getTransactionRestoredEvent plus isAutoRenewal; both events pass a fixed step
     * of 4 to the base metadata.
     */
    fun getTransactionFinishedEvent(purchase: PurchaseCompat, vendorId: String, source: String, customParams: Map<String, String>?): InAppTransactionFinishedOK {
        return InAppTransactionFinishedOK.newBuilder()
                .setBaseInformation(getBaseMetadata(vendorId, purchase, 4))
                .setPurchase(getPurchaseMetadata(purchase, source, customParams))
                .setTransaction(getTransactionMetadata(purchase))
                .setIsAutoRenewal(purchase.isAutoRenewing).build()
    }

    fun getTransactionRestoredEvent(purchase: PurchaseCompat, vendorId: String, source: String, customParams: Map<String, String>?): InAppTransactionRestored {
        return InAppTransactionRestored.newBuilder()
                .setBaseInformation(getBaseMetadata(vendorId, purchase, 4))
                .setPurchase(getPurchaseMetadata(purchase, source, customParams))
                .setTransaction(getTransactionMetadata(purchase)).build()
    }

    /**
     * Country comes from the device's default Locale, not from the purchase. Store is the name of
     * the singleton manager's BillingManagerType, so it reflects whichever manager was constructed
     * last.
     */
    private fun getBaseMetadata(vendorId: String, purchase: PurchaseCompat, step: Int): InAppBaseMetadata {
        return InAppBaseMetadata.newBuilder()
                .setVendorId(vendorId)
                .setCountry(Locale.getDefault().country)
                .setCurrency(purchase.currencyCode)
                .setStep(step)
                .setStore(BillingManager.getInstance().type.name)
                .setAccount(purchase.account).build()
    }

    /**
     * Quantity is always recorded as 1, and the subscription flags are attached even when the item
     * type maps to IAP.
     */
    private fun getPurchaseMetadata(purchase: PurchaseCompat, source: String?, customParams: Map<String, String>?): InAppPurchaseMetadata {
        return InAppPurchaseMetadata.newBuilder()
                .setProductId(purchase.productId)
                .setSource(source)
                .setQuantity(1)
                .putAllCustomParams(customParams)
                .setPurchaseType(mapPurchaseType(purchase.itemType))
                .setSubsInformation(getSubsInformation(purchase)).build()
    }

    private fun getSubsInformation(purchase: PurchaseCompat): SubscriptionMetadata {
        return SubscriptionMetadata.newBuilder()
                .setIsUpgraded(purchase.isUpgraded)
                .setIsFreeTrial(purchase.isFreeTrial).build()
    }

    private fun getTransactionMetadata(purchase: PurchaseCompat): InAppTransactionMetadata {
        // A product missing from the manager's list yields null, which makes the price 0.0 below.
        val productInfo: ProductInfo? = BillingManager.getInstance().getProduct(purchase.productId)
        // Converts micro-units to currency units, e.g. 1990000 micros gives 1.99.
        val price: Double = (productInfo?.microsPrice ?: 0L) / 1000000.0

        return InAppTransactionMetadata.newBuilder()
                .setTransactionId(purchase.orderId)
                .setTransactionDateTime(toTimestamp(purchase.purchaseTime))
                .setTransactionState(mapPurchaseState(purchase.purchaseState))
                .setOriginalTransactionId(purchase.originalTransactionId)
                .setReceipt(getReceiptMetadata(purchase))
                .setReceiptType(mapReceiptType(purchase.receiptType))
                .setPrice(price).build()
    }

    /**
     * The original purchase date reuses purchaseTime, the same value used for the transaction
     * date.
     */
    private fun getReceiptMetadata(purchase: PurchaseCompat): InAppTransactionMetadata.ReceiptMetadata {
        return InAppTransactionMetadata.ReceiptMetadata.newBuilder()
                .setOriginalPurchaseDateTime(toTimestamp(purchase.purchaseTime))
                .setExpirationDateTime(toTimestamp(purchase.subscriptionExpireTime))
                .setCancellationDateTime(toTimestamp(purchase.cancellationDateTime)).build()
    }

    /**
     * Splits milliseconds into whole seconds, with the remainder as nanoseconds, e.g. 1500 ms
     * gives seconds 1 and nanos 500000000.
     */
    private fun toTimestamp(timeMillis: Long): Timestamp {
        return Timestamp.newBuilder()
                .setSeconds(timeMillis / 1000)
                .setNanos((timeMillis % 1000 * 1000000).toInt()).build()
    }

    private fun mapPurchaseType(itemType: String?): InAppPurchaseMetadata.PurchaseType {
        // Only the exact string "subs" gives SUBS; null or any other value, including a different
        // case, gives IAP.
        return if ("subs" == itemType) InAppPurchaseMetadata.PurchaseType.SUBS else InAppPurchaseMetadata.PurchaseType.IAP
    }

    private fun mapReceiptType(type: ReceiptType): InAppTransactionMetadata.ReceiptType {
        return when (type) {
            // Every ReceiptType other than PRODUCTION is reported as SANDBOX.
            ReceiptType.PRODUCTION -> InAppTransactionMetadata.ReceiptType.PURCHASE
            else -> InAppTransactionMetadata.ReceiptType.SANDBOX
        }
    }

    private fun mapPurchaseState(state: Int): InAppTransactionMetadata.TransactionState {
        // States 0 and 2 both map to PURCHASED. State 3 and any value outside 0, 1, 2 and 4 fall
        // to TRANSACTION_STATE_INVALID.
        return when (state) {
            0 -> InAppTransactionMetadata.TransactionState.PURCHASED
            1 -> InAppTransactionMetadata.TransactionState.FAILED
            2 -> InAppTransactionMetadata.TransactionState.PURCHASED
            4 -> InAppTransactionMetadata.TransactionState.PURCHASING
            else -> InAppTransactionMetadata.TransactionState.TRANSACTION_STATE_INVALID
        }
    }
}
