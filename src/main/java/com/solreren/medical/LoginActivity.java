/*
 * Sign-in screen offering email and password sign-in, registration, password reset and a guest
 * entry. An auth-state listener is added in onStart and removed in onStop. When a user is present,
 * it reads users/{uid}, caches "userid" and "useremail" in the default preferences, clears guest
 * mode and opens MainActivity on a fresh task. Guest entry skips Firebase entirely: it sets the
 * "guest_mode" flag and a fixed "userid" before opening MainActivity. The other screens read both
 * of these preferences.
 */
package com.solreren.medical;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Locale;

import model.User;
import updater.UpdateChecker;

/**
 * Sign-in screen. The Firebase auth state drives navigation: once a signed-in user's document in
 * "users" has been read, the activity opens MainActivity and finishes.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener
{

    /**
     * True while a sign-in or password recovery request is pending, and onClick ignores every
     * button while it is set. A failed sign-in or profile read and any finished recovery clear it. A successful
     * sign-in leaves it set, since the activity then finishes.
     */
    private boolean busy = false;
    private ProgressBar progressBar;
    private EditText passwordField;
    private EditText emailField;
    /**
     * Built in onCreate and registered only between onStart and onStop, so auth changes are
     * handled only while the screen is visible.
     */
    private FirebaseAuth.AuthStateListener authListener;

    // Looks for a newer version when a network connection is available
    private void checkForUpdate()
    {
        try
        {
            // Checks connectivity first, so no update request starts while offline. Any exception,
            // including one from the checker, only produces a toast.
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

            if (netInfo != null && netInfo.isConnected() ) {

                UpdateChecker updateChecker = new UpdateChecker(this, false);
                updateChecker.setUrl("https://www.vendor.example/version_app.txt");
                updateChecker.execute();
            }
        }
        catch(Exception e)
        {
            Toast.makeText(this, "check for update error " + e, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isGuestMode()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the flag written by setGuestMode, defaulting to false.
        return prefs.getBoolean("guest_mode", false);
    }

    private void hideProgress()
    {
        // Does nothing when the bar is missing or already hidden, so the several callbacks that
        // may finish a request can all call it.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
            progressBar.setVisibility(View.GONE);
    }

    private void createAuthListener() {

        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                // Firebase calls the listener once when it is registered, so a session that is
                // still signed in goes straight to the profile read without a new sign-in.
                final FirebaseUser user = firebaseAuth.getCurrentUser();
                // Shown for both cases; the signed-out branch hides it again right away.
                showProgress();

                if (user != null)
                {
                    final FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
                    Snackbar progressSnackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.sign_in_as) + " " + user.getEmail() + "\n" + getString(R.string.please_wait), Snackbar.LENGTH_LONG);
                    TextView textView = progressSnackbar.getView().findViewById(R.id.snackbar_text);
                    // Multi-line text lets the email and the wait message appear on separate
                    // lines.
                    textView.setSingleLine(false);
                    progressSnackbar.show();

                    // Cancel only toasts. Failure shows an indefinite snackbar unless in guest
                    // mode. Success caches the ids and moves on. A cancel or failure hides the
                    // progress bar and clears busy.
                    firebaseFirestore.collection("users").document(user.getUid()).get()
                            .addOnCanceledListener(new OnCanceledListener() {
                                @Override
                                public void onCanceled() {
                                    Toast.makeText(LoginActivity.this,
                                            getString(android.R.string.cancel),
                                            Toast.LENGTH_LONG).show();
                                    hideProgress();
                                    busy = false;
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    hideProgress();
                                    busy = false;
                                    if (!isGuestMode())
                                    {
                                        // The empty action handler is still useful, because
                                        // tapping a snackbar action dismisses the indefinite
                                        // snackbar.
                                        Snackbar snackbar = Snackbar
                                                .make(findViewById(android.R.id.content),
                                                        user.getUid()
                                                        + " Fail: " + e,
                                                        Snackbar.LENGTH_INDEFINITE)
                                                .setAction(getString(android.R.string.ok),
                                                        new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                            }
                                                        }).setActionTextColor(Color.YELLOW);
                                        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                                        textView.setSingleLine(false);
                                        snackbar.show();
                                    }
                                }
                            })
                            .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                @Override
                                public void onSuccess(DocumentSnapshot document) {
                                    SharedPreferences prefs;
                                    // An existing document is mapped to User and its email cached.
                                    // Otherwise a new document is created with user.getEmail() as the
                                    // email. That set() is not awaited, so navigation goes ahead
                                    // whatever the write's outcome.
                                    if (document.exists()){
                                        User newUser = document.toObject(User.class);

                                        // The id comes from user.getUid(), not from the document body,
                                        // so the cached "userid" always matches the key that was
                                        // read.
                                        newUser.id = user.getUid();
                                        prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                                        // Each preference is written with its own editor and
                                        // apply, and both writes go to disk asynchronously.
                                        prefs.edit().putString("userid", newUser.id).apply();
                                        prefs.edit().putString("useremail", newUser.email).apply();
                                    }
                                    else {
                                        DocumentReference documentReference = firebaseFirestore
                                                .collection("users")
                                                .document(user.getUid());

                                        User newUser = new User();
                                        newUser.id = user.getUid();
                                        newUser.email = user.getEmail();
                                        // Without the existing document, the email comes from the
                                        // Firebase user; with one, it comes from the stored
                                        // document.
                                        documentReference.set(newUser);

                                        prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                                        prefs.edit().putString("userid", newUser.id).apply();
                                        prefs.edit().putString("useremail", newUser.email).apply();
                                    }

                                    hideProgress();
                                    // Clears the guest flag, including one that signIn set for the
                                    // demo credentials. The guest id it wrote was already
                                    // overwritten above.
                                    setGuestMode(false);

                                    Intent accountActivityIntent = new Intent(
                                            LoginActivity.this,
                                            MainActivity.class);
                                    // Starting MainActivity on a cleared task removes this screen
                                    // from the back stack, so Back there does not come back here.
                                    accountActivityIntent.setFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(accountActivityIntent);
                                    finish();
                                }
                            });
                }
                else
                {
                    // Reached on sign-out, and at registration when nobody is signed in.
                    hideProgress();

                    Snackbar snackbar = Snackbar
                            .make(findViewById(android.R.id.content), getString(R.string.please_sign_in), Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
            }
        };
    }

    private void showProgress() {
        if (progressBar != null){
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void signIn()
    {
        // Empty fields are rejected before any network call, and busy is cleared so the buttons
        // keep working.
        if (TextUtils.isEmpty(emailField.getText().toString()) || TextUtils.isEmpty(passwordField.getText().toString()))
        {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.empty_password), Snackbar.LENGTH_LONG).show();
            busy = false;
            return;
        }

        showProgress();
        busy = true;

        // The demo account is treated as guest mode
        if (emailField.getText().toString().trim().equals("demo.account@mail.example") && passwordField.getText().toString().equals("DEMO_PASSWORD_PLACEHOLDER"))
        {
            setGuestMode(true);
        }

        // The email is trimmed but the password is sent unchanged.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(emailField.getText().toString().trim(), passwordField.getText().toString())
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // Runs on both outcomes. Navigation after success is left to the auth
                        // listener, which is why busy is not cleared here.
                        hideProgress();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (!isGuestMode())
                            Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        hideProgress();
                        busy = false;
                    }
                });
    }

    /**
     * Guest mode is stored in the default preferences for every screen to read.
     */
    public void setGuestMode(boolean guestMode)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("guest_mode", guestMode).apply();

        // Entering guest mode also overwrites "userid" with a fixed id. Leaving it does not touch
        // "userid", which the next successful profile read replaces.
        if (guestMode)
            prefs.edit().putString("userid", "0000000000000000000000000000").apply();
    }

    @Override
    public void onClick(View view)
    {
        // While a request is pending, every button only shows the wait toast.
        if (busy)
            Toast.makeText(getApplicationContext(), getString(R.string.please_wait), Toast.LENGTH_LONG).show();
        else
        switch (view.getId())
        {
            case R.id.email_sign_in_button:
                // Resets guest mode first; signIn may set it again for the demo credentials.
                setGuestMode(false);
                signIn();
                break;

            case R.id.register_button:
                setGuestMode(false);

                Intent registrationActivityIntent = new Intent(
                        LoginActivity.this,
                        RegisterActivity.class);

                // This screen is not finished, so Back from registration returns here.
                startActivity(registrationActivityIntent);
                break;

            case R.id.password_recovery_button:
            {
                if (TextUtils.isEmpty(emailField.getText().toString()) || emailField.getText().toString().equals(""))
                {
                    Toast.makeText(this, getString(R.string.hint_email), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Blocks the other buttons until the reset request completes; busy is cleared
                    // on both success and failure.
                    busy = true;
                    FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                    firebaseAuth.sendPasswordResetEmail(emailField.getText().toString().trim()).addOnCompleteListener(new OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete(Task<Void> task)
                        {
                            if (task.isSuccessful()) {
                                Toast.makeText(
                                        LoginActivity.this,
                                        getString(R.string.password_recovery_email_sent),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(
                                        LoginActivity.this,
                                        task.getException().getMessage(),
                                        Toast.LENGTH_LONG).show();
                            }
                            busy = false;
                        }
                    });
                }
                break;
            }
            case R.id.enter_guest_button:
            {
                // Opens MainActivity without any Firebase call, relying only on the guest flag and
                // the fixed id.
                setGuestMode(true);
                Intent accountActivityIntent =
                        new Intent(LoginActivity.this, MainActivity.class);
                accountActivityIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(accountActivityIntent);
                finish();
                break;
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // "Auto" keeps the system language; any other stored value is used as a language code
            // for the app locale.
            String currentLanguage = prefs.getString("appLanguage", "Auto");
            if (!currentLanguage.equals("Auto")) {
                Locale locale = new Locale(currentLanguage);
                Resources res = getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                conf.locale = locale;
                Locale.setDefault(locale);
                conf.setLayoutDirection(locale);
                // Applied before setContentView, so the layout below is inflated with the chosen
                // language and layout direction.
                res.updateConfiguration(conf, dm);
            }
        } catch (Exception e) {
            // A failed language switch shows a toast and continues with the current locale.
            Toast.makeText(this, getString(R.string.error_change_language) + e, Toast.LENGTH_LONG).show();
        }

        setContentView(R.layout.activity_login);

        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);
        progressBar = findViewById(R.id.progressBar);

        findViewById(R.id.email_sign_in_button).setOnClickListener(this);
        findViewById(R.id.register_button).setOnClickListener(this);
        findViewById(R.id.password_recovery_button).setOnClickListener(this);
        findViewById(R.id.enter_guest_button).setOnClickListener(this);
        TextView textViewVersion = findViewById(R.id.textViewVersion);

        CheckBox eyeBox = findViewById(R.id.login_eye);

        createAuthListener();
        checkForUpdate();
        try
        {
            // If the package info cannot be read, the version label keeps its layout text.
            textViewVersion.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        }
        catch (Exception exception) {}

        eyeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Toggling is ignored while the field is empty, so checking the box before typing
                // leaves the password hidden.
                if(passwordField != null && !passwordField.getText().toString().equals("")) {
                    passwordField.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Pairs with onStop, so at most one registration of this listener is active.
        FirebaseAuth.getInstance().addAuthStateListener(authListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (authListener != null)
        {
            FirebaseAuth.getInstance().removeAuthStateListener(authListener);
        }
    }

    public void privacyPolicy(View view)
    {
        // Opens the privacy policy page in any app that handles a view intent for the address.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/app.html#privacypolicy"));
        startActivity(intent);
    }
}
