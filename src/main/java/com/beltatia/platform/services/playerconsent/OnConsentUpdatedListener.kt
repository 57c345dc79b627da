package com.beltatia.platform.services.playerconsent

/** Told when the player's consent status or the need to ask for consent changes. */
interface OnConsentUpdatedListener {
  fun consentStatusUpdated(status: PlayerConsent.ConsentStatus?)

  fun shouldAskForConsentUpdated(newShouldAskForConsent: Boolean)
}
