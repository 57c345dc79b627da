/*
 * verifyReceipt wraps the caller's listener so that valid purchases are also stored, then starts a
 * ValidateReceiptTask. Each purchase gets a fresh SyncData and RetryHandler that all of its
 * attempts share. When a task cannot settle, it hands the retry handler two actions. One starts
 * another attempt unless the SyncData is finished. The other marks it finished and reports an
 * exception. All retries are scheduled on one shared thread, which stopVerifier shuts down after
 * cancelling every task it started.
 */
package com.beltatia.platform.services.purchases.google.verifier

import android.content.Context
import com.beltatia.platform.services.purchases.CustomPlayerIdProvider
import com.beltatia.platform.services.purchases.PayloadBuilder
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.beltatia.platform.services.purchases.google.RetryHandler
import java.util.concurrent.Executors

/**
 * Verifies purchases with the receipt verifier server, whose address is the system property
 * [SERVER_URL_PROPERTY]. A task that can't settle is retried with a growing wait; when the waits
 * run out the listener gets an exception. Purchases found valid are kept in [verifiedPurchases].
 */
class ReceiptVerifier(
    private val context: Context,
    private val server: ReceiptVerifierServer,
    private val firstInstallId: String,
    private val deviceModel: String,
    private val debug: Boolean,
    private var payloadBuilder: PayloadBuilder?,
    private var customPlayerIdProvider: CustomPlayerIdProvider?
) {

    interface ReceiptValidatorListener {
        fun onValidReceipt(purchase: PurchaseCompat)

        fun onInvalidReceipt(purchase: PurchaseCompat)

        fun onException(e: Exception)
    }

    /**
     * Only read or changed under its own lock, and verifiedPurchases hands out a copy.
     */
    private val verified = mutableListOf<PurchaseCompat>()
    /**
     * Holds every task started, retries included, so stopVerifier can cancel all of them.
     */
    private val tasks = mutableListOf<ValidateReceiptTask>()
    private val retryExecutor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Null until setAdId is called. It is read each time a body is built, so setting it affects
     * only later attempts.
     */
    private var adId: String? = null

    val verifiedPurchases: List<PurchaseCompat>
        get() = synchronized(verified) { verified.toList() }

    fun verifyReceipt(purchase: PurchaseCompat, listener: ReceiptValidatorListener) {
        // Only valid receipts are stored, while invalid ones and exceptions pass straight to the
        // caller's listener.
        val keepingListener = object : ReceiptValidatorListener {
            override fun onValidReceipt(purchase: PurchaseCompat) {
                synchronized(verified) { verified.add(purchase) }
                listener.onValidReceipt(purchase)
            }

            override fun onInvalidReceipt(purchase: PurchaseCompat) = listener.onInvalidReceipt(purchase)

            override fun onException(e: Exception) = listener.onException(e)
        }
        startTask(SyncData(), purchase, keepingListener, RetryHandler(retryExecutor))
    }

    private fun startTask(sync: SyncData, purchase: PurchaseCompat, listener: ReceiptValidatorListener, retryHandler: RetryHandler) {
        // The body and server address are built again for each attempt, so each retry reads the
        // payload builder, player id provider and ad id anew.
        val task = ValidateReceiptTask(server, serverAddress(), createBody(purchase), purchase, sync, listener) { info ->
            retryHandler.retry({
                // The finished check keeps a late retry from starting a new task after the failure
                // has been reported.
                if (!info.sync.finished) startTask(info.sync, info.purchase, info.listener, retryHandler)
            }, {
                // Set before reporting, so a retry that fires afterwards does nothing.
                info.sync.finished = true
                info.listener.onException(IllegalStateException("Receipt of ${info.purchase.productId} could not be verified"))
            })
        }
        synchronized(tasks) { tasks.add(task) }
        task.startTask()
    }

    private fun createBody(purchase: PurchaseCompat) = ReceiptVerifierBody(
        productId = purchase.productId,
        token = purchase.token,
        signature = purchase.signature,
        receipt = purchase.originalJson,
        packageName = context.packageName,
        isSubscription = purchase.isSubscription,
        firstInstallId = firstInstallId,
        deviceModel = deviceModel,
        adId = adId,
        customPayload = payloadBuilder?.onPayloadRequested(),
        customPlayerId = customPlayerIdProvider?.onCustomPlayerIdRequested(),
        debug = debug
    )

    private fun serverAddress(): String = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL)!!

    fun removeAllPurchases() {
        // Together, removeAllPurchases and removeAllSubscriptions split the list by
        // isSubscription: this one drops non-subscriptions and the other drops subscriptions.
        synchronized(verified) { verified.removeAll { !it.isSubscription } }
    }

    fun removeAllSubscriptions() {
        synchronized(verified) { verified.removeAll { it.isSubscription } }
    }

    fun stopVerifier() {
        synchronized(tasks) {
            tasks.forEach { it.cancelTask() }
            tasks.clear()
        }
        // shutdownNow drops retries that are scheduled but haven't run yet.
        retryExecutor.shutdownNow()
    }

    fun setPayloadBuilder(builder: PayloadBuilder?) {
        payloadBuilder = builder
    }

    fun setCustomPlayerIdProvider(provider: CustomPlayerIdProvider?) {
        customPlayerIdProvider = provider
    }

    fun setAdId(adId: String?) {
        this.adId = adId
    }

    companion object {
        /**
         * Read through serverAddress on each attempt, so changing the property affects later
         * requests.
         */
        const val SERVER_URL_PROPERTY = "beltatia.receiptverifier.url"
        private const val DEFAULT_SERVER_URL = "https://receipts.beltatia.com/v1/google/verify"
    }
}
