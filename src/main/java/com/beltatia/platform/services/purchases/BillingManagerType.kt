package com.beltatia.platform.services.purchases

/**
 * Type of the billing manager to create. Each specific type represents a different IAP store.
 */
enum class BillingManagerType {
    /**
     * NONE makes BillingManagerFactory return no billing manager.
     */
    GOOGLE, AMAZON, XIAOMI, NONE
}
