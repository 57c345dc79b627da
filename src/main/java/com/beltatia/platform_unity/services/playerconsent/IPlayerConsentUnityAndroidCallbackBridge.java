package com.beltatia.platform_unity.services.playerconsent;

/**
 * Implemented on the Unity side and handed in to PlayerConsentWrapper.Init. Statuses are passed
 * as PlayerConsent.ConsentStatus values.
 */
public interface IPlayerConsentUnityAndroidCallbackBridge {
    void OnConsentStatusUpdated(int status);

    void OnShouldAskForConsentUpdated(boolean shouldAsk);

    void OnConsentResolved(int status);
}
