/*
 * Queries the billing service for acknowledged subscriptions and records the result as numbers in
 * default preferences. A held plan is stored as a random prime and a missing one as a random
 * non-prime. The basic plans use one key and the mydata_monthly plan another. The constructor
 * connects only when given an Activity. Each query opens a new connection, and a lost connection
 * schedules another query on the main thread after a delay that doubles up to fifteen minutes.
 */
package com.solreren.medical;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import java.util.Random;

import com.android.billingclient.api.BillingClientStateListener;
import billing.ProductParams;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

public class SubscriptionManager implements PurchasesUpdatedListener {


    public Context context;

    private BillingClient billingClient;
    /**
     * The has flags are set to true by a query that finds the plan and are never reset in this
     * class. The autoRenew flags are cleared before each result is read.
     */
    boolean hasBasicSub = false;
    boolean hasMydataSub = false;
    boolean basicAutoRenew = false;
    boolean mydataAutoRenew = false;
    public Activity activity;
    /**
     * Static, so every instance posts its retries to the same main-thread handler.
     */
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());
    private long retryDelay = 1000;


    public SubscriptionManager(Context c) {
        this.context = c;
        // A Context that is not an Activity throws ClassCastException here, which is swallowed.
        // activity then stays null and nothing connects; a null Context also stops at the check
        // below.
        try {
            this.activity = (Activity) c;
        }
        catch (Exception e) {
        }
        if (this.context == null || this.activity == null)  {
            return;
        }

        connect();
    }

    /**
     * Uses trial division by odd numbers up to the square root. Example: 9 is odd and above 3, and
     * 3 divides it, so it gives false. 0, 1, negatives and even numbers above 2 give false; 2 and
     * 3 give true.
     */
    private boolean isPrime(int n) {
        boolean isPrime = false;

        if (n > 3 && n % 2 != 0) {
            isPrime = true;
            for (int j = 3; j <= Math.sqrt(n); j = j + 2)
                if (n % j == 0) {
                    isPrime = false;
                    break;
                }
        }
        else if (n == 2 || n == 3) {
            isPrime = true;
        }
        return isPrime;

    }

    private void retry() {
        queryPurchases();
    }

    /**
     * Draws 0 to 99999 and tests the next number up, so results fall between 1 and 100000. A draw
     * whose successor is prime is redrawn. Example: drawing 6 tests 7, which is prime, so it
     * redraws; drawing 7 tests 8 and returns 8.
     */
    private int nextNonPrime() {
        Random random = new Random();
        int i = random.nextInt(100000);
        do {
            if (!isPrime(++i))
                return i;
            else
                i = random.nextInt(100000);

        } while (true);
    }

    /**
     * Uses the same scheme with draws of 0 to 9999, so it returns a prime between 2 and 10000.
     * Example: drawing 6 returns 7.
     */
    private int nextPrime() {
        Random random = new Random();
        int i = random.nextInt(10000);
        do {
            if (isPrime(++i))
                return i;
            else
                i = random.nextInt(10000);
        } while (true);

    }

    private void scheduleRetry() {
        mainHandler.postDelayed(this::retry, retryDelay);

        // Example: the delays go 1000, 2000, 4000 ms and on up to a cap of 900000 ms. Nothing in
        // this class sets it back to 1000.
        retryDelay = Math.min(retryDelay * 2, 15 * 60 * 1000);

    }



    private void connect() {

        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();


        queryPurchases();
    }


    private void queryPurchases() {

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                // 0 is the billing OK code. Any other setup result is shown as a message, and no
                // query runs.
                if (responseCode == 0) {

                    billingClient.queryPurchasesAsync(ProductParams.newBuilder().setProductType("subs").build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                            mydataAutoRenew = false;
                            basicAutoRenew = false;

                            // Only acknowledged purchases count. One purchase can list several
                            // products, and both "yearly" and "monthly" count as the basic plan.
                            for (Purchase purchase : list) {
                                if (purchase.isAcknowledged()) {

                                    List<String> products = purchase.getProducts();
                                    if (products!=null && products.size() > 0) {
                                        for (String productId : products) {
                                            switch (productId) {

                                                case "mydata_monthly":
                                                    mydataAutoRenew = purchase.isAutoRenewing();
                                                    hasMydataSub = true;
                                                    break;

                                                case "yearly":
                                                case "monthly":
                                                    basicAutoRenew = purchase.isAutoRenewing();
                                                    hasBasicSub = true;
                                                    break;

                                            }

                                        }
                                    }
                                }
                            }

                            // Both codes are rewritten after every successful query with a fresh
                            // random number, so the stored value changes even when the plan does
                            // not.
                            saveBasicCode(hasBasicSub);

                            saveMydataCode(hasMydataSub);




                        }
                    });
                }
                else {
                    showMessage(billingResult.toString());
                }

            }


            @Override
            public void onBillingServiceDisconnected() {
                scheduleRetry();


            }
        });


    }

    // one digit of a preference key
    private String offsetDigit(int offset) {
        // Returns the decimal string of 3 plus offset; each save method joins five of these to
        // form its key.
        return String.valueOf(3 + offset);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        int responseCode = billingResult.getResponseCode();
        if (responseCode == 0 && purchases!=null) {

            for (Purchase purchase : purchases) {

            }
        } else {
            // A non-OK result, or an OK one with a null list, is shown as a message.
            showMessage(billingResult.toString());
        }

    }

    /**
     * First tries an indefinite multi-line Snackbar on the content view, whose OK action only
     * dismisses it. If that throws, it posts an AlertDialog to the UI thread and ignores
     * BadTokenException when the window is gone. If posting also fails, it shows a Toast.
     */
    void showMessage(String message) {
            try {
                Snackbar snackBar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE)
                        .setAction(context.getString(android.R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        })
                        .setActionTextColor(context.getResources().getColor(android.R.color.holo_green_dark));

                TextView snackbarText = (TextView) snackBar.getView().findViewById(R.id.snackbar_text);
                snackbarText.setSingleLine(false);
                snackBar.show();
            } catch (Exception e) {
                try {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    activity);
                            builder.setMessage(message);
                            builder.setNeutralButton(
                                    android.R.string.ok, null);
                            try {
                                builder.create().show();
                            } catch (WindowManager.BadTokenException e) {

                            }
                        }
                    });
                }
                catch (Exception e2) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }

    }

    // stores a prime when subscribed, a non-prime otherwise
    public void saveBasicCode(boolean hasPrime) {
        // The number is random on each call; only whether it is prime carries the subscription
        // state.
        int nextGood = (hasPrime ? nextPrime() : nextNonPrime());
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String key = offsetDigit(1) + offsetDigit(-3) + offsetDigit(-3) + offsetDigit(0) + offsetDigit(6);
        pref.edit().putInt(key,  nextGood).apply();

    }

    public void saveMydataCode(boolean hasPrime) {
        int nextGood = (hasPrime ? nextPrime() : nextNonPrime());
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Uses the same scheme as saveBasicCode, under a different key built from offsetDigit.
        String key = offsetDigit(0) + offsetDigit(-3) + offsetDigit(-3) + offsetDigit(1) + offsetDigit(4);
        pref.edit().putInt(key, nextGood).apply();

    }


}
