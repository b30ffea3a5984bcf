/*
 * Decides whether the app counts as licensed by checking whether an integer stored in the default
 * shared preferences is prime. verifyLicense seeds the preferences on first run with 49 random
 * non-prime values under non-prime keys, then tests one fixed key. On failure it can show an alert
 * that offers a subscription screen. isLicensed tests a different fixed key, with no seeding and
 * no message. A null context makes both methods report licensed.
 */
package com.solreren.medical;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Random;

public class LicenseChecker {

    boolean showErrors;

    Context context;

    public LicenseChecker(Context context, boolean showErrors) {
        this.context = context;
        this.showErrors = showErrors;
    }

    /**
     * Uses trial division. Even numbers and values of 3 or less fall through to the last line,
     * which accepts only 2 and 3. Odd n above 3 is tested against odd divisors up to its square
     * root. For n = 15, c = 3 divides it, so the loop breaks and the method returns false. For n =
     * 7 the loop never runs because 3 > sqrt(7), and 7 % 3 != 0 gives true. Zero, one and negative
     * numbers are never prime.
     */
    private boolean isPrime(int n) {
        if (n > 3 && n % 2 != 0) {
            int c = 3;
            while (c <= Math.sqrt(n)) {
                if (n % c == 0) {
                    break;
                }
                c += 2;
            }
            return n % c != 0;
        }

        return n == 2 || n == 3;
    }

    // returns a random number that is not prime
    private int nextPrime() {
        Random rand = new Random();
        int n = rand.nextInt(100000);
        while (true) {
            // Each candidate is one more than a random value in 0..99999, so results fall in
            // 1..100000. A prime candidate is discarded and a fresh random value is drawn.
            n++;
            if (!isPrime(n)) {
                return n;
            } else {
                n = rand.nextInt(100000);
            }
        }
    }

    void showMessage(String message) {
        final Activity activity;
        try {
            // The context must be an Activity. Any other context makes the cast throw, and the
            // empty catch swallows the error, so no alert appears.
            activity = (Activity) this.context;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                // The OK button does nothing beyond the dialog's default
                                // dismissal.
                                public void onClick(DialogInterface dialog, int which) { }
                            });
                            Context context = LicenseChecker.this.context;
                            // The negative button's label is looked up by resource name at
                            // runtime, from a literal reversed in code. Tapping the button starts
                            // SubscriptionActivity.
                            builder.setNegativeButton(context.getString(context.getResources().getIdentifier(new StringBuffer("tnemeganam_noitpircsbus").reverse().toString(), "string", LicenseChecker.this.context.getPackageName())),
                                 new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent signupActivity = new Intent(activity, SubscriptionActivity.class);
                                        activity.startActivity(signupActivity);
                                    }
                                });
                    builder.show();
                }
            });
        } catch (Exception ignored) { }
    }

    public boolean verifyLicense() {
        if(context == null) return true;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
        // firstRun defaults to true, so seeding runs once for a fresh preference store and then
        // clears the flag. Each pair is written in its own edit.
        if (sharedPref.getBoolean("firstRun", true))
        {
            // store 49 random non-prime key/value pairs
            for (int x=1; x<50; x++) {
                sharedPref.edit().
                        putInt(String.valueOf(nextPrime()), nextPrime()).
                        apply();
            }

            // set first run to false
            sharedPref.edit().putBoolean("firstRun", false).apply();
        }
        // A missing key reads as 0, which isPrime rejects, so an absent entry counts as
        // unlicensed. The alert appears only when showErrors is set and the check fails.
        int n = sharedPref.getInt(new StringBuffer("93004").reverse().toString(), 0);
        boolean prime = isPrime(n);
        if(showErrors && !prime) showMessage(context.getString(context.getResources().getIdentifier(new StringBuffer("noitpircsbus_delecncac_evah_uoy").reverse().toString(), "string", context.getPackageName())));
        return prime;
    }

    public boolean isLicensed() {
        if(context == null) {
            return true;
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Uses the same default-0 rule as verifyLicense but never shows a message.
        int n = sharedPref.getInt(new StringBuffer("74003").reverse().toString(), 0);
        return isPrime(n);
    }

}
