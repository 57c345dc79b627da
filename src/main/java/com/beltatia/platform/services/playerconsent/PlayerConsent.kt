/*
 * Keeps a player's consent status in SharedPreferences and tells registered objects when it
 * resolves or changes. The status is loaded at construction and changed by grantConsent,
 * revokeConsent and resetSavedConsent. Each of those persists the change before two notification
 * passes run. One-shot OnConsentResolvedCallbacks fire once shouldAskForConsent turns false.
 * OnConsentUpdatedListeners fire whenever the reported status or the should-ask flag differs from
 * the last value they saw. Instances come from Builder.build, which also stores the newest one for
 * getInstance.
 */
package com.beltatia.platform.services.playerconsent

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler

/** An object that helps to manage a player's consent when using the sdk. */
public class PlayerConsent {
  /**
   * Kept until removed, and notified on every change of the reported status or the should-ask
   * flag.
   */
  private var listeners: List<OnConsentUpdatedListener> = emptyList()
  /**
   * One-shot: checkAndTriggerCallbacks empties this list after delivering to it.
   */
  private var callbacks: List<OnConsentResolvedCallback> = emptyList()

  private val sharedPreferences: SharedPreferences
  /**
   * The stored value; getCurrentConsent may report it differently outside a regulated region.
   */
  private var currentConsent: ConsentStatus? = null

  // used to trigger callbacks and listeners only once some states change
  private var lastConsentStatus: ConsentStatus? = null
  /**
   * Seeded in the constructor, so listeners hear about should-ask only when it later flips.
   * lastConsentStatus starts null, so the first check always reports the status.
   */
  private var lastShouldAskForConsentValue = false

