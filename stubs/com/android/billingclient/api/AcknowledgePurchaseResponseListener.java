// Stand-in for Google Play's billing client, which only talks to the Play Store's billing service (not here).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
