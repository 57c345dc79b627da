/*
 * Builds one PlayerConsent for Unity and relays its status changes and resolution back through a
 * bridge interface. Init stores the bridge and registers a listener and a resolved callback, both
 * of which convert statuses to their int values. It then builds the consent object and attaches
 * PlayerConsentFragment so activity starts reach it. The other static methods delegate to instance
 * and need Init to have run.
 */
package com.beltatia.platform_unity.services.playerconsent;

import android.app.Activity;

import com.tfg.libs.core.Logger;
import com.beltatia.platform.services.playerconsent.OnConsentResolvedCallback;
import com.beltatia.platform.services.playerconsent.OnConsentUpdatedListener;
import com.beltatia.platform.services.playerconsent.PlayerConsent;

public class PlayerConsentWrapper {


    public static PlayerConsent instance;

    // assigned during Init - no other class works with this
    private static IPlayerConsentUnityAndroidCallbackBridge unityCallbackBridge;

    public static void Init(Activity activity, IPlayerConsentUnityAndroidCallbackBridge androidCallbackBridge)
    {
        // A second Init keeps the first consent object and bridge, and the new bridge is ignored.
        if(instance != null)
        {
            Logger.warn(PlayerConsentWrapper.class, "Player Consent already initialized");
            return;
        }

        // The anonymous listener and callback read this static field when they run, not when they
        // are created, so it is assigned before the consent object is built.
        unityCallbackBridge = androidCallbackBridge;
        OnConsentUpdatedListener unityListener = createConsentUpdatedListenerForUnity();
        OnConsentResolvedCallback unityCallback = createConsentResolvedCallbackForUnity();
        PlayerConsent.Builder consentBuilder = new PlayerConsent.Builder(activity);
        consentBuilder.addListener(unityListener);
        consentBuilder.addOnConsentResolvedCallback(unityCallback);
        instance = consentBuilder.build();
        // Attached after instance is set, since the fragment's onStart only forwards when instance
        // is non-null.
        PlayerConsentFragment.attach(activity);
    }

    public static boolean shouldAskForConsent()
    {
        return instance.shouldAskForConsent();
    }

    public static void grantConsent()
    {
        instance.grantConsent();
    }

    public static void resetConsent()
    {
        instance.resetSavedConsent();
    }

    public static boolean isInRegulatedRegion()
    {
        return instance.isInRegulatedRegion();
    }

    public static int getCurrentConsentStatus()
    {
        // Unity receives the status as its int value, the same form the bridge callbacks use.
        return instance.getCurrentConsent().getValue();
    }

    public static void addNewConsentResolvedCallbackForUnity()
    {
        OnConsentResolvedCallback callback = createConsentResolvedCallbackForUnity();
        // Each call makes a new callback object and registers it on the already built instance.
        instance.addOnConsentResolvedCallback(callback);
    }

    // ========================================================================
    // private static
    // ========================================================================

    private static OnConsentUpdatedListener createConsentUpdatedListenerForUnity() {
        return new OnConsentUpdatedListener() {
            @Override
            public void consentStatusUpdated(PlayerConsent.ConsentStatus status) {
                unityCallbackBridge.OnConsentStatusUpdated(status.getValue());
            }
            @Override
            public void shouldAskForConsentUpdated(boolean newShouldAskForConsent) {
                unityCallbackBridge.OnShouldAskForConsentUpdated(newShouldAskForConsent);
            }
        };
    }

    private static OnConsentResolvedCallback createConsentResolvedCallbackForUnity() {

        return new OnConsentResolvedCallback() {
            @Override
            public void onConsentResolved(PlayerConsent.ConsentStatus status) {
                unityCallbackBridge.OnConsentResolved(status.getValue());
            }
        };
    }
}