  /**
   * Builds a [PlayerConsent]. Use a [Builder] to add listeners or callbacks and to create an
   * instance.
   */
  private constructor(context: Context) {
    sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE)
    // Must run before shouldAskForConsent below, which reads currentConsent.
    loadConsent()
    lastShouldAskForConsentValue = shouldAskForConsent()
    // The check is posted to the main looper. When the constructor runs on the main thread, it
    // therefore happens after build has attached its listeners and callbacks.
    checkAndTriggerCallbacksAndListeners(context)
  }

  public fun onActivityStart(context: Context) {
    checkAndTriggerCallbacksAndListeners(context)
  }

  // Context is used only to get the main-looper.
  private fun checkAndTriggerCallbacksAndListeners(context: Context) {
    val mainThreadHandler = Handler(context.mainLooper)

    // The thread only posts to the handler; the checks themselves run on the main thread, after
    // this call has returned.
    Thread(
      Runnable {
        mainThreadHandler.post {
          checkAndTriggerCallbacks()
          checkAndTriggerListeners()
        }
      }
    )
      .start()
  }

  public fun grantConsent() {
    // Does nothing if already Granted, so repeat calls neither rewrite preferences nor notify.
    // Unlike onActivityStart, notification here runs synchronously on the caller's thread.
    if (currentConsent != ConsentStatus.Granted) {
      currentConsent = ConsentStatus.Granted
      saveConsent()

      checkAndTriggerCallbacks()
      checkAndTriggerListeners()
    }
  }

  public fun getCurrentConsent(): ConsentStatus? {
    // Example: a stored Unknown with a locale country outside regulatedCountryCodes reports
    // NotApplicable; inside that set it reports Unknown.
    if (currentConsent == ConsentStatus.Unknown && !isInRegulatedRegion())
      return ConsentStatus.NotApplicable

    return currentConsent
  }

  public fun revokeConsent() {
    if (currentConsent != ConsentStatus.NotGranted) {
      currentConsent = ConsentStatus.NotGranted
      saveConsent()

      checkAndTriggerCallbacks()
      checkAndTriggerListeners()
    }
  }

  public fun resetSavedConsent() {
    // With the key removed, loadConsent falls back to Unknown's ordinal, 0.
    sharedPreferences.edit().remove(SHARED_PREFERENCES_PLAYER_CONSENT_KEY).apply()
    loadConsent()

    checkAndTriggerCallbacks()
    checkAndTriggerListeners()
  }

  public fun shouldAskForConsent(): Boolean {
    // True only inside a regulated region and while neither Granted nor NotGranted is stored.
    return isInRegulatedRegion() &&
      (currentConsent == ConsentStatus.Unknown || currentConsent == ConsentStatus.NotApplicable)
  }

  public fun addOnConsentResolvedCallback(callback: OnConsentResolvedCallback?) {
    if (callback == null) {
      return
    }

    // Already resolved: the callback runs at once on this thread and is not stored.
    if (!shouldAskForConsent()) {
      callback.onConsentResolved(getCurrentConsent())
      return
    }

    callbacks += callback
  }

  public fun addListener(listener: OnConsentUpdatedListener?) {
    listener?.let { listeners += it }
  }

  public fun removeListener(listener: OnConsentUpdatedListener?) {
    listener?.let { listeners -= it }
  }

  public enum class ConsentStatus(val value: Int) {
    Unknown(0),
    NotApplicable(1),
    Granted(2),
    NotGranted(3);

    companion object {
      public fun valueOf(value: Int): ConsentStatus {
        // Indexes by ordinal, so the value fields must match declaration order. An int outside
        // 0..3 makes this throw.
        return values()[value]
      }
    }
  }

  public class Builder(private val context: Context) {
    private var useAmazonLib: Boolean = false
    private var listeners: List<OnConsentUpdatedListener> = emptyList()
    private var callbacks: List<OnConsentResolvedCallback> = emptyList()

    @Deprecated(message = "Calling this method results in no effect.")
    public fun withAmazon() {
    }

    public fun addOnConsentResolvedCallback(callback: OnConsentResolvedCallback?) {
      callback?.let { callbacks += it }
    }

    public fun addListener(listener: OnConsentUpdatedListener?) {
      listener?.let { listeners += it }
    }

    public fun build(): PlayerConsent {
      val consent = PlayerConsent(context)
      // Callbacks are added after listeners. Any callback that is already resolved fires here,
      // before build returns.
      listeners.forEach { consent.addListener(it) }
      callbacks.forEach { consent.addOnConsentResolvedCallback(it) }
      // Each build replaces the instance that getInstance returns.
      instance = consent
      return consent
    }
  }

  public fun isInRegulatedRegion(): Boolean {
    val country = Localization.getLocaleCountry()
    return regulatedCountryCodes.contains(country)
  }

  private fun saveConsent() {
    // Stores the ordinal, which loadConsent reads back through ConsentStatus.valueOf.
    sharedPreferences.edit()
      .putInt(SHARED_PREFERENCES_PLAYER_CONSENT_KEY, (currentConsent
        ?: ConsentStatus.Unknown).ordinal)
      .apply()
  }

  private fun loadConsent() {
    currentConsent = ConsentStatus.valueOf(
      sharedPreferences
        .getInt(SHARED_PREFERENCES_PLAYER_CONSENT_KEY, ConsentStatus.Unknown.ordinal)
    )
  }

  /**
   * Matched against Localization.getLocaleCountry() by exact string equality.
   */
  private val regulatedCountryCodes: Set<String> =
    setOf(
      "AT",
      "BE",
      "BG",
      "HR",
      "CY",
      "CZ",
      "DK",
      "EE",
      "FI",
      "FR",
      "DE",
      "GR",
      "HU",
      "IE",
      "IT",
      "LV",
      "LT",
      "LU",
      "MT",
      "NL",
      "PL",
      "PT",
      "RO",
      "SK",
      "SI",
      "ES",
      "SE",
      "TR",
      "GB",
      "BR"
    )

  private fun checkAndTriggerCallbacks() {
    if (!shouldAskForConsent()) {
      // Every queued callback receives the same reported status, and then the queue is dropped.
      callbacks.forEach { it.onConsentResolved(getCurrentConsent()) }
      callbacks = emptyList()
    }
  }

  private fun checkAndTriggerListeners() {
    if (lastConsentStatus != getCurrentConsent()) {
      lastConsentStatus = getCurrentConsent()
      triggerConsentStatusListeners()
    }

    // Both checks can fire in one pass. For example, granting in a regulated region changes the
    // status from Unknown to Granted and should-ask from true to false.
    if (lastShouldAskForConsentValue != shouldAskForConsent()) {
      lastShouldAskForConsentValue = shouldAskForConsent()
      triggerShouldAskListeners()
    }
  }

  private fun triggerConsentStatusListeners() {
    val status = getCurrentConsent()
    listeners.forEach { listener -> listener.consentStatusUpdated(status) }
  }

  private fun triggerShouldAskListeners() {
    listeners.forEach { listener -> listener.shouldAskForConsentUpdated(shouldAskForConsent()) }
  }

  public companion object {
    private var instance: PlayerConsent? = null

    @JvmStatic
    public fun getInstance(): PlayerConsent? {
      return instance
    }

    private const val SHARED_PREFERENCES_TAG = "TFGGdprHelper"
    private const val SHARED_PREFERENCES_PLAYER_CONSENT_KEY = "TFG_GDPR_CONSENT_VALUE"
  }
}
