// Stand-in for the Google Play Billing client (com.android.billingclient): hears the end of a connection attempt.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
