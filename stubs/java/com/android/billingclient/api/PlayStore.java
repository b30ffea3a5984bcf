// Stand-in for the Google Play store that answers Play Billing (not reachable here): the
// subscriptions this app offers and the purchases of the device's account. It answers unpaid:
// nobody pays in a billing flow, so no purchase is ever made or owned. It is package-private, so the
// app cannot reach it; only test code (a helper of this package under src/test) adds a purchase.
package com.android.billingclient.api;

import android.app.ActivityThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class PlayStore {
    /** The subscriptions on offer (product type "subs"), each with its formatted price. */
    static final Map<String, String> SUBSCRIPTIONS = new LinkedHashMap<>();
    static {
        SUBSCRIPTIONS.put("monthly", "€4.99");
        SUBSCRIPTIONS.put("yearly", "€49.99");
        SUBSCRIPTIONS.put("mydata_monthly", "€2.99");
    }

    /** The purchases the account owns. */
    static final List<Purchase> purchases = new ArrayList<>();
    /** The products the account pays for in its next billing flow: none, unless a test adds one. */
    static final Set<String> payments = new HashSet<>();
    private static int orders;
    // One account per application instance: a new Application (each Robolectric test has its own)
    // starts with no purchase and no payment.
    private static WeakReference<Object> owner = new WeakReference<>(null);

    private PlayStore() {
    }

    static synchronized void forCurrentApplication() {
        Object application = ActivityThread.currentApplication();
        if (owner.get() != application) {
            purchases.clear();
            payments.clear();
            owner = new WeakReference<>(application);
        }
    }

    static synchronized Purchase add(String productId, boolean acknowledged) {
        forCurrentApplication();
        orders++;
        Purchase purchase = new Purchase(productId, String.format("GPA.3301-0000-0000-%05d", orders),
                UUID.randomUUID().toString(), acknowledged, true);
        purchases.add(purchase);
        return purchase;
    }

    /** Snapshots of the owned purchases of a product type. */
    static synchronized List<Purchase> owned(String productType) {
        forCurrentApplication();
        List<Purchase> owned = new ArrayList<>();
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            for (Purchase purchase : purchases) {
                owned.add(purchase.copy());
            }
        }
        return owned;
    }

    private static Purchase find(String productId, String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(productId) || purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    static synchronized boolean acknowledge(String purchaseToken) {
        forCurrentApplication();
        Purchase purchase = find(null, purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        return purchase != null;
    }

    /**
     * A billing flow for productId, replacing the purchase oldPurchaseToken names when it is set.
     * Only a payment the account makes (payments) buys it; the new purchase is added to bought.
     */
    static synchronized BillingResult buy(String productId, String oldPurchaseToken, List<Purchase> bought) {
        forCurrentApplication();
        Purchase old = oldPurchaseToken == null ? null : find(null, oldPurchaseToken);
        if (!SUBSCRIPTIONS.containsKey(productId)) {
            return new BillingResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase.");
        }
        if (oldPurchaseToken != null && old == null) {
            return new BillingResult(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Invalid old purchase token.");
        }
        if (old == null && find(productId, null) != null) {
            return new BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
        }
        if (!payments.remove(productId)) {
            return new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, "The purchase was not paid.");
        }
        purchases.remove(old);
        bought.add(add(productId, false).copy());
        return new BillingResult(BillingClient.BillingResponseCode.OK, "");
    }
}
