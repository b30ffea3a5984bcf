/*
 * Robolectric tests that drive the payments tab of an open patient folder through its real views,
 * dialogs and the Firestore client, then check what lands in the store and on screen. Each test
 * seeds data through PaymentsFixture.store or the db field, opens the folder on the plan tab,
 * clicks views, and runs queued main-looper work with TestSupport.idle before asserting. Stored
 * payments are read back with PaymentsFixture.payments, which reads the local cache. The add and
 * edit dialogs are both found by the fragment tag "dialog". Before tapping a history row, later()
 * must run so the list's double-tap guard has passed.
 */
package com.solreren.medical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.android.printspooler.ShadowPrintManager;
import com.google.android.material.tabs.TabLayout;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import model.Healthplan;
import model.Procedure;
import model.Progress;

import static com.solreren.medical.PaymentsFixture.at;
import static com.solreren.medical.PaymentsFixture.later;
import static com.solreren.medical.PaymentsFixture.payments;
import static com.solreren.medical.PaymentsFixture.store;
import static com.solreren.medical.PaymentsFixture.text;
import model.User;

/** The payments tab ("plan") of an open patient folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // page layout as on a device (the prints)
public class PaymentsTabTest {
    /**
     * Signed-in user's id, set in setUp; every collection path the tests write to or read from
     * starts with "users/" plus this id.
     */
    private String uid;
    private FirebaseFirestore db;

    @Before
    public void setUp() {
        uid = TestSupport.signIn("doc@example.org");
        // Used directly to seed the price list, the health plans and the user profile, for which
        // PaymentsFixture has no helper.
        db = FirebaseFirestore.getInstance();
        // Saved patient "p1", the folder most tests open; the name stored here is what the share
        // tests expect in the PDF body.
        FolderFixture.store(uid, "p1", "Anna Pappa", "2105550100");
    }

    /** This patient's payments newest first, with marks, badge and totals; the year filter. */
    @Test
    public void historyListsThePatientsPaymentsWithTotalsAndFiltersByYear() {
        // Dates are built from the current year, so the year picker's items and the filter stay
        // valid whenever the test runs.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Filling, two years back: cost 100, expenses 20, paid 60, insurance share 30 marked
        // completed with "1", receipt set; this record feeds the badge and the totals below.
        store(uid, "a", new Progress("p1", "Filling", "100", "20", "upper left", at(year - 2, 0, 10), "60",
                "Union\nFixed $ 40", "30", "1", 1, true, ""));
        // Crown, this year: cost 500, expenses 50, paid 200, no insurance share, no receipt; its
        // non-empty last argument is what the row shows as the myDATA mark.
        store(uid, "b", new Progress("p1", "Crown", "500", "50", "", at(year, 0, 15), "200", "", "0", "0", 2, false,
                "400001_AA_1"));
        // Belongs to patient p2, so the count of 2 below proves the list is limited to the open
        // patient.
        store(uid, "c", new Progress("p2", "Other patient", "999", "0", "", at(year, 0, 16), "999", "", "0", "0", 1, false, ""));
        PatientFolderActivity folder = openPlanTab("p1");

        ListView list = folder.findViewById(R.id.plan_listview);
        assertEquals(2, list.getAdapter().getCount());
        // Newest first puts this year's Crown at row 0 and the older Filling at row 1.
        String crown = rowText(list, 0), filling = rowText(list, 1);
        assertTrue(crown, crown.startsWith("Crown.") && crown.contains("200$ / 500$") && crown.endsWith("\u2713 myDATA"));
        assertTrue(filling, filling.contains("Filling.\nNotes upper left\n") && filling.contains("60$ / 100$  \u2713"));
        TextView badge = list.getAdapter().getView(1, null, list).findViewById(R.id.simple_array_text2);
        assertEquals("Insurance pays 30$", badge.getText().toString());
        // Crown's insurance share is 0, so its badge is hidden. Worked totals: total
        // 60+200+30=290, remainder (100-60-30)+(500-200-0)=310, net 290-(20+50)=220.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.simple_array_text2).getVisibility());
        // total = paid + completed insurance; remainder = cost - paid - insurance; net profit = total - expenses
        assertTotals(folder, "290$", "310$", "220$");

        folder.findViewById(R.id.btn_select_year).performClick();
        TestSupport.idle();
        AlertDialog years = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = new ArrayList<>();
        for (CharSequence item : shadowOf(years).getItems()) items.add(item);
        // Runs from the current year down to the oldest payment's year, and year-1 is listed even
        // though no payment falls in it.
        assertEquals(List.of("" + year, "" + (year - 1), "" + (year - 2)), items);
        // Position 2 is year-2, leaving only Filling: total 60+30=90, remainder 100-60-30=10, net
        // 90-20=70.
        shadowOf(years).clickOnItem(2);
        TestSupport.idle();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(rowText(list, 0).startsWith("Filling."));
        assertTotals(folder, "90$", "10$", "70$");
    }

    /** The add dialog fills from the price list and a plan, needs a method when paid, stores the payment. */
    @Test
    public void addStoresAPaymentForThisPatientAndReloadsTheList() {
        // Without a stored licence the add button opens no dialog, as the next test shows.
        TestSupport.storeLicence();
        Procedure crown = new Procedure("Crown", "500", "50");
        // The only price-list entry, so it is the autocomplete's first suggestion.
        db.collection("users/" + uid + "/procedures").document("x").set(crown);
        // Plan "Union" with value 25 and type 1; the split below shows it as a fixed patient share
        // at spinner position 1.
        db.collection("users/" + uid + "/healthplans").document("h").set(new Healthplan("Union", "25", 1));
        PatientFolderActivity folder = openPlanTab("p1");
        AppCompatDialogFragment add = openAddDialog(folder);
        View d = add.getDialog().getWindow().getDecorView();

        AutoCompleteTextView procedure = d.findViewById(R.id.add_progress_dialog_autocomplete_procedure);
        assertEquals("Crown", procedure.getAdapter().getItem(0));
        procedure.setText("Crown");
        // setText alone does not pick a suggestion; calling the item listener with position 0
        // does, and that fills cost 500 and other cost 50 from the price list.
        procedure.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("500", text(d, R.id.txt_add_progress_cost));
        assertEquals("50", text(d, R.id.txt_add_progress_cost_other));
        // The delayed reset is waited out before the spinner is touched. With the fixed plan, the
        // patient pays 25.00 and insurance pays the rest: 500-25=475.00.
        later();
        assertEquals(List.of("475.00", "25.00"), split(d, 1));
        // Checks "insurance paid", which is saved as healthplanCompleted "1".
        d.findViewById(R.id.add_progress_checkbox_insurance_paid).performClick();
        ((EditText) d.findViewById(R.id.txt_add_progress_payment)).setText("25");
        // The mic starts speech recognition for a result, and the recognised text fed back below
        // ends up in the notes field.
        d.findViewById(R.id.add_progress_mic).performClick();
        Intent speech = shadowOf(folder).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        ArrayList<String> heard = new ArrayList<>(List.of("crown prep"));
        shadowOf(folder).receiveResult(speech, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("crown prep", text(d, R.id.txt_add_progress_notes));
        // The date field opens a DatePickerDialog; month 2 is March, since months count from 0.
        d.findViewById(R.id.txt_add_progress_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2023, 2, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Turns the receipt toggle on, so the saved payment has receipt true.
        d.findViewById(R.id.receipt_toggle).performClick();

        // Paid is 25 but no method is chosen, so Done is refused with a toast, the dialog stays
        // open and nothing is written.
        d.findViewById(R.id.btnAddProgressDone).performClick();
        TestSupport.idle();
        assertEquals(folder.getString(R.string.payment_method), ShadowToast.getTextOfLatestToast());
        assertTrue(add.getDialog().isShowing());
        assertEquals(0, payments(uid).size());

        // With method 1 chosen, Done stores the payment. The plan text is rebuilt from the plan as
        // "Fixed amount $ 25", and the insurance share is kept as "475.00".
        d.findViewById(R.id.radio_payment_method1).performClick();
        d.findViewById(R.id.btnAddProgressDone).performClick();
        TestSupport.idle();
        Progress saved = payments(uid).get(0);
        assertEquals(List.of("p1", "Crown", "500", "50", "crown prep", "25", "Union\nFixed amount $ 25", "475.00", "1", uid),
                List.of(saved.patientid, saved.name, saved.cost, saved.expenses, saved.notes, saved.paid,
                        saved.healthplanDescription, saved.healthplanCopay, saved.healthplanCompleted, saved.userId));
        assertEquals(1, saved.paymentMethod);
        assertTrue(saved.receipt);
        // Compares whole-day counts since the epoch rather than exact milliseconds, so only the
        // picked calendar day is checked, not the time of day stored.
        assertEquals(at(2023, 2, 14) / 86400000, saved.date / 86400000);
        // The list was reloaded after the save and shows the new payment without reopening the
        // folder.
        ListView list = folder.findViewById(R.id.plan_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(rowText(list, 0).startsWith("Crown."));
    }

    /** The add dialog's guards: no licence, or a patient not yet saved, opens no add dialog. */
    @Test
    public void addIsRefusedWithoutLicenceOrForAnUnsavedPatient() {
        // No licence is stored in this test, which is why the tap below opens nothing.
        PatientFolderActivity folder = openPlanTab("p1");
        // The timed guards are let pass first, so an absent dialog cannot come from a tap that was
        // too early.
        later();
        folder.findViewById(R.id.btn_add_progress).performClick();
        TestSupport.idle();
        assertNull(folder.getSupportFragmentManager().findFragmentByTag("dialog"));

        TestSupport.storeLicence();
        // A null id opens the folder as the add-patient button does, with no saved patient, so the
        // add is refused with the save-first toast.
        PatientFolderActivity newPatient = openPlanTab(null);
        newPatient.findViewById(R.id.btn_add_progress).performClick();
        TestSupport.idle();
        assertEquals(newPatient.getString(R.string.save_patient_first), ShadowToast.getTextOfLatestToast());
        assertNull(newPatient.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    /** A row opens its payment prefilled; Done updates it; delete after confirmation removes it. */
    @Test
    public void editUpdatesThePaymentAndDeleteRemovesIt() {
        TestSupport.storeLicence();
        // Payment with method 3, receipt on, and an insurance share of 30 marked completed; the
        // dialog must show all of these.
        store(uid, "a", new Progress("p1", "Filling", "100", "20", "upper left", at(2024, 4, 2), "60",
                "Union\nFixed $ 40", "30", "1", 3, true, ""));
        PatientFolderActivity folder = openPlanTab("p1");
        View d = openRow(folder, 0);
        // The insurance share is shown with two decimals ("30.00") even though it was stored as
        // "30".
        assertEquals(List.of("Filling", "100", "20", "60", "upper left", "30.00"), List.of(text(d, R.id.add_progress_dialog_autocomplete_procedure),
                text(d, R.id.txt_add_progress_cost), text(d, R.id.txt_add_progress_cost_other), text(d, R.id.txt_add_progress_payment),
                text(d, R.id.txt_add_progress_notes), text(d, R.id.txt_add_progress_copay_insurance)));
        assertTrue(((RadioButton) d.findViewById(R.id.radio_payment_method3)).isChecked());
        assertTrue(((ToggleButton) d.findViewById(R.id.receipt_toggle)).isChecked());
        // The insurance check box and the plan spinner are asserted only after the delayed reset
        // has run.
        later();
        assertTrue(((CheckBox) d.findViewById(R.id.add_progress_checkbox_insurance_paid)).isChecked());
        assertEquals("Union\nFixed $ 40", ((Spinner) d.findViewById(R.id.add_progress_healthplan_spinner)).getSelectedItem());

        ((EditText) d.findViewById(R.id.txt_add_progress_payment)).setText("70");
        ((EditText) d.findViewById(R.id.txt_add_progress_notes)).setText("done");
        d.findViewById(R.id.btnAddProgressDone).performClick();
        TestSupport.idle();
        Progress saved = payments(uid).get(0);
        // The edit keeps the loaded name, insurance share and completed flag and changes only paid
        // and notes.
        assertEquals(List.of("70", "done", "Filling", "30.00", "1"),
                List.of(saved.paid, saved.notes, saved.name, saved.healthplanCopay, saved.healthplanCompleted));
        ListView list = folder.findViewById(R.id.plan_listview);
        assertTrue(rowText(list, 0).contains("70$ / 100$"));

        d = openRow(folder, 0);
        // Delete first asks for confirmation; only its positive button removes the document and
        // empties the list.
        d.findViewById(R.id.btnEditPlanDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(folder.getString(R.string.dialog_delete_progress), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(0, payments(uid).size());
        assertEquals(0, ((ListView) folder.findViewById(R.id.plan_listview)).getAdapter().getCount());
    }

    /** Share prints the payment under the clinic header, saves the PDF and offers it through the provider. */
    @Test
    public void shareSavesThePaymentAsPdfAndOffersIt() throws Exception {
        // The user profile's infoprint text is the clinic header printed at the top of the share
        // PDF.
        User user = new User();
        user.id = uid;
        user.infoprint = "Smile Clinic, Athens";
        db.collection("users").document(uid).set(user);
        StringBuilder notes = new StringBuilder();
        // 36 lines of notes: too tall for one page under the clinic header, short enough for a page of its own
        for (int i = 1; i <= 36; i++) notes.append("line ").append(i).append('\n');
        // Method 2 is printed as "Card" in the PDF body checked below.
        store(uid, "a", new Progress("p1", "Crown", "500", "50", notes.toString(), at(2024, 4, 2), "200", "", "0", "0", 2, true, ""));
        PatientFolderActivity folder = openPlanTab("p1");
        View d = openRow(folder, 0);
        d.findViewById(R.id.add_progress_button_share).performClick();
        TestSupport.idle();

        // The share saves exactly one file in the "pdf" folder under the app's storage location,
        // named with the payment label and an underscore.
        File pdfDir = new File(new StoragePrefs(folder).getStorageLocation(), "pdf");
        File[] saved = pdfDir.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith(folder.getString(R.string.payment) + "_"));
        // The file is offered through ACTION_SEND as a content URI from the app's own provider
        // authority.
        Intent share = shadowOf(folder).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        assertEquals("com.solreren.medical.provider", share.getData().getAuthority());
        // The print job's output file is read back with PDFBox to inspect the pages.
        try (PDDocument pdf = Loader.loadPDF(ShadowPrintManager.jobFile("payment_share"))) {
            assertEquals(2, pdf.getNumberOfPages());
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setEndPage(1);
            assertTrue(stripper.getText(pdf).contains("Smile Clinic, Athens"));
            stripper.setStartPage(2);
            stripper.setEndPage(2);
            String body = stripper.getText(pdf);
            assertTrue(body, body.contains("Anna Pappa") && body.contains("Crown") && body.contains("line 36\n")
                    && body.contains("Payment 200 $") && body.contains("Card"));
        }
    }

    /** A note longer than a page goes on over the next pages, down to its last line and the payment under it. */
    @Test
    public void shareContinuesALongNoteOnTheNextPages() throws Exception {
        StringBuilder notes = new StringBuilder();
        for (int i = 1; i <= 120; i++) notes.append("line ").append(i).append('\n');
        store(uid, "a", new Progress("p1", "Crown", "500", "50", notes.toString(), at(2024, 4, 2), "200", "", "0", "0", 2, true, ""));
        // Removes any earlier job output, so the PDF loaded below can only come from this share.
        ShadowPrintManager.jobFile("payment_share").delete();
        PatientFolderActivity folder = openPlanTab("p1");
        openRow(folder, 0).findViewById(R.id.add_progress_button_share).performClick();
        TestSupport.idle();
        try (PDDocument pdf = Loader.loadPDF(ShadowPrintManager.jobFile("payment_share"))) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue("" + pdf.getNumberOfPages(), pdf.getNumberOfPages() > 2);
            for (int i = 1; i <= 120; i++) assertTrue(text, text.contains("line " + i + "\n"));
            assertTrue(text, text.contains("Payment 200 $"));
        }
    }

    /** In Greek the myDATA button saves the payment with a receipt and opens the invoice screen with it. */
    @Test
    @Config(qualifiers = "el")
    public void mydataSavesThePaymentAndOpensTheInvoiceScreen() {
        // A licence is needed, since the add dialog is opened.
        TestSupport.storeLicence();
        PatientFolderActivity folder = openPlanTab("p1");
        View d = openAddDialog(folder).getDialog().getWindow().getDecorView();
        ((EditText) d.findViewById(R.id.txt_add_progress_cost)).setText("80");
        ((EditText) d.findViewById(R.id.txt_add_progress_payment)).setText("80");
        // Something is paid (80), so a method is required before the myDATA button will save.
        d.findViewById(R.id.radio_payment_method1).performClick();
        // Under the Greek locale the myDATA button is shown.
        assertEquals(View.VISIBLE, d.findViewById(R.id.mydata_start_button).getVisibility());
        // One tap both saves the payment, with receipt forced on, and starts the invoice screen.
        d.findViewById(R.id.mydata_start_button).performClick();
        TestSupport.idle();

        Progress saved = payments(uid).get(0);
        assertTrue(saved.receipt);
        Intent invoice = shadowOf(folder).getNextStartedActivity();
        assertEquals(MydataInvoiceActivity.class.getName(), invoice.getComponent().getClassName());
        // The invoice screen gets the new document's id, the patient id, the amount paid as text
        // and the method as an int.
        assertEquals(List.of(saved.id, "p1", "80"), List.of(invoice.getStringExtra("progressid"),
                invoice.getStringExtra("pid"), invoice.getStringExtra("amount_paid")));
        assertEquals(1, invoice.getIntExtra("method", 0));
    }

    /** The split of a cost between insurance and patient: percentage and fixed plans, the record's own plan, none; a cost of only "." splits to nothing. */
    @Test
    public void healthPlanSplitsTheCostBetweenInsuranceAndPatient() {
        TestSupport.storeLicence();
        // Plan with value 20 and type 0; the split shows it as a patient percentage at spinner
        // position 1.
        db.collection("users/" + uid + "/healthplans").document("h").set(new Healthplan("Percent", "20", 0));
        // Cost is written with a grouping comma. The record's own plan has insurance 700 but is
        // not completed.
        store(uid, "a", new Progress("p1", "Crown", "1,000", "0", "", at(2024, 4, 2), "0", "Own plan", "700", "0", 0, false, ""));
        PatientFolderActivity folder = openPlanTab("p1");
        // Insurance that is not completed is left out of both total and remainder: total 0,
        // remainder 1,000-0=1,000, net 0-0=0.
        assertTotals(folder, "0$", "1,000$", "0$");
        View d = openAddDialog(folder).getDialog().getWindow().getDecorView();
        ((EditText) d.findViewById(R.id.txt_add_progress_cost)).setText("1500");
        // Typed digits are reformatted with a grouping separator.
        assertEquals("1,500", text(d, R.id.txt_add_progress_cost));
        // 20 percent of 1,500 is 300 for the patient and 1,200 for insurance; position 0, no plan,
        // splits to 0.00 and 0.00.
        assertEquals(List.of("1200.00", "300.00"), split(d, 1));
        assertEquals(List.of("0.00", "0.00"), split(d, 0));
        ((EditText) d.findViewById(R.id.txt_add_progress_cost)).setText(".");
        assertEquals(List.of("0.00", "0.00"), split(d, 1));
        ((AppCompatDialogFragment) folder.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();

        // The add dialog was dismissed just above, so the "dialog" tag now finds the edit dialog.
        d = openRow(folder, 0);
        assertEquals("Own plan", ((Spinner) d.findViewById(R.id.add_progress_healthplan_spinner)).getSelectedItem());
        // Position 2 applies the 20 percent plan to 1,000, giving 800/200. Position 0 restores the
        // record's own 700, leaving 300 for the patient.
        assertEquals(List.of("800.00", "200.00"), split(d, 2));
        assertEquals(List.of("700.00", "300.00"), split(d, 0));
        ((EditText) d.findViewById(R.id.txt_add_progress_cost)).setText(".");
        assertEquals(List.of("0.00", "0.00"), split(d, 1));
    }

    /** A year picked while the all-years load is still pending: the list shows that year's payments once. */
    @Test
    public void aYearPickedBeforeTheFirstLoadAnswersListsOnlyThatYear() {
        store(uid, "a", new Progress("p1", "Filling", "100", "0", "", at(2022, 0, 10), "60", "", "0", "0", 1, false, ""));
        store(uid, "b", new Progress("p1", "Crown", "500", "0", "", at(2024, 0, 15), "200", "", "0", "0", 1, false, ""));
        PatientFolderActivity folder = openPlanTab("p1");
        // Finds the tab's fragment among the folder's fragments so its loader can be called
        // directly.
        ProgressPaymentsFragment tab = null;
        for (Fragment f : folder.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProgressPaymentsFragment) tab = (ProgressPaymentsFragment) f;
        }
        // Both loads are started before idle, so the all-years answer and the 2022 answer are
        // pending together. Only 2022's Filling must show, once: total 60, remainder 100-60=40,
        // net 60-0=60.
        tab.loadPayments(0);
        tab.loadPayments(2022);
        TestSupport.idle();
        ListView list = folder.findViewById(R.id.plan_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(rowText(list, 0).startsWith("Filling."));
        assertTotals(folder, "60$", "40$", "60$");
    }

    /** A method is needed only when something is paid; the edit dialog refuses too and writes nothing. */
    @Test
    public void paymentMethodIsRequiredOnlyWhenSomethingIsPaid() {
        TestSupport.storeLicence();
        // Saved payment with nothing paid and no method (0).
        store(uid, "a", new Progress("p1", "Crown", "500", "0", "", at(2024, 4, 2), "0", "", "0", "0", 0, false, ""));
        PatientFolderActivity folder = openPlanTab("p1");
        View d = openRow(folder, 0);
        ((EditText) d.findViewById(R.id.txt_add_progress_payment)).setText("50");
        d.findViewById(R.id.btnAddProgressDone).performClick();
        TestSupport.idle();
        assertEquals(folder.getString(R.string.payment_method), ShadowToast.getTextOfLatestToast());
        assertEquals(shadowOf(folder.getDrawable(R.drawable.red_outline)).getCreatedFromResId(),
                shadowOf(d.findViewById(R.id.radiogroup_layout_payment_method).getBackground()).getCreatedFromResId());
        assertEquals("0", payments(uid).get(0).paid);

        ((EditText) d.findViewById(R.id.txt_add_progress_payment)).setText("0");
        d.findViewById(R.id.btnAddProgressDone).performClick();
        TestSupport.idle();
        // An add with only a cost of 90 is stored too, so both payments end with paid "0" and
        // method 0.
        View add = openAddDialog(folder).getDialog().getWindow().getDecorView();
        ((EditText) add.findViewById(R.id.txt_add_progress_cost)).setText("90");
        add.findViewById(R.id.btnAddProgressDone).performClick();
        TestSupport.idle();
        assertEquals(2, payments(uid).size());
        for (Progress p : payments(uid)) {
            assertEquals("0", p.paid);
            assertEquals(0, p.paymentMethod);
        }
    }

    // --- helpers ---

    /** The folder as the patients list opens it (a new patient's as the add-patient button does), on the tab "plan". */
    private PatientFolderActivity openPlanTab(String pid) {
        // A null pid opens a blank folder, as the add-patient button does; any other pid opens it
        // as the patients list does.
        PatientFolderActivity folder = pid == null ? FolderFixture.open(new Intent()) : FolderFixture.openFromList(pid);
        TabLayout tabs = folder.findViewById(R.id.patient_folder_tabs);
        // The tab is found by its label text, not by its position.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getText().toString().equals(folder.getString(R.string.plan_tab))) tabs.getTabAt(i).select();
        }
        TestSupport.idle();
        return folder;
    }

    /**
     * Returns null when the button is refused, since no fragment gets the "dialog" tag.
     */
    private AppCompatDialogFragment openAddDialog(PatientFolderActivity folder) {
        folder.findViewById(R.id.btn_add_progress).performClick();
        TestSupport.idle();
        return (AppCompatDialogFragment) folder.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /** Taps a history row (after the tab's double-tap guard) and returns the edit dialog's views. */
    private View openRow(PatientFolderActivity folder, int row) {
        // Waits out the list's double-tap guard, so this tap is not swallowed after an earlier
        // one.
        later();
        ListView list = folder.findViewById(R.id.plan_listview);
        // The item click uses a freshly built row view, with the row index as both position and
        // id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        TestSupport.idle();
        Fragment dialog = folder.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog instanceof AddProgressDialog);
        return ((AddProgressDialog) dialog).getDialog().getWindow().getDecorView();
    }

    /**
     * Builds a fresh row view from the adapter, so the text reflects the adapter's current data.
     */
    private static String rowText(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.simple_array_text)).getText().toString();
    }

    /** Picks a plan; the insurance and patient shares it gives. */
    private static List<String> split(View d, int plan) {
        ((Spinner) d.findViewById(R.id.add_progress_healthplan_spinner)).setSelection(plan);
        // Idle lets the spinner's selection listener run before the two share fields are read.
        TestSupport.idle();
        return List.of(text(d, R.id.txt_add_progress_copay_insurance), text(d, R.id.txt_add_progress_copay_patient));
    }

    /**
     * Reads the three totals from the folder's window, so they are checked as the tab shows them.
     */
    private static void assertTotals(Activity folder, String total, String remainder, String netProfit) {
        assertEquals(List.of(total, remainder, netProfit), List.of(text(folder.getWindow().getDecorView(), R.id.txt_total),
                text(folder.getWindow().getDecorView(), R.id.txt_remainder),
                text(folder.getWindow().getDecorView(), R.id.txt_treatment_history_net_profit)));
    }
}
