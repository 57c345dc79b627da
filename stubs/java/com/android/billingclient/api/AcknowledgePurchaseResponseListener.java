// Stand-in for the Google Play Billing client (com.android.billingclient): hears the answer to an acknowledge.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
