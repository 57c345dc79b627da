/*
 * Collects billing configuration into the BillingManagerSettings given at construction, mutating
 * it in place; build then turns it into a BillingManager. Only one provider method (Google, Amazon
 * or Xiaomi) may be called, because each selection requires the type to still be NONE. build
 * inserts a BroadcastBillingListener in front of the settings' original listener and asks
 * BillingManagerFactory for the IBilling. It then constructs the manager, applies the Google-only
 * payload builder, adds an analytics header and finally hands the manager to the broadcast
 * listener.
 */
package com.beltatia.platform.services.purchases

import com.beltatia.platform.services.analytics.AnalyticsHeaderModifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifierServer
import com.beltatia.platform.services.purchases.utils.BroadcastBillingListener

class BillingManagerBuilder(private val billingManagerSettings: BillingManagerSettings) {


    /**
     * Passed to the BillingManager constructor; while it is null, the manager restores the flag
     * from its preferences.
     */
    private var payingUser: Boolean? = null
    /**
     * Kept here rather than in the settings, and applied in build only when the provider is
     * Google.
     */
    private var payloadBuilder: PayloadBuilder? = null


    fun withProducts(products: List<String>): BillingManagerBuilder {
        this.billingManagerSettings.putProperty(BillingManagerSettings.PRODUCTS_KEY, products)
        return this
    }

    fun withGoogle(publicKey: String, validatorSkuWhiteList: List<String>): BillingManagerBuilder {
        checkManagerAlreadySelected()
        this.billingManagerSettings.type = BillingManagerType.GOOGLE
        this.billingManagerSettings.putProperty(BillingManagerSettings.PUBLIC_KEY, publicKey)
        this.billingManagerSettings.putProperty(BillingManagerSettings.SKU_VALIDATOR_WHITE_LIST, validatorSkuWhiteList)

        // Keeps any verifier already in the settings, so ReceiptVerifierServer is only a default.
        if (this.billingManagerSettings.getProperty(BillingManagerSettings.RECEIPT_VERIFIER) == null) {
            this.billingManagerSettings.putProperty(BillingManagerSettings.RECEIPT_VERIFIER, ReceiptVerifierServer())
        }

        return this
    }

    fun withAmazon(): BillingManagerBuilder {
        checkManagerAlreadySelected()
        this.billingManagerSettings.type = BillingManagerType.AMAZON
        return this
    }

    fun withDebug(debug: Boolean): BillingManagerBuilder {
        this.billingManagerSettings.isDebug = debug
        return this
    }

    /**
     * Use this method only when you are using Google as the billing provider.
     */
    fun withPayloadBuilder(builder: PayloadBuilder?): BillingManagerBuilder {
        this.payloadBuilder = builder
        return this
    }

    fun withCustomPlayerId(provider: CustomPlayerIdProvider): BillingManagerBuilder {
        this.billingManagerSettings.putProperty(BillingManagerSettings.CUSTOM_PLAYER_ID_PROVIDER, provider)
        return this
    }

    fun withXiaomi(appId: String, appKey: String,
                   xiaomiConsumables: List<ProductInfo>?, xiaomiNonConsumables: List<ProductInfo>?): BillingManagerBuilder {
        checkManagerAlreadySelected()
        this.billingManagerSettings.type = BillingManagerType.XIAOMI
        this.billingManagerSettings.putProperty(BillingManagerSettings.APP_ID, appId)
        // The Xiaomi app key shares the BillingManagerSettings.PUBLIC_KEY entry that Google uses.
        this.billingManagerSettings.putProperty(BillingManagerSettings.PUBLIC_KEY, appKey)
        // Null product lists are stored as empty lists.
        this.billingManagerSettings.putProperty(BillingManagerSettings.XIAOMI_CONSUMABLES, xiaomiConsumables
                ?: emptyList<ProductInfo>())
        this.billingManagerSettings.putProperty(BillingManagerSettings.XIAOMI_NON_CONSUMABLES, xiaomiNonConsumables
                ?: emptyList<ProductInfo>())
        return this
    }

    fun build(): BillingManager {
        // The settings' original listener becomes a member of the wrapper, and the settings then
        // hold the broadcast listener that wraps it. This swap happens before the factory receives
        // the settings, so the factory sees the broadcast listener.
        val listenersWrapper = ListenersWrapper()
        listenersWrapper.add(this.billingManagerSettings.billingListener)
        val billingListener = BroadcastBillingListener(this.billingManagerSettings.context, listenersWrapper)
        this.billingManagerSettings.billingListener = billingListener

        // A null from the factory ends in IllegalStateException, and no manager is constructed or
        // registered.
        val billing = BillingManagerFactory.createBillingManager(this.billingManagerSettings)
                ?: throw IllegalStateException("Billing required. Please provide a correct BillingManagerType.")

        val billingManager = BillingManager(this.billingManagerSettings.context, billing, this.payingUser, listenersWrapper,
                this.billingManagerSettings.type)

        // Set Google specific settings
        if (payloadBuilder != null && BillingManagerType.GOOGLE === this.billingManagerSettings.type) {
            // The type check matters, because setPayloadBuilder throws
            // UnsupportedOperationException for any non-Google billing.
            billingManager.setPayloadBuilder(payloadBuilder!!)
        }

        // Header used for analytics
        billingManagerSettings.analyticsManager.addHeaderModifier(object : AnalyticsHeaderModifier {
            override fun editHeader(header: MutableMap<String, String>) {
                // Read on each header edit, so the header follows later setPayingUser calls.
                header["is_paying_user"] = if (billingManager.isPayingUser) "true" else "false"
            }
        })

        billingListener.setBillingManager(billingManager)
        return billingManager
    }

    private fun checkManagerAlreadySelected() {
        // Any earlier provider selection makes a second one throw IllegalStateException, even if
        // it names the same provider.
        if (this.billingManagerSettings.type !== BillingManagerType.NONE) {
            throw IllegalStateException("Cannot use None billing provider")
        }
    }

}
