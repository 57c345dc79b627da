/*
 * Maps Play Billing's integer response codes to named entries with log labels. getByCode turns any
 * code that isn't listed, such as 10, into UNKNOWN.
 */
package com.beltatia.platform.services.purchases.google

/** Play Billing response codes with a label for the logs. */
enum class BillingResponse(val code: Int, val label: String) {
    SERVICE_TIMEOUT(-3, "SERVICE_TIMEOUT"),
    FEATURE_NOT_SUPPORTED(-2, "FEATURE_NOT_SUPPORTED"),
    SERVICE_DISCONNECTED(-1, "SERVICE_DISCONNECTED"),
    OK(0, "OK"),
    USER_CANCELED(1, "USER_CANCELED"),
    SERVICE_UNAVAILABLE(2, "SERVICE_UNAVAILABLE"),
    BILLING_UNAVAILABLE(3, "BILLING_UNAVAILABLE"),
    ITEM_UNAVAILABLE(4, "ITEM_UNAVAILABLE"),
    DEVELOPER_ERROR(5, "DEVELOPER_ERROR"),
    ERROR(6, "ERROR"),
    ITEM_ALREADY_OWNED(7, "ITEM_ALREADY_OWNED"),
    ITEM_NOT_OWNED(8, "ITEM_NOT_OWNED"),
    NETWORK_ERROR(12, "NETWORK_ERROR"),
    /**
     * Int.MIN_VALUE keeps UNKNOWN's code apart from every listed response.
     */
    UNKNOWN(Int.MIN_VALUE, "UNKNOWN");

    companion object {
        /**
         * Searches linearly through values() and returns the first entry whose code matches.
         */
        @JvmStatic
        fun getByCode(code: Int): BillingResponse = values().firstOrNull { it.code == code } ?: UNKNOWN
    }
}
