/*
 * Wraps another BillingListener, forwarding every callback unchanged and adding side effects for
 * successful purchases. A successful purchase marks the user as paying through the optional
 * BillingManager and sends an in-process local broadcast with the product id. A successful
 * purchases refresh that finds owned purchases also marks the user as paying. Side effects run
 * before the wrapped listener is called.
 */
package com.beltatia.platform.services.purchases.utils

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.BillingListener.PurchaseResult
import com.beltatia.platform.services.purchases.BillingManager
import com.beltatia.platform.services.purchases.ConsumeInfo
import com.beltatia.platform.services.purchases.PurchaseInfo

/**
 * This is a class that extends the functionality of BillingListener
 * by also broadcasting a message (using local broadcasts) saying
 * that a purchase was completed.
 */
class BroadcastBillingListener(
        context: Context,
        private val wrappedListener: BillingListener) : BillingListener {

    private val broadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(context)
    /**
     * Stays null until setBillingManager is called; while null, the paying-user marks are skipped
     * but the broadcast is still sent.
     */
    private var billingManager: BillingManager? = null

    fun setBillingManager(billingManager: BillingManager?) {
        this.billingManager = billingManager
    }

    override fun onProductsUpdateFinished(success: Boolean) {
        wrappedListener.onProductsUpdateFinished(success)
    }

    override fun onPurchasesUpdateFinished(success: Boolean) {
        if (success) {
            // Copied to a local val so the compiler can treat it as non-null on the next line,
            // which a mutable property would not allow. The check passes only when a manager is
            // set and it returns a non-null, non-empty purchase list.
            val billingManager = this.billingManager
            if (billingManager?.getPurchases()?.isEmpty() == false) {
                billingManager.setPayingUser(true)
            }
        }
        wrappedListener.onPurchasesUpdateFinished(success)
    }

    override fun onBillingStarted(success: Boolean) {
        wrappedListener.onBillingStarted(success)
    }

    override fun onPurchaseFinished(purchaseInfo: PurchaseInfo, result: PurchaseResult) {
        if (result == PurchaseResult.SUCCESS) {
            billingManager?.setPayingUser(true)

            // Receivers must register for this exact action with LocalBroadcastManager, and they
            // read the sku from the productId extra.
            val intent = Intent("com.beltatia.platform.services.purchases.ACTION_PURCHASED")
            intent.putExtra("productId", purchaseInfo.sku)
            broadcastManager.sendBroadcast(intent)
        }
        wrappedListener.onPurchaseFinished(purchaseInfo, result)
    }

    override fun onConsumeFinished(consumeInfo: ConsumeInfo, success: Boolean) {
        wrappedListener.onConsumeFinished(consumeInfo, success)
    }

    override fun onCancelProduct(productId: String) {
        wrappedListener.onCancelProduct(productId)
    }

    override fun onRefundProduct(productId: String) {
        wrappedListener.onRefundProduct(productId)
    }

    override fun onException(e: Exception) {
        wrappedListener.onException(e)
    }

    override fun onSubscriptionExpirationUpdated(purchaseInfo: PurchaseInfo) {
        wrappedListener.onSubscriptionExpirationUpdated(purchaseInfo)
    }
}
