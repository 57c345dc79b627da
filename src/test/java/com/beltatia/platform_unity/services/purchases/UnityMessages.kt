/*
 * Captures System.out so that tests can find the UnitySendMessage lines printed for
 * TFGBillingManagerBinding, and waits for those lines by polling. Create one per test and call
 * release afterwards: the constructor redirects System.out and clears BillingWrapper.instance, and
 * release restores System.out and clears the instance again.
 */
package com.beltatia.platform_unity.services.purchases

import android.app.Activity
import android.os.Looper
import com.beltatia.platform.services.playerconsent.PlayerConsent
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Records the messages UnityPlayer prints and starts what BillingWrapper.Init* needs. */
class UnityMessages {
    private val out = ByteArrayOutputStream()
    private val saved = System.out
    /**
     * Property initialisers and init blocks run in textual order, so the activity already exists
     * when the init block hands it to PlayerConsent and AnalyticsWrapper.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    init {
        System.setOut(PrintStream(out, true))
        BillingWrapper.instance = null
        PlayerConsent.Builder(activity).build()
        AnalyticsWrapper.Init(activity, false, "sid")
    }

    fun release() {
        System.setOut(saved)
        BillingWrapper.instance = null
    }

    /**
     * A line such as "UnitySendMessage TFGBillingManagerBinding.onConsumeFinished(coins;x;true)"
     * yields "coins;x;true"; matchEntire skips any line with other text around the call.
     */
    private fun lines(method: String, param: Regex) = out.toString().lines().mapNotNull {
        Regex("UnitySendMessage TFGBillingManagerBinding\\.$method\\((.*)\\)").matchEntire(it)?.groupValues?.get(1)
    }.filter { param.matches(it) }

    fun count(method: String, param: String) = lines(method, Regex(Regex.escape(param))).size

    /** Waits for [times] messages whose parameter matches [param]; returns the last. */
    fun await(method: String, param: String, times: Int = 1, regex: Boolean = false): String {
        val p = if (regex) Regex(param) else Regex(Regex.escape(param))
        // Polls every 10 ms for up to 10 seconds; on timeout, fail throws and prints all captured
        // output.
        val deadline = System.currentTimeMillis() + 10000
        while (true) {
            val found = lines(method, p)
            if (found.size >= times) return found.last()
            if (System.currentTimeMillis() > deadline) fail("no $method($param) x$times in:\n$out")
            Thread.sleep(10)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
