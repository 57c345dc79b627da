/*
 * Translates a MiCommplatform purchase result into BillingListener terms. Each finished purchase
 * becomes a PurchaseInfo. Its response code is mapped to a PurchaseResult and logged as an
 * analytics event. The outcome is then reported to the billing listener and then to onFinished,
 * along with the original MiPurchaseInfo.
 */
package com.beltatia.platform.services.purchases.xiaomi

import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingAnalytics
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.BillingListener.PurchaseResult
import com.beltatia.platform.services.purchases.PurchaseInfo

import java.util.Date

internal class MiPurchaseFinishedListener(
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val onFinished: (Boolean, MiPurchaseInfo) -> Unit
) : MiPlatformIntegration.OnMiPurchaseFinished {

    override fun onMiPurchaseFinished(
        miPurchaseResult: MiPurchaseResult,
        miPurchaseInfo: MiPurchaseInfo
    ) {

        Logger.log(this, "Purchase finished with result = %s", miPurchaseResult)

        val purchaseInfo = PurchaseInfo(
            miPurchaseInfo.sku,
            miPurchaseInfo.orderId,
            miPurchaseInfo.token
        )

        // Only 0 counts as success. The code maps -18004 to USER_CANCELED, -18006 to
        // PRODUCT_ALREADY_OWNED and any other value to FAILED; the last two both pass the raw code
        // to the general-issue event.
        val result: PurchaseResult = when (miPurchaseResult.response) {
            0 -> {
                logAnalytics(purchaseInfo.sku, purchaseInfo.orderId)
                PurchaseResult.SUCCESS
            }
            -18004 -> {
                billingAnalytics.onPurchaseFailed_UserCanceled(purchaseInfo.sku)
                PurchaseResult.USER_CANCELED
            }
            -18006 -> {
                billingAnalytics.onPurchaseFailed_GeneralIssue(
                    purchaseInfo.sku,
                    miPurchaseResult.response,
                    null
                )
                PurchaseResult.PRODUCT_ALREADY_OWNED
            }
            else -> {
                billingAnalytics.onPurchaseFailed_GeneralIssue(
                    purchaseInfo.sku,
                    miPurchaseResult.response,
                    null
                )
                PurchaseResult.FAILED
            }
        }

        billingListener.onPurchaseFinished(purchaseInfo, result)
        // Runs after the billing listener has been told, and it receives true only for SUCCESS.
        onFinished(result == PurchaseResult.SUCCESS, miPurchaseInfo)
    }

    private fun logAnalytics(sku: String, orderId: String) {

        // The success timestamp is wall-clock milliseconds, taken when this listener handles the
        // result.
        val currentTime = Date().time
        billingAnalytics.onPurchaseSucceeded(sku, orderId, currentTime, "purchased")
        billingAnalytics.onPurchaseFlowCompleted(sku, orderId, null)

    }
}
