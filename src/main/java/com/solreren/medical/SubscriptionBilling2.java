/*
 * Runs a subscription screen through the Play Billing client. The constructor draws the initial
 * UI, builds the product list for the "monthly" and "yearly" subscriptions and opens a connection.
 * Once connected, it runs any deferred purchase, queries product details to show the monthly
 * price, and queries owned subscriptions to set subscribed, currentPlan, purchaseToken and the UI.
 * The plan dialog and this class's onClick pass the choice through the shared fields promptPlan,
 * pendingChoice and selectedPlan, then start either a new purchase or a plan change; completed
 * purchases come back through onPurchasesUpdated. saveCode also writes the subscription state to
 * preferences as a random number whose primality encodes the boolean, and disconnects retry with
 * growing delays.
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
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import com.android.billingclient.api.BillingClientStateListener;
import billing.ConsumeParams;
import billing.ConsumeResponseListener;
import billing.ProductParams;
import billing.PurchaseHistoryListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Random;

/**
 * The same object is registered as the purchase listener, the acknowledge callback and the dialog
 * click listener, so all of these results land in the methods below.
 */
public class SubscriptionBilling2 implements PurchasesUpdatedListener, ConsumeResponseListener, DialogInterface.OnClickListener{

    /**
     * A static handler on the main looper that is used only to schedule reconnects, so retries run
     * on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    boolean subscribed=false, autoRenewing=false;
    /**
     * currentPlan is empty when no acknowledged subscription was found. purchaseToken holds the
     * token of the last matching acknowledged purchase and is passed to purchaseChange as the old
     * token.
     */
    String currentPlan="", purchaseToken = "", promptPlan="";
    private String unavailablePriceText="price unavalaible!";
    /**
     * pendingChoice is "yearly" when the two-item dialog is shown and empty when the user is
     * already on a renewing plan; onClick uses the empty value to choose a plan change.
     * selectedPlan holds the last list tap.
     */
    String pendingChoice ="", orderIdText="", selectedPlan="";
    /**
     * retryDelayMs doubles on each disconnect up to 15 minutes. lastClickTime drives the 3-second
     * guard against repeated purchase starts.
     */
    private long retryDelayMs = 1000, lastClickTime=0;
    private BillingClient billingClient;
    List<ProductDetails> productDetailsList;
    ImmutableList<QueryProductDetailsParams.Product> productParams;
    /**
     * True after a successful setup and false after a disconnect. It decides whether a purchase
     * launches at once or waits for a reconnect.
     */
    private boolean connected = false;
    public Context context;
    public Activity activity;

    public SubscriptionBilling2(Context context){
        this.context=context;
        // The context must be a SubscriptionActivity, or the cast throws; finishWithResult also
        // reads email and password from it.
        this.activity=(SubscriptionActivity)context;
        //initial subscription UI
        updateSubscriptionUi("");

        //build list of products
        productParams=ImmutableList.of(QueryProductDetailsParams.Product.newBuilder().setProductId("monthly").setProductType("subs").build(),
                QueryProductDetailsParams.Product.newBuilder().setProductId("yearly").setProductType("subs").build());

        //create BillingClient && start connection & fetch products
        startBillingConnection();
    }

