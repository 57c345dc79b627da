/*
 * Stores each product's subscription expiry time and last verification time under prefixed keys in
 * a private preferences file. It is a process-wide instance: Init creates or replaces it, destroy
 * clears it, and getInstance throws while none exists.
 */
package com.beltatia.platform.services.purchases.google

import android.content.Context
import android.content.SharedPreferences

/** Keeps in preferences each subscription's expiry time and when it was last verified. */
class SubscriptionCache private constructor(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("com.beltatia.platform.subscriptions", Context.MODE_PRIVATE)

    /**
     * Returns 0 when no expiry is cached for the product.
     */
    fun getCachedSubscriptionExpirationTime(productId: String): Long =
        prefs.getLong(EXPIRATION_PREFIX + productId, 0)

    fun cacheSubscriptionExpirationTime(productId: String, expirationTime: Long) {
        prefs.edit().putLong(EXPIRATION_PREFIX + productId, expirationTime).apply()
    }

    fun updateLastSubscriptionVerificationTimestamp(productId: String) {
        // Records the current wall-clock time in milliseconds.
        prefs.edit().putLong(VERIFICATION_PREFIX + productId, System.currentTimeMillis()).apply()
    }

    fun resetSubscriptionExpirations() {
        val editor = prefs.edit()
        // Removes only the expiration_ keys through a single editor, so the verification
        // timestamps stay.
        prefs.all.keys.filter { it.startsWith(EXPIRATION_PREFIX) }.forEach { editor.remove(it) }
        editor.apply()
    }

    companion object {
        private const val EXPIRATION_PREFIX = "expiration_"
        private const val VERIFICATION_PREFIX = "verification_"
        private var instance: SubscriptionCache? = null

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun Init(context: Context, debug: Boolean) {
            // Holds the application context rather than the passed one, and each call replaces the
            // previous instance.
            instance = SubscriptionCache(context.applicationContext)
        }

        @JvmStatic
        fun getInstance(): SubscriptionCache =
            instance ?: throw IllegalStateException("SubscriptionCache.Init must be called first")

        @JvmStatic
        fun destroy() {
            // After this, getInstance throws until Init runs again.
            instance = null
        }
    }
}
