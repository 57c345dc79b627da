package com.beltatia.platform.services.purchases.google.verifier

/** What the receipt verifier server is asked to verify, sent as JSON. */
data class ReceiptVerifierBody(
    val productId: String,
    val token: String,
    val signature: String,
    val receipt: String,
    val packageName: String,
    val isSubscription: Boolean,
    val firstInstallId: String,
    val deviceModel: String,
    val adId: String?,
    val customPayload: Map<String, String>?,
    val customPlayerId: String?,
    val debug: Boolean
)
