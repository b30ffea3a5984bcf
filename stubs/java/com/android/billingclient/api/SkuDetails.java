// Stand-in for Play Billing's older com.android.billingclient.api.SkuDetails (the billing library is
// not served here): a SKU the store offers.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
