/*
 * Screen for starting or managing a subscription. onCreate applies the saved "appLanguage" choice
 * to the resources before inflating the layout. It then reads email, password and sourceActivity
 * from the launching intent, sets the visibility of button_change_subscription2 from
 * sourceActivity, and creates the SubscriptionBilling2 instance that onMainButtonClicked calls.
 * manageSubscription opens the Play Store subscriptions page.
 */
package com.solreren.medical;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class SubscriptionActivity extends AppCompatActivity {
    Context context;
    public String email = "";
    public String password = "";
    public String sourceActivity = "";
    SubscriptionBilling2 subscriptionHelper;




    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fix locale
        try {
            // "Auto" keeps the device locale. Any other value is used as a language code for the
            // default locale, the layout direction and the resources. This has to run before
            // setContentView so the layout inflates with the chosen language.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final String lang = prefs.getString("appLanguage", "Auto");
            if (!lang.equals("Auto")) {
                Locale locale = new Locale(lang);
                Resources res = getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                conf.locale = locale;
                Locale.setDefault(locale);
                conf.setLayoutDirection(locale);
                res.updateConfiguration(conf, dm);
            }
        } catch (Exception e) {
            Toast.makeText(this, this.getString(R.string.error_change_language) + e, Toast.LENGTH_LONG).show();
        }

        setContentView(R.layout.s);
        context = this;
        // Without extras the "" defaults stay. When extras exist, "sourceActivity" must be among
        // them, because a missing key turns it into null before the equals checks below.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            email = (String) bundle.get("email");
            password = (String) bundle.get("password");
            sourceActivity = (String) bundle.get("sourceActivity");
        }
        // "g" hides the button but keeps its space (INVISIBLE), and "u" shows it. Any other value
        // leaves the visibility set in the layout.
        if (sourceActivity.equals("g")) {
            ((Button) findViewById(R.id.button_change_subscription2)).setVisibility(View.INVISIBLE);
        }
        if (sourceActivity.equals("u")) {
            ((Button) findViewById(R.id.button_change_subscription2)).setVisibility(View.VISIBLE);
        }

        subscriptionHelper = new SubscriptionBilling2(this);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The View parameter matches the signature Android requires for click handlers named in a
     * layout's android:onClick, and manageSubscription follows the same form.
     */
    public void onMainButtonClicked (View v) {
        subscriptionHelper.showSubscriptionDialog();
    }

    public void manageSubscription (View v) {
        try {
            // If no app can view the URI, startActivity throws, and the catch shows the error in a
            // toast instead.
            Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Toast.makeText(this, "Cannot open browser! " + e, Toast.LENGTH_LONG).show();
        }

    }
}
