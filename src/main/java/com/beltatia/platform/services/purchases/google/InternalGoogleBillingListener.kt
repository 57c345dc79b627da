/*
 * Wraps another BillingListener so that each callback is logged at once on the calling thread and
 * then forwarded to the wrapped listener on the main thread. Every override does the same two
 * steps: log, then post to a Handler on the main Looper. The caller never waits for the wrapped
 * listener, and the wrapped listener never runs on a billing or worker thread.
 */
package com.beltatia.platform.services.purchases.google

import android.os.Handler
import android.os.Looper
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.ConsumeInfo
import com.beltatia.platform.services.purchases.PurchaseInfo

class InternalGoogleBillingListener(
    private val wrappedListener: BillingListener,
) : BillingListener {

    /**
     * Posts join the main looper's queue in the order they are made, so callbacks from one thread
     * reach the wrapped listener in that order, after any main-thread work already queued.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onProductsUpdateFinished(success: Boolean) {
        Logger.log(this, "onProductsUpdateFinished; success=$success")
        // Delivery is deferred even when this is called on the main thread, so code after the call
        // runs before the wrapped listener sees it.
        mainHandler.post {
            wrappedListener.onProductsUpdateFinished(success)
        }
    }

    override fun onPurchasesUpdateFinished(success: Boolean) {
        Logger.log(this, "onPurchasesUpdateFinished; success=$success")
        mainHandler.post {
            wrappedListener.onPurchasesUpdateFinished(success)
        }
    }

    override fun onBillingStarted(success: Boolean) {
        Logger.log(this, "onBillingStarted; success=$success")
        mainHandler.post {
            wrappedListener.onBillingStarted(success)
        }
    }

    override fun onPurchaseFinished(purchaseInfo: PurchaseInfo, result: BillingListener.PurchaseResult) {
        Logger.log(this, "onPurchaseFinished; result=$result")
        mainHandler.post {
            wrappedListener.onPurchaseFinished(purchaseInfo, result)
        }
    }


    override fun onConsumeFinished(consumeInfo: ConsumeInfo, success: Boolean) {
        Logger.log(this, "onConsumeFinished; success=$success")
        mainHandler.post {
            wrappedListener.onConsumeFinished(consumeInfo, success)
        }
    }

    override fun onCancelProduct(productId: String) {
        Logger.log(this, "onCancelProduct; success=$productId")
        mainHandler.post {
            wrappedListener.onCancelProduct(productId)
        }
    }

    override fun onRefundProduct(productId: String) {
        Logger.log(this, "onRefundProduct; success=$productId")
        mainHandler.post {
            wrappedListener.onRefundProduct(productId)
        }
    }

    override fun onException(e: Exception) {
        // Logged as a warning with its stack trace; the same exception object is then handed to
        // the wrapped listener.
        Logger.warn(this, "onException", e)
        mainHandler.post {
            wrappedListener.onException(e)
        }
    }

    override fun onSubscriptionExpirationUpdated(purchaseInfo: PurchaseInfo) {
        Logger.log(this, "onSubscriptionExpirationUpdated")
        mainHandler.post {
            wrappedListener.onSubscriptionExpirationUpdated(purchaseInfo)
        }
    }
}
