package com.beltatia.platform.services.purchases.google.verifier

/**
 * The receipt verifier server's answer. A SUCCESS counts only when [signature] signs the purchase
 * token, product id, purchase signature and [timestamp] (and a positive expiry), see
 * ValidateReceiptTask.
 */
data class ReceiptVerifierResult(
    val code: VerifierResultCode,
    val timestamp: Long = 0,
    val signature: String = "",
    val subscriptionExpireTimestampSec: Long = 0,
    val isFreeTrial: Boolean = false,
    val isUpgraded: Boolean = false,
    val account: String = "",
    val cancellationDateTime: Long = 0,
    val receiptType: Int = 0
)
