/*
 * Sends purchases for a fixed set of products, given at creation as consumables and
 * non-consumables, to miPlatformIntegration and reports results through the broadcast billing
 * listener. The constructor runs the integration's init and then tells the listener whether it
 * came up. Owned purchases live only in memory, as the non-consumables whose purchase callback
 * reported success. Consume and list updates do no store work and report success at once.
 */
package com.beltatia.platform.services.purchases.xiaomi

import android.app.Activity
import android.content.Context
import com.beltatia.platform.services.purchases.BillingAnalytics
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.ConsumeInfo
import com.beltatia.platform.services.purchases.IBilling
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.PurchaseInfo
import com.beltatia.platform.services.purchases.internal.ConsumeOperation
import com.beltatia.platform.services.purchases.utils.BroadcastBillingListener

/**
 * Billing of the Xiaomi store. Its products are the ones given at creation; non-consumables are
 * owned after a successful purchase, consumables are delivered by the purchase itself.
 */
class XiaomiBilling(
    private val miPlatformIntegration: MiPlatformIntegration,
    private val consumables: List<ProductInfo>,
    private val nonConsumables: List<ProductInfo>,
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BroadcastBillingListener,
    debug: Boolean,
    context: Context,
    appKey: String,
    appId: String
) : IBilling {

    /**
     * Guarded by its own monitor because the purchase callback adds to it while getPurchases
     * copies it. It starts empty for each instance, and nothing here refills it from the store.
     */
    private val ownedNonConsumables = mutableListOf<PurchaseInfo>()

    init {
        // The Xiaomi SDK starts from an activity: the one Unity passed to the billing settings.
        if (context is Activity) {
            // With a context that is not an Activity, init is not called here, and
            // onBillingStarted gets whatever isInitialized reports without it.
            miPlatformIntegration.init(context, appId, appKey, debug)
        }
        billingListener.onBillingStarted(miPlatformIntegration.isInitialized)
    }

    fun authenticateOnMiCenter() {
        miPlatformIntegration.authenticateOnGameCenter(null)
    }

    override fun checkIfBillingIsAvailable(): Boolean = miPlatformIntegration.isInitialized

    /**
     * Looks only among owned non-consumables, so a consumable id gives null even after a
     * successful purchase.
     */
    override fun getPurchase(productId: String): PurchaseInfo? = getPurchases().find { it.sku == productId }

    override fun getPurchases(): List<PurchaseInfo> = synchronized(ownedNonConsumables) { ownedNonConsumables.toList() }

    override fun getProduct(productId: String): ProductInfo? = getProductsList().find { it.sku == productId }

    /**
     * Builds a new list on each call with consumables first, so getProduct finds an id listed in
     * both as the consumable.
     */
    override fun getProductsList(): List<ProductInfo> = consumables + nonConsumables

    override fun consumeProduct(consumeOperation: ConsumeOperation) {
        // Nothing is sent to the store: any product id is reported as consumed successfully, with
        // a fixed order id string.
        billingListener.onConsumeFinished(ConsumeInfo(consumeOperation.productId, "order_id_not_supported_xiaomi"), true)
    }

    override fun requestPurchase(productId: String, activity: Activity) {
        requestPurchase(productId, activity, null, null)
    }

    override fun requestPurchase(
        productId: String,
        activity: Activity,
        gameLocation: String?,
        customTrackingParams: Map<String, String>?
    ) {
        billingAnalytics.onPurchaseInitiated(productId, gameLocation, customTrackingParams)
        // Checked before the consumables list, so an id listed in both is bought as a
        // non-consumable.
        val isNonConsumable = nonConsumables.any { it.sku == productId }
        // The lambda only records successful non-consumable purchases in the owned list.
        val listener = MiPurchaseFinishedListener(billingAnalytics, billingListener) { success, miPurchaseInfo ->
            if (success && isNonConsumable) {
                synchronized(ownedNonConsumables) { ownedNonConsumables.add(miPurchaseInfo) }
            }
        }
        when {
            isNonConsumable -> miPlatformIntegration.buyNonConsumable(productId, listener)
            // Consumables are always bought in a quantity of 1.
            consumables.any { it.sku == productId } -> miPlatformIntegration.buyConsumable(productId, 1, listener)
            else -> {
                // An id in neither list never reaches the store; analytics gets a not-found event
                // and the listener gets SKU_INVALID.
                billingAnalytics.onPurchaseFailed_ProductNotFound(productId, gameLocation)
                billingListener.onPurchaseFinished(PurchaseInfo(productId), BillingListener.PurchaseResult.SKU_INVALID)
            }
        }
    }

    override fun requestSubscription(productId: String, activity: Activity) {
        // Subscriptions take the same path as one-time purchases.
        requestPurchase(productId, activity)
    }

    override fun requestSubscription(
        productId: String,
        activity: Activity,
        gameLocation: String?,
        customTrackingParams: Map<String, String>?,
        idsToReplace: Array<String>?
    ) {
        // idsToReplace is dropped, so no replacement of an existing subscription takes place here.
        requestPurchase(productId, activity, gameLocation, customTrackingParams)
    }

    override fun updatePurchasesList() {
        // Reports success without asking the store.
        billingListener.onPurchasesUpdateFinished(true)
    }

    override fun updateProductsList() {
        billingListener.onProductsUpdateFinished(true)
    }

    override fun resetSubscriptionExpirations() {
    }

    override fun onDestroy() {
    }
}
