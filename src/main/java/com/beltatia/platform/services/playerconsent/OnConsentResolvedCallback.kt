package com.beltatia.platform.services.playerconsent

/** Answered once, when the player's consent no longer needs to be asked for. */
interface OnConsentResolvedCallback {
  fun onConsentResolved(status: PlayerConsent.ConsentStatus?)
}
