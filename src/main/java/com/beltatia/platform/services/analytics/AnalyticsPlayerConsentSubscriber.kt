/*
 * Turns every PlayerConsent status change into a PlayerConsentUpdated event sent through
 * AnalyticsManager.
 */
package com.beltatia.platform.services.analytics

import com.beltatia.platform.services.playerconsent.OnConsentUpdatedListener
import com.beltatia.platform.services.playerconsent.PlayerConsent

/** Sends an analytics event each time the player's consent status changes. */
object AnalyticsPlayerConsentSubscriber {
    const val CONSENT_UPDATED_EVENT = "PlayerConsentUpdated"

    fun subscribe(manager: AnalyticsManager, consent: PlayerConsent) {
        consent.addListener(object : OnConsentUpdatedListener {
            override fun consentStatusUpdated(status: PlayerConsent.ConsentStatus?) {
                // A null status is still sent, with an empty consent_status.
                manager.sendEvent(CONSENT_UPDATED_EVENT, mapOf("consent_status" to (status?.name ?: "")))
            }

            // A change in whether consent should be asked sends no event.
            override fun shouldAskForConsentUpdated(newShouldAskForConsent: Boolean) {
            }
        })
    }
}
