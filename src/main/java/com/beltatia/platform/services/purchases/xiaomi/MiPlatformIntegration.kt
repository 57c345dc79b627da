/*
 * Wraps the MiCommplatform SDK for offline apps. init configures the SDK with the app id and key
 * and stores the activity; login and purchases then go through the SDK and report back through the
 * two nested callback interfaces. init must run first: activity is lateinit, so login before init
 * throws, and a purchase before init returns without calling its listener. Each purchase gets a
 * fresh random order id, and in debug mode it is reported as successful without reaching the SDK.
 */
package com.beltatia.platform.services.purchases.xiaomi

import android.app.Activity

import com.tfg.libs.core.Logger
import com.xiaomi.gamecenter.sdk.MiCommplatform
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo
import com.xiaomi.gamecenter.sdk.entry.MiAppType
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline

import java.util.UUID

class MiPlatformIntegration {
    private lateinit var activity: Activity

    var isInitialized = false
        private set
    private var debug: Boolean = false
    private var miCenterUserId: Long = 0
    private var loggedOnMiCenter: Boolean = false

    /** If the game didn't call init, the following functions cannot work correctly.  */
    fun init(activity: Activity, appId: String, appKey: String, debug: Boolean) {
        this.debug = debug
        val miAppInfo = MiAppInfo()
        miAppInfo.appId = appId
        miAppInfo.appKey = appKey
        miAppInfo.appType = MiAppType.offline
        // The SDK is initialised before isInitialized is set, so a throwing Init leaves the object
        // marked uninitialised.
        MiCommplatform.Init(activity, miAppInfo)
        this.activity = activity
        isInitialized = true
    }

    fun authenticateOnGameCenter(onMiAuthenticationFinished: OnMiAuthenticationFinished?) {

        val miCommplatform = MiCommplatform.getInstance()

        miCommplatform.miLogin(activity, object : OnLoginProcessListener {
            override fun finishLoginProcess(code: Int, miAccountInfo: MiAccountInfo) {

                // Only code 0 counts as success, and only then is the uid stored in
                // miCenterUserId.
                if (code == 0) {
                    loggedOnMiCenter = true
                    miCenterUserId = miAccountInfo.uid
                    Logger.log(this, "Succesfully logged on MiCenter")
                } else {
                    Logger.log(this, "Failed to log on MiCenter: Code = $code")
                }

                // Called with the current loggedOnMiCenter flag and the raw SDK code, whichever
                // branch ran.
                onMiAuthenticationFinished?.onMiAuthenticationFinished(loggedOnMiCenter, code)
            }
        })
    }

    fun loggedOnMiCenter(): Boolean {
        return loggedOnMiCenter
    }

    fun buyConsumable(productCode: String, quantity: Int, miPurchaseListener: OnMiPurchaseFinished?) {
        buy(productCode, quantity, miPurchaseListener)
    }

    fun buyNonConsumable(productId: String, miPurchaseListener: OnMiPurchaseFinished?) {

        // Non-consumables have fixed quantity of 1
        buy(productId, 1, miPurchaseListener)
    }

    private fun buy(productCode: String, quantity: Int, miPurchaseListener: OnMiPurchaseFinished?) {

        if (!isInitialized) {
            return
        }

        val miInfo = MiBuyInfoOffline()
        // One UUID per call is used both as cpOrderId and as the orderId reported back, so the two
        // always match.
        val orderId = UUID.randomUUID().toString()
        miInfo.cpOrderId = orderId
        miInfo.productCode = productCode
        miInfo.count = quantity

        // Debug mode calls the listener synchronously with code 0, which
        // MiPurchaseFinishedListener maps to SUCCESS, and makes no SDK call.
        if (debug) {

            val miPurchaseInfo = MiPurchaseInfo(productCode, orderId, "", miInfo)
            miPurchaseListener?.onMiPurchaseFinished(MiPurchaseResult(0), miPurchaseInfo)

        } else {

            val miCommplatform = MiCommplatform.getInstance()

            miCommplatform.miUniPayOffline(activity, miInfo) { i ->
                val miPurchaseInfo = MiPurchaseInfo(productCode, orderId, "", miInfo)
                Logger.log(this, "Purchase Info: $miPurchaseInfo, Code$i")

                miPurchaseListener?.onMiPurchaseFinished(MiPurchaseResult(i), miPurchaseInfo)
            }
        }

    }

    interface OnMiAuthenticationFinished {
        fun onMiAuthenticationFinished(success: Boolean, responseCode: Int)
    }

    interface OnMiPurchaseFinished {
        fun onMiPurchaseFinished(miPurchaseResult: MiPurchaseResult, miPurchaseInfo: MiPurchaseInfo)
    }
}
