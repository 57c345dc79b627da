/*
 * Posts one JSON body, holding the experiment slugs and the tracking value, to the given url on a
 * new thread, and failures are only logged. getSegXPURL picks the address: the system property if
 * it is set, otherwise the sandbox or production address by the debug flag.
 */
package com.beltatia.platform.services.remoteconfig.abtest

import com.beltatia.platform.postJson
import com.tfg.libs.core.Logger
import org.json.JSONArray
import org.json.JSONObject

/** Tells the segmentation server, on its own thread, which experiments the player was exposed to. */
class SegXPExposedNotifier(
    private val slugs: List<String>,
    private val trackingValue: String,
    private val url: String
) {

    fun start() {
        Thread({
            try {
                // Any exception from building or posting the body is logged and dropped, and the
                // send is not retried.
                send()
            } catch (e: Exception) {
                Logger.warn(this, e)
            }
        }, "android_SegXPExposedNotifier").start()
    }

    private fun send() {
        val body = JSONObject()
            .put("slugs", JSONArray(slugs))
            .put("tracking_value", trackingValue)
            .toString()
        // Logs the number postJson returns.
        Logger.log(this, "SegXP exposure sent, answer %d", postJson(url, body))
    }

    companion object {
        /** The system property that holds the server's address. */
        const val SERVER_URL_PROPERTY = "beltatia.segxp.url"
        private const val PRODUCTION_URL = "https://segxp.beltatia.com/v1/exposed"
        private const val DEBUG_URL = "https://segxp-sandbox.beltatia.com/v1/exposed"

        @JvmStatic
        fun getSegXPURL(debug: Boolean): String =
            System.getProperty(SERVER_URL_PROPERTY, if (debug) DEBUG_URL else PRODUCTION_URL)!!
    }
}
