/*
 * Runs an in-app subscription screen on the Play Billing library. On creation it reads the
 * caller's extras, connects a BillingClient, fetches details for the "monthly" and "yearly" SKUs
 * and scans owned subscriptions to set the subscribed flag. The buy button starts the billing flow
 * from the cached SkuDetails, reconnecting first when the client is not ready. Results come back
 * through onPurchasesUpdated, which saves the state to default SharedPreferences, acknowledges new
 * purchases and closes the screen. The subscribed flag, billingReady and skuDetailsList are shared
 * between these asynchronous callbacks and the click handlers, and the caller gets result, email
 * and password back as extras.
 */
package com.solreren.medical;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own purchase, acknowledgement and dialog listener, which is why the billing
 * builder and acknowledgePurchase are handed this.
 */
public class Subscription extends AppCompatActivity implements PurchasesUpdatedListener,
        AcknowledgePurchaseResponseListener, DialogInterface.OnClickListener
    {

    /**
     * These three fields are set only during the connection-time scan of acknowledged purchases;
     * when both SKUs are owned, the one later in the list overwrites the other.
     */
    boolean autoRenewing;
    String subscriptionType;   //monthly or yearly
    String purchaseToken;
    /**
     * Set in onCreate; showMessage builds its dialog and toast from it, so it must be assigned
     * before any billing callback can fire.
     */
    Context activityContext;
    private BillingClient billingClient;
    boolean subscribed = false;
    /**
     * Holds SystemClock.elapsedRealtime milliseconds of the last accepted purchase click; starting
     * at 0 lets the first click through once the device has been up for more than 3 s.
     */
    private long lastPurchaseTime = 0;
    /**
     * Filled in onCreate with the two ids that querySkuDetails sends and that the switch
     * statements match.
     */
    private List<String> skuList = new ArrayList<>();
    /**
     * Stays empty until the SKU query answers, so a purchase click before then finds no match and
     * does nothing.
     */
    private List <SkuDetails> skuDetailsList = new ArrayList<>();
    private boolean billingReady = false;
	/**
	 * Empty defaults keep the sourceActivity comparisons in onCreate working when the intent
	 * carries no extras.
	 */
	String email= "";
	String password="" ;
	String sourceActivity = "";

    // Get SKU details
    private void querySkuDetails() {
        // Does nothing when not connected; in this class it is only called after a successful
        // setup.
        if (billingClient.isReady()) {
            // Create a new SkuDetailsParams instance
            SkuDetailsParams.Builder msBuilder = SkuDetailsParams.newBuilder();
            msBuilder.setSkusList(skuList);
            msBuilder.setType(BillingClient.SkuType.SUBS);

            // Start an asynchronous query
            billingClient.querySkuDetailsAsync(msBuilder.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult,
                                                 List <SkuDetails> skusdetailsList) {
                    // Process the result
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Replaces the whole list with the returned details.
                        skuDetailsList = skusdetailsList;
                    } else {
                        // Errors are shown as the numeric response code followed by the debug
                        // message.
                        showError(String.valueOf(billingResult.getResponseCode())+" "+ billingResult.getDebugMessage());
                    }
                }
            });
        }
    }

    /*
        Handles a purchase: stores the subscription state and acknowledges the purchase
        if it has not been acknowledged yet.
    */
    private void processPurchase(Purchase purchase) {
        // With pending purchases enabled, a PENDING purchase falls through here with no saved
        // state and no acknowledgement.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Both known SKUs save true; any other SKU skips the save but is still acknowledged
            // and thanked below.
            switch (purchase.getSku()) {
                case "monthly":
                    saveSubscriptionState(true);
                    break;
                case "yearly":
                    saveSubscriptionState(true);
                    break;
            }

            // The outcome of this asynchronous call arrives in onAcknowledgePurchaseResponse.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder aknBuilder = AcknowledgePurchaseParams.newBuilder();
                aknBuilder.setPurchaseToken(
                        purchase
                                .getPurchaseToken()
                );
                AcknowledgePurchaseParams akn = aknBuilder.build();
                billingClient.acknowledgePurchase(akn, this);
            }
            showMessage(activityContext.getString(R.string.thank_you_subscription));
            subscribed = true;
            // Passing null is fine because onReadyClick ignores its view; the call returns the
            // result and finishes, so a completed purchase closes the screen at once.
            onReadyClick(null);
        }

    }

    private void initBillingClient() {
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        // Allows pending purchases, which then reach processPurchase with a PENDING state.
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();

        // Null means no follow-up action beyond the setup work itself.
        startBillingConnection( null);
    }

    /**
     * onConnected runs only after a successful setup, before the SKU query and the purchase scan;
     * launchSubscriptionPurchase uses it to resume a purchase after reconnecting.
     */
    private void startBillingConnection(final Runnable onConnected) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                            billingReady = true;
                            if (onConnected != null) {
                                onConnected.run();
                            }
                            querySkuDetails();

                            // queryPurchases answers synchronously with the subscriptions the
                            // account already owns.
                            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                            // Reset before the scan so a type from an earlier connection is not
                            // kept.
                            subscriptionType = "";
                            autoRenewing = false;
                            if(purchasesResult.getPurchasesList() != null){
                                for (Purchase purchase : purchasesResult.getPurchasesList()) {
                                    // Only acknowledged purchases count here; an unacknowledged
                                    // one does not set subscribed.
                                    if (purchase.isAcknowledged()) {
                                        switch (purchase.getSku()) {
                                            case "monthly":
                                                subscriptionType = "monthly";
                                                autoRenewing = purchase.isAutoRenewing();
                                                subscribed = true;
                                                purchaseToken = purchase.getPurchaseToken();
                                                break;
                                            case "yearly":
                                                subscriptionType = "yearly";
                                                autoRenewing = purchase.isAutoRenewing();
                                                subscribed = true;
                                                purchaseToken = purchase.getPurchaseToken();
                                                break;
                                        }
                                    }
                                }
                            }
                            updateSubscriptionView();
                            // subscribed is not cleared before the scan, so a true value already
                            // held by the activity is saved again even if the scan finds nothing.
                            saveSubscriptionState(subscribed);
                        }
                else {
                    String error_1 = "";
                    // For BILLING_UNAVAILABLE, adds a hint to update the Play Store app after the
                    // code and debug message.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE){
                        error_1 = getString(R.string.update_play_store);
                    }
                    showError(String.valueOf(billingResult.getResponseCode())+" "+ billingResult.getDebugMessage() + " " + error_1);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Makes the next purchase click reconnect through startBillingConnection instead
                // of launching directly.
                billingReady = false;
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List <Purchase> purchases) {
        // Every non-OK code is shown as an error, including a purchase cancelled by the user.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                processPurchase(purchase);
            }
        } else {
            showError(String.valueOf(billingResult.getResponseCode()) +" "+ billingResult.getDebugMessage());
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult){
        // Only failures are reported; a successful acknowledgement is silent.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
            showError("onAcknowledgePurchaseResponse: "+String.valueOf(billingResult.getResponseCode())+" "+ billingResult.getDebugMessage());
        }
    }

    public void cancelSubscription(View v) {
        try {
            // Opens the store's subscription management page in whatever app handles ACTION_VIEW,
            // because the subscription is cancelled there rather than through the billing client.
            String url = "https://play.google.com/store/account/subscriptions";
            Uri webpage = Uri.parse(url);
            startActivity(new Intent(Intent.ACTION_VIEW, webpage));
        } catch (Exception e) {
            // If no app can open the page, for example ActivityNotFoundException, the exception
            // text is shown in a toast.
            Toast.makeText(this, "Cannot open browser! " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

        void showMessage(String msg) {
            try {
                // The dialog needs the activity window; any exception while showing it falls back
                // to a toast with the same text.
                AlertDialog.Builder alert = new AlertDialog.Builder(activityContext);
                alert.setMessage(msg);
                alert.setNeutralButton(android.R.string.ok, null);
                alert.create().show();
            } catch (Exception e) {
                Toast.makeText(activityContext, msg, Toast.LENGTH_LONG).show();
            }
        }

        void showError(String msg) {
            showMessage("Error: " + msg);
        }

        @Override
        public void onBackPressed() {
            // Finishes without setResult, so the caller receives RESULT_CANCELED and no extras.
            finish();
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_subscription);

            activityContext = this;
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
            // Each extra is cast to String, so the caller must store these keys as strings.
            email = (String) extras.get("email");
            password = (String) extras.get("password");
            sourceActivity = (String) extras.get("sourceActivity");
            }

			// Coming from RegisterActivity hides the change button, coming from MainActivity shows
			// it, and any other source keeps the layout's default visibility.
			if(sourceActivity.equals("RegisterActivity")){
				Button changeButton = (Button) findViewById(R.id.button_change_subscription2);
				changeButton.setVisibility(View.INVISIBLE);
			}
                        if(sourceActivity.equals("MainActivity")){
                                Button changeButton = (Button) findViewById(R.id.button_change_subscription2);
                                changeButton.setVisibility(View.VISIBLE);
                        }
            skuList.add("monthly");
            skuList.add("yearly");
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList);
            params.setType(BillingClient.SkuType.SUBS);

            // Runs last so skuList is already filled when the setup callback calls
            // querySkuDetails.
            initBillingClient();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

    public void onReadyClick(View v) {
        Intent resultIntent = new Intent();
        // Reports whether a subscription was found or bought, and returns the credentials received
        // so the caller can continue.
        resultIntent.putExtra("result", this.subscribed);
        resultIntent.putExtra("email", email);
        resultIntent.putExtra("password", password);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

        public void onSubscriptionButtonClicked(View v){
            // This button always buys the monthly SKU.
            launchSubscriptionPurchase("monthly");
        }

	public void launchSubscriptionPurchase(String sku) {
            // Do nothing if button is clicked immediately after last click
            if (SystemClock.elapsedRealtime() - lastPurchaseTime < 3000) {
                return;
            }

            // The timestamp is recorded even when no SKU matches below.
            lastPurchaseTime = SystemClock.elapsedRealtime();

            // Finde dieses Element im skuDetailsList
            for (SkuDetails skuDetailsx : skuDetailsList) {
                // The first entry with a matching id starts the flow; with no match the method
                // returns without any message.
                if (! sku.equals(skuDetailsx.getSku())) continue;

                final SkuDetails skuDetails = skuDetailsx;
                // Setze Zeug, das den Kauffluss ausmacht
                final Runnable launchPurchase = new Runnable() {
                    @Override
                    public void run() {
                        BillingFlowParams.Builder manBuilder = BillingFlowParams.newBuilder();
                        manBuilder.setSkuDetails(skuDetails);
                        BillingFlowParams man = manBuilder.build();
                        // The purchase result is delivered to onPurchasesUpdated, not returned
                        // here.
                        billingClient.launchBillingFlow(Subscription.this, man);
                    }
                };

                if (billingReady) {
                    launchPurchase.run();
                } else {
                    // Verbinde zuerst, dann starte Kauffluss.
                    startBillingConnection(launchPurchase);
                }
                return;
            }

        }

	public void saveSubscriptionState(boolean val) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // apply writes the "subscribed" flag to disk asynchronously, so a reader in this
            // process sees the new value at once.
            prefs.edit().putBoolean("subscribed", val).apply();
        }

	public void updateSubscriptionView() {
            TextView subscriptionTextView = (TextView) findViewById(R.id.activity_subscription_text);
            Button subscriptionBuyButton = (Button) findViewById(R.id.button_subscription);
            String subscriptionText = "";

            // A subscriber gets the status text and a hidden buy button; otherwise the button
            // shows the get-subscription label and the status text stays empty.
            if (subscribed) {
                subscriptionBuyButton.setVisibility(View.INVISIBLE);
                subscriptionText = getString(R.string.you_are_subscriber);
            } else {
                subscriptionBuyButton.setText(getString(R.string.get_subscription));
            }

            subscriptionTextView.setText(subscriptionText);
        }

    }
