/*
 * Tests the login screen and the register screen it opens, each as its own Robolectric activity,
 * against the Firebase Auth and Firestore instances the app uses. Helpers create an account, type
 * into fields, click, pop started intents from the shadow activity and read what the window shows.
 * Each test ends by checking the shared preferences, the Firestore users document or the next
 * screen. MainScreenTest also uses shown() and userDocument().
 */
package com.solreren.medical;

import static com.solreren.medical.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import model.User;

/** Sign-in, registration, password recovery and guest entry, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Used for account creation, sign-in, registration and recovery, so each of those tests acts
     * on the same account.
     */
    private static final String EMAIL = "doc@clinic.example";

    /**
     * The app's default preferences, where the login flow leaves keys such as userid, useremail
     * and guest_mode.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Resolves a string resource, so assertions follow the app's own texts rather than copies of
     * them.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Every text the activity's window shows (snackbars included). */
    static String shown(Activity activity) {
        // Walks the view tree from the decor view and joins every text with a newline, so tests
        // use contains() rather than exact matches.
        StringBuilder all = new StringBuilder();
        collect(activity.getWindow().getDecorView(), all);
        return all.toString();
    }

    /**
     * Buttons and EditTexts are TextViews too, so labels and typed input count as shown text;
     * children are visited in order, depth first.
     */
    private static void collect(View view, StringBuilder all) {
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
    }

    /**
     * get() only returns a Task; the idle() must come before getResult(), which throws on a task
     * that has not finished. A missing document gives null.
     */
    static User userDocument(String uid) {
        Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().collection("users").document(uid).get();
        idle();
        return read.getResult().exists() ? read.getResult().toObject(User.class) : null;
    }

    /**
     * Leaves the account in place but signs out, so the login screen opens with no current user
     * and must sign in with "secret1".
     */
    private static void createAccount() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(EMAIL, "secret1");
        FirebaseAuth.getInstance().signOut();
        idle();
    }

    /**
     * setup() takes the activity through create, start, resume and visible; the idle after it lets
     * work queued at start finish before the test types.
     */
    private static LoginActivity openLogin() {
        TestSupport.forgetSnackbars();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        return login;
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Idles after the click, so anything the click queued, such as a sign-in callback, has run
     * before the test asserts.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Each call takes one intent off the shadow's list, so a second call sees the next start; it
     * returns null when nothing was started.
     */
    private static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The next activity started for a result (plain starts are on the same list with request code -1). */
    private static ShadowActivity.IntentForResult nextForResult(Activity activity) {
        ShadowActivity.IntentForResult next;
        // Skips plain starts until it finds a real request code; it returns null once the list is
        // used up.
        do next = shadowOf(activity).getNextStartedActivityForResult(); while (next != null && next.requestCode < 0);
        return next;
    }

    @Test
    public void signInReadsTheUserDocumentAndOpensTheMainScreen() {
        createAccount();
        LoginActivity login = openLogin();
        type(login, R.id.email, EMAIL);
        type(login, R.id.password, "secret1");
        // The button reads both fields; the sign-in result is handled after the idle inside
        // click().
        click(login, R.id.email_sign_in_button);

        // getCurrentUser() is non-null only if sign-in succeeded, so a failed sign-in fails here
        // with a NullPointerException.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(uid, prefs().getString("userid", null));
        assertEquals(EMAIL, prefs().getString("useremail", null));
        assertEquals(EMAIL, userDocument(uid).email); // created from the auth user, as it was missing
        assertEquals(MainActivity.class.getName(), nextScreen(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void signInStopsOnAnEmptyFieldAndReportsAWrongPassword() {
        createAccount();
        LoginActivity login = openLogin();
        type(login, R.id.email, EMAIL);
        // With the password empty the screen shows the empty_password text in its window and does
        // not sign in.
        click(login, R.id.email_sign_in_button);
        assertTrue(shown(login).contains(text(R.string.empty_password)));

        type(login, R.id.password, "wrong12");
        click(login, R.id.email_sign_in_button);
        // A wrong password is reported in a toast, and afterwards there is still no current user
        // and no started activity.
        assertEquals("The password is wrong.", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(nextScreen(login));
    }

    /** Registration as the login screen opens it; the subscription screen's answer is given as it returns it. */
    @Test
    public void registrationCreatesTheAccountOnlyAfterASubscription() {
        // First round declines the subscription, second takes it; the same email is used both
        // times, so the first round must not leave an account behind.
        for (boolean subscribed : new boolean[] {false, true}) {
            LoginActivity login = openLogin();
            click(login, R.id.register_button);
            // RegisterActivity is built from the intent the login screen started, so it gets
            // whatever extras the login screen passed.
            RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
            idle();
            assertTrue(shown(register).contains("€4.99")); // the monthly price from the store
            type(register, R.id.input_email, EMAIL);
            type(register, R.id.input_password, "secret1");
            type(register, R.id.input_confirm_password, "secret1");
            click(register, R.id.btn_register);
            // Registering asks for confirmation first; its positive button leads to the
            // subscription request.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();

            ShadowActivity.IntentForResult request = nextForResult(register);
            assertEquals(SubscriptionActivity.class.getName(), request.intent.getComponent().getClassName());
            assertEquals("g", request.intent.getStringExtra("sourceActivity"));
            // Answers as the subscription screen does: the result flag plus the email and password
            // it was given, handed back unchanged.
            shadowOf(register).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("result", subscribed)
                    .putExtra("email", request.intent.getStringExtra("email")).putExtra("password", request.intent.getStringExtra("password")));
            idle();

            // Both rounds go back to the login screen; only the subscribed round leaves a
            // signed-in user.
            assertEquals(LoginActivity.class.getName(), nextScreen(register));
            assertEquals(subscribed, FirebaseAuth.getInstance().getCurrentUser() != null);
        }
        // The current user here is the one from the subscribed round, and its document holds its
        // own uid as id.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(uid, userDocument(uid).id);
        assertEquals(EMAIL, userDocument(uid).email);
    }

    @Test
    public void registrationRules() {
        LoginActivity login = openLogin();
        click(login, R.id.register_button);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each row holds email, password, confirmation and the expected message: a 5-character
        // password is too short, differing passwords don't match, and an empty email or
        // confirmation gets the empty_password text.
        String[][] cases = {
                {EMAIL, "12345", "12345", text(R.string.password_length)},
                {EMAIL, "secret1", "secret2", text(R.string.passwords_dont_match)},
                {"", "secret1", "secret1", text(R.string.empty_password)},
                {EMAIL, "secret1", "", text(R.string.empty_password)}};
        for (String[] c : cases) {
            type(register, R.id.input_email, c[0]);
            type(register, R.id.input_password, c[1]);
            type(register, R.id.input_confirm_password, c[2]);
            click(register, R.id.btn_register);
            // the snackbar of the case before leaves (animated) before this case's shows
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // A rule's message may come as a snackbar in the window or as a toast, so either one
            // passes.
            assertTrue(c[3], shown(register).contains(c[3]) || c[3].equals(ShadowToast.getTextOfLatestToast()));
            // No failing case may request the subscription screen.
            assertNull(nextForResult(register));
        }
        // A device that holds a subscription is registered already: the button only says so.
        TestSupport.storeLicence();
        // A new register screen is built after the licence is stored, and valid input then shows
        // already_registered without a request.
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.input_email, EMAIL);
        type(register, R.id.input_password, "secret1");
        type(register, R.id.input_confirm_password, "secret1");
        click(register, R.id.btn_register);
        assertTrue(shown(register).contains(text(R.string.already_registered)));
        assertNull(nextForResult(register));
    }

    @Test
    public void passwordRecoveryAndGuestEntry() {
        createAccount();
        LoginActivity login = openLogin();
        // With no email typed, recovery only toasts the email hint.
        click(login, R.id.password_recovery_button);
        assertEquals(text(R.string.hint_email), ShadowToast.getTextOfLatestToast());
        type(login, R.id.email, EMAIL);
        click(login, R.id.password_recovery_button);
        assertEquals(text(R.string.password_recovery_email_sent), ShadowToast.getTextOfLatestToast());
        type(login, R.id.email, "other@clinic.example");
        click(login, R.id.password_recovery_button);
        // An unknown address gets its own error toast, and nothing is sent.
        assertEquals("No account exists for this email address.", ShadowToast.getTextOfLatestToast());

        // Guest entry sets guest_mode and a fixed userid in the preferences, then starts
        // MainActivity.
        click(login, R.id.enter_guest_button);
        assertTrue(prefs().getBoolean("guest_mode", false));
        assertEquals("0000000000000000000000000000", prefs().getString("userid", null));
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The main screen is built from the started intent and must show its subtitle in guest
        // mode as well.
        MainActivity guest = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        idle();
        assertTrue(shown(guest).contains(text(R.string.subtitle_activity_main)));
    }
}
