package com.beltatia.platform.services.purchases.google

/**
 * Receives the result code and purchase list of a finished query, together with analytics
 * parameters grouped as a map of maps.
 */
interface OnQueryPurchasesListener {
    /**
     * This method is called once the purchases query is finished.
     */
    fun onPurchasesUpdate(
        resultCode: Int,
        purchases: List<PurchaseCompat>,
        analyticsParams: Map<String, Map<String, String>>,
    )
}
