// Stand-in for Play Billing's older com.android.billingclient.api.SkuDetailsResponseListener (the
// billing library is not served here): receives the SKUs a query found.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
