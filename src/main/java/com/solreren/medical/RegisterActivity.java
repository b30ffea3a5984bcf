/*
 * Runs account sign-up: the form checks the email and two password fields, a confirmation dialog
 * hands the email and password to SubscriptionActivity, and its result decides whether a Firebase
 * account is created. On success the new user's uid keys a document in the Firestore users
 * collection, then the app moves to LoginActivity. Alongside this, onCreate connects a Play
 * Billing client and queries the monthly and yearly subscription products so the monthly price can
 * be shown in the info message. A license check at start sets alreadyRegistered, which makes the
 * register button show a notice instead of running the form flow.
 */
package com.solreren.medical;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.collect.ImmutableList;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.List;

import model.User;

public class RegisterActivity extends AppCompatActivity implements  View.OnClickListener, PurchasesUpdatedListener {
    /**
     * Set once in onCreate from the license check; true switches onClick to the already-registered
     * notice.
     */
    boolean alreadyRegistered=false;

    private ProgressBar progressBar;
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private TextView infoMessageView;
    private FirebaseFirestore firestore;
    private BillingClient billingClient;
    /**
     * Built in onCreate before initBillingClient, since queryProductDetails reads it once billing
     * setup succeeds.
     */
    ImmutableList<QueryProductDetailsParams.Product> productDetailsList;

    List<ProductDetails> productList;
    /**
     * Set to this in onCreate; the billing callback uses it to read string resources.
     */
    Context context;


