/*
 * Exercises the subscription screens and LicenseChecker against PlayStoreAccount, whose owned
 * purchases each test sets for itself. The helpers drain the main looper after every action,
 * because the billing client posts each of its answers there. Tests then read the subscribed
 * preference, dialogs, button texts, result intents and the two licence checks.
 */
package com.solreren.medical;

import static com.solreren.medical.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.PlayStoreAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The subscription screens and the licence check, with the unpaid store and with purchases
 * test code gives it. SubscriptionActivity is not opened: it stops at a string named only by a
 * reversed name (see the status file).
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    /**
     * The subscription-management page that both screens' manage button opens.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/account/subscriptions";

    @Before
    public void unpaidStore() {
        // PlayStoreAccount keeps its purchases in static state, so each test starts from an unpaid
        // account.
        PlayStoreAccount.clear();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private static String buttonText(Activity screen) {
        return ((Button) screen.findViewById(R.id.button_subscription)).getText().toString();
    }

    private static void buy(Activity screen) {
        // Advancing 4 s clears the 3 s double-tap guard, so each buy call registers.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4)); // the screens ignore a second tap within 3 s
        screen.findViewById(R.id.button_subscription).performClick();
        // Runs the posted outcome of the billing flow.
        idle();
    }

    @Test
    public void subscriptionScreenShowsTheStateAndBuys() {
        TestSupport.signIn("doc@clinic.example");
        MainActivity main = openMain();
        // An account that is not subscribed gets this notice at start-up; its negative button
        // opens the Subscription screen.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog(); // not subscribed: the start-up notice
        assertEquals(text(R.string.you_have_cacnceled_subscription), shadowOf(notice).getMessage().toString());
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Subscription.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.main_action_subscription);
        Intent fromMenu = shadowOf(main).getNextStartedActivity();
        Subscription screen = Robolectric.buildActivity(Subscription.class, fromMenu).setup().get();
        idle();
        assertEquals(text(R.string.get_subscription), buttonText(screen));
        // Passing true as the default means the check passes only when false was actually stored.
        assertFalse(prefs().getBoolean("subscribed", true));

        buy(screen); // nobody pays
        // An unpaid flow ends with USER_CANCELED, whose code 1 shows up in the message.
        assertEquals("Error: 1 The purchase was not paid.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(prefs().getBoolean("subscribed", true));

        screen.findViewById(R.id.button_change_subscription2).performClick(); // manage
        assertEquals(STORE_PAGE, shadowOf(screen).getNextStartedActivity().getDataString());

        PlayStoreAccount.payNextFlow("monthly");
        // Once the account pays, the same tap stores subscribed, sets RESULT_OK and adds a true
        // result extra.
        buy(screen);
        assertTrue(prefs().getBoolean("subscribed", false));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("result", false));

        screen = Robolectric.buildActivity(Subscription.class, fromMenu).setup().get();
        idle(); // the purchase was acknowledged, so the screen counts it
        assertEquals(text(R.string.you_are_subscriber), ((TextView) screen.findViewById(R.id.activity_subscription_text)).getText().toString());
        // INVISIBLE hides the button but keeps its place in the layout.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.button_subscription).getVisibility());
    }

    /** The myDATA add-on screen as the invoice screen opens it, for an account that owns the add-on. */
    @Test
    public void mydataScreenShowsTheOwnedAddOnAndLicensesIt() {
        // The order id is kept because the screen's text shows it.
        String order = PlayStoreAccount.addPurchase("mydata_monthly", true).getOrderId();
        SubscriptionActivity2 screen = Robolectric.buildActivity(SubscriptionActivity2.class,
                new Intent(RuntimeEnvironment.getApplication(), SubscriptionActivity2.class)).setup().get();
        idle();
        assertEquals("Order ID:" + order, ((TextView) screen.findViewById(R.id.activity_subscription_text)).getText().toString());
        assertEquals(text(R.string.you_are_mydata_subscriber), buttonText(screen));
        assertTrue(((TextView) screen.findViewById(R.id.activity_purchase_pricetext)).getText().toString().startsWith("€2.99 "));
        // Owning only the add-on makes isLicensed true and verifyLicense false.
        assertTrue(new LicenseChecker(screen, false).isLicensed());
        assertFalse(new LicenseChecker(screen, false).verifyLicense());

        screen.findViewById(R.id.button_change_subscription2).performClick();
        assertEquals(STORE_PAGE, shadowOf(screen).getNextStartedActivity().getDataString());
    }

    /** The codes follow the owned subscriptions each time the main screen starts; the guarded saves follow the codes. */
    @Test
    public void licenceCheckFollowsTheOwnedSubscriptions() {
        TestSupport.signIn("doc@clinic.example");
        String[][] owned = {{}, {"monthly"}, {"monthly", "mydata_monthly"}, {}};
        // Each pair is {verifyLicense, isLicensed}: the first follows monthly and the second
        // follows mydata_monthly. The final empty round checks that both codes are dropped again.
        boolean[][] expected = {{false, false}, {true, false}, {true, true}, {false, false}};
        for (int i = 0; i < owned.length; i++) {
            PlayStoreAccount.clear();
            // The account is cleared each round, so only that round's products are owned.
            for (String product : owned[i]) PlayStoreAccount.addPurchase(product, true);
            MainActivity main = openMain();
            LicenseChecker checker = new LicenseChecker(main, false);
            assertEquals(expected[i][0], checker.verifyLicense());
            assertEquals(expected[i][1], checker.isLicensed());

            PatientsActivity patients = Robolectric.buildActivity(PatientsActivity.class).setup().get();
            idle();
            while (shadowOf(patients).getNextStartedActivity() != null) ;
            MainScreenTest.find(patients.getWindow().getDecorView(), text(R.string.patients_add)).performClick();
            Intent next = shadowOf(patients).getNextStartedActivity();
            // The add button opens PatientFolderActivity only when verifyLicense is true.
            assertEquals(expected[i][0], next != null && next.getComponent().getClassName().equals(PatientFolderActivity.class.getName()));
        }
    }
}
