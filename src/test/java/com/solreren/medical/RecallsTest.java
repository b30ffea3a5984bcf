/*
 * Robolectric tests of the recall reminders. Each test seeds patient documents in Firestore under
 * the signed-in user's path and, where templates matter, the user's SMS message. It then launches
 * MainActivity or PatientFolderActivity and drives the reminder button's popup or the folder
 * buttons to the message dialog. Assertions cover the dialog rows, the intents or SMS it sends,
 * and the smsStatus written back. Seeding must come before the activity is launched, because the
 * launch-time check reads the patients. Popups are found by walking the views in
 * WindowManagerGlobal.
 */
package com.solreren.medical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.AnimationDrawable;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import model.Patient;
import model.User;

/** Recall reminders from the main screen, the message dialog's send methods, the recalls list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class RecallsTest {
    private String uid;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        // spinners select as on a device (Robolectric's default calls the listener on every setSelection,
        // which loops in the prescription dialog's frequency spinner)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The returned id scopes all "users/<uid>/patients" writes, so each test sees only the
        // patients it seeds itself.
        uid = TestSupport.signIn("doc@clinic.example");
    }

    @After
    public void spinnersBack() {
        // System properties are process-wide, so the flag is cleared here to keep it from leaking
        // into test classes that run later in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    // ---- jobs ----

    @Test
    public void recallButtonListsDueRecallsInTheMessageDialog() {
        // Both patients have status "1" and a 5-day window; p1 is due in 2 days and falls inside
        // the window, while p2 is 20 days out, so only p1 is expected in the list.
        seed("p1", "Anna Papa", "+30 210 1234567", "", "1", "5", 2);
        seed("p2", "Nikos Later", "6900000000", "", "1", "5", 20);
        // Patients are seeded first because the check run at launch reads them; that check
        // animates the button without opening a dialog.
        MainActivity main = main();
        ImageButton button = main.findViewById(R.id.sms_reminder_button);
        assertTrue("the silent check at start animates the button", ((AnimationDrawable) button.getDrawable()).isRunning());
        assertNull("and opens nothing", main.getSupportFragmentManager().findFragmentByTag("dialog"));

        DialogFragment dialog = recallDialog(main);
        assertEquals(app.getString(R.string.reminders_recall_ready_to_send), text(dialog.getDialog().findViewById(R.id.send_message_title)));
        ListView list = dialog.getDialog().findViewById(R.id.send_message_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        // The name cell starts with the short recall date, which is why later tests match rows
        // with endsWith on the name.
        assertEquals(new DateFormatter().formatIsoDateShort(recallDate(2), true) + " Anna Papa", text(row.findViewById(R.id.send_message_row_patient_name)));
        assertEquals(app.getString(R.string.sms_default_message), text(row.findViewById(R.id.send_message_row_message)));
        // The stored "+30 210 1234567" appears in the phone spinner with its spaces removed.
        assertEquals("+302101234567", ((Spinner) row.findViewById(R.id.send_message_spinner_row_phones)).getSelectedItem());
        assertEquals("SMS", ((Spinner) row.findViewById(R.id.send_message_spinner_row_methods)).getSelectedItem());
    }

    @Test
    public void aRowIsEditedFromTheTemplatesAndSentWithTheSmsApp() {
        // The markers split the stored message into three templates: "Hello", "Time for your
        // check-up." and "See you".
        setSmsMessage("*template1*Hello*template2*Time for your check-up.*template3*See you");
        seed("p1", "Anna Papa", "210 1234567", "6944 111222", "2", "3", 1);
        MainActivity main = main();
        View row = rows(recallDialog(main)).get(0);
        String tag = new DateFormatter().formatIsoDateShort(recallDate(1), true);
        // Without a pick, the row shows the first template without the date suffix that a picked
        // template gets.
        assertEquals("the first template is the recall text", "Hello", text(row.findViewById(R.id.send_message_row_message)));

        row.findViewById(R.id.send_message_row_message).performClick();
        PopupMenu templates = ShadowPopupMenu.getLatestPopupMenu();
        // The menu has four entries for the three templates; findItem(2) looks up by item id, and
        // here it yields the second template, which is then shown with a space and the row's short
        // recall date appended.
        assertEquals(4, templates.getMenu().size());
        shadowOf(templates).getOnMenuItemClickListener().onMenuItemClick(templates.getMenu().findItem(2));
        assertEquals("Time for your check-up. " + tag, text(row.findViewById(R.id.send_message_row_message)));
        // Index 1 selects phone2, so the intent goes to "6944 111222" with the space stripped.
        select(row, R.id.send_message_spinner_row_phones, 1);

        // With the default method at index 0 the row starts an ACTION_SENDTO intent, and sending
        // from the recall list moves smsStatus from "2" to "3".
        row.findViewById(R.id.send_message_row_button).performClick();
        TestSupport.idle();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:6944111222", sms.getDataString());
        assertEquals("Time for your check-up. " + tag, sms.getStringExtra("sms_body"));
        assertEquals("3", patient("p1").smsStatus);

        row.findViewById(R.id.send_message_row_patient_open).performClick();
        Intent folder = shadowOf(main).getNextStartedActivity();
        assertEquals(PatientFolderActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals("p1", folder.getStringExtra("pid"));
    }

    @Test
    public void aTemplatePickedInARowEndsWithThatRowsRecallDate() {
        // Two rows with different due dates check that each row's picked template gets that row's
        // own date, not the other row's.
        setSmsMessage("*template1*Hello*template2*Time for your check-up.*template3*See you");
        seed("p1", "Anna Papa", "210 1234567", "", "1", "5", 1);
        seed("p2", "Babis Papa", "210 7654321", "", "1", "5", 3);
        MainActivity main = main();
        for (View row : rows(recallDialog(main))) {
            String name = text(row.findViewById(R.id.send_message_row_patient_name));
            // Names carry the date prefix, so endsWith tells Anna (due in 1 day) from Babis (due
            // in 3).
            String tag = new DateFormatter().formatIsoDateShort(recallDate(name.endsWith("Anna Papa") ? 1 : 3), true);
            row.findViewById(R.id.send_message_row_message).performClick();
            PopupMenu templates = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(templates).getOnMenuItemClickListener().onMenuItemClick(templates.getMenu().findItem(2));
            assertEquals(name, "Time for your check-up. " + tag, text(row.findViewById(R.id.send_message_row_message)));
        }
    }

    @Test
    public void recallsListShowsEachRecallAndDeletesOne() {
        // Unlike the dialog, the recalls list shows p2 (3 days past) and p4 (30 days out) as well,
        // so it does not filter by the days-before window; p5 has no recall date and is the only
        // one left out, giving 4 rows.
        seed("p1", "Anna Papa", "210", "", "1", "3", 4);
        seed("p2", "Babis Sent", "210", "", "3", "5", -3);
        seed("p3", "Chris Failed", "210", "", "4", "5", 9);
        seed("p4", "Dora Unset", "210", "", "0", "5", 30);
        Patient none = new Patient();
        none.id = "p5";
        none.name = "Eva NoRecall";
        FirebaseFirestore.getInstance().collection("users/" + uid + "/patients").document("p5").set(none);
        MainActivity main = main();
        // The recalls entry starts RecallsActivity; Robolectric only records that start, so the
        // test builds the activity from the recorded intent.
        main.findViewById(R.id.sms_reminder_button).performClick();
        clickListItem(app.getString(R.string.action_recalls));
        RecallsActivity recalls = Robolectric.buildActivity(RecallsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.idle();

        ListView list = recalls.findViewById(R.id.recalls_activity_list);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("4 " + app.getString(R.string.records), recalls.getSupportActionBar().getSubtitle());
        View first = list.getChildAt(0);
        assertEquals("Anna Papa", text(first.findViewById(R.id.recalls_array_txt_patient_name)));
        assertEquals(new DateFormatter().formatIsoDateLong(recallDate(4), true), text(first.findViewById(R.id.recalls_array_txt_date)));
        // Status "1" with a 3-day window yields the to-be-sent label with the count, for example
        // "… 3 …"; statuses "3", "4" and "0" map to the sent, failed and not-set labels.
        assertEquals(app.getString(R.string.sms_to_be_sent) + " 3 " + app.getString(R.string.sms_days_earlier), label(list, 0));
        assertEquals(app.getString(R.string.sms_sent), label(list, 1));
        assertEquals(app.getString(R.string.sms_failed), label(list, 2));
        assertEquals(app.getString(R.string.sms_not_set), label(list, 3));

        // A tap on row 1 (p2) opens the row popup; delete clears both recall fields, resets
        // smsStatus to "0" and drops the row, so Chris moves up to index 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        popupButton(R.id.popup_recalls_delete).performClick();
        TestSupport.idle();
        Patient cleared = patient("p2");
        assertEquals("", cleared.recallDate2);
        assertEquals("", cleared.recallDate);
        assertEquals("0", cleared.smsStatus);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Chris Failed", text(list.getChildAt(1).findViewById(R.id.recalls_array_txt_patient_name)));
        assertEquals(app.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());

        // Opening the folder from the popup starts PatientFolderActivity for p3 and finishes the
        // recalls screen.
        list.performItemClick(list.getChildAt(1), 1, 1);
        popupButton(R.id.popup_recalls_open_folder).performClick();
        Intent folder = shadowOf(recalls).getNextStartedActivity();
        assertEquals(PatientFolderActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals("p3", folder.getStringExtra("pid"));
        assertTrue(recalls.isFinishing());
    }

    @Test
    public void theSameDialogSendsFromTheGeneralTabAndThePrescription() {
        seed("p1", "Anna Papa", "210 1234567", "6944 111222", "1", "5", 1);
        PatientFolderActivity folder = Robolectric.buildActivity(PatientFolderActivity.class,
                new Intent(app, PatientFolderActivity.class).putExtra("pid", "p1")).setup().get();
        TestSupport.idle();
        // Drains any starts made during the folder's setup, so the next getNextStartedActivity
        // returns the SMS intent.
        while (shadowOf(folder).getNextStartedActivity() != null) {
            // nothing else is started
        }
        folder.findViewById(R.id.btn_send_reminder).performClick();
        TestSupport.idle();
        DialogFragment general = (DialogFragment) folder.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(app.getString(R.string.reminder_message_general), text(general.getDialog().findViewById(R.id.send_message_title)));
        View row = rows(general).get(0);
        ((EditText) row.findViewById(R.id.send_message_row_message)).setText("Your results are ready");
        // Method 0 on phone1; the expected data string keeps the number as stored, space included.
        send(row, 0);
        Intent sms = shadowOf(folder).getNextStartedActivity();
        assertEquals("smsto:210 1234567 Your results are ready", sms.getDataString() + " " + sms.getStringExtra("sms_body"));
        // The general-tab send leaves smsStatus at "1"; only sends from a recall list mark it "3".
        assertEquals("only recall lists mark the recall sent", "1", patient("p1").smsStatus);
        general.dismiss();

        ((androidx.viewpager.widget.ViewPager) folder.findViewById(R.id.patient_folder_pager)).setCurrentItem(3, false);
        TestSupport.idle();
        folder.findViewById(R.id.btn_new_prescription).performClick();
        TestSupport.idle();
        android.app.Dialog prescription = ((DialogFragment) folder.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) prescription.findViewById(R.id.prescription_rx_inst_edittext)).setText("Amoxicillin 500 mg");
        ((EditText) prescription.findViewById(R.id.prescription_patient_inst_edittext)).setText("three times a day");
        // The message button swaps the fragment under the "dialog" tag for the message dialog. The
        // body is the prescription title, the Rx text, a newline and the patient instructions.
        prescription.findViewById(R.id.btn_prescription_message).performClick();
        TestSupport.idle();
        DialogFragment message = (DialogFragment) folder.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(app.getString(R.string.reminder_message_prescription), text(message.getDialog().findViewById(R.id.send_message_title)));
        send(rows(message).get(0), 0);
        sms = shadowOf(folder).getNextStartedActivity();
        assertEquals("smsto:210 1234567", sms.getDataString());
        assertEquals(app.getString(R.string.prescription_title) + " Amoxicillin 500 mg\nthree times a day", sms.getStringExtra("sms_body"));
    }

    // ---- rules ----

    @Test
    public void onlyRecallsInsideTheirDaysBeforeWindowWithAPendingStatusAreListed() {
        // Each seed is (status, window, days ahead), and the name gives the expected reason. Only
        // a (status 1, overdue), c (status 4, 2 days within a 3-day window) and e (status 1, null
        // window treated as 5 days, 4 days ahead) should be listed.
        seed("a", "A overdue", "1", "", "1", "1", -1);
        seed("b", "B too early for 1 day", "2", "", "2", "1", 2);
        seed("c", "C failed, inside 3 days", "3", "", "4", "3", 2);
        seed("d", "D too early for 3 days", "4", "", "5", "3", 4);
        seed("e", "E no window means 5 days", "5", "", "1", null, 4);
        seed("f", "F too early for 5 days", "6", "", "1", "5", 6);
        seed("g", "G already sent", "7", "", "3", "5", 1);
        seed("h", "H not scheduled", "8", "", "0", "5", 1);
        seed("i", "I no status", "9", "", null, "5", 1);
        seed("j", "J empty status", "10", "", "", "5", 1);
        MainActivity main = main();

        List<String> listed = new ArrayList<>();
        // Each MessageItem's category holds the patient id, so the listed ids can be compared in
        // seed order.
        for (MessageItem item : recallDialog(main).requireArguments().<MessageItem>getParcelableArrayList("messageitems")) {
            listed.add(item.category);
        }
        assertEquals(List.of("a", "c", "e"), listed);

        // After the listed patients are marked sent ("3"), reopening finds nothing: no dialog
        // fragment, only an alert with the no-recalls message.
        dismissDialog(main);
        for (String id : listed) {
            FirebaseFirestore.getInstance().collection("users/" + uid + "/patients").document(id).update("smsStatus", "3");
        }
        main.findViewById(R.id.sms_reminder_button).performClick();
        clickListItem(app.getString(R.string.send_recall_sms));
        TestSupport.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals(app.getString(R.string.no_sms_recalls), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void theOtherMethodsSendThroughTheirAppsAndAnEmptyTextIsRefused() {
        // The installed packages and the SEND_SMS grant let the WhatsApp, Viber and in-app SMS
        // methods find what they check for.
        installed("com.whatsapp");
        installed("com.viber.voip");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // a phone with a SIM: the platform's default SmsManager gets a subscription
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
        seed("p1", "Anna InApp", "6944 111222", "", "1", "5", 1);
        seed("p2", "Babis WhatsApp", "6944-333 444", "", "1", "5", 1);
        seed("p3", "Chris Plus", "+30 6944 555666", "", "1", "5", 1);
        seed("p4", "Dora Viber", "6944 777888", "", "1", "5", 1);
        seed("p5", "Eva Mail", "210", "", "1", "5", 1);
        seed("p6", "Fay NoMail", "210", "", "1", "5", 1);
        seed("p7", "Gus Empty", "210", "", "1", "5", 1);
        seed("p8", "Hera Business", "210", "", "1", "5", 1);
        Patient eva = patient("p5");
        eva.email = "eva@mail.example";
        FirebaseFirestore.getInstance().collection("users/" + uid + "/patients").document("p5").set(eva);
        MainActivity main = main();
        DialogFragment dialog = recallDialog(main);
        List<View> rows = rows(dialog);
        String text = app.getString(R.string.sms_default_message);

        // Method 1 opens SmsDialogFragment. Its send goes through SmsManager as a multipart
        // message to the number without spaces and marks the recall sent.
        send(rows.get(0), 1);
        DialogFragment smsDialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(smsDialog instanceof SmsDialogFragment);
        smsDialog.getDialog().findViewById(R.id.sms_dialog_send).performClick();
        TestSupport.idle();
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("6944111222", sent.getDestinationAddress());
        assertEquals(text, String.join("", sent.getParts()));
        assertEquals("3", patient("p1").smsStatus);

        // Method 2 is WhatsApp. For a number without "+", a confirmation comes first; after it,
        // the URL carries the digits only ("6944-333 444" becomes "6944333444") and the
        // Uri-encoded text.
        send(rows.get(1), 2);
        assertNull("no number with + : confirm first", shadowOf(main).getNextStartedActivity());
        confirm();
        Intent whatsapp = shadowOf(main).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("http://api.whatsapp.com/send?phone=6944333444&text=" + android.net.Uri.encode(text), whatsapp.getDataString());
        assertEquals("3", patient("p2").smsStatus);

        // Holding the latest alert lets an identity check prove that no new confirmation was shown
        // for a "+" number.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        send(rows.get(2), 2);
        assertTrue("a number with + opens at once", before == ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("http://api.whatsapp.com/send?phone=+306944555666&text=" + android.net.Uri.encode(text), shadowOf(main).getNextStartedActivity().getDataString());

        // Method 4 copies the text to the clipboard and asks for confirmation before starting
        // Viber with an sms: URI and EXTRA_TEXT.
        send(rows.get(3), 4);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        confirm();
        Intent viber = shadowOf(main).getNextStartedActivity();
        assertEquals("com.viber.voip.WelcomeActivity", viber.getComponent().getClassName());
        assertEquals("sms:6944777888", viber.getDataString());
        assertEquals(text, viber.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("3", patient("p4").smsStatus);

        // Method 5 starts a chooser that wraps the email intent; eva's address was added by
        // rewriting her document after seeding.
        send(rows.get(4), 5);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("eva@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("3", patient("p5").smsStatus);

        // With no email address stored, nothing is started, a snackbar in the dialog names the
        // patient, and the status stays "1".
        send(rows.get(5), 5);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Fay NoMail " + app.getString(R.string.not_found_email), snackbar(dialog));
        assertEquals("1", patient("p6").smsStatus);

        ((EditText) rows.get(6).findViewById(R.id.send_message_row_message)).setText("");
        send(rows.get(6), 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(R.string.hint_recall_message), ShadowToast.getTextOfLatestToast());
        assertEquals("1", patient("p7").smsStatus);

        // Method 3's package is not installed here, so only the not-found snackbar appears.
        send(rows.get(7), 3);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(R.string.whatsapp_b_not_found), snackbar(dialog));
        assertEquals("1", patient("p8").smsStatus);
    }

    // ---- helpers ----

    /** A patient with a recall due in {@code days} days; recallDate2 as the folder stores it (YYYYMMDD, month from 0). */
    private void seed(String id, String name, String phone1, String phone2, String smsStatus, String daysBefore, int days) {
        Patient p = new Patient();
        p.id = id;
        p.name = name;
        p.phone1 = phone1;
        p.phone2 = phone2;
        p.smsStatus = smsStatus;
        // The days-before window goes into recallDate and the due date into recallDate2; a null
        // window or status is stored as null to test the defaults.
        p.recallDate = daysBefore;
        p.recallDate2 = recallDate(days);
        FirebaseFirestore.getInstance().collection("users/" + uid + "/patients").document(id).set(p);
    }

    /**
     * Adds days to today, so a negative value gives a past date. Calendar.MONTH counts from 0, so
     * a day in March is written with month 02, matching the folder's format.
     */
    private static String recallDate(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return String.format("%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Replaces the whole user document, so the email is set again alongside the templates; it must
     * run before main() for the dialog to read the templates.
     */
    private void setSmsMessage(String message) {
        User user = new User();
        user.id = uid;
        user.email = "doc@clinic.example";
        user.smsMessage = message;
        FirebaseFirestore.getInstance().collection("users").document(uid).set(user);
    }

    /**
     * The read completes asynchronously; idling runs the success listener, and the result stays
     * null if it never ran.
     */
    private Patient patient(String id) {
        Patient[] found = new Patient[1];
        FirebaseFirestore.getInstance().collection("users/" + uid + "/patients").document(id).get()
                .addOnSuccessListener(s -> found[0] = s.toObject(Patient.class));
        TestSupport.idle();
        return found[0];
    }

    /**
     * Registers a bare PackageInfo so lookups by package name succeed.
     */
    private void installed(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        // Drains the permission request made at start, so later assertions on started activities
        // see only the test's own intents.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the start's permission request
        }
        return main;
    }

    /** The recall button's popup, "send recall SMS": the message dialog the reminder opens. */
    private DialogFragment recallDialog(MainActivity main) {
        main.findViewById(R.id.sms_reminder_button).performClick();
        clickListItem(app.getString(R.string.send_recall_sms));
        TestSupport.idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private static void dismissDialog(FragmentActivity activity) {
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
        TestSupport.idle();
    }

    /**
     * ListView only creates child views for rows it lays out. The assertion makes sure the tall
     * screen qualifier fits every row, so index i matches adapter position i.
     */
    private static List<View> rows(DialogFragment dialog) {
        ListView list = dialog.getDialog().findViewById(R.id.send_message_list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        assertEquals("every row laid out", list.getAdapter().getCount(), rows.size());
        return rows;
    }

    /**
     * With real spinner selection, setSelection does not call the listener itself, so it is
     * invoked directly to update the row's state at once.
     */
    private static void select(View row, int spinnerId, int position) {
        Spinner spinner = row.findViewById(spinnerId);
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    /** Chooses the method (index in message_methods) and taps the row's send button. */
    private static void send(View row, int method) {
        select(row, R.id.send_message_spinner_row_methods, method);
        row.findViewById(R.id.send_message_row_button).performClick();
        TestSupport.idle();
    }

    /**
     * Taps the positive button of the most recent alert, which is the confirmation the WhatsApp
     * and Viber paths show.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private static String label(ListView list, int position) {
        return text(list.getChildAt(position).findViewById(R.id.recalls_array_txt_reminders));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * The snackbar is attached to the dialog's own window, so it is searched in that window's
     * decor view rather than the activity's.
     */
    private static String snackbar(DialogFragment dialog) {
        return text(find(dialog.getDialog().getWindow().getDecorView(), R.id.snackbar_text));
    }

    private static List<View> windows() {
        // Reads the private mViews list of attached root views through reflection, copying it so
        // that a click that closes a window cannot change the list being iterated.
        Object global = ReflectionHelpers.callStaticMethod(android.view.WindowManagerGlobal.class, "getInstance");
        return new ArrayList<>(ReflectionHelpers.<List<View>>getField(global, "mViews"));
    }

    /** Taps the entry with this title in the shown popup menu. */
    private static void clickListItem(String title) {
        // Idling first lets the popup window attach before the windows are walked.
        TestSupport.idle();
        for (View window : windows()) {
            ListView list = findList(window);
            // Only the first ListView in each window is checked; a window with none is skipped by
            // the null guard.
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    // The item click is sent with a null view; the popup's handler is expected to
                    // need only the position.
                    list.performItemClick(null, i, i);
                    return;
                }
            }
        }
        throw new AssertionError("no popup entry " + title);
    }

    /**
     * Returns the first attached window that contains the id, which is the shown row popup.
     */
    private static View popupButton(int id) {
        for (View window : windows()) {
            View button = find(window, id);
            if (button != null) return button;
        }
        throw new AssertionError("popup not shown");
    }

    /**
     * Depth-first search that returns the first ListView reached, or null if the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    private static View find(View view, int id) {
        return view.findViewById(id);
    }
}
