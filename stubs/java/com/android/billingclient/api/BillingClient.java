// Stand-in for Play Billing's com.android.billingclient.api.BillingClient (the billing library is not
// served here): the app's connection to the store (PlayStore), for both API generations the app
// calls (ProductDetails and the older SkuDetails), with the app's own billing/ params and listener
// types where the app passes them. Like the real client it answers each call on
// the main thread. The store answers unpaid: a billing flow ends USER_CANCELED unless a test has
// made the account pay.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(ok());
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final BillingResult result = ready ? ok() : disconnected();
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            String price = PlayStore.SUBSCRIPTIONS.get(product.productId);
            if (ready && price != null && ProductType.SUBS.equals(product.productType)) {
                found.add(new ProductDetails(product.productId, price));
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result, found));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final BillingResult result = ready ? ok() : disconnected();
        final List<SkuDetails> found = ready ? new ArrayList<>() : null;
        for (String sku : params.skus) {
            if (ready && PlayStore.SUBSCRIPTIONS.containsKey(sku) && SkuType.SUBS.equals(params.type)) {
                found.add(new SkuDetails(sku));
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result, found));
    }

    /** The app's own listener type (billing/PurchaseHistoryListener) for the same query. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, billing.PurchaseHistoryListener listener) {
        queryProductDetailsAsync(params, (ProductDetailsResponseListener) listener::onPurchaseHistoryResponse);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        queryPurchasesAsync(params.productType, listener);
    }

    /** The app's own params type (billing/ProductParams) for the same query. */
    public void queryPurchasesAsync(billing.ProductParams params, PurchasesResponseListener listener) {
        queryPurchasesAsync(params.getProductType(), listener);
    }

    private void queryPurchasesAsync(String productType, final PurchasesResponseListener listener) {
        final BillingResult result = ready ? ok() : disconnected();
        final List<Purchase> owned = ready ? PlayStore.owned(productType) : new ArrayList<>();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, owned));
    }

    /** The older synchronous query: the owned purchases of a SKU type (null list when not connected). */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(ready ? PlayStore.owned(skuType) : null);
    }

    /** Opens the store's purchase screen; its outcome reaches the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        final List<Purchase> bought = new ArrayList<>();
        final BillingResult outcome = PlayStore.buy(params.productId, params.oldPurchaseToken, bought);
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(outcome, bought.isEmpty() ? null : bought));
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        acknowledgePurchase(params.purchaseToken, listener);
    }

    /** The app's own params and listener types (billing/ConsumeParams, billing/ConsumeResponseListener) for the same call. */
    public void acknowledgePurchase(billing.ConsumeParams params, billing.ConsumeResponseListener listener) {
        acknowledgePurchase(params.getPurchaseToken(), listener::onConsumeResponse);
    }

    private void acknowledgePurchase(String purchaseToken, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result = !ready ? disconnected() : PlayStore.acknowledge(purchaseToken) ? ok()
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "The purchase is not owned.");
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "The billing client is not connected.");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        /** The store completes purchases at once, so none is ever pending. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String SUBS = "subs";
    }

    public @interface SkuType {
        String SUBS = "subs";
    }
}
