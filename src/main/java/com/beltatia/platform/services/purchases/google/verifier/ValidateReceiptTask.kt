/*
 * Runs one receipt check on the IO dispatcher and turns the server's answer into a listener
 * callback or a retry request. The SyncData passed in is shared state: a terminal answer sets
 * finished, and any task that completes after that returns without calling anything, so later
 * answers are dropped. Network failures, KEEP_TRYING and thrown exceptions all go to onRetry,
 * which leaves scheduling to the caller. A SUCCESS answer is accepted only after its signature
 * checks out against the embedded key, and then the server's fields are copied onto the purchase
 * before onValidReceipt.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.ReceiptType
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ValidateReceiptTask(
        private val server: ReceiptVerifierServer,
        private val serverAddress: String,
        private val body: ReceiptVerifierBody,
        private val purchase: PurchaseCompat,
        private val sync: SyncData,
        private val listener: ReceiptVerifier.ReceiptValidatorListener,
        private val onRetry: (ValidateReceiptTask.RetryInfo) -> Unit
) {

    /**
     * Null until startTask runs, so until then cancelTask does nothing.
     */
    private var task: Job? = null

    fun startTask() {
        task = CoroutineScope(Dispatchers.IO).launch {
            var result: ReceiptVerifierResult
            try {
                result = server.verify(serverAddress, body)
            } catch (e: Exception) {
                Logger.warn(this, e)
                onRetry(RetryInfo(sync, purchase, listener))
                return@launch
            }
            try {
                if (sync.finished) {
                    return@launch
                }

                when (result.code) {
                    VerifierResultCode.SUCCESS -> {
                        // Finished is set before the signature check, so a mismatch still ends the
                        // sync with onInvalidReceipt instead of a retry.
                        sync.finished = true
                        if (verifySignature(result)) {
                            val compat = purchase
                            if (compat.isSubscription && result.subscriptionExpireTimestampSec > 0) {
                                // The server sends seconds and the purchase holds milliseconds:
                                // 1,700,000,000 becomes 1,700,000,000,000. A zero or negative
                                // value keeps the expiry already on the purchase.
                                compat.subscriptionExpireTime = result.subscriptionExpireTimestampSec * 1000
                            }
                            compat.isFreeTrial = result.isFreeTrial
                            compat.account = result.account
                            compat.isUpgraded = result.isUpgraded
                            compat.cancellationDateTime = result.cancellationDateTime
                            compat.receiptType = ReceiptType.mapType(result.receiptType)
                            listener.onValidReceipt(purchase)
                        } else {
                            listener.onInvalidReceipt(purchase)
                        }
                    }
                    VerifierResultCode.KEEP_TRYING -> onRetry(RetryInfo(sync, purchase, listener))
                    VerifierResultCode.FAILURE -> {
                        sync.finished = true
                        listener.onInvalidReceipt(purchase)
                    }
                    else -> {
                    }
                }
            } catch (e: Exception) {
                Logger.warn(this, e)
                onRetry(RetryInfo(sync, purchase, listener))
            }
        }
    }

    fun cancelTask() {
        task?.cancel()
    }

    /**
     * The signed text is the token, product id, purchase signature and server timestamp
     * concatenated, with the expiry seconds appended when positive. A thrown error requests a
     * retry and also returns false.
     */
    private fun verifySignature(result: ReceiptVerifierResult): Boolean {
        try {
            val publicKey = Security.generatePublicKey(SECURITY_KEY)
            var toVerify = purchase.token + purchase.productId + purchase.signature + result.timestamp
            if (result.subscriptionExpireTimestampSec > 0) {
                toVerify += result.subscriptionExpireTimestampSec
            }
            return Security.verify(publicKey, toVerify, result.signature)
        } catch (e: Exception) {
            Logger.warn(this, e)
            onRetry(RetryInfo(sync, purchase, listener))
        }
        return false
    }

    /**
     * Inner class, so each instance also keeps a reference to the task that created it.
     */
    inner class RetryInfo(val sync: SyncData, val purchase: PurchaseCompat, val listener: ReceiptVerifier.ReceiptValidatorListener)

    companion object {

        private const val SECURITY_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqViqYJBJdZaX4zq0eFzYnYo8RvfdI7tBmk65ova6z8AV5ZLpqDRFj9tPaDc1k8Tetbd+YXPEIAxeG4E3lg/kjkNOyrUVf16bxBlpFJokCE0x7wh/7QENw9OzoMvdeOD0AllKre+oV0yo/BasHQPzzuzkmzXGvPk1t3SOioeWl00N1lfwwJ8vsvaf80OwQJLTkxeZxBBTRogX4fK3e624pYUpboPZhyf4RdWnX1YzLnTmFhxe9EN4Q52KsCLpiMj1UAInoIF51Gp5hE5ht7xxgGoMKvCnjuqKPN98DuUT74R2gtdI88EUuX6Eo1f0vcHgqiMk0UCZmpNlE3Dj+O5RLQIDAQAB"
    }
}
