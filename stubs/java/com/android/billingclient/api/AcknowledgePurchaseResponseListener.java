// Stand-in for Play Billing's com.android.billingclient.api.AcknowledgePurchaseResponseListener
// (the billing library is not served here): told whether a purchase was acknowledged.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
