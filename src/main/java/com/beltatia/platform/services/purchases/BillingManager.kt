/*
 * Wraps one IBilling implementation and forwards purchase, subscription, consume and query calls
 * to it, while listeners are kept in the shared ListenersWrapper. It also keeps a paying-user flag
 * that persists in private SharedPreferences. Constructing an instance registers it as the
 * process-wide instance returned by getInstance, which other code such as the event builders
 * reads. Provider-specific calls check the runtime type of billing: the Mi Center login does
 * nothing for other providers, while the payload builder and custom player id setters throw
 * UnsupportedOperationException outside Google.
 */
package com.beltatia.platform.services.purchases

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.google.FreeTrialHandler
import com.beltatia.platform.services.purchases.google.GoogleBilling
import com.beltatia.platform.services.purchases.internal.ConsumeOperation
import com.beltatia.platform.services.purchases.xiaomi.XiaomiBilling

/**
 * The constructor is internal, and the type defaults to NONE when not passed. Its name is what
 * BillingCatalogedEvents reports as the store.
 */
class BillingManager internal constructor(context: Context, private val billing: IBilling,
                                          payingUser: Boolean?, private val listenersWrapper: ListenersWrapper, internal val type: BillingManagerType = BillingManagerType.NONE) {

    private val sharedPrefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Lazy, so the free-trial preferences file is opened only on the first isOnFreeTrial call.
     */
    private val freeTrialHandler: FreeTrialHandler by lazy {
        FreeTrialHandler(context.getSharedPreferences("com.topfreegames.billing", Context.MODE_PRIVATE))
    }

    var isPayingUser: Boolean = false
        private set

    init {
        // A null argument restores the stored flag, which is false if it was never saved. A
        // non-null one overwrites the stored value.
        if (payingUser == null) {
            this.isPayingUser = sharedPrefs.getBoolean(PREF_PAYING_USER, false)
        } else {
            setPayingUser(payingUser)
        }

        // Runs last, so a later construction replaces the instance that getInstance returns.
        instance = this
    }

    fun addListener(listener: BillingListener?) {
        listenersWrapper.add(listener)
    }

    fun removeListener(listener: BillingListener?): Boolean {
        return listenersWrapper.remove(listener)
    }

    fun checkIfBillingIsAvailable(): Boolean {
        return billing.checkIfBillingIsAvailable()
    }

    fun requestPurchase(productId: String, activity: Activity) {
        billing.requestPurchase(productId, activity)
    }

    fun requestPurchase(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?) {
        billing.requestPurchase(productId, activity, gameLocation, customTrackingParams)
    }

    fun consumeProduct(productId: String) {
        // Wraps the id in a ConsumeOperation before handing it to the provider.
        val operation = ConsumeOperation(productId)
        billing.consumeProduct(operation)
    }

    fun requestSubscription(productId: String, activity: Activity) {
        billing.requestSubscription(productId, activity)
    }

    @JvmOverloads
    fun requestSubscription(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?, idsToReplace: Array<String>? = null) {
        billing.requestSubscription(productId, activity, gameLocation, customTrackingParams, idsToReplace)
    }

    fun resetSubscriptionExpirations() {
        Logger.log(this, "Calling reset subscription NOT NULL")
        billing.resetSubscriptionExpirations()
    }

    fun updateProductsList() {
        billing.updateProductsList()
    }

    fun updatePurchasesList() {
        billing.updatePurchasesList()
    }

    fun getProductsList(): List<ProductInfo> {
        return billing.getProductsList()
    }

    fun getPurchases(): List<PurchaseInfo> {
        return billing.getPurchases()
    }

    fun getPurchase(productId: String): PurchaseInfo? {
        return billing.getPurchase(productId)
    }

    fun getProduct(productId: String): ProductInfo? {
        return billing.getProduct(productId)
    }

    fun logOnMiCenter() {
        if (billing is XiaomiBilling) {
            billing.authenticateOnMiCenter()
        }
    }

    fun onDestroy() {
        // Exceptions from the provider's teardown are logged and swallowed, so callers never see
        // them.
        try {
            billing.onDestroy()
        } catch (e: Exception) {
            Logger.log(this, e.message, e)
        }
    }

    fun setPayloadBuilder(builder: PayloadBuilder?) {
        if (billing is GoogleBilling) {
            billing.setPayloadBuilder(builder)
        } else {
            throw UnsupportedOperationException("The custom payload feature only works with Google")
        }
    }

    fun setCustomPlayerIdProvider(provider: CustomPlayerIdProvider?) {
        if (billing is GoogleBilling) {
            billing.setCustomPlayerIdProvider(provider)
        } else {
            throw UnsupportedOperationException("The custom player id feature only works with Google")
        }
    }


    fun setPayingUser(payingUser: Boolean) {
        isPayingUser = payingUser
        // The in-memory flag is updated first, and apply() then writes it to disk asynchronously.
        sharedPrefs.edit().putBoolean(PREF_PAYING_USER, payingUser).apply()
    }

    fun isOnFreeTrial(): Boolean {
        return freeTrialHandler.isOnFreeTrial()
    }

    companion object {

        const val PREFS_NAME = "bm"
        const val PREF_PAYING_USER = "pu"
        private var instance: BillingManager? = null

        @JvmStatic
        fun getInstance(): BillingManager {
            val manager = instance

            // Throws until some BillingManager has been constructed, since instance is set only by
            // the init block.
            if (manager == null) {
                throw IllegalStateException("You must init the support manager module before calling this method. Start by calling BillingManager.init(context).")
            }

            return manager
        }
    }
}
