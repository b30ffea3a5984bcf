// Stand-in for Play Billing's com.android.billingclient.api.PurchasesUpdatedListener (the billing
// library is not served here): told of the outcome of each billing flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
