/*
 * Robolectric tests drive the patient folder, and through it the main screen and the signature
 * screen, with real clicks on views, dialogs, popup menus and started intents. They then check
 * what reaches the stored patients, the widgets and the user's Firestore document. Before each
 * test, setUp signs in a user and stores a licence. Patients are seeded under that user's id, and
 * reopening them with FolderFixture.openFromList checks a save by reading it back. Most actions
 * are followed by TestSupport.idle before the assertion, because their results arrive as work
 * posted to the main looper. Private helpers at the end tap the reminder box, read snackbars,
 * render started intents, click popup rows and insert contacts.
 */
package com.solreren.medical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.telephony.PhoneNumberUtils;

import com.android.billingclient.api.PlayStoreAccount;
import com.android.providers.calendar.CalendarProvider2;
import com.android.providers.contacts.ContactsProvider2;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import model.Patient;
import model.User;

/** The patient folder's host, general tab, recall tab and signature. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PatientFolderTest {
    /**
     * Id of the signed-in user, set fresh before each test; every FolderFixture store, put and
     * patients call is keyed by it, so seeded and saved patients land in the same place.
     */
    private String uid;

    @Before
    public void setUp() {
        uid = TestSupport.signIn("doc@example.org");
        // With the licence present a folder save writes the patient; the unpaid test shows that a
        // save writes nothing until the licence is stored again.
        TestSupport.storeLicence();
    }

    @After
    public void tearDown() {
        // Lets any snackbar still on screen run out its time, so the next test's snackbar reads
        // are not affected by it.
        FolderFixture.letSnackbarsTimeOut();
    }

    /** A new patient from MainActivity's add-patient, filled, saved, and shown again from the list. */
    @Test
    public void newPatientIsSavedAndShownAgain() {
        // Seeded before the folder opens so the referral field has a patient to suggest; it is
        // also why two patients are counted after the save.
        FolderFixture.store(uid, "p0", "Anna Referrer", "2100000000");
        TestSupport.subscribe();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        // The add-patient entry on the main screen starts the folder, and that started intent is
        // what opens it here, with no patient id.
        FolderFixture.clickText(main.getWindow().getDecorView(), main.getString(R.string.main_label_add_patient));
        PatientFolderActivity folder = FolderFixture.open(shadowOf(main).getNextStartedActivity());

        // Parallel to the values array below: field i receives value i, so both arrays must keep
        // the same length and order.
        int[] fields = {R.id.txt_patient_name, R.id.txt_phone1, R.id.txt_phone2, R.id.txt_email_address, R.id.txt_address, R.id.txt_postcode,
                R.id.txt_city, R.id.txt_insurance_comp, R.id.txt_insurance_number, R.id.txt_patient_code, R.id.txt_occupation, R.id.txt_comments};
        String[] values = {"Maria Test", "2101234567", "6971234567", "maria@example.org", "Odos 1", "10431", "Athens",
                "EOPYY", "INS-9", "C-7", "Teacher", "Prefers mornings"};
        for (int i = 0; i < fields.length; i++) FolderFixture.type(folder, fields[i], values[i]);
        folder.findViewById(R.id.gender_radio_female).performClick();
        folder.findViewById(R.id.status_radio_married).performClick();
        // Birthday through its picker dialog, registration date through the platform date picker.
        folder.findViewById(R.id.txt_patient_birthday).performClick();
        AlertDialog birthday = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) birthday.findViewById(R.id.dpStartDate)).updateDate(1980, 4, 17);
        birthday.findViewById(R.id.button1).performClick();
        folder.findViewById(R.id.txt_registration_date).performClick();
        DatePickerDialog registration = (DatePickerDialog) ShadowDialog.getLatestDialog();
        registration.updateDate(2020, 0, 15);
        registration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The medical alert is written in its dialog.
        folder.findViewById(R.id.imageview_medical_alert).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) alert.findViewById(R.id.icd_auto_search)).setText("Penicillin");
        alert.findViewById(R.id.icd_done).performClick();
        // The referral field suggests the clinic's patients.
        AutoCompleteTextView referral = folder.findViewById(R.id.referral_auto_search);
        // The suggestions are loaded once the field is touched, and the idle that follows lets
        // them arrive; item 0 is the only other stored patient.
        referral.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        TestSupport.idle();
        assertEquals("Anna Referrer", referral.getAdapter().getItem(0));
        referral.setText("Anna Referrer");

        // Saving twice must not add a second copy: after two saves the count is two, the referrer
        // plus a single Maria Test.
        FolderFixture.save(folder);
        FolderFixture.save(folder);
        List<Patient> stored = FolderFixture.patients(uid);
        assertEquals(2, stored.size());
        // The order of the stored patients is not relied on, so the new one is picked out by its
        // name.
        Patient p = stored.get(0).name.equals("Maria Test") ? stored.get(0) : stored.get(1);
        assertEquals(folder.patientId, p.id);
        assertEquals(p.id, ((EditText) folder.findViewById(R.id.general_pid)).getText().toString());
        // Going by this expected string, female is stored as gender 0, married as status 1, and
        // smsStatus stays 0 with no reminder ticked; name and phone 1 are checked after reopening
        // instead.
        assertEquals("6971234567|maria@example.org|Odos 1|10431|Athens|EOPYY|INS-9|C-7|Teacher|Prefers mornings|Penicillin|Anna Referrer|0|1|0",
                String.join("|", p.phone2, p.email, p.address, p.postcode, p.city, p.insuranceCompany, p.insuranceNumber,
                        p.patientCode, p.occupation, p.generalComments, p.medicalAlerts, p.referred, p.gender, p.status, p.smsStatus));
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(p.birthdate);
        // The date is packed as year times 10000 plus month times 100 plus day: 1980, 4
        // (zero-based May) and 17 give 19800417.
        assertEquals(1980 * 10000 + 417, birth.get(Calendar.YEAR) * 10000 + birth.get(Calendar.MONTH) * 100 + birth.get(Calendar.DAY_OF_MONTH));
        Calendar registered = Calendar.getInstance();
        registered.set(2020, 0, 15, 0, 0, 0);
        // Calendar.set leaves the current milliseconds in place, so both sides are compared in
        // whole seconds.
        assertEquals(registered.getTimeInMillis() / 1000, p.registrationDate / 1000);

        // Reopening from the list reads the saved patient back, so each field below checks a full
        // round trip.
        PatientFolderActivity again = FolderFixture.openFromList(p.id);
        assertEquals("Maria Test", FolderFixture.text(again, R.id.txt_patient_name));
        assertEquals("2101234567", FolderFixture.text(again, R.id.txt_phone1));
        assertEquals("Penicillin", FolderFixture.text(again, R.id.txt_medical_alerts));
        assertEquals("Anna Referrer", FolderFixture.text(again, R.id.referral_auto_search));
        assertEquals(new DateFormatter().formatDayMonthYear(p.birthdate, true), FolderFixture.text(again, R.id.txt_patient_birthday));
        assertTrue(((android.widget.RadioButton) again.findViewById(R.id.gender_radio_female)).isChecked());
        assertTrue(((android.widget.RadioButton) again.findViewById(R.id.status_radio_married)).isChecked());
        // The folder's title becomes the patient's name.
        assertEquals("Maria Test", again.getTitle().toString());
    }

    /** An existing patient opened from the patients list, edited and saved in place. */
    @Test
    public void existingPatientIsEditedInPlace() {
        FolderFixture.store(uid, "p1", "Nikos Old", "2100000001");
        PatientFolderActivity folder = FolderFixture.openFromList("p1");
        FolderFixture.type(folder, R.id.txt_patient_name, "Nikos New");
        FolderFixture.type(folder, R.id.txt_city, "Patra");
        FolderFixture.save(folder);
        List<Patient> stored = FolderFixture.patients(uid);
        // Still one patient, with the same id p1: the edit replaced the record, and phone 1 kept
        // its stored value.
        assertEquals(1, stored.size());
        assertEquals("p1|Nikos New|Patra|2100000001", String.join("|", stored.get(0).id, stored.get(0).name, stored.get(0).city, stored.get(0).phone1));
    }

    /** The contact pick fills the contact fields; the camera's photo becomes profile.jpg and profile.thumb. */
    @Test
    public void contactPickAndCameraPhoto() throws Exception {
        // Registers a contacts provider under the contacts authority, so the picked contact URI
        // resolves when the folder queries it.
        Robolectric.setupContentProvider(ContactsProvider2.class, ContactsContract.AUTHORITY);
        // Data rows are passed as mimetype and value pairs; the three phone rows come first,
        // second and last, which the phone check depends on.
        long contact = contact("Eleni Pick", Phone.CONTENT_ITEM_TYPE, "+302105550101", Email.CONTENT_ITEM_TYPE, "eleni@example.org",
                Phone.CONTENT_ITEM_TYPE, "+306970000002", StructuredPostal.CONTENT_ITEM_TYPE, "Main St 5", Phone.CONTENT_ITEM_TYPE, "+306970000003");
        FolderFixture.store(uid, "p2", "Old Name", "1");
        PatientFolderActivity folder = FolderFixture.openFromList("p2");
        // Phone 2 starts non-empty to show that the contact pick overwrites it.
        FolderFixture.type(folder, R.id.txt_phone2, "999");
        folder.findViewById(R.id.btn_add_from_phone_contacts).performClick();
        Intent pick = shadowOf(folder).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK + " " + ContactsContract.Contacts.CONTENT_URI, pick.getAction() + " " + pick.getData());
        // The result carries the contact's URI, built from the raw contact id returned by the
        // contact helper.
        shadowOf(folder).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact)));
        // The first phone fills phone 1, every later one overwrites phone 2.
        assertEquals("Eleni Pick|" + PhoneNumberUtils.formatNumber("+302105550101") + "|" + PhoneNumberUtils.formatNumber("+306970000003")
                + "|eleni@example.org|Main St 5", String.join("|", folder.patientName, folder.phone1, folder.phone2, folder.email, folder.address));

        // Registering a resolver for the capture intent makes the camera look installed, so the
        // folder starts it.
        shadowOf(folder.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), new ResolveInfo());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The patient's photos live in the storage location under photos and then the patient id,
        // p2 here.
        File photos = new File(new StoragePrefs(folder).getStorageLocation() + "/photos/p2");
        photos.mkdirs();
        // A profile.jpg already exists, so the click must move it out of the way before the camera
        // writes a new one.
        assertTrue(new File(photos, "profile.jpg").createNewFile());
        folder.findViewById(R.id.imageview_patient_general_photo).performClick();
        Intent camera = shadowOf(folder).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The earlier profile photo is kept under another name; the camera writes the new one.
        assertEquals(1, photos.list((dir, name) -> name.startsWith("pic") && name.endsWith(".jpg")).length);
        // A solid red 400 by 300 frame, so the thumbnail's centre pixel can be checked for red
        // whatever the crop or scale.
        Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        // Plays the camera's part by writing a JPEG to the EXTRA_OUTPUT URI the folder chose;
        // closing the stream before the result arrives makes sure the file is complete.
        try (OutputStream out = folder.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // No result data is passed: the folder works from the file at the URI it supplied.
        shadowOf(folder).receiveResult(camera, Activity.RESULT_OK, null);
        Bitmap thumb = BitmapFactory.decodeFile(new File(photos, "profile.thumb").getPath());
        // The thumbnail is 116 dp square in pixels: 116 at density 1.0 and 232 at density 2.0.
        int side = Math.round(116 * folder.getResources().getDisplayMetrics().density);
        assertEquals(side + "x" + side, thumb.getWidth() + "x" + thumb.getHeight());
        int pixel = thumb.getPixel(side / 2, side / 2);
        // JPEG compression shifts colour values, so red is checked with thresholds rather than an
        // exact pixel.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50);
    }

    /** Calls, SMS (SMS app or in-app), Viber, WhatsApp (Business), the reminder dialog, other app, e-mail. */
    @Test
    public void callsAndMessagesStartTheirApps() {
        // The stored phone has spaces, a dash and a dot; the dial and message intents below carry
        // 2105550123, so those characters are stripped.
        FolderFixture.store(uid, "p3", "Kostas", "210 555-01.23");
        PatientFolderActivity folder = FolderFixture.openFromList("p3");
        FolderFixture.type(folder, R.id.txt_email_address, "k@example.org");
        // Installing these three packages makes Viber, WhatsApp and WhatsApp Business look present
        // to the folder.
        for (String pkg : new String[]{"com.viber.voip", "com.whatsapp", "com.whatsapp.w4b"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(folder.getPackageManager()).installPackage(info);
        }
        folder.findViewById(R.id.btn_call_phone1).performClick();
        assertEquals(Intent.ACTION_CALL + " tel:2105550123", started(folder));
        folder.findViewById(R.id.btn_call_phone2).performClick();  // no phone 2: nothing to call
        assertEquals(null, shadowOf(folder).getNextStartedActivity());
        // Popup row 0 hands the SMS to the SMS app through SENDTO; row 1 opens the in-app
        // SmsDialogFragment under the tag "dialog".
        popupItem(folder, R.id.btn_send_sms1, 0);
        assertEquals(Intent.ACTION_SENDTO + " smsto:2105550123", started(folder));
        popupItem(folder, R.id.btn_send_sms1, 1);
        assertEquals("2105550123", ((SmsDialogFragment) folder.getSupportFragmentManager().findFragmentByTag("dialog")).getArguments().getString("recipient"));
        folder.findViewById(R.id.btn_send_viber1).performClick();
        assertEquals(Intent.ACTION_VIEW + " sms:2105550123", started(folder));
        // WhatsApp needs a country code: without one it starts only after the notice is confirmed.
        for (int item = 0; item < 2; item++) {
            folder.findViewById(R.id.btn_send_whatsapp1).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            // The popup's click listener is invoked directly with the menu item whose id equals
            // the loop index.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
            assertEquals(null, shadowOf(folder).getNextStartedActivity());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.idle();
            Intent whatsApp = shadowOf(folder).getNextStartedActivity();
            // The send link carries the stripped number and an empty text parameter, and the
            // intent is bound to the chosen package.
            assertEquals((item == 0 ? "com.whatsapp" : "com.whatsapp.w4b") + " http://api.whatsapp.com/send?phone=2105550123&text=",
                    whatsApp.getPackage() + " " + whatsApp.getData());
        }
        folder.findViewById(R.id.btn_send_reminder).performClick();
        TestSupport.idle();
        SendMessageDialog reminder = (SendMessageDialog) folder.getSupportFragmentManager().findFragmentByTag("dialog");
        ArrayList<MessageItem> items = reminder.getArguments().getParcelableArrayList("messageitems");
        // The reminder dialog gets "generalfragment" as its source, the patient id p3 as the
        // item's category and the phone exactly as stored, separators included.
        assertEquals("generalfragment p3 210 555-01.23", reminder.getArguments().getString("from") + " " + items.get(0).category + " " + items.get(0).recipient);
        folder.findViewById(R.id.btn_send_other1).performClick();
        Intent other = shadowOf(folder).getNextStartedActivity();
        // Another app is reached by ACTION_SEND as text/plain, with the number in an "address"
        // extra.
        assertEquals(Intent.ACTION_SEND + " text/plain 2105550123", other.getAction() + " " + other.getType() + " " + other.getStringExtra("address"));
        folder.findViewById(R.id.btn_send_email).performClick();
        // The e-mail intent comes wrapped in a chooser, so the real intent is read from
        // EXTRA_INTENT.
        Intent email = shadowOf(folder).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822 k@example.org", email.getType() + " " + email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** The referrals list and speech to the comments. */
    @Test
    public void referralsAndSpeechToComments() {
        FolderFixture.store(uid, "p4", "Dora", "1");
        for (String name : new String[]{"Ilias", "Sofia"}) {
            // Here the id and the name are the same string; the copy is changed to name Dora as
            // referrer and put back.
            Patient referred = FolderFixture.store(uid, name, name, "2");
            referred.referred = "Dora";
            FolderFixture.put(uid, referred);
        }
        PatientFolderActivity folder = FolderFixture.openFromList("p4");
        folder.findViewById(R.id.btn_referrals).performClick();
        TestSupport.idle();
        ShadowAlertDialog referrals = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The title is built from the patient's name, the "has" string, the count and the
        // "referrals" string: "Dora has 2 referrals" in English.
        assertEquals("Dora " + folder.getString(R.string.has) + " 2 " + folder.getString(R.string.referrals), referrals.getTitle().toString());
        assertEquals("Ilias Sofia", referrals.getItems()[0] + " " + referrals.getItems()[1]);

        FolderFixture.type(folder, R.id.txt_comments, "Prefers mornings");
        folder.findViewById(R.id.general_mic).performClick();
        Intent speech = shadowOf(folder).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        shadowOf(folder).receiveResult(speech, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("needs x-ray", "kneads"))));
        assertEquals("Prefers mornings needs x-ray", folder.generalComments);
        folder.findViewById(R.id.general_mic).performClick();
        // A cancelled recognition shows a toast and leaves the comments as they were.
        shadowOf(folder).receiveResult(shadowOf(folder).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(folder.getString(R.string.operation_canceled), ShadowToast.getTextOfLatestToast());
        assertEquals("Prefers mornings needs x-ray", folder.generalComments);
    }

    /** The recall tab's date, days-before, notes and SMS reminder, saved with the patient. */
    @Test
    public void recallTabIsSavedWithThePatient() {
        FolderFixture.store(uid, "p5", "Petros", "2101111111");
        PatientFolderActivity folder = FolderFixture.openFromList("p5");
        // Page 6 of the folder's pager is the recall tab; its views exist only once the tab is
        // shown and the looper idles.
        folder.viewPager.setCurrentItem(6);
        TestSupport.idle();
        folder.findViewById(R.id.txt_patient_recall).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2030, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The stored recall date keeps the picker's zero-based month: 2030, 2 (March), 5 becomes
        // "20300205".
        assertEquals("20300205", folder.recallDate2);
        assertEquals(new DateFormatter().formatIsoDateLong("20300205", true), FolderFixture.text(folder, R.id.txt_patient_recall));
        ((Spinner) folder.findViewById(R.id.sms_days_spinner)).setSelection(1);
        FolderFixture.type(folder, R.id.txt_patient_recall_notes, "Cleaning");
        folder.findViewById(R.id.recall_notes_mic).performClick();
        shadowOf(folder).receiveResult(shadowOf(folder).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("and x-ray"))));
        folder.findViewById(R.id.checkbox_recall_sms).performClick();
        assertEquals(folder.getString(R.string.sms_to_be_sent), FolderFixture.text(folder, R.id.sms_status));
        TestSupport.idle();
        FolderFixture.save(folder);
        Patient p = FolderFixture.patients(uid).get(0);
        // All recall fields are saved with the patient; smsStatus 1 records the ticked reminder.
        assertEquals("20300205 3 Cleaning and x-ray 1", p.recallDate2 + " " + p.recallDate + " " + p.recallNotes + " " + p.smsStatus);

        PatientFolderActivity again = FolderFixture.openFromList("p5");
        again.viewPager.setCurrentItem(6);
        TestSupport.idle();
        // The reopened tab restores the spinner from the saved code "3", the box from smsStatus
        // and the notes text.
        assertEquals(1, ((Spinner) again.findViewById(R.id.sms_days_spinner)).getSelectedItemPosition());
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox_recall_sms)).isChecked());
        assertEquals("Cleaning and x-ray", FolderFixture.text(again, R.id.txt_patient_recall_notes));
    }

    /** Sign on the pad, save, see it in the folder; the clinic terms shown and edited. */
    @Test
    public void signatureIsSavedAndTermsEdited() throws Exception {
        // The clinic terms are set on the user's document before the signature screen opens, so
        // its disclaimer shows them.
        FirebaseFirestore.getInstance().collection("users").document(uid).update("terms", "No refunds");
        FolderFixture.store(uid, "p6", "Vera", "1");
        PatientFolderActivity folder = FolderFixture.openFromList("p6");
        File photos = new File(new StoragePrefs(folder).getStorageLocation() + "/photos/p6");
        photos.mkdirs();
        // A previous signature file exists; after the save the folder holds a single file named
        // sign followed by digits and .jpg, whatever its number.
        assertTrue(new File(photos, "sign1.jpg").createNewFile());
        folder.findViewById(R.id.imageview_patient_signature).performClick();
        Intent start = shadowOf(folder).getNextStartedActivity();
        // The folder starts the signature screen with the patient id as the "pid" extra, and that
        // intent is used to build the screen.
        assertEquals("p6", start.getStringExtra("pid"));
        ActivityController<SignatureActivity> controller = Robolectric.buildActivity(SignatureActivity.class, start).setup();
        TestSupport.idle();
        SignatureActivity signature = controller.get();
        assertEquals("No refunds", FolderFixture.text(signature, R.id.disclaimer_text));
        signature.findViewById(R.id.disclaimer_text).performClick();
        androidx.appcompat.app.AlertDialog terms = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) terms.findViewById(R.id.txt_edit_terms)).setText("Refunds within 14 days");
        terms.findViewById(R.id.btn_edit_terms_done).performClick();
        TestSupport.idle();
        // Reads the user's document back; the idle lets the task finish before getResult is
        // called.
        Task<DocumentSnapshot> user = FirebaseFirestore.getInstance().collection("users").document(uid).get();
        TestSupport.idle();
        assertEquals("Refunds within 14 days", user.getResult().toObject(User.class).terms);

        View pad = signature.findViewById(R.id.signature_view);
        // Draws one horizontal stroke at y 40 from x 20 to x 120, so the point (70, 40) in the
        // middle must be inked.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 40, 0));
        shadowOf(signature).clickMenuItem(R.id.action_save_signature);
        // Saving the signature finishes the screen.
        assertTrue(signature.isFinishing());
        String[] files = photos.list();
        assertEquals(1, files.length);
        assertTrue(files[0].matches("sign\\d+\\.jpg"));
        // Pixel (70, 40) of the saved JPEG lies on the stroke drawn above and must be exactly
        // black.
        assertEquals(Color.BLACK, BitmapFactory.decodeFile(new File(photos, files[0]).getPath()).getPixel(70, 40));

        folder.findViewById(R.id.search_signature).performClick();
        // Searching loads the saved signature into the folder's image view as a bitmap drawable.
        assertTrue(((ImageView) folder.findViewById(R.id.imageview_patient_signature)).getDrawable() instanceof BitmapDrawable);
        folder.findViewById(R.id.view_signature).performClick();
        // The viewer intent is wrapped in a chooser; its data's last path segment is the saved
        // file's name.
        Intent view = shadowOf(folder).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/* " + files[0], view.getType() + " " + view.getData().getLastPathSegment());
    }

    /** The terms dialog opened again shows the saved terms and again warns at the first back press. */
    @Test
    public void termsDialogOpensAgainWithTheSavedTerms() {
        FirebaseFirestore.getInstance().collection("users").document(uid).update("terms", "No refunds");
        // The signature screen is opened directly with a pid that has no stored patient; the terms
        // come from the user's document.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SignatureActivity.class).putExtra("pid", "p6");
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, start).setup().get();
        TestSupport.idle();
        signature.findViewById(R.id.disclaimer_text).performClick();
        androidx.appcompat.app.AlertDialog terms = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // A back press while the dialog is new; the terms are then edited and saved with the done
        // button as usual.
        terms.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((EditText) terms.findViewById(R.id.txt_edit_terms)).setText("Refunds within 14 days");
        terms.findViewById(R.id.btn_edit_terms_done).performClick();
        TestSupport.idle();

        signature.findViewById(R.id.disclaimer_text).performClick();
        terms = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Reopening the dialog shows the terms that were just saved, not the ones first stored.
        assertEquals("Refunds within 14 days", ((EditText) terms.findViewById(R.id.txt_edit_terms)).getText().toString());
        terms.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // After reopening, one back press still leaves the dialog showing.
        assertTrue(terms.isShowing());
    }

    /** The SMS reminder box needs a saved patient, a phone and a date; every new date clears it; the days-before codes. */
    @Test
    public void recallReminderRules() {
        // Opened with no pid, the patient is unsaved, so ticking the reminder leaves it at "0" and
        // asks for a save first.
        PatientFolderActivity unsaved = FolderFixture.open(new Intent(RuntimeEnvironment.getApplication(), PatientFolderActivity.class));
        assertEquals("0", tickReminder(unsaved));
        assertEquals(unsaved.getString(R.string.save_patient_first), snackbar(unsaved));

        // This patient has no phone; recall code "1" selects spinner position 2.
        Patient noPhone = FolderFixture.store(uid, "p7", "Takis", null);
        noPhone.recallDate2 = "20300101";
        noPhone.recallDate = "1";
        FolderFixture.put(uid, noPhone);
        PatientFolderActivity folder = FolderFixture.openFromList("p7");
        folder.viewPager.setCurrentItem(6);
        TestSupport.idle();
        assertEquals(2, ((Spinner) folder.findViewById(R.id.sms_days_spinner)).getSelectedItemPosition());
        assertEquals("0", tickReminder(folder));
        assertEquals(folder.getString(R.string.please_provide_a_phone), snackbar(folder));
        ((Spinner) folder.findViewById(R.id.sms_days_spinner)).setSelection(0);
        TestSupport.idle();
        // Choosing position 0 stores the code "5".
        assertEquals("5", folder.recallDate);

        FolderFixture.store(uid, "p8", "Lena", "2102222222");
        folder = FolderFixture.openFromList("p8");
        folder.viewPager.setCurrentItem(6);
        TestSupport.idle();
        assertEquals("0", tickReminder(folder));
        assertEquals(folder.getString(R.string.please_provide_a_date), snackbar(folder));
        // Each row is a button id, the Calendar field it advances and the amount: a year, a month,
        // three months, six months.
        int[][] buttons = {{R.id.btn_recall_year, Calendar.YEAR, 1}, {R.id.btn_recall_month, Calendar.MONTH, 1},
                {R.id.btn_recall_months3, Calendar.MONTH, 3}, {R.id.btn_recall_months6, Calendar.MONTH, 6}};
        for (int[] button : buttons) {
            folder.findViewById(button[0]).performClick();
            Calendar due = Calendar.getInstance();
            due.add(button[1], button[2]);
            // The month is written with Calendar's zero-based value, not adding one, so a due date
            // in March gives 02 as the middle digits.
            assertEquals(String.format("%d%02d%02d", due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH)), folder.recallDate2);
            assertEquals(new DateFormatter().formatDayMonthYear(due.getTimeInMillis(), true), FolderFixture.text(folder, R.id.txt_patient_recall));
            // Every new date resets smsStatus to "0".
            assertEquals("0", folder.smsStatus);
            // From the second button on, the previous pass had ticked the reminder, so the new
            // date shows a deactivation snackbar; the first pass had nothing to switch off.
            if (button != buttons[0]) assertEquals(folder.getString(R.string.sms_reminder_deactivated), snackbar(folder));
            // With a saved patient, a phone and a date, the tap ticks the reminder and gives "1".
            assertEquals("1", tickReminder(folder));
        }
        // One more tap unticks it, back to "0", and the status text reads sms_not_set.
        assertEquals("0", tickReminder(folder));
        assertEquals(folder.getString(R.string.sms_not_set), FolderFixture.text(folder, R.id.sms_status));
    }

    /** What needs a saved patient or a phone says so; an unpaid save writes nothing; a missing patient closes the folder. */
    @Test
    public void unsavedPatientUnpaidSaveAndMissingPatient() {
        PatientFolderActivity folder = FolderFixture.open(new Intent(RuntimeEnvironment.getApplication(), PatientFolderActivity.class));
        // Unlike the recall box, these actions report through toasts.
        folder.findViewById(R.id.btn_send_reminder).performClick();
        assertEquals(folder.getString(R.string.save_patient_first), ShadowToast.getTextOfLatestToast());
        // Clears the toast so the next check cannot pass on the earlier one.
        ShadowToast.reset();
        folder.findViewById(R.id.imageview_patient_signature).performClick();
        assertEquals(folder.getString(R.string.save_patient_first), ShadowToast.getTextOfLatestToast());
        // Nothing is started when the patient is unsaved.
        assertEquals(null, shadowOf(folder).getNextStartedActivity());

        FolderFixture.type(folder, R.id.txt_patient_name, "Unpaid");
        PlayStoreAccount.clear();  // the subscription lapsed: the main screen's next start learns it
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        FolderFixture.save(folder);
        // The save after the lapse stores no patient.
        assertEquals(0, FolderFixture.patients(uid).size());
        TestSupport.storeLicence();
        // The same open folder saves once the licence is back.
        FolderFixture.save(folder);
        assertEquals(folder.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        folder.findViewById(R.id.btn_send_reminder).performClick();
        // Saved but with no phone, the reminder asks for one.
        assertEquals(folder.getString(R.string.please_add_phone), ShadowToast.getTextOfLatestToast());

        // A pid with no stored patient shows a toast and the folder finishes.
        PatientFolderActivity missing = FolderFixture.open(new Intent(folder, PatientFolderActivity.class).putExtra("pid", "gone"));
        assertEquals(folder.getString(R.string.patient_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());
    }

    /** The folder's menu lists this patient's appointments from the calendar and links and unlinks Dropbox. */
    @Test
    public void menuListsAppointmentsAndLinksDropbox() {
        // Registers a calendar provider so the folder's appointment query has events to read.
        Robolectric.setupContentProvider(CalendarProvider2.class, CalendarContract.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, "doc@example.org");
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL");
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Clinic");
        long calendar = ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, values));
        // Two events start a day ahead and last an hour (90,000,000 minus 86,400,000 ms); only one
        // has the patient's name in it.
        for (String title : new String[]{"Frank checkup", "Maria cleaning"}) {
            values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendar);
            values.put(CalendarContract.Events.TITLE, title);
            values.put(CalendarContract.Events.DTSTART, System.currentTimeMillis() + 86400000L);
            values.put(CalendarContract.Events.DTEND, System.currentTimeMillis() + 90000000L);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
            resolver.insert(CalendarContract.Events.CONTENT_URI, values);
        }
        FolderFixture.store(uid, "p9", "Frank", "1");
        ActivityController<PatientFolderActivity> controller = Robolectric.buildActivity(PatientFolderActivity.class, FolderFixture.listIntent("p9")).setup();
        TestSupport.idle();
        PatientFolderActivity folder = controller.get();
        // Runs AsyncTasks inline, so the calendar query finishes inside the menu click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(folder).clickMenuItem(R.id.action_folder_appointments);
        TestSupport.idle();
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Only the event mentioning Frank is listed, and its row starts with the name between
        // percent signs.
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(rows.getAdapter().getItem(0).toString().startsWith("%Frank% "));

        shadowOf(folder).clickMenuItem(R.id.action_folder_dropbox);
        // After the first Dropbox click and a pause and resume, the folder reports a connection.
        controller.pause().resume();
        assertTrue(folder.dropboxConnected);
        DropboxClientHolder2.getClient();
        shadowOf(folder).clickMenuItem(R.id.action_folder_dropbox);
        // The second click unlinks: the folder is disconnected and the stored Dropbox credential
        // preference is gone.
        assertTrue(!folder.dropboxConnected && !PreferenceManager.getDefaultSharedPreferences(folder).contains("dropbox_credential"));
    }

    /** Taps the recall tab's SMS box; returns the reminder state it leaves (the box shows it too). */
    private static String tickReminder(PatientFolderActivity folder) {
        // Moves to the recall tab first, since the checkbox exists only there.
        folder.viewPager.setCurrentItem(6);
        TestSupport.idle();
        CheckBox box = folder.findViewById(R.id.checkbox_recall_sms);
        box.performClick();
        TestSupport.idle();
        // The box must be checked exactly when smsStatus is not "0".
        assertEquals(!folder.smsStatus.equals("0"), box.isChecked());
        return folder.smsStatus;
    }

    /** The snackbar shown now (an earlier one is dismissed first, which takes its animation's time). */
    private static String snackbar(Activity activity) {
        // Runs the main looper one second ahead, so a snackbar being dismissed finishes and the
        // new one is in place before its text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return FolderFixture.text(activity, R.id.snackbar_text);
    }

    /**
     * Renders the next started intent as its action, a space and its data, for example
     * "android.intent.action.CALL tel:2105550123".
     */
    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getAction() + " " + intent.getData();
    }

    /** Taps an item of the (appcompat) popup menu a button opens. */
    private static void popupItem(Activity activity, int button, int position) {
        activity.findViewById(button).performClick();
        TestSupport.idle();
        // The popup's content view nests its list, so the loop follows first children until it
        // reaches the ListView.
        View list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        while (!(list instanceof ListView)) list = ((ViewGroup) list).getChildAt(0);
        // Clicks the row at the given position, as a tap on that popup entry would.
        shadowOf((ListView) list).performItemClick(position);
        TestSupport.idle();
    }

    /** Adds a contact with its name and (mimetype, value) data rows to the contacts provider stand-in. */
    private static long contact(String name, String... rows) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The new raw contact's id links each data row below and is what the contact helper
        // returns.
        long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues values = new ContentValues();
        // One ContentValues is reused: RAW_CONTACT_ID stays for every row, while MIMETYPE and the
        // value column are overwritten on each insert.
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        // Rows must come in mimetype and value pairs, so the loop steps by two and reads item i
        // plus one as the value.
        for (int i = 0; i < rows.length; i += 2) {
            values.put(ContactsContract.Data.MIMETYPE, rows[i]);
            values.put(ContactsContract.Data.DATA1, rows[i + 1]);
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
        return id;
    }
}
