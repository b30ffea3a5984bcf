// Stand-in for Play Billing's com.android.billingclient.api.PurchasesResponseListener (the billing
// library is not served here): receives the purchases the account owns.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
