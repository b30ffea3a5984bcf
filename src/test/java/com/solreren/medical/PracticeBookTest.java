/*
 * Robolectric tests of the practice book screen, each opened through MainActivity's menu by
 * openBook after setUp has signed in and stored two patients. Payments are stored as Progress
 * documents with PaymentsFixture.store, and expenses go through expense() into the user's expenses
 * collection. The tests then drive menu items, dialogs and list rows and read back list adapters,
 * toasts, action bar subtitles, print jobs (as PDF text via PDFBox and ShadowPrintManager.jobFile)
 * and CSV files in the app's external Pictures folder. Month arguments to at(...) are zero-based:
 * at(2024, 2, 5) is 5 March 2024. TestSupport.idle() follows each step so that the queued work and
 * query results are in before anything is checked.
 */
package com.solreren.medical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.printspooler.ShadowPrintManager;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;
import model.Expense;
import model.Progress;

import static com.solreren.medical.PaymentsFixture.at;
import static com.solreren.medical.PaymentsFixture.later;
import static com.solreren.medical.PaymentsFixture.payments;
import static com.solreren.medical.PaymentsFixture.store;
import static com.solreren.medical.PaymentsFixture.text;

/** The practice book, opened from MainActivity's practice-book item. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // page layout as on a device (the prints)
public class PracticeBookTest {
    /**
     * Set by signIn in setUp, and part of every users/<uid>/... path the helpers write and read.
     */
    private String uid;
    private FirebaseFirestore db;

    @Before
    public void setUp() {
        uid = TestSupport.signIn("doc@example.org");
        db = FirebaseFirestore.getInstance();
        // Patients p1 and p2 give the names that rows show for the patient ids inside each
        // Progress.
        FolderFixture.store(uid, "p1", "Anna Pappa", "");
        FolderFixture.store(uid, "p2", "Babis Kostas", "");
    }

    /** The 20 newest payments; a row opens the payment dialog that edits, deletes and opens the patient. */
    @Test
    public void recentPaymentsAreEditedDeletedAndOpenThePatient() {
        TestSupport.storeLicence();
        // Payments on 1 to 21 March 2024, with odd days for p1 and even days for p2, and the paid
        // amount equal to the day. Only day 21 differs in its last three arguments (2, true and a
        // code), and only its row shows the two check marks, "myDATA" and the card icon.
        for (int day = 1; day <= 21; day++) {
            store(uid, "d" + day, new Progress(day % 2 == 0 ? "p2" : "p1", "Visit " + day, "100", "0", "", at(2024, 2, day), "" + day,
                    "", "0", "0", day == 21 ? 2 : 1, day == 21, day == 21 ? "400001_AA_1" : ""));
        }
        PracticeBookActivity book = openBook();
        ListView list = book.findViewById(R.id.practice_book_list);
        // Only the 20 newest of the 21 payments are listed, newest first: row 0 is Visit 21, row
        // 19 is Visit 2, and Visit 1 is left out.
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("20 records", book.getSupportActionBar().getSubtitle());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(List.of("Anna Pappa", "Visit 21", "Payment 21$  \u2713  \u2713 myDATA", "Thursday 21 March 2024"),
                List.of(text(row, R.id.practice_book_txt_patient_name), text(row, R.id.practice_book_txt_procedure),
                        text(row, R.id.practice_book_txt_paid), text(row, R.id.practice_book_txt_date)));
        assertEquals(R.drawable.icon_creditcard,
                shadowOf(((ImageView) row.findViewById(R.id.practice_book_payment_method_image)).getDrawable()).getCreatedFromResId());
        assertEquals("Visit 2", text(list.getAdapter().getView(19, null, list), R.id.practice_book_txt_procedure));

        // Row 1 is day 20 (p2, paid 20); changing its payment to 35 must update document d20 and
        // the row's text.
        View d = openRow(book, 1);
        assertEquals("20", text(d, R.id.txt_add_progress_payment));
        ((EditText) d.findViewById(R.id.txt_add_progress_payment)).setText("35");
        d.findViewById(R.id.btnAddProgressDone).performClick();
        TestSupport.idle();
        assertEquals("35", payment("d20").paid);
        assertEquals("Payment 35$", text(list.getAdapter().getView(1, null, list), R.id.practice_book_txt_paid));

        d = openRow(book, 0);
        // Deleting row 0 (day 21) and confirming refills the list: still 20 rows, with Visit 1 now
        // the last.
        d.findViewById(R.id.btnEditPlanDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(20, payments(uid).size());
        assertEquals("Visit 1", text(list.getAdapter().getView(19, null, list), R.id.practice_book_txt_procedure));

        d = openRow(book, 0);
        // Row 0 is now day 20, whose patient is p2, so the dialog's open-patient button starts the
        // folder with pid "p2".
        d.findViewById(R.id.btn_open_patient).performClick();
        Intent folder = shadowOf(book).getNextStartedActivity();
        assertEquals(PatientFolderActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals("p2", folder.getStringExtra("pid"));
    }

    /** A period's payments with their totals, printed and exported as CSV through the provider. */
    @Test
    public void periodPaymentsShowTotalsAndArePrintedAndExported() throws Exception {
        // a (5 March) and b (20 March) fall inside the range and c (2 April) does not. Payments
        // total 100 + 50 = 150, and only a carries an insurance amount, 40.
        store(uid, "a", new Progress("p1", "Crown", "500", "20", "", at(2024, 2, 5), "100", "Union", "40", "1", 1, true, ""));
        store(uid, "b", new Progress("p2", "Filling", "80", "0", "", at(2024, 2, 20), "50", "", "0", "0", 3, false, ""));
        store(uid, "c", new Progress("p2", "Later", "80", "0", "", at(2024, 3, 2), "80", "", "0", "0", 1, false, ""));
        PracticeBookActivity book = openBook();
        shadowOf(book).clickMenuItem(R.id.action_select_range);
        TestSupport.idle();
        View range = ((DialogFragment) book.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().getWindow().getDecorView();
        // The picker takes zero-based months, so 2 is March, and the range is 1 to 31 March 2024.
        pickDate(range.findViewById(R.id.txt_date_from), 2024, 2, 1);
        pickDate(range.findViewById(R.id.txt_date_to), 2024, 2, 31);
        range.findViewById(R.id.btn_select_range_done).performClick();
        TestSupport.idle();
        ListView list = book.findViewById(R.id.practice_book_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Filling", text(list.getAdapter().getView(0, null, list), R.id.practice_book_txt_procedure));
        assertEquals("Total payments: 150$\nTotal insurance payments: 40$", ShadowToast.getTextOfLatestToast());
        // The name of both the print job and the CSV file, built from the period's first and last
        // days.
        String period = "ClinicBook_Records1 March 2024_31 March 2024";

        shadowOf(book).clickMenuItem(R.id.action_accounting_book_print);
        TestSupport.idle();
        // Item 0 of the print list is "Selected period", which prints the range just chosen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.idle();
        try (PDDocument pdf = Loader.loadPDF(ShadowPrintManager.jobFile(period))) {
            String text = new PDFTextStripper().getText(pdf);
            // The PDF text must hold the totals and each row's name, procedure and payment, one
            // per line.
            assertTrue(text, text.contains("Total payments: 150$") && text.contains("Expenses: 20$")
                    && text.contains("Babis Kostas\nFilling\nPayment50$") && text.contains("Anna Pappa\nCrown\nPayment100$"));
        }

        shadowOf(book).clickMenuItem(R.id.action_accounting_book_csv);
        TestSupport.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.idle();
        // Item 0 of the CSV list exports the period; the positive button of the dialog that
        // follows writes the file and offers it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        File csv = new File(book.getExternalFilesDir("Pictures"), period + ".csv");
        // Rows go newest first, each date followed by a colon and each id being the document id;
        // the total is written as a double, 150.0.
        assertEquals(List.of("\"Date\",\"Patient name\",\"ID\",\"Procedure\",\"Payment\"",
                "\"Wednesday 20 March 2024:\",\"Babis Kostas\",\"b\",\"Filling\",\"50\"",
                "\"Tuesday 5 March 2024:\",\"Anna Pappa\",\"a\",\"Crown\",\"100\"",
                "\"Total\",\"\",\"\",\"\",\"150.0\""), Files.readAllLines(csv.toPath()));
        assertCsvOffered(book);
    }

    /** Patients whose cost - paid - completed insurance is above 0, with the total; a row opens the patient. */
    @Test
    public void unpaidBalancesListTheDebtorsAndOpenThem() {
        // p3 owes 200 with 100 pending. In seconds, a: 500 - 300 - 150 completed insurance = 50;
        // b: 100 - 100 = 0, so p2 is left out; c: 200 - 0, its insurance not completed and shown
        // as pending. Total 50 + 200 = 250 over 2 records.
        FolderFixture.store(uid, "p3", "Chris Dimou", "");
        store(uid, "a", new Progress("p1", "Crown", "500", "0", "", at(2024, 2, 5), "300", "Union", "150", "1", 1, false, ""));
        store(uid, "b", new Progress("p2", "Filling", "100", "0", "", at(2024, 2, 6), "100", "", "0", "0", 1, false, ""));
        store(uid, "c", new Progress("p3", "Bridge", "200", "0", "", at(2024, 2, 7), "0", "Union", "100", "0", 0, false, ""));
        PracticeBookActivity book = openBook();
        shadowOf(book).clickMenuItem(R.id.action_show_remainders);
        TestSupport.idle();
        ListView list = book.findViewById(R.id.practice_book_remainders_list);
        assertEquals(2, list.getAdapter().getCount());
        View anna = list.getAdapter().getView(0, null, list), chris = list.getAdapter().getView(1, null, list);
        assertTrue(text(anna, R.id.remainders_name).startsWith("Anna Pappa"));
        assertEquals(List.of("Chris DimouInsurance pending: 100$", "50$", "200$"), List.of(text(chris, R.id.remainders_name),
                text(anna, R.id.remainders_remainder), text(chris, R.id.remainders_remainder)));
        assertEquals("250$", text(book.getWindow().getDecorView(), R.id.remainders_textview));
        assertEquals("2 records", book.getSupportActionBar().getSubtitle());

        later();
        // Tapping Chris's row opens p3's folder and finishes the practice book.
        list.performItemClick(chris, 1, 1);
        Intent folder = shadowOf(book).getNextStartedActivity();
        assertEquals(PatientFolderActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals("p3", folder.getStringExtra("pid"));
        assertTrue(book.isFinishing());
    }

    /** A cost and a payment stored with grouping commas, which the payment dialogs read, count in the balance and in the period's total payments. */
    @Test
    public void unpaidBalancesCountAmountsWithGroupingCommas() {
        // Grouping commas still parse: a balance of 1,500 - 1,000 = 500. The period toast keeps
        // the grouping in "1,000$".
        store(uid, "a", new Progress("p1", "Bridge", "1,500", "0", "", at(2024, 2, 5), "1,000", "", "0", "0", 1, false, ""));
        PracticeBookActivity book = openBook();
        shadowOf(book).clickMenuItem(R.id.action_show_remainders);
        TestSupport.idle();
        ListView list = book.findViewById(R.id.practice_book_remainders_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("500$", text(list.getAdapter().getView(0, null, list), R.id.remainders_remainder));
        // Called directly with 1 to 30 March instead of through the range dialog.
        book.loadPayments(at(2024, 2, 1), at(2024, 2, 30));
        TestSupport.idle();
        assertEquals("Total payments: 1,000$\nTotal insurance payments: 0$", ShadowToast.getTextOfLatestToast());
    }

    /** A year's month rows, tax row, totals and subtitle; months and the tax row take expenses that reload the figures. */
    @Test
    public void yearlyStatisticsAddExpensesAndTaxAndReload() {
        seedYear();
        PracticeBookActivity book = openBook();
        shadowOf(book).clickMenuItem(R.id.action_show_report);
        TestSupport.idle();
        // The year list runs from the current year down to 2022, the year of seedYear's oldest
        // payment.
        assertEquals(years(2022), items(ShadowAlertDialog.getLatestAlertDialog()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items(ShadowAlertDialog.getLatestAlertDialog()).indexOf("2024"));
        TestSupport.idle();
        ListView list = book.findViewById(R.id.statistics_list);
        // Twelve month rows, then the tax row at index 12.
        assertEquals(13, list.getAdapter().getCount());
        View january = list.getAdapter().getView(0, null, list);
        // January: income 100 paid + 30 completed insurance = 130, clinic bills 40, and net 130 -
        // 20 - 40 = 70.
        assertEquals(List.of(" JANUARY 2024\nNet profit: 70$", " 130$", " 40$"), List.of(text(january, R.id.month_name),
                text(january, R.id.income), text(january, R.id.clinic_bills)));
        assertEquals("Tax 2024:\n50$", text(list.getAdapter().getView(12, null, list), R.id.month_name));
        // Income 130 + 200 = 330; expenses 20 + 40 = 60; tax 50; net 330 - 60 - 50 = 220. The 2023
        // expense of 99 and the 2022 payment are not counted.
        assertStatistics(book, "330$", "60$", "50$", "220$");

        View february = openStatisticsRow(book, 1);
        // The add-more button adds an empty amount and details row; a 15 rent bill in February
        // raises expenses to 75 and lowers net to 205.
        february.findViewById(R.id.btn_expenses_add_more).performClick();
        ((EditText) ((LinearLayout) february.findViewById(R.id.expenses_add_layout_amount)).getChildAt(0)).setText("15");
        ((EditText) ((LinearLayout) february.findViewById(R.id.expenses_add_layout_details)).getChildAt(0)).setText("rent");
        february.findViewById(R.id.dialog_expenses_button_ok).performClick();
        TestSupport.idle();
        assertEquals(" 15$", text(list.getAdapter().getView(1, null, list), R.id.clinic_bills));
        assertStatistics(book, "330$", "75$", "50$", "205$");

        // The tax row's dialog is prefilled with 50 and has no add-more button; changing the tax
        // to 70 gives a net of 330 - 75 - 70 = 185.
        View tax = openStatisticsRow(book, 12);
        EditText taxAmount = (EditText) ((LinearLayout) tax.findViewById(R.id.expenses_add_layout_amount)).getChildAt(0);
        assertEquals("50", taxAmount.getText().toString());
        assertEquals(View.GONE, tax.findViewById(R.id.btn_expenses_add_more).getVisibility());
        taxAmount.setText("70");
        tax.findViewById(R.id.dialog_expenses_button_ok).performClick();
        TestSupport.idle();
        assertStatistics(book, "330$", "75$", "70$", "185$");
        List<String> stored = new ArrayList<>();
        for (Expense e : expenses()) stored.add(e.month + ":" + e.amount + ":" + e.details);
        // Stored expenses as month:amount:details; the tax is month 12 with empty details, and
        // exactly three exist for 2024.
        assertTrue(stored.toString(), stored.containsAll(List.of("0:40:phone", "1:15:rent", "12:70:")) && stored.size() == 3);

        february = openStatisticsRow(book, 1);
        ((EditText) ((LinearLayout) february.findViewById(R.id.expenses_add_layout_amount)).getChildAt(0)).setText("");
        ((EditText) ((LinearLayout) february.findViewById(R.id.expenses_add_layout_details)).getChildAt(0)).setText("");
        february.findViewById(R.id.dialog_expenses_button_ok).performClick();
        TestSupport.idle();
        assertEquals(2, expenses().size());
        assertStatistics(book, "330$", "60$", "70$", "200$");
    }

    /** A month's dialog closed with OK before its stored rows arrive closes cleanly and leaves the figures. */
    @Test
    public void monthDialogClosedBeforeItsRowsArriveLeavesTheFigures() {
        seedYear();
        PracticeBookActivity book = openBook();
        shadowOf(book).clickMenuItem(R.id.action_show_report);
        TestSupport.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items(ShadowAlertDialog.getLatestAlertDialog()).indexOf("2024"));
        TestSupport.idle();
        later();
        ListView list = book.findViewById(R.id.statistics_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        book.getSupportFragmentManager().executePendingTransactions(); // on screen, January's rows not yet arrived
        ((MonthExpensesDialog) book.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog()
                .findViewById(R.id.dialog_expenses_button_ok).performClick();
        book.getSupportFragmentManager().executePendingTransactions(); // closed before they arrive
        TestSupport.idle();
        // The dialog fragment is gone, and both the totals and the stored expenses are unchanged.
        assertEquals(null, book.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertStatistics(book, "330$", "60$", "50$", "220$");
        assertEquals(2, expenses().size());
    }

    /** The year's report as CSV (with the WPS offer) and as print with that year's expenses. */
    @Test
    public void yearReportIsExportedAsCsvAndPrinted() throws Exception {
        seedYear();
        PracticeBookActivity book = openBook();
        chooseReport(book, R.id.action_accounting_book_csv);
        // The dialog's negative button starts a VIEW intent for the app whose id ends the data;
        // the positive button, used next, writes the CSV.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        Intent wps = shadowOf(book).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wps.getAction());
        assertTrue(wps.getDataString().endsWith("id=cn.wps.moffice_eng"));
        chooseReport(book, R.id.action_accounting_book_csv);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        List<String> csv = Files.readAllLines(new File(book.getExternalFilesDir("Pictures"), "ClinicBook_report_2024.csv").toPath());
        // 14 lines: the header, twelve months, then a last line holding only the tax.
        assertEquals(14, csv.size());
        assertEquals("\"2024\",\"Total income\",\"Other expenses\",\"Clinic bills\",\"Tax\"", csv.get(0));
        // Month rows have four fields (month number, income, other expenses, clinic bills); only
        // the last line fills the fifth, tax, column.
        assertEquals("\"1\",\"130.0\",\"20.0\",\"40.0\"", csv.get(1));
        assertEquals("\"3\",\"200.0\",\"0.0\",\"0.0\"", csv.get(3));
        assertEquals("\"\",\"\",\"\",\"\",\"50.0\"", csv.get(13));
        assertCsvOffered(book);

        chooseReport(book, R.id.action_accounting_book_print);
        try (PDDocument pdf = Loader.loadPDF(ShadowPrintManager.jobFile("ClinicBook_report_2024"))) {
            String text = new PDFTextStripper().getText(pdf);
            // The printed report must hold the year's totals, January's bill with its details, and
            // January's line of figures.
            assertTrue(text, text.contains("Total income: 330$") && text.contains("Net profit after tax: 220$")
                    && text.contains("Tax: 50$") && text.contains("Clinic bills JANUARY \n40.00$ phone\n")
                    && text.contains("JANUARY 2024\nNet profit: 70$\n1: 130$    2: 20$    3: 40$"));
        }
    }

    /** A payment at midnight opening a month counts in that month, not in the one before, and 1 January's in the year. */
    @Test
    public void aPaymentAtMidnightOnTheFirstCountsInItsMonthAndYear() {
        // Each date is 12 hours (12 * 3,600,000 ms) before at(...) of 1 January and of 1 March.
        // The rows expected are January 100, February 0, March 100, so neither payment slips into
        // the month or year before.
        store(uid, "j", new Progress("p1", "Crown", "100", "", "", at(2024, 0, 1) - 12 * 3_600_000L, "100", "", "0", "0", 1, false, ""));
        store(uid, "m", new Progress("p1", "Crown", "100", "", "", at(2024, 2, 1) - 12 * 3_600_000L, "100", "", "0", "0", 1, false, ""));
        PracticeBookActivity book = openBook();
        shadowOf(book).clickMenuItem(R.id.action_show_report);
        TestSupport.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items(ShadowAlertDialog.getLatestAlertDialog()).indexOf("2024"));
        TestSupport.idle();
        ListView list = book.findViewById(R.id.statistics_list);
        assertEquals(List.of(" 100$", " 0$", " 100$"), List.of(text(list.getAdapter().getView(0, null, list), R.id.income),
                text(list.getAdapter().getView(1, null, list), R.id.income), text(list.getAdapter().getView(2, null, list), R.id.income)));
    }

    /** A logo file that is no picture leaves the bundled logo on the printed year report. */
    @Test
    public void yearReportPrintsWithAnUnreadableLogo() throws Exception {
        seedYear();
        PracticeBookActivity book = openBook();
        // A three-byte file at the logo path that no image decoder reads; the old job file is
        // deleted first, so the PDF read back is the new print.
        File logo = new File(new StoragePrefs(book).getStorageLocation() + "/photos/logo/logo.png");
        logo.getParentFile().mkdirs();
        Files.write(logo.toPath(), new byte[]{1, 2, 3});
        ShadowPrintManager.jobFile("ClinicBook_report_2024").delete();
        chooseReport(book, R.id.action_accounting_book_print);
        try (PDDocument pdf = Loader.loadPDF(ShadowPrintManager.jobFile("ClinicBook_report_2024"))) {
            assertTrue(new PDFTextStripper().getText(pdf).contains("Total income: 330$"));
        }
    }

    /** The year as a pie chart, in its income, outcome, net profit and tax modes. */
    @Test
    public void pieChartShowsTheYearInItsFourModes() {
        seedYear();
        PracticeBookActivity book = openBook();
        shadowOf(book).clickMenuItem(R.id.action_show_piechart);
        TestSupport.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items(ShadowAlertDialog.getLatestAlertDialog()).indexOf("2024"));
        TestSupport.idle();
        // Robolectric does not launch the started activity, so the chart screen is built from the
        // intent the year pick started.
        PieChartActivity pie = Robolectric.buildActivity(PieChartActivity.class, shadowOf(book).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        PieChartView chart = pie.findViewById(R.id.chart);
        // Net profit mode comes first: 330 - 60 = 270 before tax, 220 after; only months with a
        // value get slices, here January (70) and March (200).
        assertEquals(List.of("270$", "220$  after tax", "Net profit 2024"), List.of(new String(chart.getPieChartData().getCenterText1()),
                new String(chart.getPieChartData().getCenterText2()), "" + pie.getSupportActionBar().getSubtitle()));
        assertEquals(List.of("JANUARY: 70$", "MARCH: 200$"), labels(chart.getPieChartData()));
        shadowOf(pie).clickMenuItem(R.id.action_income);
        assertEquals("330$", new String(chart.getPieChartData().getCenterText1()));
        assertEquals(List.of("JANUARY: 130$", "MARCH: 200$"), labels(chart.getPieChartData()));
        // Outcome has only January's 20 + 40 = 60; tax mode shows 50.0$ and the subtitle "Tax
        // 2024".
        shadowOf(pie).clickMenuItem(R.id.action_outcome);
        assertEquals("60$", new String(chart.getPieChartData().getCenterText1()));
        assertEquals(List.of("JANUARY: 60$"), labels(chart.getPieChartData()));
        shadowOf(pie).clickMenuItem(R.id.action_tax);
        assertEquals(List.of("Tax 2024", "50.0$"), List.of("" + pie.getSupportActionBar().getSubtitle(),
                new String(chart.getPieChartData().getCenterText1())));
    }

    /** Help explains the screen. */
    @Test
    public void helpExplainsTheScreen() {
        PracticeBookActivity book = openBook();
        shadowOf(book).clickMenuItem(R.id.practice_book_action_help);
        assertEquals(book.getString(R.string.help_practice_book), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Every year picker starts at the first payment's year, and at this year when there is none. */
    @Test
    public void yearPickersRunFromTheFirstPaymentsYearToNow() {
        PracticeBookActivity book = openBook();
        // With no payments, both year pickers list only the current year.
        int now = Calendar.getInstance().get(Calendar.YEAR);
        for (int item : new int[] {R.id.action_show_report, R.id.action_show_piechart}) {
            shadowOf(book).clickMenuItem(item);
            TestSupport.idle();
            assertEquals(years(now), items(ShadowAlertDialog.getLatestAlertDialog()));
        }
        // A payment on 1 June of last year adds that year to the CSV and print lists after
        // "Selected period" and this year's report.
        store(uid, "a", new Progress("p1", "Crown", "500", "0", "", at(now - 1, 5, 1), "0", "", "0", "0", 0, false, ""));
        for (int item : new int[] {R.id.action_accounting_book_csv, R.id.action_accounting_book_print}) {
            shadowOf(book).clickMenuItem(item);
            TestSupport.idle();
            assertEquals(List.of("Selected period", "Report " + now, "Report " + (now - 1)), items(ShadowAlertDialog.getLatestAlertDialog()));
        }
    }

    /** A payment whose patient was deleted leaves the recent list and stays, nameless, in a period and its totals. */
    @Test
    public void paymentsOfADeletedPatientDoNotBreakTheLists() {
        // No patient document exists for "gone": the recent list shows only b, while the March
        // period lists both, a with an empty name, and totals 100 + 80 = 180.
        store(uid, "a", new Progress("gone", "Crown", "500", "0", "", at(2024, 2, 5), "100", "", "0", "0", 1, false, ""));
        store(uid, "b", new Progress("p1", "Filling", "80", "0", "", at(2024, 2, 6), "80", "", "0", "0", 1, false, ""));
        PracticeBookActivity book = openBook();
        ListView list = book.findViewById(R.id.practice_book_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Anna Pappa", text(list.getAdapter().getView(0, null, list), R.id.practice_book_txt_patient_name));
        book.loadPayments(at(2024, 2, 1), at(2024, 2, 30));
        TestSupport.idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("", text(list.getAdapter().getView(1, null, list), R.id.practice_book_txt_patient_name));
        assertEquals("Crown", text(list.getAdapter().getView(1, null, list), R.id.practice_book_txt_procedure));
        assertEquals("Total payments: 180$\nTotal insurance payments: 0$", ShadowToast.getTextOfLatestToast());
    }

    /** A completed copay that is no plain number ("12,5") is left out of the totals; the recent list, a period and the year still load. */
    @Test
    public void aCopayThatIsNoPlainNumberIsLeftOutOfTheTotals() {
        // The copay "12,5" is skipped: insurance totals only 20, and March income is 100 + 80 + 20
        // = 200.
        store(uid, "a", new Progress("p1", "Crown", "500", "0", "", at(2024, 2, 5), "100", "Union", "12,5", "1", 1, false, ""));
        store(uid, "b", new Progress("p2", "Filling", "80", "0", "", at(2024, 2, 6), "80", "Union", "20", "1", 1, false, ""));
        PracticeBookActivity book = openBook();
        ListView list = book.findViewById(R.id.practice_book_list);
        assertEquals(2, list.getAdapter().getCount());
        book.loadPayments(at(2024, 2, 1), at(2024, 2, 30));
        TestSupport.idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Total payments: 180$\nTotal insurance payments: 20$", ShadowToast.getTextOfLatestToast());
        shadowOf(book).clickMenuItem(R.id.action_show_report);
        TestSupport.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items(ShadowAlertDialog.getLatestAlertDialog()).indexOf("2024"));
        TestSupport.idle();
        ListView stats = book.findViewById(R.id.statistics_list);
        assertEquals(" 200$", text(stats.getAdapter().getView(2, null, stats), R.id.income));
    }

    /** A row of the period shown is tapped while another period loads; the list then shows the new period. */
    @Test
    public void aRowTappedWhileAnotherPeriodLoadsDoesNotBreakTheList() {
        // March holds a and b; April holds only c, so the last load must leave one row, Bridge.
        store(uid, "a", new Progress("p1", "Crown", "500", "0", "", at(2024, 2, 5), "100", "", "0", "0", 1, false, ""));
        store(uid, "b", new Progress("p2", "Filling", "80", "0", "", at(2024, 2, 6), "80", "", "0", "0", 1, false, ""));
        store(uid, "c", new Progress("p1", "Bridge", "300", "0", "", at(2024, 3, 7), "300", "", "0", "0", 1, false, ""));
        PracticeBookActivity book = openBook();
        ListView list = book.findViewById(R.id.practice_book_list);
        book.loadPayments(at(2024, 2, 1), at(2024, 2, 30));
        later(); // the rows are laid out
        book.loadPayments(at(2024, 3, 1), at(2024, 3, 30));
        // A down and an up at (10,10) with the same time form a tap on the first row, sent while
        // the April load is pending.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        TestSupport.idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bridge", text(list.getAdapter().getView(0, null, list), R.id.practice_book_txt_procedure));
    }

    // --- helpers ---

    /** MainActivity's practice-book item, and the screen it starts. */
    private PracticeBookActivity openBook() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        shadowOf(main).clearNextStartedActivities(); // its permission requests
        // The practice-book item starts PracticeBookActivity, which is then built from that
        // intent, since Robolectric does not launch it.
        shadowOf(main).clickMenuItem(R.id.main_action_practice_book);
        PracticeBookActivity book = Robolectric.buildActivity(PracticeBookActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        return book;
    }

    /** 2022: one payment; 2024: January paid 100 + completed insurance 30, expenses 20, a 40 bill; March paid 200; tax 50. */
    private void seedYear() {
        // "old" makes 2022 the first payment year, and e2 belongs to 2023, so neither counts in
        // 2024's figures.
        store(uid, "old", new Progress("p2", "Check", "10", "0", "", at(2022, 5, 1), "10", "", "0", "0", 1, false, ""));
        store(uid, "jan", new Progress("p1", "Crown", "500", "20", "", at(2024, 0, 10), "100", "Union", "30", "1", 1, false, ""));
        store(uid, "mar", new Progress("p2", "Bridge", "300", "", "", at(2024, 2, 10), "200", "", "0", "0", 1, false, ""));
        expense("e1", new Expense(0, 2024, "40", "phone", "e1"));
        expense("t", new Expense(12, 2024, "50", "", "t"));
        expense("e2", new Expense(0, 2023, "99", "other year", "e2"));
    }

    /** Picks the year 2024 in the CSV or print menu's list ("Selected period", then "Report <year>"...). */
    private void chooseReport(PracticeBookActivity book, int menuItem) {
        shadowOf(book).clickMenuItem(menuItem);
        TestSupport.idle();
        // The item is found by its label, so the pick does not depend on how many years the list
        // holds.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items(ShadowAlertDialog.getLatestAlertDialog()).indexOf("Report 2024"));
        TestSupport.idle();
    }

    /**
     * Taps a row of the recent or period list and returns the root view of the EditProgressDialog
     * that opens under the "dialog" tag.
     */
    private View openRow(PracticeBookActivity book, int row) {
        later();
        ListView list = book.findViewById(R.id.practice_book_list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        TestSupport.idle();
        return ((EditProgressDialog) book.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().getWindow().getDecorView();
    }

    /**
     * Same for the statistics list, returning the MonthExpensesDialog of the tapped month or of
     * the tax row (12).
     */
    private View openStatisticsRow(PracticeBookActivity book, int row) {
        later();
        ListView list = book.findViewById(R.id.statistics_list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        TestSupport.idle();
        return ((MonthExpensesDialog) book.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().getWindow().getDecorView();
    }

    /**
     * The field's click opens a DatePickerDialog, taken as the latest dialog; month is zero-based,
     * as in at(...).
     */
    private static void pickDate(View field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private static void assertCsvOffered(PracticeBookActivity book) {
        // The CSV is offered through a chooser wrapping an ACTION_EDIT of "text/csv" on a content
        // uri of the app's provider.
        Intent chooser = shadowOf(book).getNextStartedActivity();
        Intent edit = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(List.of(Intent.ACTION_CHOOSER, Intent.ACTION_EDIT, "text/csv", "com.solreren.medical.provider"),
                List.of(chooser.getAction(), edit.getAction(), edit.getType(), edit.getData().getAuthority()));
    }

    private static void assertStatistics(PracticeBookActivity book, String income, String expenses, String tax, String netProfit) {
        View root = book.getWindow().getDecorView();
        // Net profit is checked twice: in its text view and as the action bar subtitle.
        assertEquals(List.of(income, expenses, tax, netProfit, netProfit), List.of(text(root, R.id.statistics_total_income_textview),
                text(root, R.id.statistics_total_expenses_textview), text(root, R.id.statistics_taxes_textview),
                text(root, R.id.statistics_net_profit_textview), "" + book.getSupportActionBar().getSubtitle()));
    }

    private static List<String> years(int first) {
        List<String> years = new ArrayList<>();
        // Counts down from the current year to first, inclusive, matching the pickers' order; a
        // first year after the current one gives an empty list.
        for (int y = Calendar.getInstance().get(Calendar.YEAR); y >= first; y--) years.add("" + y);
        return years;
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) items.add(item.toString());
        return items;
    }

    private static List<String> labels(PieChartData data) {
        List<String> labels = new ArrayList<>();
        for (SliceValue value : data.getValues()) labels.add(new String(value.getLabelAsChars()));
        return labels;
    }


    private void expense(String id, Expense expense) {
        // userId is set before the write, next to the document stored at
        // users/<uid>/expenses/<id>.
        expense.userId = uid;
        db.collection("users/" + uid + "/expenses").document(id).set(expense);
    }

    private List<Expense> expenses() {
        // Only expenses with year 2024 are read, so seedYear's 2023 entry never counts.
        return PaymentsFixture.read(db.collection("users/" + uid + "/expenses").whereEqualTo("year", 2024), Expense.class);
    }

    private Progress payment(String id) {
        // Read from the local cache; idling before getResult lets the task finish first.
        Task<DocumentSnapshot> task = db.collection("users/" + uid + "/progresspayments").document(id).get(Source.CACHE);
        TestSupport.idle();
        return task.getResult().toObject(Progress.class);
    }

}
