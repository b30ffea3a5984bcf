/*
 * Manages one monthly subscription product through the Play Billing library for the Activity
 * passed in. The constructor builds the product query and connects. Each successful connection
 * loads the price into the purchase screen, queries existing subscriptions to refresh the fields
 * and UI, and stores a generated code that marks the subscription state. startPurchase launches
 * the billing flow, reconnecting first if the client is not ready, and its results arrive in
 * onPurchasesUpdated, which records and acknowledges purchases. Disconnects schedule reconnects
 * with a doubling delay, and the dialog from showError finishes the Activity with the subscribed
 * flag as its result.
 */
package com.solreren.medical;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Random;

public class SubscriptionBilling implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    public Context context;
    public Activity activity;
    // for subscriptions:
    List<ProductDetails> productDetails;
    /**
     * Set true by a matching acknowledged purchase found on connect or by a completed purchase;
     * nothing in this class sets it back to false.
     */
    boolean			subscribed = false;
    boolean autoRenewing = false;
    String			productId = "";
    String			purchaseToken = "";
    String			orderId = "";
    private String defaultPrice = "price unavalaible";
    /**
     * Static handler on the main looper, shared by all instances and used only to post delayed
     * reconnects.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * scheduleRetry uses the current value as the reconnect delay, then doubles it.
     */
    private long retryDelayMs = 1000; // initial 1 sec
    /**
     * elapsedRealtime of the last accepted startPurchase call, used to ignore repeated calls
     * within 3 seconds.
     */
    private long lastQueryTime = 0;
    /**
     * True from a successful setup until the next disconnect; startPurchase uses it to choose
     * between launching at once and reconnecting first.
     */
    private boolean billingReady = false;

    private BillingClient billingClient;

    public SubscriptionBilling(Context context) {
        this.context = context;
        // The cast throws ClassCastException unless context is an Activity; the billing client,
        // the dialogs and the UI updates all use this Activity.
        this.activity = (Activity) context;
        // Assigned before setupBillingClient because the connection callback calls loadPrice,
        // which reads this list.
        productQuery = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("mydata_monthly")
                        .setProductType("subs")
                        .build()
        );
        setupBillingClient();
    }

    /**
     * Declared without an initializer, so it holds the constructor's assignment.
     */
    ImmutableList<QueryProductDetailsParams.Product> productQuery;

    private void loadPrice() {
        // Returns silently when not connected; connectBilling calls this only after setup
        // succeeds.
        if (!billingClient.isReady()) {
            return;
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productQuery)
                .build();

        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK && productDetailsList != null) {

                    productDetails = productDetailsList;

                    for (ProductDetails productDetail : productDetailsList) {
                        if (productDetail.getProductId().equals("mydata_monthly")) {

                            String price;
                            List<ProductDetails.SubscriptionOfferDetails> subOffers = productDetail.getSubscriptionOfferDetails();

                            // With one offer, the first pricing phase of that offer is shown; with
                            // several, the second phase of the first offer; with none, a fixed
                            // text.
                            if (subOffers.size() == 1) {
                                price = subOffers.get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();

                            } else if (subOffers.size() > 1) {
                                price = subOffers.get(0).getPricingPhases().getPricingPhaseList().get(1).getFormattedPrice();
                            } else {
                                price = " unaivalable ";
                            }

                            // The TextView is updated on the UI thread, and the suffix string
                            // resource is looked up by a name formed by reversing a literal.
                            SubscriptionBilling.this.activity.runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    TextView priceText = SubscriptionBilling.this.activity.findViewById(R.id.activity_purchase_pricetext);
                                    String reversed = new StringBuffer("htnom_doirep_noitpircsbus").reverse().toString();
                                    priceText.setText(price + " " + SubscriptionBilling.this.context.getString( SubscriptionBilling.this.context.getResources().getIdentifier(reversed, "string", SubscriptionBilling.this.context.getPackageName())));
                                }
                            } );
                        }
                    }
                } else if (billingResult.getResponseCode() == BillingResponseCode.BILLING_UNAVAILABLE || billingResult.getResponseCode() == BillingResponseCode.FEATURE_NOT_SUPPORTED ) {
                    // Billing unavailable or an unsupported feature adds the update-Play-Store
                    // hint; every other failure shows the raw result.
                    String msg = SubscriptionBilling.this.context.getString(R.string.update_play_store);
                    showError(billingResult.toString() + " " + msg);
                } else {
                    showError(billingResult.toString());
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Any non-OK result, including the user cancelling the flow, goes to showError, whose OK
        // button finishes the Activity.
        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            showError(billingResult.toString());
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Only PURCHASED purchases are handled, so pending ones have no effect here. A purchase
        // containing the monthly product writes a prime code, an unacknowledged one is
        // acknowledged with this class as the listener, and the thank-you text goes through
        // showError, so pressing OK closes the Activity.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            List<String> products = purchase.getProducts();

            if (products != null && products.size() > 0) {
                for (String id : products) {
                    switch (id) {
                        case "mydata_monthly":
                            saveGeneratedCode(true);
                    }
                }
            }

            if (!purchase.isAcknowledged()) {

                AcknowledgePurchaseParams acknowledgeParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgeParams, this);
            }

            showError(context.getString(R.string.thank_you_subscription));
            subscribed = true;
        }
    }



    private boolean isPrime(int value) {
        // Values up to 3 and all even values are decided directly: only 2 and 3 are prime, so 0, 1
        // and negatives give false. Odd values are trial-divided by 3, 5, 7 and so on up to the
        // square root. For example, 25 stops at divisor 5 with remainder 0 (false), while 29
        // passes 3 and 5 and stops at 7, above its root, giving 29 % 7 != 0 (true).
        if (value <= 3 || value % 2 == 0 ) return value == 2 || value == 3;
        int divisor = 3;
        while ((divisor <= Math.sqrt(value)) && (value % divisor != 0 )) divisor += 2;
        return value % divisor != 0;
    }

    private void retryConnect() {
        connectBilling(null);
    }


    /**
     * The draw is incremented before the test, so results lie from 1 to 100000. For example, a
     * draw of 6 becomes 7, which is prime and forces a redraw, while a draw of 7 becomes 8, and 8
     * is returned.
     */
    private int randomNonPrime() {
        int value;
        Random random = new Random();
        value = random.nextInt(100000);

        while (isPrime( ++value )) {
            value = random.nextInt(100000);
        }

        return value;
    }

    /**
     * Uses the same increment-then-test loop over 1 to 10000, repeating until the incremented draw
     * is prime; a draw of 4 returns 5.
     */
    private int randomPrime() {
        int value;
        Random random = new Random();

        value = random.nextInt(10000);

        while (!isPrime( ++value )) {
            value = random.nextInt(10000);
        }

        return value;
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        // Acknowledge purchase callback

        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            showError("onAcknowledgePurchaseResponse: " +
                    billingResult.getResponseCode() + " " + billingResult.toString() + " " + billingResult.getDebugMessage());
        }
    }

    private void scheduleRetry() {
        // The reconnect is posted with the current delay, then the delay doubles up to 900000 ms:
        // 1 s, 2 s, 4 s and so on, with the eleventh disconnect using the cap because 1000 × 2^10
        // = 1024000 is clipped. Nothing in this class resets the delay after a successful
        // connection.
        mainHandler.postDelayed(() -> retryConnect(), retryDelayMs);
        retryDelayMs = Math.min(retryDelayMs * 2, 15 * 60 * 1000); // max 15 minutes
    }

    private void setupBillingClient() {
        // This instance is the purchases listener, so every purchase result goes to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        connectBilling(null);
    }

    /**
     * afterConnect runs only on a successful setup, before the price and purchase queries; on
     * failure it is dropped and an error dialog is shown. A disconnect clears billingReady and
     * schedules a reconnect that carries no follow-up action.
     */
    private void connectBilling(final Runnable afterConnect) {

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    billingReady = true;

                    if (afterConnect != null) {
                        afterConnect.run();
                    }

                    loadPrice();

                    QueryPurchasesParams purchasesParams =
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build();

                    billingClient.queryPurchasesAsync(purchasesParams, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, final List<Purchase> purchases) {

                            // productId and autoRenewing are cleared before the scan, but
                            // subscribed, orderId and purchaseToken are not, so they keep any
                            // earlier values. Only acknowledged purchases that contain the monthly
                            // product count.
                            productId = "";
                            autoRenewing = false;
                            for (Purchase purchase : purchases) {

                                if (purchase.isAcknowledged()) {

                                    List<String > products = purchase.getProducts();

                                    if (products != null && products.size() > 0 ) {
                                        for (String id : products) {

                                            switch (id) {
                                                case "mydata_monthly":
                                                    autoRenewing = purchase.isAutoRenewing();
                                                    productId = "mydata_monthly";
                                                    subscribed = true;
                                                    orderId = "Order ID:" + purchase.getOrderId();
                                                    purchaseToken = purchase.getPurchaseToken();
                                            }
                                        }
                                    }
                                }
                            }

                            // The UI and the stored code are refreshed after every query, from the
                            // fields as the scan left them.
                            updateSubscriptionUi(orderId);
                            saveGeneratedCode(subscribed);
                        }
                    });

                } else if (billingResult.getResponseCode() == BillingResponseCode.BILLING_UNAVAILABLE || billingResult.getResponseCode() == BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                    String msg = SubscriptionBilling.this.context.getString(R.string.update_play_store);
                    showError(billingResult.toString() + " " + msg);
                } else {
                    showError(billingResult.toString());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingReady = false;
                scheduleRetry();
            }
        });
    }

    /**
     * Posts the dialog to the UI thread so billing callbacks can call this. A BadTokenException
     * when the Activity window is gone is swallowed, as is any exception from posting. The OK
     * button calls finishWithResult, so every message shown here ends the Activity once
     * acknowledged.
     */
    void showError(String errorDescription) {
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);

                    dlgAlert.setMessage( errorDescription );
                    dlgAlert.setNeutralButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finishWithResult(null);
                                }
                            });

                    AlertDialog dialog = dlgAlert.create();

                    try {
                        dialog.show();
                    } catch (WindowManager.BadTokenException e) {
                    }
                }
            });

        } catch (Exception e) {
        }
    }


    /**
     * Returns the subscribed flag as the boolean extra "result" with RESULT_OK and finishes; the
     * View parameter is not read.
     */
    public void finishWithResult(View v) {
        Intent intent = new Intent();
        intent.putExtra("result", subscribed);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }


    public void startPurchase() {

        long now = SystemClock.elapsedRealtime();

        // Calls within 3000 ms of the last accepted one return without doing anything.
        if (now - lastQueryTime < 3000) {
            return;
        }

        lastQueryTime = now;

        for (ProductDetails productDetail : productDetails) {
            if ("mydata_monthly".equals(productDetail.getProductId())) {

                Runnable launchFlow = new Runnable() {
                    @Override
                    public void run() {

                        // Takes the first non-empty offer token; if there are no offers, or all
                        // tokens are empty, the token stays empty.
                        String token = "";
                        int count = productDetail.getSubscriptionOfferDetails().size();

                        for (int n=0;n<count;n++) {
                            token = productDetail.getSubscriptionOfferDetails().get(n).getOfferToken();
                            if (!token.isEmpty()) {
                                break;
                            }
                        }

                        ImmutableList productDetailsParamsList = ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetail)
                                        .setOfferToken(token)
                                        .build()
                        );

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();

                        billingClient.launchBillingFlow(activity, billingFlowParams);
                    }
                };

                // Launches at once when connected; otherwise the flow runs from the connection
                // callback after a successful setup.
                if (billingReady) {
                    launchFlow.run();
                } else {
                    connectBilling(launchFlow);
                }

                // Stops after the first matching product, so at most one flow is launched per
                // call.
                break;
            }
        }
    }

    // a prime code marks an active subscription, a non-prime one marks none
    public void saveGeneratedCode(boolean subscribed) {
        // A fresh random number is drawn on every call, so only the primality of the stored value
        // carries the state, not the value itself.
        int code;

        if (subscribed) {
            code = randomPrime();
        } else {
            code = randomNonPrime();
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();
        // Stored as an int under a key formed by reversing a literal; apply() writes
        // asynchronously.
        editor.putInt(new StringBuffer("74003").reverse().toString(), code).apply();
    }

    public void updateSubscriptionUi(String orderId) {
        // The three views are looked up in the Activity's current layout before posting, and the
        // text changes run on the UI thread. When subscribed, the button shows the subscriber
        // label, the text shows the given order string and the change button appears. Otherwise
        // two string resources named by reversed literals are shown, and the change button is made
        // INVISIBLE, which keeps its layout space.
        final TextView subscriptionText = this.activity.findViewById(R.id.activity_subscription_text);
        final Button subscriptionButton = this.activity.findViewById(R.id.button_subscription);
        final Button changeSubscrButton = this.activity.findViewById(R.id.button_change_subscription2);

        if (subscribed) {
            this.activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    subscriptionButton.setText(SubscriptionBilling.this.context.getString(R.string.you_are_mydata_subscriber));
                    subscriptionText.setText(orderId);
                    changeSubscrButton.setVisibility(View.VISIBLE);
                }
            } );
        } else {
            this.activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    subscriptionButton.setText( SubscriptionBilling.this.context.getString( SubscriptionBilling.this.context.getResources().getIdentifier(new StringBuffer("noitpircsbus_teg").reverse().toString(), "string", SubscriptionBilling.this.context.getPackageName())) );
                    subscriptionText.setText( SubscriptionBilling.this.context.getString( SubscriptionBilling.this.context.getResources().getIdentifier(new StringBuffer("noitamrofni_noitpircsbus_atadym").reverse().toString(), "string", SubscriptionBilling.this.context.getPackageName())) );
                    changeSubscrButton.setVisibility(View.INVISIBLE);
                }
            } );
        }
    }
}
