// Stand-in for Play Billing's com.android.billingclient.api.Purchase (the billing library is not
// served here): a subscription the account bought, with the members of both generations the app
// calls (getProducts, and the older getSku and PurchasesResult).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String productId;
    private final String orderId;
    private final String purchaseToken;
    private final boolean autoRenewing;
    boolean acknowledged;

    Purchase(String productId, String orderId, String purchaseToken, boolean acknowledged, boolean autoRenewing) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
        this.autoRenewing = autoRenewing;
    }

    /** What the store hands out: a snapshot, as the real library parses one from the store's answer. */
    Purchase copy() {
        return new Purchase(productId, orderId, purchaseToken, acknowledged, autoRenewing);
    }

    /** The store keeps only completed purchases, so each one is PURCHASED. */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getSku() {
        return productId;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public String getOrderId() {
        return orderId;
    }

    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        /** purchasesList is null when the store could not be asked. */
        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
