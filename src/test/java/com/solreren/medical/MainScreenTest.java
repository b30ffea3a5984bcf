/*
 * Tests the main screen of a signed-in user: its buttons, options menu, recall popup, drawer,
 * settings dialogs, clinic info and logo, and update checks. Before each test it signs in through
 * TestSupport and opens MainActivity through a kept controller. It then dismisses the start-up
 * notice and clears the queue of started activities, so each check sees only what the test itself
 * caused. Dialog fragments are found under the tag "dialog"; results are read from preferences,
 * the Firestore user document, files under the storage location, or a local HTTP server that
 * answers the update checks.
 */
package com.solreren.medical;

import static com.solreren.medical.LoginTest.shown;
import static com.solreren.medical.LoginTest.userDocument;
import static com.solreren.medical.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.provider.CalendarContract;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.android.providers.calendar.CalendarProvider2;

import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The main screen, its clinic info, settings dialogs and update checks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    /**
     * The signed-in user's uid, used to read that user's Firestore document after a dialog saves
     * to it.
     */
    private String uid;
    private MainActivity main;
    /**
     * Kept so a test can drive the lifecycle itself, as the password test does with pause() and
     * stop().
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void openMainScreen() {
        // Robolectric's spinner tells its listener of every setSelection at once, so the currency
        // dialog (which resets its spinner in that listener) would loop; a phone's spinner does not.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // signIn returns the uid of the account it signs into.
        uid = TestSupport.signIn("doc@clinic.example");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // the no-subscription notice at start (SubscriptionTest)
        // After this idle the loop below empties the list of started activities, so nextScreen()
        // in a test returns only what that test started.
        idle();
        while (shadowOf(main).getNextStartedActivity() != null) ;
    }

    /**
     * Clears the property so other test classes get Robolectric's default spinner.
     */
    @After
    public void restoreSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Depth first, returns the first TextView whose text equals the label exactly, or null;
     * buttons are TextViews, so their labels are found.
     */
    static View find(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the main screen's button with this label. */
    private void tap(int label) {
        // A label that matches no view gives a NullPointerException here, which fails the test.
        find(main.getWindow().getDecorView(), text(label)).performClick();
        idle();
    }

    private String nextScreen() {
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * The main screen shows its dialog fragments under the tag "dialog"; this returns null when
     * none is attached.
     */
    private Fragment shownDialog() {
        return main.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /**
     * clickMenuItem sends the item as if chosen from the options menu, so the activity's own menu
     * handling runs.
     */
    private void menu(int id) {
        shadowOf(main).clickMenuItem(id);
        idle();
    }

    @Test
    public void buttonsMenuAndDrawerOpenTheirScreensAndDialogs() {
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        assertEquals(text(R.string.subtitle_activity_main), toolbar.getSubtitle().toString());

        tap(R.string.main_label_patients);
        assertEquals(PatientsActivity.class.getName(), nextScreen());
        // The stored class name picks which appointments screen the button opens;
        // "Appointments30Activity" selects Appointments30Activity.
        prefs().edit().putString("appointmentsActivity", "Appointments30Activity").commit();
        tap(R.string.main_label_appointments);
        assertEquals(Appointments30Activity.class.getName(), nextScreen());
        tap(R.string.main_label_add_patient);
        assertNull(nextScreen()); // not subscribed
        TestSupport.subscribe();
        tap(R.string.main_label_add_patient);
        assertEquals(PatientFolderActivity.class.getName(), nextScreen());

        // Each row pairs a menu item with what it opens; an Activity subclass is checked as a
        // started screen, anything else as the dialog fragment shown.
        Object[][] menu = {
                {R.id.main_action_practice_book, PracticeBookActivity.class}, {R.id.main_action_conditions, ConditionsActivity.class},
                {R.id.main_action_drugs, DrugsActivity.class}, {R.id.main_action_healthplan, HealthplanListActivity.class},
                {R.id.main_action_procedures, ProcedureHostActivity.class}, {R.id.main_action_subscription, Subscription.class},
                {R.id.main_action_change_password, ChangePasswordDialog.class}, {R.id.main_action_google_account, AccountPickerDialog.class},
                {R.id.main_action_google_calendars, CalendarPickerDialogFragment.class}, {R.id.main_action_currency, SelectCurrencyDialog.class},
                {R.id.main_action_support, FeedbackDialog.class}, {R.id.main_action_about, AboutDialog.class},
                {R.id.main_action_message, MessageDialogFragment.class}};
        for (Object[] item : menu) {
            menu((Integer) item[0]);
            Class<?> opened = (Class<?>) item[1];
            if (Activity.class.isAssignableFrom(opened)) {
                assertEquals(opened.getName(), nextScreen());
            } else {
                // Each dialog is dismissed before the next item, so shownDialog() does not return
                // the earlier one.
                assertEquals(opened, shownDialog().getClass());
                ((DialogFragment) shownDialog()).dismiss();
                idle();
            }
        }

        // The recall popup: its second item opens the recalls list.
        main.findViewById(R.id.sms_reminder_button).performClick();
        idle();
        // The popup's content is a ListView; performItemClick(view, position, id) with position 1
        // picks its second item.
        ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.performItemClick(null, 1, 2);
        idle();
        assertEquals(RecallsActivity.class.getName(), nextScreen());

        // Drawer items (the header is row 0).
        ListView drawer = main.findViewById(R.id.list_slidermenu);
        // Position 1 is the first row after the header and opens the business card; position 2
        // opens feedback.
        drawer.performItemClick(null, 1, 0);
        idle();
        assertEquals(BusinessCardDialog.class, shownDialog().getClass());
        ((DialogFragment) shownDialog()).dismiss();
        drawer.performItemClick(null, 2, 0);
        idle();
        assertEquals(FeedbackDialog.class, shownDialog().getClass());
        String[] pages = {"http://www.vendor.example/app.html#faq", "http://www.facebook.com/example-page", "http://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"};
        // Rows 3 to 5 start views of the pages at pages[row - 3], read from each started intent's
        // data.
        for (int row = 3; row <= 5; row++) {
            drawer.performItemClick(null, row, 0);
            assertEquals(pages[row - 3], shadowOf(main).getNextStartedActivity().getDataString());
        }

        // Back asks for confirmation first; only its positive button finishes the activity.
        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void logoutSignsOut() {
        // Logout both signs the user out and finishes the main screen.
        tap(R.string.main_label_logout);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(main.isFinishing());
    }

    @Test
    public void clinicInfoBusinessCardAndLogo() throws Exception {
        // The clinic-info dialog is a plain Dialog, found as the latest shown; its text is saved
        // to the user's infoprint field.
        tap(R.string.main_label_clinic_info);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.txt_edit_clinicinfo)).setText("Dr. Ada Lovelace\nDentist\nMain Street 1");
        edit.findViewById(R.id.btn_edit_clinicinfo_done).performClick();
        idle();
        assertEquals("Dr. Ada Lovelace\nDentist\nMain Street 1", userDocument(uid).infoprint);

        // The logo: a picked picture is copied into <storage>/photos/logo.
        File picture = new File(main.getCacheDir(), "logo.png");
        // A solid red 60 by 40 PNG, so the logo can later be recognised by its pixels and its
        // bytes.
        Bitmap red = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(R.string.main_label_clinic_logo);
        Dialog logo = ((DialogFragment) shownDialog()).getDialog();
        logo.findViewById(R.id.imageview_changelogo).performClick();
        // Tapping the logo image starts an ACTION_GET_CONTENT pick for a result; receiveResult
        // hands the picture's file URI back.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        logo.findViewById(R.id.btn_edit_changelogo_done).performClick();
        idle();
        // Exactly one file under photos/logo, with the same bytes as the picked PNG, so the
        // picture is copied without re-encoding.
        File[] logos = new File(new StoragePrefs(main).getStorageLocation(), "photos/logo").listFiles();
        assertEquals(1, logos.length);
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(logos[0].toPath()));

        // The drawer shows both when it opens.
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
        assertTrue(shown(main).contains("Dr. Ada Lovelace\nDentist\nMain Street 1"));
        // The drawer's logo must be the picked picture: its pixel at (30, 20) is red.
        Bitmap drawerLogo = ((android.graphics.drawable.BitmapDrawable) ((ImageView) main.findViewById(R.id.drawer_logo_image)).getDrawable()).getBitmap();
        assertEquals(Color.RED, drawerLogo.getPixel(30, 20));

        // The business card: rendered to a PNG and shared through the FileProvider.
        tap(R.string.main_label_share_info);
        ((DialogFragment) shownDialog()).getDialog().findViewById(R.id.share_business_imagebutton).performClick();
        // The share button starts a chooser whose EXTRA_INTENT is the ACTION_SEND carrying the
        // card as EXTRA_STREAM.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        Uri card = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.solreren.medical.provider", card.getAuthority());
        // Read back through the content resolver, the card is a 500 by 301 image served under the
        // app's provider authority.
        Bitmap shared = BitmapFactory.decodeStream(main.getContentResolver().openInputStream(card));
        assertEquals(500, shared.getWidth());
        assertEquals(301, shared.getHeight());

        // Reset: the sample logo replaces the picked one.
        tap(R.string.main_label_clinic_logo);
        dialog().findViewById(R.id.button_default_changelogo).performClick();
        dialog().findViewById(R.id.btn_edit_changelogo_done).performClick();
        idle();
        // The folder is listed again; there is still only one file, so the sample logo replaces
        // the picked one rather than sitting beside it.
        logos = logos[0].getParentFile().listFiles();
        assertEquals(1, logos.length);
        assertEquals(text(R.string.saved), ShadowToast.getTextOfLatestToast());
        // The replacement is not the red picture, as its top-left pixel shows.
        assertTrue(BitmapFactory.decodeFile(logos[0].getPath()).getPixel(0, 0) != Color.RED);
    }

    /**
     * The Dialog of the fragment tagged "dialog"; it throws when no such fragment is shown.
     */
    private Dialog dialog() {
        return ((DialogFragment) shownDialog()).getDialog();
    }

    /**
     * The account and calendar pickers both use this radio group; index radio clicks that row's
     * button.
     */
    private void choose(int radio) {
        RadioGroup group = dialog().findViewById(R.id.select_date_perio_radiogroup);
        group.getChildAt(radio).performClick();
        idle();
    }

    @Test
    public void settingsDialogsStoreTheirChoices() {
        menu(R.id.main_action_currency);
        Spinner currencies = dialog().findViewById(R.id.select_currency_spinner);
        // Picking spinner item 2 copies that currency name into the edit field; the text then
        // typed over it, "CHF", is what gets stored.
        currencies.setSelection(2);
        idle();
        EditText currency = dialog().findViewById(R.id.txt_select_currency_name);
        assertEquals(main.getResources().getStringArray(R.array.currencies_array)[2], currency.getText().toString());
        currency.setText("CHF");
        dialog().findViewById(R.id.btn_select_currency_done).performClick();
        idle();
        assertEquals("CHF", prefs().getString("currency", null));

        // The shadow AccountManager now holds one Google account; choosing it stores "name
        // (type)".
        shadowOf(AccountManager.get(main)).addAccount(new Account("doc@gmail.example", "com.google"));
        menu(R.id.main_action_google_account);
        choose(0);
        assertEquals("doc@gmail.example (com.google)", prefs().getString("selectedContactsName", null));

        // The calendar provider runs as a real content provider, so the one inserted calendar gets
        // id 1 and is stored as display name, account and id.
        Robolectric.setupContentProvider(CalendarProvider2.class, CalendarContract.AUTHORITY);
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "doc@clinic.example");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Clinic");
        calendar.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        main.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
        menu(R.id.main_action_google_calendars);
        choose(0);
        assertEquals("Clinic(doc@clinic.example) id:1", prefs().getString("selectedCalendarName", null));

        int[] fields = {R.id.txt_edit_sms, R.id.txt_edit_sms_2, R.id.txt_edit_sms_3};
        menu(R.id.main_action_message);
        for (int i = 0; i < 3; i++) ((EditText) dialog().findViewById(fields[i])).setText("Text " + i);
        dialog().findViewById(R.id.btn_edit_sms_done).performClick();
        idle();
        // The three SMS texts are stored as one string, each after its *templateN* marker;
        // reopening the dialog splits them back into their fields.
        assertEquals("*template1*Text 0*template2*Text 1*template3*Text 2", userDocument(uid).smsMessage);
        menu(R.id.main_action_message);
        assertEquals("Text 1", ((EditText) dialog().findViewById(fields[1])).getText().toString());
    }

    @Test
    public void aboutFeedbackPasswordAndPermissions() {
        menu(R.id.main_action_about);
        // The about dialog shows the version name and code, and its what's-new text starts with
        // the install date line.
        assertTrue(((TextView) dialog().findViewById(R.id.about)).getText().toString().contains(" v1.0 (build:1)"));
        String news = ((TextView) dialog().findViewById(R.id.whatsnew_message)).getText().toString();
        assertTrue(news, news.startsWith("Installed: ") && news.contains("What's new in version 1.0:"));

        String[] opened = new String[3];
        for (int item = 0; item < 3; item++) {
            menu(R.id.main_action_support);
            ((AlertDialog) dialog()).getListView().performItemClick(null, item, item);
            idle();
            Intent intent = shadowOf(main).getNextStartedActivity();
            opened[item] = item == 0 ? ((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0] : intent.getDataString();
        }
        assertArrayEquals(new String[] {"feedback@mail.example", "http://www.social.example/app-page", "market://details?id=com.solreren.medical"}, opened);

        menu(R.id.main_action_change_password);
        ((EditText) dialog().findViewById(R.id.txt_email)).setText("doc@clinic.example");
        // With the signed-in email typed, the dialog asks for a reset mail and toasts that it was
        // sent.
        dialog().findViewById(R.id.btn_change_password_done).performClick();
        idle();
        assertEquals(text(R.string.password_recovery_email_sent), ShadowToast.getTextOfLatestToast());

        menu(R.id.main_action_permissions);
        // The first request asks for camera, calendar and contacts permissions, among others; once
        // all are granted, the same item only toasts permissions_accepted.
        List<String> asked = Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CONTACTS)));
        shadowOf(main.getApplication()).grantPermissions(asked.toArray(new String[0]));
        menu(R.id.main_action_permissions);
        assertEquals(text(R.string.permissions_accepted), ShadowToast.getTextOfLatestToast());

        // The user leaves the app before the reset mail's answer arrives: the dialog still closes.
        menu(R.id.main_action_change_password);
        ((EditText) dialog().findViewById(R.id.txt_email)).setText("doc@clinic.example");
        dialog().findViewById(R.id.btn_change_password_done).performClick();
        // The activity is paused and stopped before the idle, so the reset-mail answer is handled
        // while it is stopped.
        controller.pause().stop();
        idle();
        assertFalse(shownDialog() instanceof ChangePasswordDialog);
    }

    /** Idles the main looper until the update check (a background fetch) has stored its answer. */
    private static void awaitUpdateCheck() throws InterruptedException {
        // Each caller removes isUpdateAvailable first, so the key appearing means this check's
        // answer; 20 seconds at most, polling every 10 ms, with idle() letting main-looper work
        // run.
        long deadline = System.currentTimeMillis() + 20000;
        while (!prefs().contains("isUpdateAvailable")) {
            assertTrue("no answer from the update check", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void updateChecksFromTheLoginAndMainScreens() throws Exception {
        // served[0] is the body the server sends; served[1] records the path of the last request.
        String[] served = {"9.1", null};
        // Port 0 lets the system pick a free loopback port; the updater.base property points the
        // app's update check at this server.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            served[1] = exchange.getRequestURI().getPath();
            byte[] body = served[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The earlier value is kept and put back in finally, and the server is stopped there, even
        // when an assertion fails.
        String setting = System.getProperty("updater.base");
        System.setProperty("updater.base", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            prefs().edit().remove("isUpdateAvailable").commit();
            // With no signed-in user the login screen stays open, and its own check asks for
            // /version_app.txt.
            FirebaseAuth.getInstance().signOut(); // the login screen stays open
            Robolectric.buildActivity(LoginActivity.class).setup();
            awaitUpdateCheck();
            assertEquals("/version_app.txt", served[1]);
            assertTrue(prefs().getBoolean("isUpdateAvailable", false));
            boolean offered = false; // the sign-in screen may show its own dialogs around the offer
            for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                offered |= shown instanceof AlertDialog && shadowOf((AlertDialog) shown).getMessage().toString().contains("9.1");
            }
            assertTrue(offered);

            served[0] = "1.0"; // the installed version
            prefs().edit().remove("isUpdateAvailable").commit();
            main.findViewById(R.id.searchForUpdatesButton).performClick();
            awaitUpdateCheck();
            // The main screen's button asks for /version.txt; the same version as installed stores
            // false and toasts that it is the latest.
            assertEquals("/version.txt", served[1]);
            assertFalse(prefs().getBoolean("isUpdateAvailable", true));
            assertEquals("You have the latest version (1.0).", ShadowToast.getTextOfLatestToast());

            // 1.0.1 is newer than the installed 1.0, so the check offers an update in a dialog
            // titled action_update with an update_now button.
            served[0] = "1.0.1";
            prefs().edit().remove("isUpdateAvailable").commit();
            main.findViewById(R.id.searchForUpdatesButton).performClick();
            awaitUpdateCheck();
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(text(R.string.action_update), shadowOf(offer).getTitle().toString());
            assertEquals(text(R.string.update_now), offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        } finally {
            System.setProperty("updater.base", setting);
            server.stop(0);
        }
    }
}
