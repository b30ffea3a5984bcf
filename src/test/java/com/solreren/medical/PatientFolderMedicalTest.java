/*
 * Opens patient folders through FolderFixture against Firestore and checks what the medical, drugs
 * and prescriptions tabs show and save. It also covers the diagnosis, prescription and certificate
 * dialogs and the folder's patient PDF. Each test stores patients, taps views, then either saves
 * the folder and reads the stored Patient back, or loads a print job's PDF with PDFBox and
 * searches its text. MedicalAnamnesisFragment and DrugsFragment keep conditions and drug names in
 * static fields that outlive a test. So setUp clears them, and some tests clear them mid-test to
 * act as a new app process. Spinner selection is switched to the delayed device behaviour for
 * every test and restored afterward.
 */
package com.solreren.medical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.android.printspooler.ShadowPrintManager;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import model.Condition;
import model.Drug;
import model.Patient;
import model.Progress;

/** The medical, drugs and prescriptions tabs, certificates and the patient PDF. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PatientFolderMedicalTest {
    private String uid;

    @Before
    public void setUp() {
        // The signed-in user's id scopes every Firestore path these tests write and read.
        uid = TestSupport.signIn("doc@example.org");
        // The licence is stored before any folder opens.
        TestSupport.storeLicence();
        // The tabs load the clinic's conditions and drug names once per app process.
        MedicalAnamnesisFragment.conditions.clear();
        DrugsFragment.drugNames.clear();
        // A spinner tells its listener of a new selection after its layout, as on a device (the
        // prescription's frequency listener resets its spinner, which Robolectric's default
        // synchronous call turns into endless recursion).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() {
        FolderFixture.letSnackbarsTimeOut();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The clinic's conditions (six defaults, written once), ICD codes, comments with speech; the next patient starts unchecked. */
    @Test
    public void medicalTabIsSavedAndTheNextPatientStartsClean() {
        FolderFixture.store(uid, "a", "Alice", "1");
        FolderFixture.store(uid, "b", "Bob", "2");
        PatientFolderActivity folder = FolderFixture.openFromList("a");
        List<CheckBox> boxes = conditionBoxes(folder);
        // The six defaults appear sorted once they come from the store, laid out row by row across
        // the two columns.
        assertEquals("Asthma|Bleeding disorder|Diabetes|Epilepsy|High blood pressure|Pregnancy", names(boxes, false));
        // The defaults are written to the clinic's conditions exactly once.
        assertEquals(6, count("conditions"));
        // Index 2 is Diabetes in the sorted order above.
        boxes.get(2).performClick();
        // Each picked code is added to the ICD field, and two picks are joined by a newline.
        pickIcd(folder, "J45 Asthma");
        pickIcd(folder, "R05 Cough");
        folder.findViewById(R.id.medical_mic).performClick();
        // The mic starts speech recognition for a result; the recognized phrase handed back
        // becomes the comment.
        Intent speech = shadowOf(folder).getNextStartedActivityForResult().intent;
        shadowOf(folder).receiveResult(speech, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("dry cough"))));
        folder.reloadTabs(5);  // as a new payment does: the pages are built anew, the edits stay
        TestSupport.idle();
        assertEquals(5, folder.viewPager.getCurrentItem());
        FolderFixture.save(folder);
        Patient alice = stored("a");
        // The expected "Diabetes true" only matches if the box stayed ticked and the stored list
        // holds that single condition.
        assertEquals("Diabetes " + boxes.get(2).isChecked(), alice.conditions.get(0).name + " " + (alice.conditions.size() == 1));
        assertEquals("J45 Asthma\nR05 Cough|dry cough", alice.icd + "|" + alice.comments);

        // Bob's tab shows no box ticked, so Alice's ticks do not leak through the shared boxes.
        assertEquals("", names(conditionBoxes(FolderFixture.openFromList("b")), true));
        MedicalAnamnesisFragment.conditions.clear();  // a new app process reads the stored conditions
        // Reloaded from the store, Alice's Diabetes is still ticked, and the count staying at 6
        // shows the defaults were not written again.
        assertEquals("Diabetes", names(conditionBoxes(FolderFixture.openFromList("a")), true));
        assertEquals(6, count("conditions"));
    }

    /** A guest's medical tab: the defaults, which have no id, check the patient's conditions by name, so a save keeps them; with no stored user id too. */
    @Test
    public void guestMedicalTab() {
        String guest = "0000000000000000000000000000";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Guest mode with a stored user id; the patient is kept under that id.
        prefs.edit().putBoolean("guest_mode", true).putString("userid", guest).commit();
        Patient patient = FolderFixture.store(guest, "h", "Hana", "5");
        // A condition with a name only and no id, like the guest's defaults.
        patient.conditions = new ArrayList<>(Arrays.asList(new Condition("Asthma")));
        FolderFixture.put(guest, patient);
        FolderFixture.save(FolderFixture.openFromList("h"));
        List<Condition> kept = FolderFixture.patients(guest).get(0).conditions;
        // After the save the patient still has Asthma exactly once, matched by name.
        assertEquals("Asthma 1", kept.get(0).name + " " + kept.size());

        MedicalAnamnesisFragment.conditions.clear();
        prefs.edit().remove("userid").commit();
        // With no stored user id and no pid, the folder still builds the medical tab from the
        // defaults.
        PatientFolderActivity folder = FolderFixture.open(new Intent(RuntimeEnvironment.getApplication(), PatientFolderActivity.class));
        // In this case the defaults keep their built-in order instead of the sorted order seen
        // from the store.
        assertEquals("Asthma|Diabetes|Epilepsy|Pregnancy|High blood pressure|Bleeding disorder", names(conditionBoxes(folder), false));
    }

    /** Tabs built anew while the medical tab still loads the conditions: the replaced tab drops its load, the new one shows them. */
    @Test
    public void medicalTabReplacedBeforeItsLoadEnds() {
        PatientFolderActivity folder = FolderFixture.open(new Intent(RuntimeEnvironment.getApplication(), PatientFolderActivity.class));
        MedicalAnamnesisFragment.conditions.clear();  // nothing loaded yet, as in a new app process
        // The static checkbox list is cleared as well, so only boxes added from here on are
        // counted.
        MedicalAnamnesisFragment.checkBoxes.clear();
        folder.reloadTabs(1);
        // The second reload replaces the first tab before its load ends; exactly six boxes, with
        // none doubled, shows the dropped load added nothing.
        folder.reloadTabs(1);
        TestSupport.idle();
        assertEquals("Asthma|Bleeding disorder|Diabetes|Epilepsy|High blood pressure|Pregnancy", names(conditionBoxes(folder), false));
    }

    /** Drug suggestions from the bundled list and the clinic's drugs; pick adds, a confirmed tap removes; saved; not shown for the next patient. */
    @Test
    public void drugsTabAddsAndRemovesDrugs() {
        FirebaseFirestore.getInstance().collection("users/" + uid + "/drugs").document("d1").set(new Drug("Zylodrin"));
        Patient patient = FolderFixture.store(uid, "c", "Chris", "3");
        patient.drugs = new ArrayList<>(Arrays.asList("Aspirin"));
        FolderFixture.put(uid, patient);
        PatientFolderActivity folder = FolderFixture.openFromList("c");
        folder.viewPager.setCurrentItem(2);
        TestSupport.idle();
        AutoCompleteTextView input = folder.findViewById(R.id.txt_medical_drugs);
        // The suggestions are the bundled list followed by the clinic's drugs, so the one clinic
        // drug sits at index bundled.
        int bundled = folder.getResources().getStringArray(R.array.drug_spinner_items).length;
        assertEquals(bundled + 1, input.getAdapter().getCount());
        assertEquals("Zylodrin", input.getAdapter().getItem(bundled));
        input.setText("Zylodrin");
        // Calling the listener directly acts as picking that suggestion; the input is cleared
        // afterward.
        input.getOnItemClickListener().onItemClick(null, null, bundled, 0);
        assertEquals("", input.getText().toString());
        ListView list = folder.findViewById(R.id.medical_drugs_listview);
        // Row 0 is the patient's earlier Aspirin; removing it needs the confirm, then a toast asks
        // for a save.
        shadowOf(list).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(folder.getString(R.string.press_save_button), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
        FolderFixture.save(folder);
        // Only the picked drug remains in the stored list.
        assertEquals(Arrays.asList("Zylodrin"), stored("c").drugs);
        FolderFixture.store(uid, "c2", "Dimitra", "4");
        PatientFolderActivity next = FolderFixture.openFromList("c2");
        next.viewPager.setCurrentItem(2);
        TestSupport.idle();
        // The next patient's list starts empty, so the drug list does not carry over between
        // folders.
        assertEquals(0, ((ListView) next.findViewById(R.id.medical_drugs_listview)).getAdapter().getCount());
    }

    /** A diagnosis, a prescription (printed, sent, kept) and a printed medical certificate, saved with the patient. */
    @Test
    public void prescriptionsTabWritesPrintsAndSends() throws Exception {
        // The stored infoprint text heads each printed page checked below.
        FirebaseFirestore.getInstance().collection("users").document(uid).update("infoprint", "Clinic Alpha, Main St 1");
        FirebaseFirestore.getInstance().collection("users/" + uid + "/drugs").document("d1").set(new Drug("Zylodrin"));
        Patient patient = FolderFixture.store(uid, "e", "Eve", "2103333333");
        patient.diagnosis = "old dx";
        patient.prescription = "old rx";
        patient.medicalAlerts = "Penicillin";
        FolderFixture.put(uid, patient);
        PatientFolderActivity folder = FolderFixture.openFromList("e");
        folder.viewPager.setCurrentItem(3);
        TestSupport.idle();
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        // Today's date as the dialogs format it, which prefixes the new entries and names the
        // print jobs.
        String date = new DateFormatter().formatDayMonthYear(today.getTimeInMillis(), false);

        View diagnosis = openDialog(folder, R.id.btn_add_diagnosis);
        FolderFixture.type(diagnosis, R.id.add_diagnosis_edittext, "Flu");
        FolderFixture.type(diagnosis, R.id.add_symptom_edittext, "fever");
        FolderFixture.type(diagnosis, R.id.add_chief_complaint_edittext, "tired");
        diagnosis.findViewById(R.id.btn_add_diagnosis_done).performClick();
        // The new diagnosis entry is put before the old text, with the date in front.
        assertEquals(date + ". Dx: Flu. CC: tired\nSymptoms: fever\nold dx", folder.diagnosis);

        View rx = openDialog(folder, R.id.btn_new_prescription);
        // The dialog is prefilled with the patient's name and medical alerts.
        assertEquals("Eve Penicillin", FolderFixture.text(rx, R.id.prescription_patient_edittext) + " " + FolderFixture.text(rx, R.id.prescription_alerts_edittext));
        AutoCompleteTextView drug = rx.findViewById(R.id.prescription_drug_edittext);
        assertEquals("Zylodrin", drug.getAdapter().getItem(drug.getAdapter().getCount() - 1));
        drug.setText("Zylodrin");
        FolderFixture.type(rx, R.id.prescription_drug_brand_edittext, "Zylo");
        FolderFixture.type(rx, R.id.prescription_drug_quantity_edittext, "1 tab");
        ((Spinner) rx.findViewById(R.id.prescription_drug_frequency_spinner)).setSelection(2);
        TestSupport.idle();
        FolderFixture.type(rx, R.id.prescription_drug_duration_edittext, "7");
        FolderFixture.type(rx, R.id.prescription_drug_refills_edittext, "0");
        // Adding the drug appends a formatted block to the Rx field.
        rx.findViewById(R.id.button_prescription_add_new).performClick();
        String rxText = "Rx:\nZylodrin\nBrand: Zylo\n1 tab twice a day x 7 days\nRefills: 0\n";
        assertEquals(rxText, FolderFixture.text(rx, R.id.prescription_rx_inst_edittext));
        FolderFixture.type(rx, R.id.prescription_patient_inst_edittext, "after meals");
        rx.findViewById(R.id.button_prescription_print).performClick();
        TestSupport.idle();
        String printed = pdfText(folder.getString(R.string.prescription_title) + "_" + date);
        for (String part : new String[]{"Clinic Alpha, Main St 1", "Patient name Eve", "Penicillin", "1 tab twice a day x 7 days", "after meals"}) {
            assertTrue(part, printed.contains(part));
        }
        rx.findViewById(R.id.btn_prescription_message).performClick();
        TestSupport.idle();
        SendMessageDialog send = (SendMessageDialog) folder.getSupportFragmentManager().findFragmentByTag("dialog");
        MessageItem message = send.getArguments().<MessageItem>getParcelableArrayList("messageitems").get(0);
        // The message dialog receives "prescription" as its source, the patient's phone as
        // recipient and the patient id as category.
        assertEquals("prescription 2103333333 e", send.getArguments().getString("from") + " " + message.recipient + " " + message.category);
        assertTrue(message.type.contains("Zylodrin"));
        rx.findViewById(R.id.button_prescription_done).performClick();
        // Done puts the Rx text before the old prescription, with the date in front.
        assertEquals(date + ". " + rxText + "old rx", folder.prescription);

        View certificate = openDialog(folder, R.id.btn_medical_certificate);
        FolderFixture.type(certificate, R.id.mc_diagnosis_edittext, "Flu");
        FolderFixture.type(certificate, R.id.mc_daysoff_edittext, "3");
        FolderFixture.type(certificate, R.id.mc_additional_info, "Rest at home");
        certificate.findViewById(R.id.button_mc_print).performClick();
        TestSupport.idle();
        printed = pdfText(folder.getString(R.string.medical_certificate_title) + "_" + date);
        for (String part : new String[]{"Clinic Alpha, Main St 1", "This is to certify that Eve was examined on " + date, "Diagnosis: Flu",
                "Days off work: 3", "Rest at home"}) {
            assertTrue(part, printed.contains(part));
        }
        // Saving stores exactly what the dialogs left in the folder's diagnosis and prescription
        // fields.
        FolderFixture.save(folder);
        assertEquals(folder.diagnosis + "|" + folder.prescription, stored("e").diagnosis + "|" + stored("e").prescription);
    }

    /** The patient PDF from the folder's menu: data, diagnosis and prescription, conditions, drugs, payments with totals, terms, signature. */
    @Test
    public void patientPdfFromTheMenu() throws Exception {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Terms print on the last page, and infoprint heads the pages.
        db.collection("users").document(uid).update("terms", "No refunds", "infoprint", "Clinic Alpha");
        Patient patient = FolderFixture.store(uid, "f", "Frank", "2104444444");
        patient.diagnosis = "Dx caries";
        patient.prescription = "Rx fluoride";
        patient.icd = "K02 Dental caries";
        // A condition with an id that is also stored in the clinic's conditions, so the PDF shows
        // it ticked as "[x] Diabetes".
        Condition diabetes = new Condition("Diabetes", "c1", uid);
        db.collection("users/" + uid + "/conditions").document("c1").set(diabetes);
        patient.conditions = new ArrayList<>(Arrays.asList(diabetes));
        patient.drugs = new ArrayList<>(Arrays.asList("Aspirin"));
        FolderFixture.put(uid, patient);
        // Two payments for f and one for another patient; the Crown payment must stay out of
        // Frank's PDF.
        db.collection("users/" + uid + "/progresspayments").document("1").set(new Progress("f", "Filling", "100", "0", "", 1000, "60", "Plan A", "30", "1", 0, false, ""));
        db.collection("users/" + uid + "/progresspayments").document("2").set(new Progress("f", "Cleaning", "50", "0", "", 2000, "50", "Plan A", "20", "", 0, false, ""));
        db.collection("users/" + uid + "/progresspayments").document("3").set(new Progress("other", "Crown", "900", "0", "", 3000, "900", "", "", "", 0, false, ""));
        // Frank's signature is an all-black 200 x 100 image, saved as PNG under the name sign5.jpg
        // in his photos folder.
        File photos = new File(new StoragePrefs(RuntimeEnvironment.getApplication()).getStorageLocation() + "/photos/f");
        photos.mkdirs();
        Bitmap ink = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        ink.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(new File(photos, "sign5.jpg"))) {
            ink.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PatientFolderActivity folder = FolderFixture.openFromList("f");
        shadowOf(folder).clickMenuItem(R.id.action_folder_pdf);
        TestSupport.idle();

        try (PDDocument pdf = Loader.loadPDF(ShadowPrintManager.jobFile("Frank"))) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Pages break inside lines, so the text is compared without its spaces and line ends.
            String text = stripper.getText(pdf).replaceAll("\\s+", "");
            // The totals follow from Frank's two payments: 60 + 50 = 110 paid, plus the 30 the
            // insurance pays gives 140; priced at 150, that leaves 10.
            for (String part : new String[]{"Clinic Alpha", "ID: f", "2104444444", "Dx caries", "Rx fluoride", "[x] Diabetes", "K02 Dental caries",
                    "Aspirin", "Filling. Payment 60$ / 100$ Insurance pays 30$", "Cleaning. Payment 50$ / 50$", "Plan remainder 10",
                    "Plan total 110 + 30 (Healthplan) = 140$"}) {
                assertTrue(part, text.contains(part.replace(" ", "")));
            }
            // The other patient's payment stays out, and a missing second phone is not printed as
            // "null".
            assertTrue(!text.contains("Crown") && !text.contains("Phone2null"));
            // Starting from the last page shows that the terms end the document.
            stripper.setStartPage(pdf.getNumberOfPages());
            assertTrue(stripper.getText(pdf).contains("No refunds"));
            BufferedImage page = new PDFRenderer(pdf).renderImage(0);
            // The masked RGB is 0 (black) at that point of the first page, which only the drawn
            // signature supplies.
            assertEquals(0, page.getRGB(470, 750) & 0xFFFFFF);
        }
    }

    /** The prescription: no frequency until one is picked, nothing goes without an Rx, closing unprinted asks first, a long one prints on two pages. */
    @Test
    public void prescriptionRules() throws Exception {
        FolderFixture.store(uid, "g", "Gina", "2105555555");
        PatientFolderActivity folder = FolderFixture.openFromList("g");
        folder.viewPager.setCurrentItem(3);
        TestSupport.idle();
        View rx = openDialog(folder, R.id.btn_new_prescription);
        // The frequency stays empty until one is picked.
        assertEquals("", FolderFixture.text(rx, R.id.prescription_drug_frequency_edittext));
        // With an empty Rx each action shows the warning in the dialog's snackbar instead of
        // acting, and the dialog stays open.
        for (int button : new int[]{R.id.button_prescription_print, R.id.btn_prescription_message, R.id.button_prescription_done}) {
            rx.findViewById(button).performClick();
            TestSupport.idle();
            assertEquals(folder.getString(R.string.prescription_warning), FolderFixture.text(rx, R.id.snackbar_text));
        }
        assertTrue(folder.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PrescriptionDialog);

        StringBuilder lines = new StringBuilder();
        // Sixty lines of instructions are too long for one page, so the print needs a second page.
        for (int i = 1; i <= 60; i++) lines.append("Line ").append(i).append(" of the instructions\n");
        FolderFixture.type(rx, R.id.prescription_rx_inst_edittext, "Rx: Zylodrin\n");
        FolderFixture.type(rx, R.id.prescription_patient_inst_edittext, lines.toString());
        // Closing without printing first asks for a confirmation; until it is given the folder's
        // prescription is unchanged.
        rx.findViewById(R.id.button_prescription_done).performClick();
        TestSupport.idle();
        assertEquals(folder.getString(R.string.prescription_exit_without_print), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", folder.prescription == null ? "" : folder.prescription);
        rx.findViewById(R.id.button_prescription_print).performClick();
        TestSupport.idle();
        // The job name uses the date shown in the dialog.
        String job = folder.getString(R.string.prescription_title) + "_" + FolderFixture.text(rx, R.id.prescription_date_edittext);
        try (PDDocument pdf = Loader.loadPDF(ShadowPrintManager.jobFile(job))) {
            assertEquals(2, pdf.getNumberOfPages());
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(2);
            String second = stripper.getText(pdf);
            // The second page holds the last line and the signature but not the patient header.
            assertTrue(second.contains("Line 60 of") && !second.contains("Gina") && second.contains(folder.getString(R.string.signature)));
        }
        // Confirming the pending close then keeps the prescription, with its date prefix before
        // the Rx.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(folder.prescription.endsWith(". Rx: Zylodrin\n"));
    }

    /** Taps a prescriptions-tab button and returns the content of the dialog it opens. */
    private static View openDialog(PatientFolderActivity folder, int button) {
        folder.findViewById(button).performClick();
        TestSupport.idle();
        Fragment dialog = folder.getSupportFragmentManager().findFragmentByTag("dialog");
        // The decor view is returned so that lookups also reach views the dialog adds, such as the
        // snackbar text.
        return ((androidx.fragment.app.DialogFragment) dialog).getDialog().getWindow().getDecorView();
    }

    /** The text of a finished print job's PDF, page by page. */
    static String pdfText(String job) throws Exception {
        try (PDDocument pdf = Loader.loadPDF(ShadowPrintManager.jobFile(job))) {
            return new PDFTextStripper().getText(pdf);
        }
    }

    /** The condition boxes of the folder's medical tab, in the order they are laid out. */
    private static List<CheckBox> conditionBoxes(PatientFolderActivity folder) {
        View tab = fragment(folder, MedicalAnamnesisFragment.class).getView();
        ViewGroup left = tab.findViewById(R.id.medical_add_layout_left), right = tab.findViewById(R.id.medical_add_layout_right);
        List<CheckBox> boxes = new ArrayList<>();
        // Each column holds a box at every second child. Taking left then right for each i yields
        // the boxes row by row, which matches the sorted order.
        for (int i = 0; i < left.getChildCount() || i < right.getChildCount(); i += 2) {
            if (i < left.getChildCount()) boxes.add((CheckBox) left.getChildAt(i));
            if (i < right.getChildCount()) boxes.add((CheckBox) right.getChildAt(i));
        }
        return boxes;
    }

    private static String names(List<CheckBox> boxes, boolean checkedOnly) {
        List<String> names = new ArrayList<>();
        // With checkedOnly false every box's text is joined; the result is empty when no box
        // qualifies.
        for (CheckBox box : boxes) if (!checkedOnly || box.isChecked()) names.add(box.getText().toString());
        return String.join("|", names);
    }

    /** Picks an entry of the ICD list in the picker the ICD field opens. */
    private static void pickIcd(PatientFolderActivity folder, String code) {
        folder.findViewById(R.id.txt_medical_icd).performClick();
        AutoCompleteTextView search = ShadowAlertDialog.getLatestDialog().findViewById(R.id.icd_auto_search);
        search.setText(code);
        // The listener is called for position 0, the first match after the code is typed.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    static <T extends Fragment> T fragment(PatientFolderActivity folder, Class<T> type) {
        for (Fragment fragment : folder.getSupportFragmentManager().getFragments()) {
            // The first fragment of the type is returned; none fails the test.
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError(type + " not shown");
    }

    private int count(String collection) {
        Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection("users/" + uid + "/" + collection).get();
        // Idling completes the query task, so getResult does not throw for a task still running.
        TestSupport.idle();
        return task.getResult().size();
    }

    private Patient stored(String id) {
        // A missing id fails the test with that id as its message.
        for (Patient patient : FolderFixture.patients(uid)) if (patient.id.equals(id)) return patient;
        throw new AssertionError(id);
    }
}
