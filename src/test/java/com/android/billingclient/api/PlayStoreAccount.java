// Test side of the Play Billing stand-in (stubs/java/com/android/billingclient/api): lets test code,
// and only test code, give the device's store account a purchase. It lives in the stand-in's
// package because the store (PlayStore) is package-private, out of the app's reach.
package com.android.billingclient.api;

public final class PlayStoreAccount {
    private PlayStoreAccount() {
    }

    /** The account pays in its next billing flow for productId: the flow ends OK with a new, unacknowledged purchase. */
    public static void payNextFlow(String productId) {
        synchronized (PlayStore.class) {
            PlayStore.forCurrentApplication();
            PlayStore.payments.add(productId);
        }
    }

    /** The account owns productId already (an auto-renewing subscription bought earlier). */
    public static Purchase addPurchase(String productId, boolean acknowledged) {
        return PlayStore.add(productId, acknowledged).copy();
    }

    /** Back to the unpaid store: no purchase, no payment. */
    public static void clear() {
        synchronized (PlayStore.class) {
            PlayStore.purchases.clear();
            PlayStore.payments.clear();
        }
    }
}