    private void queryProductDetails() {
        // Returns quietly when not ready; the setup callback calls it again after each successful
        // connection.
        if (! billingClient.isReady())
            return;
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder().setProductList(productParams).build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new PurchaseHistoryListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<ProductDetails> queryProductDetailsList) {
                // Only the "monthly" product updates the UI, and only its price is displayed.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && queryProductDetailsList != null){ //success
                    productDetailsList = queryProductDetailsList;
                    for (ProductDetails productDetails : productDetailsList) {
                        String productId = productDetails.getProductId();
                        if (productId.equals("monthly")) { //if monthly
                            String productPrice;

                            List<ProductDetails.SubscriptionOfferDetails> subsOfferDetails =productDetails.getSubscriptionOfferDetails();
                            // With one offer, the price comes from its first pricing phase. With
                            // several offers, it comes from the second phase of the first offer,
                            // which requires that offer to have at least two phases.
                            if (subsOfferDetails.size()==1) { //only one offer available
                                ProductDetails.SubscriptionOfferDetails subsOf;
                                subsOf=subsOfferDetails.get(0);
                                //price of pricing phase 0
                                productPrice= subsOf.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                            }else if (subsOfferDetails.size() > 1){ //more than one offer
                                ProductDetails.SubscriptionOfferDetails subsOf;
                                subsOf=subsOfferDetails.get(0);
                                //price of pricing phase 1
                                productPrice= subsOf.getPricingPhases().getPricingPhaseList().get(1).getFormattedPrice();
                            }else //no offer available
                                productPrice= " unaivalable ";
                            //update UI
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    TextView textFreeActivate = ((TextView) activity.findViewById(R.id.activity_purchase_pricetext));
                                    // The string resource is found by a name built by reversing a
                                    // literal; the same lookup labels the first item in
                                    // showSubscriptionDialog.
                                    textFreeActivate.setText(productPrice+ " "+ context.getString(context.getResources().getIdentifier(new StringBuffer("htnom_doirep_noitpircsbus").reverse().toString(), "string", context.getPackageName())));
                                }
                            });
                        }
                    }
                }else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE || billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED){ //need to update GooglePlay app
                    String message=context.getString(R.string.update_play_store);
                    showError(billingResult.toString()+" "+ message);
                }else
                    showError(billingResult.toString());
            }});
    }

    private void handlePurchase(Purchase purchase) {
        // Only purchases in the PURCHASED state are handled; others are ignored in this callback.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            List<String> productsBought = purchase.getProducts();
            if (null!=productsBought && productsBought.size()>0) {//if is not null
                for (String productId : productsBought) {
                    switch (productId) {
                        case ("yearly"):
                        case ("monthly"):
                            // saveCode runs once for each matching product id in the purchase.
                            saveCode(true); break;
                    }
                }
            }
            // An unacknowledged purchase is acknowledged with its token, and the result comes back
            // through onConsumeResponse.
            if (!purchase.isAcknowledged()) {//if purchase is not acknowledged
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(consumeParams, this);
            }
            subscribed = true;
            // The thank-you message goes through showError, so pressing its OK button also
            // finishes the activity.
            showError(context.getString(R.string.thank_you_subscription));
        }
    }

    /**
     * Trial division by odd numbers up to the square root, where the final test reuses the loop
     * variable. For example, n=9 breaks at i=3 and returns false; n=7 skips the loop and returns
     * 7%3!=0, which is true. Values up to 3 and all even values give true only for 2 and 3.
     */
    private boolean isPrime(int n) {
        int i = 3;
        if(n <= 3 || n % 2 == 0 )
            return n == 2 || n == 3 ? true : false;
        for (; i <= (int)Math.sqrt(n); i+=2 )
            if(n % i == 0)
                break;
        return n % i != 0 ? true : false;
    }

    /**
     * Opens a connection with no deferred routine; used by the retry timer.
     */
    private void reconnect(){
        startConnection(null);
    }

    /**
     * Draws from 0 to 99999, tests the next number up and draws again if that number is prime. For
     * example, a draw of 7 tests 8, which is not prime, so 8 is returned; a draw of 0 returns 1.
     */
    private int randomNonPrime(){
        Random random = new Random();
        int i=random.nextInt(100000);
        while (true)
            if (! isPrime(++i ))
                return i;
            else
                i=random.nextInt(100000);
    }

    /**
     * Draws from 0 to 9999 and returns the next number up if it is prime, otherwise draws again.
     * For example, a draw of 6 returns 7; results fall between 2 and 10000.
     */
    private int randomPrime(){
        Random random = new Random();
        int i=random.nextInt(10000);
        while (true)
            if (isPrime(++i ))
                return i;
            else
                i=random.nextInt(10000);
    }

    /**
     * Schedules a reconnect after the current delay, then doubles the delay for the next
     * disconnect: 1 s, 2 s, 4 s and so on, capped at 900000 ms.
     */
    private void scheduleRetry() {
        mainHandler.postDelayed(()
                -> this.reconnect(), retryDelayMs);
        retryDelayMs=Math.min(retryDelayMs*2,15*60*1000);
    }

    private void startBillingConnection(){
        //create BillingClient
        billingClient = BillingClient.newBuilder(this.activity)
                .enablePendingPurchases().setListener(this).build();
        //start connection & fetch products
        startConnection(null);
    }

    private void startConnection(final Runnable afConnectRoutine){
        // A non-null routine is stored only in this listener, so it runs only if this particular
        // setup succeeds.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    connected=true;
                    // The deferred routine runs before the queries, so a purchase started while
                    // disconnected launches as soon as the connection is ready.
                    if(afConnectRoutine!=null)//run necessary routines
                        afConnectRoutine.run();
                    //query product details
                    queryProductDetails();

                    // check Subscription items
                    billingClient.queryPurchasesAsync(ProductParams.newBuilder().setProductType("subs").build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult,
                                                     List<Purchase> purchases) {
                            // currentPlan and autoRenewing are cleared before the scan, but
                            // subscribed is only ever set to true here and is not reset.
                            currentPlan ="";
                            autoRenewing=false;
                            //collect acknowledged subscriptions, then update UI
                            for (Purchase purchase :purchases) {
                                if (purchase.isAcknowledged()) {
                                    List<String> productsBought = purchase.getProducts();
                                    if (null!=productsBought && productsBought.size()>0) {//if not null
                                        for (String productId : productsBought) {
                                            switch (productId) {
                                                case ("yearly"):
                                                    autoRenewing = purchase.isAutoRenewing();
                                                    currentPlan = "yearly";
                                                    subscribed = true;
                                                    orderIdText = "Order ID:"+ purchase.getOrderId();
                                                    purchaseToken = purchase.getPurchaseToken();
                                                    break;
                                                case ("monthly"):
                                                    autoRenewing = purchase.isAutoRenewing();
                                                    currentPlan = "monthly";
                                                    subscribed=true;
                                                    orderIdText = "Order ID:"+ purchase.getOrderId();
                                                    purchaseToken = purchase.getPurchaseToken();
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                            // The UI and the stored code are updated after the scan, so both
                            // reflect the subscribed value it produced.
                            updateSubscriptionUi(orderIdText);
                            saveCode(subscribed);
                        }
                    });

                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE || billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED){ //need to update GooglePlay app
                    String message=context.getString(R.string.update_play_store);
                    showError(billingResult.toString()+" "+ message);
                }else
                    showError(billingResult.toString());
            }
            @Override
            public void onBillingServiceDisconnected() {//try to restart later
                // Marking the client disconnected makes purchases defer themselves until
                // scheduleRetry reconnects.
                connected=false;
                scheduleRetry();
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A null list or any non-OK code, including a user cancel, is shown as an alert whose OK
        // button finishes the activity.
        if (null != purchases && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else
            showError(billingResult.toString());
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult) {
        // Only failures are reported; a successful acknowledgement is silent.
        if (billingResult.getResponseCode()!=BillingClient.BillingResponseCode.OK)
            showError("onAcknowledgePurchaseResponse: "+billingResult);
    }

    /**
     * Builds the alert on the UI thread. BadTokenException is ignored when the activity window is
     * already gone, and any failure while posting is swallowed.
     */
    void showError(String errorMessage) {
        try{
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setMessage(errorMessage);
                    alertDialog.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Every message shown here ends the screen through finishWithResult
                            // when OK is pressed.
                            finishWithResult(null);
                        }
                    });
                    try{alertDialog.create().show();
                    }catch (WindowManager.BadTokenException ignored){}
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Three cases. A renewing "monthly" plan returns with no dialog. A renewing "yearly" plan gets
     * one item, which maps to "monthly", with pendingChoice empty. Otherwise two items are shown:
     * item 0 maps to promptPlan "monthly" and item 1 maps to pendingChoice "yearly".
     */
    public void showSubscriptionDialog() {
        String newActivatedPlan="yearly";
        CharSequence[] items;
        if (subscribed && autoRenewing){//if subscribed list monthly option only
            items=new CharSequence[1];
            if (currentPlan.equals("monthly"))
                return;
            if (currentPlan.equals("yearly")) {
                items[0]=context.getString(R.string.subscription_period_month);
                promptPlan="monthly";
            }
            // An empty pendingChoice tells onClick that Continue means changing the current plan.
            newActivatedPlan="";
        }else{
            items=new CharSequence[2];
            items[0]=context.getString(context.getResources().getIdentifier(new StringBuffer("htnom_doirep_noitpircsbus").reverse().toString(), "string", context.getPackageName()));
            items[1]=context.getString(context.getResources().getIdentifier(new StringBuffer("raey_doirep_noitpircsbus").reverse().toString(), "string", context.getPackageName()));
            promptPlan="monthly";
        }
        pendingChoice =newActivatedPlan;
        int titleId;
        if (subscribed && autoRenewing)
            titleId=R.string.subscription_update_prompt;
        else
            titleId=R.string.subscription_period_prompt;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        // Passing -1 as the checked item leaves nothing preselected; both list taps and the
        // Continue button call this object's onClick.
        alertDialog.setTitle(titleId)
            .setCancelable(true)
            .setSingleChoiceItems(items,-1,this)
            .setPositiveButton(R.string.subscription_prompt_continue,this);

        alertDialog.create().show();
    }

    public void finishWithResult(View v){
        Intent result_intent = new Intent();
        result_intent.putExtra("result", subscribed);
        result_intent.putExtra("email",((SubscriptionActivity)context).email);
        result_intent.putExtra("password",((SubscriptionActivity)context).password);
        activity.setResult(activity.RESULT_OK,result_intent);
        activity.finish();
    }

    /**
     * List taps pass their index, and Continue passes BUTTON_POSITIVE. For example, a
     * non-subscriber who taps item 0 and then Continue gets purchaseSubscription("monthly"). A
     * renewing yearly subscriber who does the same gets purchaseChange("yearly", "monthly").
     */
    public void onClick(DialogInterface b, int item) {
        if (item==0)
            selectedPlan =promptPlan;
        else if (item==1)
            selectedPlan =pendingChoice;
        else if (item==DialogInterface.BUTTON_POSITIVE){//prompt continue
            if (! selectedPlan.equals("")){
                //yearly option is not available
                if (selectedPlan.equals("yearly")){
                    // Choosing "yearly" only shows a message; no purchase starts.
                    String msg=context.getString(R.string.not_available_yearly)+" "+context.getString(R.string.please_select_other);
                    showError(msg);
                }else {//selectedPlan="monthly"
                    if (pendingChoice.equals(""))//user already subscribed: change the current plan
                        purchaseChange(currentPlan, selectedPlan);
                    else//no subscription for user and selected "monthly"
                        purchaseSubscription(selectedPlan);
                }
            }else
                showError(context.getString(R.string.subscription_period_prompt));
        }
    }

    public void purchaseSubscription(final String selectedPlan) {
        long now = SystemClock.elapsedRealtime();
        // Ignores calls within 3000 ms of the previous accepted one, measured on the
        // elapsedRealtime clock, which does not jump when the wall clock changes.
        if ((now-lastClickTime)<3000)//stop multiple event breakdowns
            return;
        lastClickTime= SystemClock.elapsedRealtime();

        //deliver the flow
        for (final ProductDetails productDetails: productDetailsList) {
            if (selectedPlan.equals(productDetails.getProductId())) {
                    final ProductDetails detail = productDetails;
                    Runnable purchaseRunnable = new Runnable() {
                        public void run() {
                            //use the first non-empty offer token
                            String offerToken="";

                            int k=detail.getSubscriptionOfferDetails().size();
                            for (int i=0;i<k;i++) {
                                offerToken = detail.getSubscriptionOfferDetails().get(i).getOfferToken();
                                if (!offerToken.isEmpty())
                                    break;
                            }
                            ImmutableList productDetailsParamsList =
                                    ImmutableList.of(
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    //set metadata for the product
                                                    .setProductDetails(detail)
                                                    .setOfferToken(offerToken)
                                                    .build());
                            //build flow params
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();
                            //launch the billing flow
                            billingClient.launchBillingFlow(activity, billingFlowParams);
                        }
                    };
                    // Launches now when connected; otherwise the launch is passed to a new
                    // connection and runs from its setup callback.
                    if(connected)
                        purchaseRunnable.run();
                    else
                        startConnection(purchaseRunnable);
                // Stops at the first product whose id matches the plan.
                break;
            }
        }
    }

    public void purchaseChange(final String oldProductId, final String selectedPlan) {
        long now = SystemClock.elapsedRealtime();
        if ((now-lastClickTime)<3000)//stop multiple event breakdowns
            return;
        lastClickTime= SystemClock.elapsedRealtime();
        //deliver the flow
        if (productDetailsList==null){
            // With no product details loaded, this rebuilds the client, which queries them again,
            // and asks the user to retry.
            startBillingConnection();
            String message=context.getString(R.string.error)+": ProductDetailsList is null."+context.getString(R.string.try_again);
            Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
            return;
        }
        for (final ProductDetails productDetails: productDetailsList) {
            if (selectedPlan.equals(productDetails.getProductId())) {
                final ProductDetails detail = productDetails;
                Runnable purchaseRunnable = new Runnable() {
                    public void run() {
                        try {
                            //offerToken of the first offer
                            String offerToken = detail.getSubscriptionOfferDetails().get(0).getOfferToken();
                            ImmutableList productDetailsParamsList =
                                    ImmutableList.of(
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    //set metadata for the product
                                                    .setProductDetails(detail)
                                                    .setOfferToken(offerToken)
                                                    .build());
                            //build flow params
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                            .setOldPurchaseToken(purchaseToken)
                                            .setSubscriptionReplacementMode(5)
                                            .build())
                                    .build();
                            //launch the billing flow
                            billingClient.launchBillingFlow(activity, billingFlowParams);
                        } catch (Exception e) {
                            // Any failure while building or launching the flow is reported as an
                            // alert.
                            showError("At purchaseUpgradeDowngrade: "+ e.toString());
                        }
                    }
                };
                if(connected)
                    purchaseRunnable.run();
                else
                    startConnection(purchaseRunnable);
                break;
            }
        }
    }

    /**
     * Stores a random prime when the result is true and a random non-prime when it is false, under
     * a key built by reversing a literal. For example, true may store 7 and false may store 8;
     * readers must test primality rather than compare values.
     */
    public void saveCode(boolean result){
        int authorization_secret=0;
        if (result) {
            authorization_secret = randomPrime();
        }else
            authorization_secret = randomNonPrime();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt(new StringBuffer("93004").reverse().toString(),
                authorization_secret).apply();
    }

    /**
     * The views are looked up on the calling thread and changed on the UI thread. When subscribed,
     * the order id is shown and the change button is visible; otherwise the pricing text is shown
     * and the change button is INVISIBLE, so it still takes up layout space.
     */
    public void updateSubscriptionUi(String orderString) {
        final TextView txt = (TextView) activity.findViewById(R.id.activity_subscription_text);
        final Button bTmp = (Button) activity.findViewById(R.id.button_subscription);
        final Button b_change = (Button) this.activity.findViewById(R.id.button_change_subscription2);
        final String orderIdStr =orderString;
        if (subscribed) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    bTmp.setText(context.getString(context.getResources().getIdentifier(new StringBuffer("rebircsbus_era_uoy").reverse().toString(), "string", context.getPackageName())));
                    txt.setText(orderIdStr);
                    b_change.setVisibility(View.VISIBLE);
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    bTmp.setText(context.getString(context.getResources().getIdentifier(new StringBuffer("noitpircsbus_teg").reverse().toString(), "string", context.getPackageName())));
                    String s= context.getResources().getString(context.getResources().getIdentifier(new StringBuffer("noitamrofni_gnicirp_noitpircsbus").reverse().toString(), "string", context.getPackageName()));
                    txt.setText(s);
                    b_change.setVisibility(View.INVISIBLE);
                }
            });
        }
    }
}