    /**
     * Does nothing unless the client is connected; it is called from the setup callback after an
     * OK response.
     */
    private void queryProductDetails() {
        if (billingClient.isReady()) {
            QueryProductDetailsParams params =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productDetailsList)
                            .build();
            billingClient.queryProductDetailsAsync(params,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetails) {

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (productDetails != null) {
                                    productList = productDetails;
                                    for (ProductDetails product : productDetails
                                    ) {
                                        // Only the monthly product changes the screen, even though
                                        // yearly is queried too.
                                        if (product.getProductId().equals("monthly")) {
                                            String price = " unaivalable ";

                                            // Price choice: with exactly one offer, the first
                                            // pricing phase of that offer; with more than one, the
                                            // second phase of the first offer, e.g. offers [A, B]
                                            // give A's phase at index 1. With no offer details the
                                            // fallback text stays.
                                            if (product.getSubscriptionOfferDetails()!=null && product.getSubscriptionOfferDetails().size() ==1) {
                                                List<ProductDetails.PricingPhase> pricingPhase = product.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
                                                price = pricingPhase.get(0).getFormattedPrice();

                                            } else
                                                {
                                                if (product.getSubscriptionOfferDetails()!=null && product.getSubscriptionOfferDetails().size() > 1) {
                                                    List<ProductDetails.PricingPhase> pricingPhase = product.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
                                                    price = pricingPhase.get(1).getFormattedPrice();

                                                }
                                            }

                                            // Copied into a variable assigned once, as the
                                            // anonymous Runnable may only capture effectively
                                            // final locals.
                                            String finalPrice = price;
                                            // runOnUiThread runs the view update on the main
                                            // thread whichever thread delivers this callback; the
                                            // parentheses are stripped from the formatted text.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ((TextView)findViewById(R.id.registration_info_message)).setText(context.getResources().getString(R.string.free_trial, finalPrice).replace("(","").replace(")",""));

                                                }
                                            });


                                        }
                                    }
                                }

                            }

                        }
                    });
        }
    }


    /**
     * INVISIBLE keeps the bar's layout space, so the form does not shift.
     */
    private void hideProgress() {
        if (progressBar.getVisibility() == View.VISIBLE)
            progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * finish() removes this screen from the back stack, so Back from the login screen does not
     * return here.
     */
    private void navigateToHome() {

        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }


    private void initBillingClient() {

        // The activity itself is the purchases listener, which is why onPurchasesUpdated must
        // exist.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        startBillingConnection(null);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }


    /**
     * The optional Runnable runs first on a successful setup, before the product query;
     * initBillingClient passes null, so only the query runs.
     */
    private void startBillingConnection(Runnable billingFlowProcess) {
        billingClient.startConnection(
                new BillingClientStateListener() {

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (billingFlowProcess != null) {
                                billingFlowProcess.run();
                            }
                            queryProductDetails();

                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {


                    }
                });
    }

    /**
     * Required by the listener interface set in initBillingClient; purchase updates are not acted
     * on in this screen.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

    }

    public void registerUser(String email,String password){
        showProgress();


        if (alreadyRegistered)
            navigateToHome();



        // A successful createUserWithEmailAndPassword also signs the new user in, so
        // getCurrentUser below returns that account.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {

            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    User user = new User();
                    user.email = email;
                    user.id = FirebaseAuth.getInstance().getCurrentUser().getUid();

                    // set writes the whole User object to users/{uid}, replacing any document
                    // already at that path; the progress bar hides on both outcomes.
                    firestore.collection("users").document(FirebaseAuth.getInstance().getCurrentUser().getUid()).set(user)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    hideProgress();

                                    if (task.isSuccessful()) {
                                        Snackbar.make(findViewById(android.R.id.content), "Registration successful!", Snackbar.LENGTH_SHORT).show();

                                        navigateToHome();
                                    } else
                                        Snackbar.make(findViewById(android.R.id.content), "Something went wrong.", Snackbar.LENGTH_SHORT).show();
                                }


                            });

                } else {
                    // On failure getException holds the cause, whose text is appended to the
                    // message.
                    Snackbar.make(findViewById(android.R.id.content), "Authentication failed. " + task.getException().toString(), Snackbar.LENGTH_SHORT).show();

                    hideProgress();
                }

            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0 matches the request code passed to startActivityForResult in onClick.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {

                // data must be non-null on RESULT_OK; the result flag defaults to false when the
                // extra is absent, which takes the failure path.
                boolean result = data.getBooleanExtra("result", false);
                String email = data.getStringExtra( "email");
                String password = data.getStringExtra("password");

                if (result) {
                    // The duration argument 1 equals Toast.LENGTH_LONG; the 0 further down equals
                    // LENGTH_SHORT.
                    android.widget.Toast.makeText(this, getString(R.string.created_subscription_sucess), 1).show();
                    registerUser(email,password);
                } else {

                    android.widget.Toast.makeText(this, getString(R.string.created_subscription_fail), 1).show();


                    // A failed subscription still leaves this screen for LoginActivity without
                    // creating an account.
                    navigateToHome();

                }

            }
            if (resultCode == RESULT_CANCELED) {
                android.widget.Toast.makeText(this, getString(R.string.operation_canceled), 0).show();

            }

        }
    }




    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_register) {
            Snackbar snackbar = null;

            if (!alreadyRegistered) {

                // Checked before the emptiness test, so an empty or short password shows the
                // length message; e.g. "abc" has length 3 and returns here.
                if (passwordField.getText().toString().length() <6)
                {
                    android.widget.Toast.makeText(this, getString(R.string.password_length), android.widget.Toast.LENGTH_LONG).show();
                    return;
                }

                // Reached only with a password of at least six characters; any empty field among
                // the three falls to the empty_password message.
                if (!android.text.TextUtils.isEmpty(emailField.getText().toString()) && !android.text.TextUtils.isEmpty(passwordField.getText().toString())
                        && !android.text.TextUtils.isEmpty(confirmPasswordField.getText().toString())) {
                    String pass = passwordField.getText().toString();
                    String confirmPass = confirmPasswordField.getText().toString();
                    if (pass.equals(confirmPass)) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogTheme);
                        builder.setMessage(getString(R.string.register_with_email)+"\n" +emailField.getText().toString() )
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    // The email and password are read again when the user
                                    // confirms, then sent as extras with sourceActivity "g"; the
                                    // outcome comes back in onActivityResult with request code 0.
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        Intent intent = new Intent(RegisterActivity.this, SubscriptionActivity.class);

                                        intent.putExtra("email",emailField.getText().toString());
                                        intent.putExtra("password",passwordField.getText().toString());

                                        intent.putExtra("sourceActivity", "g");
                                        startActivityForResult(intent, 0);
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                        // The return matters: snackbar is still null on this path, and
                        // snackbar.show() below would throw.
                        return;

                    } else
                        snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.passwords_dont_match), Snackbar.LENGTH_LONG);
                } else
                    snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.empty_password), Snackbar.LENGTH_LONG);
            }
            else {


                // LENGTH_INDEFINITE keeps the notice up until the OK action is tapped; the empty
                // listener is enough because Snackbar dismisses itself after an action click.
                snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.already_registered), Snackbar.LENGTH_INDEFINITE)
                        .setAction(getString(android.R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                                }

                        })
                        .setActionTextColor(Color.YELLOW);
                // Lets the notice text wrap onto several lines instead of one.
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setSingleLine(false);

            }


            snackbar.show();
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.u);


        emailField = (EditText) findViewById(R.id.input_email);
        passwordField = (EditText) findViewById(R.id.input_password);
        confirmPasswordField = (EditText) findViewById(R.id.input_confirm_password);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        infoMessageView= (TextView) findViewById(R.id.registration_info_message);

        findViewById(R.id.btn_register).setOnClickListener(this);
        TextView txtVersion = (TextView) findViewById(R.id.textViewVersion);
            context=this;

        // Evaluated once here; its value then steers both onClick and registerUser.
        alreadyRegistered = new LicenseChecker(this,false).verifyLicense();


        // If the package lookup fails, the version text is simply left unset.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            txtVersion.setText(versionName);
        } catch (Exception e) {
            // ignore
        }


        firestore = FirebaseFirestore.getInstance();



        // Both products are subscriptions; only the monthly one's price is displayed by
        // queryProductDetails.
        productDetailsList = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder().setProductId("monthly").setProductType("subs").build(),
                QueryProductDetailsParams.Product.newBuilder().setProductId("yearly").setProductType("subs").build());

        // Called last so that context and productDetailsList are set before any billing callback
        // can read them.
        initBillingClient();


    }


    @Override
    public void onDestroy() {
        super.onDestroy();


    }


}
