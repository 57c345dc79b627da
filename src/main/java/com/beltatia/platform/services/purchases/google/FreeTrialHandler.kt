/*
 * Keeps the expiry times of free-trial purchases as a string set in SharedPreferences and reports
 * whether any of them is still in the future. saveFreeTrial adds to the set that isOnFreeTrial
 * reads, and nothing here removes entries, so expired ones stay but no longer count.
 */
package com.beltatia.platform.services.purchases.google

import android.content.SharedPreferences
import com.beltatia.platform.services.purchases.PurchaseInfo
import java.util.Date

class FreeTrialHandler(private val sharedPreferences: SharedPreferences) {
    fun saveFreeTrial(purchase: PurchaseInfo) {
        if (purchase.isFreeTrial) {
            val freeTrials = getSavedFreeTrials() + purchase.subscriptionExpireTime.toString()
            sharedPreferences.edit()
                .putStringSet(FREE_TRIAL_KEY, freeTrials)
                .apply()
        }
    }

    fun isOnFreeTrial(): Boolean {
        val freeTrials = getSavedFreeTrials()
        val currentTime = Date().time
        return freeTrials.any { it.toLong() > currentTime }
    }

    private fun getSavedFreeTrials(): Set<String> {
        return sharedPreferences.getStringSet(FREE_TRIAL_KEY, emptySet()) ?: emptySet()
    }

    companion object {
        private const val FREE_TRIAL_KEY = "free_trial_key"
    }
}
