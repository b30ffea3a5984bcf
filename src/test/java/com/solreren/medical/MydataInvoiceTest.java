/*
 * Drives the myDATA invoice screen end to end under Robolectric. Each test stores patient p1 and
 * cash payments in Firestore, opens the screen through the patient folder's payment dialog, types
 * the issuer and document fields and taps the screen's buttons. A MyDataServer receives what the
 * screen sends. Its address reaches the app through the mydata.base system property, and the
 * helpers also call it directly over HTTP to seed earlier documents and read back marks. Server
 * work runs on AsyncTask's pool, so each tap that reaches the server is followed by awaitTasks
 * before the dialogs, the stored payment, the preferences or the printed PDF are checked.
 */
package com.solreren.medical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.PlayStoreAccount;
import com.android.printspooler.ShadowPrintManager;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirebaseFirestore;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.Patient;
import model.Progress;
import mydata.MyDataServer;

/** myDATA invoices from a payment's myDATA button, against the local myDATA server. */
@RunWith(HttpClientTestRunner.class)
@Config(qualifiers = "el") // the payment dialogs show the myDATA button in Greek
public class MydataInvoiceTest {
    /**
     * The server is built with these credentials. The helpers send them as request headers, and
     * fillIssuer types them into the screen; a wrong key is refused with 401, as the refusal test
     * checks.
     */
    private static final String USER = "aadeuser", KEY = "aadekey";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by the sign-in in setUp; it scopes every Firestore path used here under users/<uid>/.
     */
    private String uid;
    /**
     * The address returned by server.start; it prefixes every direct call and is the value handed
     * to the app.
     */
    private String base;
    private MyDataServer server;
    private FirebaseFirestore db;

    @Before
    public void setUp() throws Exception {
        PlayStoreAccount.clear();
        uid = TestSupport.signIn("doc@clinic.example");
        db = FirebaseFirestore.getInstance();
        // A fresh server for each test, so the documents and numbers it holds never carry over
        // from one test to the next.
        server = new MyDataServer(2, USER, KEY);
        base = server.start(0);
        // The screen reads its server address from this property, so it must be set before any
        // screen opens.
        System.setProperty("mydata.base", base);
        // Anna is patient p1, whose folder openFromPayment opens; her name and address are checked
        // on the reprinted receipt.
        Patient anna = new Patient();
        anna.id = "p1";
        anna.name = "Anna Pappa";
        anna.address = "Odos Athinas 1";
        db.collection("users/" + uid + "/patients").document("p1").set(anna);
        // pay1 starts unsent (empty mark) and lists on row 0 of her payments; tests that need it
        // already sent rewrite it under the same id.
        payment("pay1", "p1", "");
    }

    @After
    public void tearDown() {
        server.stop();
        // Points the property away from the stopped server, so a later screen cannot reach this
        // test's address.
        System.setProperty("mydata.base", "http://127.0.0.1:9");
    }

    // ---- jobs ----

    @Test
    public void aReceiptIsSentFromAPaymentLockedAndPrinted() throws Exception {
        // Without the licence the send opens the subscription screen instead, as
        // theSendStaysBehindTheMydataLicence shows.
        ownsMydata();
        MydataInvoiceActivity screen = openFromPayment(0);
        // The amount is copied from the payment's 80. Spinner position 3 is the one the cash
        // payment selects, and it is sent as <type>3</type>.
        assertEquals("80.0", text(screen, R.id.mydata_invoice_amount));
        assertEquals(3, ((Spinner) screen.findViewById(R.id.my_data_invoice_payment_type_spinner)).getSelectedItemPosition());
        fillIssuer(screen);
        type(screen, R.id.mydata_invoice_aa_number, "1");
        send(screen);

        // The server assigns the mark; lastMark reads it back so the later checks can compare
        // against it.
        String mark = lastMark();
        String xml = server.sent(USER).get(0);
        // Without the invoice box ticked, the document goes as type 11.2 with the typed number and
        // no counterpart block.
        assertTrue(xml, xml.contains("<invoiceType>11.2</invoiceType>") && xml.contains("<aa>1</aa>")
                && xml.contains("<amount>80.0</amount>") && xml.contains("<type>3</type>") && !xml.contains("counterpart"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.completed), shadowOf(done).getTitle().toString());
        assertTrue(shadowOf(done).getMessage().toString().endsWith("MAPK: " + mark));
        // The payment keeps the mark plus "_AA_" and the number. This stored value is what later
        // opens the screen as already sent.
        assertEquals(mark + "_AA_1", payment("pay1").mMydataMark);
        assertEquals(app.getString(R.string.mydata_already_sent) + " " + mark, text(screen, R.id.mydata_status));
        // After a successful send the number, amount, date and payment type are locked, so a sent
        // document cannot be edited.
        for (int id : new int[]{R.id.mydata_invoice_amount, R.id.mydata_invoice_aa_number, R.id.mydata_invoice_dat, R.id.my_data_invoice_payment_type_spinner}) {
            assertFalse(screen.findViewById(id).isEnabled());
        }
        // The issuer fields are saved to the default preferences under these keys only after the
        // send, so the next screen starts filled.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(List.of(USER, KEY, "123456789", "Clinic Pappa", "A Athens"), List.of(prefs.getString("mydata_username", ""),
                prefs.getString("mydata_key", ""), prefs.getString("mydata_vatnumber", ""), prefs.getString("mydata_eponymiaEkdoti", ""),
                prefs.getString("mydata_doy", "")));

        // The completion dialog's negative button prints. The print job is named by the document
        // label, the number and the mark, as pdfText expects.
        done.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        String printed = pdfText(app.getString(R.string.mydata_timologio) + "1_" + mark);
        assertTrue(printed, printed.contains(app.getString(R.string.apy)) && printed.contains("MAPK: " + mark)
                && printed.contains("80.0€") && printed.contains("Clinic Pappa"));
    }

    @Test
    public void sentDocumentsAreReprintedFromTheirPayments() throws Exception {
        ownsMydata();
        // Dated one day earlier (86,400,000 ms), so it lists on row 1, below pay1 on row 0.
        payment("pay2", "p1", "", System.currentTimeMillis() - 86400000L);
        String receipt = sendReceipt(0, "1");
        String invoice = sendInvoice(1, "5");

        // Tapping send on a screen opened by mark only prints again; the final count of 2 proves
        // that nothing was transmitted twice.
        reprint(openFromPayment(0));
        String printed = pdfText(app.getString(R.string.apy) + "1_" + receipt);
        assertTrue(printed, printed.contains("MAPK: " + receipt) && printed.contains("Anna Pappa") && printed.contains("Odos Athinas 1")
                && printed.contains("80.0€"));
        reprint(openFromPayment(1));
        printed = pdfText(app.getString(R.string.mydata_timologio) + "5_" + invoice);
        // The reprint takes series, branch and counterpart from the document on the server, not
        // from anything typed on this screen.
        assertTrue(printed, printed.contains("MAPK: " + invoice) && printed.contains("Series: B") && printed.contains("Branch: 2")
                && printed.contains("987654321") && printed.contains("Ermou 12") && printed.contains("10563"));
        assertEquals("nothing is sent again", 2, server.sent(USER).size());
    }

    @Test
    public void aSentInvoiceOpensByItsMarkWithItsFields() throws Exception {
        ownsMydata();
        String mark = sendInvoice(0, "5");

        MydataInvoiceActivity screen = openFromPayment(0);
        // For an invoice the status adds the document kind after the mark.
        assertEquals(app.getString(R.string.mydata_already_sent) + " " + mark + " " + app.getString(R.string.mydata_timologio), text(screen, R.id.mydata_status));
        // Every field is refilled from the sent document, including series, branch and the full
        // counterpart address.
        assertEquals(List.of("B", "5", "80.0", "2", "987654321", "Ermou", "12", "Athens", "10563"), List.of(
                text(screen, R.id.mydata_invoice_serie), text(screen, R.id.mydata_invoice_aa_number), text(screen, R.id.mydata_invoice_amount),
                text(screen, R.id.mydata_branch), text(screen, R.id.mydata_timologio_counterpart_vat_edittext),
                text(screen, R.id.mydata_timologio_counterpart_street_edittext), text(screen, R.id.mydata_timologio_counterpart_street_number_edittext),
                text(screen, R.id.mydata_timologio_counterpart_city_edittext), text(screen, R.id.mydata_timologio_counterpart_postcode_edittext)));
        CheckBox type = screen.findViewById(R.id.mydata_timologio_checkbox);
        // The box is ticked and disabled, so the type of a sent document cannot be switched.
        assertTrue(type.isChecked() && !type.isEnabled());
        assertEquals(3, ((Spinner) screen.findViewById(R.id.my_data_invoice_payment_type_spinner)).getSelectedItemPosition());
    }

    @Test
    public void anInvoiceToAStreetCornerWithAnAmpersandIsSentAndOpensAsTyped() throws Exception {
        ownsMydata();
        MydataInvoiceActivity screen = openFromPayment(0);
        fillIssuer(screen);
        ((CheckBox) screen.findViewById(R.id.mydata_timologio_checkbox)).setChecked(true);
        type(screen, R.id.mydata_invoice_aa_number, "5");
        fillCounterpart(screen);
        // The ampersand has to be escaped in the sent XML. Reading the same text back on reopening
        // shows that both the send and the read-back keep it unchanged.
        type(screen, R.id.mydata_timologio_counterpart_street_edittext, "Ermou & Aiolou");
        send(screen);

        String mark = lastMark();
        assertEquals(mark + "_AA_5", payment("pay1").mMydataMark);
        screen = openFromPayment(0);
        assertEquals("Ermou & Aiolou", text(screen, R.id.mydata_timologio_counterpart_street_edittext));
    }

    @Test
    public void theNextNumberComesFromThePaymentsElseFromTheServerPerType() throws Exception {
        // Two receipts numbered 1 and 2 and one invoice numbered 5 are seeded, so the two types
        // have different last numbers.
        serverHas("11.2", "1");
        serverHas("11.2", "2");
        serverHas("2.1", "5");
        // Only credentials are stored, with no typed issuer; that is enough for the screen to ask
        // the server on opening.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mydata_username", USER).putString("mydata_key", KEY).commit();
        MydataInvoiceActivity screen = openFromPayment(0);
        // The last receipt on the server is 2, so the screen proposes 2 + 1 = 3.
        assertEquals("automatic at start", "3", text(screen, R.id.mydata_invoice_aa_number));

        ((CheckBox) screen.findViewById(R.id.mydata_timologio_checkbox)).setChecked(true);
        // Switching the type clears the number, because the numbering depends on the type.
        assertEquals("", text(screen, R.id.mydata_invoice_aa_number));
        screen.findViewById(R.id.btn_mydata_find_last_aa).performClick();
        awaitTasks();
        // The last invoice is 5, so the proposal is 6.
        assertEquals("6", text(screen, R.id.mydata_invoice_aa_number));

        // A stored payment whose mark ends in _AA_7 (for another patient, p2) outweighs the
        // server's 5, so the next number is 7 + 1 = 8.
        payment("pay0", "p2", "400000000000009_AA_7");
        screen.findViewById(R.id.btn_mydata_find_last_aa).performClick();
        awaitTasks();
        assertEquals("the last sent payment", "8", text(screen, R.id.mydata_invoice_aa_number));
    }

    @Test
    public void transmittedDocumentsAreListedAndCancelledFromALineOrTheButton() throws Exception {
        String first = serverHas("11.2", "1");
        String second = serverHas("11.2", "2");
        serverHas("2.1", "3");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mydata_username", USER).putString("mydata_key", KEY).commit();
        // pay1 holds the second receipt's mark, so the screen opens as that sent receipt numbered
        // 2.
        payment("pay1", "p1", second + "_AA_2");
        MydataInvoiceActivity screen = openFromPayment(0);

        ListView list = listDocuments(screen);
        // The list's dialog reports the count; the lines run newest first, so the invoice numbered
        // 3 is on top and the first receipt is last.
        assertEquals("3 " + app.getString(R.string.mydata_parastatika), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(line(list, 0), line(list, 0).startsWith("Τιμολόγιο Παροχής Υπηρεσιών " + app.getString(R.string.aa) + "3 "));
        assertTrue(line(list, 2), line(list, 2).startsWith("ΑΠΥ " + app.getString(R.string.aa) + "1 ") && line(list, 2).endsWith("MARK:" + first + "/MARK "));

        // Cancelling from a line needs a confirmation and acts only on that line's document, not
        // on the one the screen shows.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        confirm();
        awaitTasks();
        assertEquals(app.getString(R.string.completed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("a line leaves the screen's invoice as it is", app.getString(R.string.mydata_already_sent) + " " + second + " "
                + app.getString(R.string.apy), text(screen, R.id.mydata_status));
        // Listing again shows the cancelled line with the cancellation text at its end.
        assertTrue(line(listDocuments(screen), 2).endsWith(app.getString(R.string.operation_canceled)));

        // The cancel button acts on the screen's own document. A second tap only toasts that it is
        // already cancelled.
        screen.findViewById(R.id.btn_mydata_cancel).performClick();
        confirm();
        awaitTasks();
        assertEquals(app.getString(R.string.mydata_cancelled), text(screen, R.id.mydata_status));
        screen.findViewById(R.id.btn_mydata_cancel).performClick();
        assertEquals(app.getString(R.string.mydata_cancelled), ShadowToast.getTextOfLatestToast());

        screen = openFromPayment(0);
        // The cancellation outlives the screen; reopening shows it together with the mark.
        assertEquals(app.getString(R.string.mydata_cancelled) + " MAPK: " + second, text(screen, R.id.mydata_status));
    }

    @Test
    public void typeBoxDatePickerSubscriptionButtonAndBack() {
        MydataInvoiceActivity screen = openFromPayment(0);
        View counterpart = screen.findViewById(R.id.mydata_timologio_layout);
        // A typed number is cleared on each toggle, and a toast names the new mode.
        type(screen, R.id.mydata_invoice_aa_number, "4");
        ((CheckBox) screen.findViewById(R.id.mydata_timologio_checkbox)).setChecked(true);
        // With the box ticked the counterpart section is drawn at full opacity; unticked it is
        // dimmed to 0.4.
        assertEquals(List.of(1.0f, "", app.getString(R.string.mydata_timologio_mode)), List.of(counterpart.getAlpha(),
                text(screen, R.id.mydata_invoice_aa_number), ShadowToast.getTextOfLatestToast()));
        type(screen, R.id.mydata_invoice_aa_number, "4");
        ((CheckBox) screen.findViewById(R.id.mydata_timologio_checkbox)).setChecked(false);
        assertEquals(List.of(0.4f, "", app.getString(R.string.mydata_apy_mode)), List.of(counterpart.getAlpha(),
                text(screen, R.id.mydata_invoice_aa_number), ShadowToast.getTextOfLatestToast()));

        screen.findViewById(R.id.mydata_invoice_dat).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0, so (2025, 0, 5) is 5 January, shown as 2025-01-05.
        picker.updateDate(2025, 0, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("2025-01-05", text(screen, R.id.mydata_invoice_dat));

        // The purchase must exist before the subscription screen runs, or that screen has no
        // licence to store.
        PlayStoreAccount.addPurchase("mydata_monthly", true);
        screen.findViewById(R.id.mydata_subscription_button).performClick();
        Intent subscription = shadowOf(screen).getNextStartedActivity();
        assertEquals(SubscriptionActivity2.class.getName(), subscription.getComponent().getClassName());
        Robolectric.buildActivity(SubscriptionActivity2.class, subscription).setup();
        TestSupport.idle();
        assertTrue("the paid screen stores the licence", new LicenseChecker(screen, false).isLicensed());

        // Back first asks for a confirmation, so the screen finishes only after the positive
        // button.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        confirm();
        assertTrue(screen.isFinishing());
    }

    // ---- rules ----

    @Test
    public void anEmptyFieldIsNamedAndNothingIsSentOrSaved() throws Exception {
        ownsMydata();
        MydataInvoiceActivity screen = openFromPayment(0);
        // The serie, branch, method and amount are emptied first, so each of them trips its own
        // check in turn.
        Spinner method = screen.findViewById(R.id.my_data_invoice_payment_type_spinner);
        type(screen, R.id.mydata_invoice_serie, "");
        type(screen, R.id.mydata_branch, "");
        method.setSelection(0);
        String amount = text(screen, R.id.mydata_invoice_amount);
        type(screen, R.id.mydata_invoice_amount, "");
        // Each row holds the toast expected on a send, then the field and the value that satisfy
        // that check, in the order the screen checks them; a null value means picking spinner item
        // 1 instead of typing.
        Object[][] steps = {
                {R.string.mydata_input_vatnumber, R.id.mydata_vatnumber, "123456789"},
                {R.string.mydata_input_credentials, R.id.mydata_userid, USER},
                {R.string.mydata_input_credentials, R.id.mydata_key, KEY},
                {R.string.mydata_input_aa, R.id.mydata_invoice_aa_number, "1"},
                {R.string.mydata_input_serie, R.id.mydata_invoice_serie, "0"},
                {R.string.mydata_input_amount, R.id.mydata_invoice_amount, amount},
                {R.string.mydata_input_payment_method, 0, null},
                {R.string.mydata_input_branch, R.id.mydata_branch, "0"},
                {R.string.mydata_eponymia_ekdoth, R.id.mydata_eponymia_ekdoti, "Clinic"},
                {R.string.mydata_doy, R.id.mydata_doy, "A Athens"}};
        for (Object[] step : steps) {
            screen.findViewById(R.id.btn_mydata_send_invoice).performClick();
            assertEquals(app.getString((Integer) step[0]), ShadowToast.getTextOfLatestToast());
            if (step[2] == null) method.setSelection(1);
            else type(screen, (Integer) step[1], (String) step[2]);
        }
        // All ten checks were passed, but no further send was tapped, so nothing has been saved
        // yet.
        assertEquals("saved only once the issuer is complete", "", PreferenceManager.getDefaultSharedPreferences(app).getString("mydata_username", ""));

        ((CheckBox) screen.findViewById(R.id.mydata_timologio_checkbox)).setChecked(true);
        type(screen, R.id.mydata_invoice_aa_number, "1");
        fillCounterpart(screen);
        type(screen, R.id.mydata_timologio_counterpart_postcode_edittext, "");
        // A missing counterpart postcode blocks the send, although by then the complete issuer has
        // already been saved.
        screen.findViewById(R.id.btn_mydata_send_invoice).performClick();
        assertEquals(app.getString(R.string.mydata_timologio_missing_info), ShadowToast.getTextOfLatestToast());
        assertEquals(USER, PreferenceManager.getDefaultSharedPreferences(app).getString("mydata_username", ""));
        // The wait ensures that no stray task reached the server before the empty check.
        awaitTasks();
        assertTrue(server.sent(USER).isEmpty());
    }

    @Test
    public void theSendStaysBehindTheMydataLicence() throws Exception {
        MydataInvoiceActivity screen = openFromPayment(0);
        fillIssuer(screen);
        type(screen, R.id.mydata_invoice_aa_number, "1");
        send(screen);
        // Without the add-on, send opens the subscription screen, and neither the server nor the
        // payment changes.
        assertEquals(SubscriptionActivity2.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.sent(USER).isEmpty());
        assertEquals("", payment("pay1").mMydataMark);
    }

    @Test
    public void refusalsOfTheServerAreShownAndNothingIsStored() throws Exception {
        ownsMydata();
        MydataInvoiceActivity screen = openFromPayment(0);
        fillIssuer(screen);
        screen.findViewById(R.id.btn_mydata_find_last_aa).performClick();
        awaitTasks();
        // The empty server has no earlier receipt, so the number search fails with the not-found
        // message.
        assertFailed(app.getString(R.string.mydata_not_found));

        type(screen, R.id.mydata_key, "wrong");
        type(screen, R.id.mydata_invoice_aa_number, "1");
        send(screen);
        assertFailed("401");
        type(screen, R.id.mydata_key, KEY);
        // A receipt numbered 1 with the screen's own date is placed on the server first, so the
        // next send is refused with error 228.
        serverHas("11.2", "1", text(screen, R.id.mydata_invoice_dat));
        send(screen);
        assertFailed("Error code:228");
        assertEquals("", payment("pay1").mMydataMark);
        // After a refusal nothing is stored and the fields stay editable, so the user can correct
        // them and send again.
        assertTrue(screen.findViewById(R.id.mydata_invoice_aa_number).isEnabled());

        screen.findViewById(R.id.btn_mydata_cancel).performClick();
        // With no stored mark there is nothing to cancel, so only a toast is shown.
        assertEquals(app.getString(R.string.mydata_mark_not_found), ShadowToast.getTextOfLatestToast());
        // A mark the server does not know: opening reports a failure that names it, and the cancel
        // also fails.
        payment("pay1", "p1", "400000000000999_AA_9");
        screen = openFromPayment(0);
        assertFailed("MAPK:400000000000999");
        screen.findViewById(R.id.btn_mydata_cancel).performClick();
        confirm();
        awaitTasks();
        assertFailed("");
        // The status still shows the stored mark as sent after the failed cancel.
        assertEquals(app.getString(R.string.mydata_already_sent) + " 400000000000999", text(screen, R.id.mydata_status));
    }

    // ---- helpers ----

    /** The store owns the myDATA add-on, and the app's SubscriptionManager stores its licence code (as TestSupport.storeLicence). */
    private static void ownsMydata() {
        PlayStoreAccount.addPurchase("mydata_monthly", true);
        // Building the manager on a throwaway activity lets it read the purchase; the idle lets it
        // finish storing the licence before the test continues.
        new SubscriptionManager(Robolectric.buildActivity(Activity.class).setup().get());
        TestSupport.idle();
    }

    /** A payment of 80 in cash, for the patient and with the mark given. */
    private void payment(String id, String pid, String mark) {
        payment(id, pid, mark, System.currentTimeMillis());
    }

    private void payment(String id, String pid, String mark, long date) {
        // The last argument is the payment's stored mark; an empty mark means it has not been
        // sent.
        Progress progress = new Progress(pid, "Crown", "80", "0", "", date, "80", "", "0", "0", 1, true, mark);
        progress.id = id;
        progress.userId = uid;
        db.collection("users/" + uid + "/progresspayments").document(id).set(progress);
        // The write has to land before a folder queries the payments.
        TestSupport.idle();
    }

    private Progress payment(String id) {
        // A one-element array carries the result out of the listener; the value is null if the
        // document is absent.
        Progress[] found = new Progress[1];
        db.collection("users/" + uid + "/progresspayments").document(id).get().addOnSuccessListener(s -> found[0] = s.toObject(Progress.class));
        TestSupport.idle();
        return found[0];
    }

    /** Anna's folder, payments tab, her payment's dialog, its myDATA button: the invoice screen it starts. */
    private static MydataInvoiceActivity openFromPayment(int row) {
        PatientFolderActivity folder = Robolectric.buildActivity(PatientFolderActivity.class, new Intent().putExtra("pid", "p1")).setup().get();
        TestSupport.idle();
        TabLayout tabs = folder.findViewById(R.id.patient_folder_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The payments list lives on the tab titled plan_tab, which is picked by its text
            // rather than by its position.
            if (tabs.getTabAt(i).getText().toString().equals(folder.getString(R.string.plan_tab))) tabs.getTabAt(i).select();
        }
        // Advances the main looper by 3 s so the list's loading and delayed work finish before the
        // row is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ListView list = folder.findViewById(R.id.plan_listview);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        TestSupport.idle();
        ((AddProgressDialog) folder.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.mydata_start_button).performClick();
        TestSupport.idle();
        Intent started;
        // The folder may have started other activities first, so started intents are skipped until
        // the invoice screen's intent appears.
        do {
            started = shadowOf(folder).getNextStartedActivity();
        } while (!MydataInvoiceActivity.class.getName().equals(started.getComponent() == null ? "" : started.getComponent().getClassName()));
        MydataInvoiceActivity screen = Robolectric.buildActivity(MydataInvoiceActivity.class, started).setup().get();
        // The screen starts server tasks as it opens, such as the proposed number or loading by
        // mark, and these must end before checks.
        awaitTasks();
        return screen;
    }

    private static void fillIssuer(Activity screen) {
        type(screen, R.id.mydata_userid, USER);
        type(screen, R.id.mydata_key, KEY);
        type(screen, R.id.mydata_vatnumber, "123456789");
        type(screen, R.id.mydata_eponymia_ekdoti, "Clinic Pappa");
        type(screen, R.id.mydata_doy, "A Athens");
    }

    private static void fillCounterpart(Activity screen) {
        type(screen, R.id.mydata_timologio_counterpart_vat_edittext, "987654321");
        type(screen, R.id.mydata_timologio_counterpart_street_edittext, "Ermou");
        type(screen, R.id.mydata_timologio_counterpart_street_number_edittext, "12");
        type(screen, R.id.mydata_timologio_counterpart_city_edittext, "Athens");
        type(screen, R.id.mydata_timologio_counterpart_postcode_edittext, "10563");
    }

    /** A receipt sent from Anna's payment on that row; its mark. */
    private String sendReceipt(int row, String aa) throws Exception {
        MydataInvoiceActivity screen = openFromPayment(row);
        fillIssuer(screen);
        type(screen, R.id.mydata_invoice_aa_number, aa);
        send(screen);
        return lastMark();
    }

    /** An invoice with counterpart (2.1, series B, branch 2) sent from the payment on that row; its mark. */
    private String sendInvoice(int row, String aa) throws Exception {
        MydataInvoiceActivity screen = openFromPayment(row);
        fillIssuer(screen);
        type(screen, R.id.mydata_branch, "2");
        type(screen, R.id.mydata_invoice_serie, "B");
        ((CheckBox) screen.findViewById(R.id.mydata_timologio_checkbox)).setChecked(true);
        type(screen, R.id.mydata_invoice_aa_number, aa);
        fillCounterpart(screen);
        send(screen);
        return lastMark();
    }

    /** Send on a screen opened by mark prints the document again. */
    private static void reprint(Activity screen) {
        send(screen);
        // Expected toast on a send from a screen opened by mark; it reads like the app's Greek
        // message, since the class runs in the el locale.
        assertEquals("Είναι ήδη απεσταλμένο στο myDATA. Ακολουθεί εκτύπωση.", ShadowToast.getTextOfLatestToast());
    }

    /** Taps send after the screen's 3 s guard and waits for the answer. */
    private static void send(Activity screen) {
        // The shadow clock moves the time the screen's guard reads without really sleeping, so
        // back-to-back sends within one test are accepted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        screen.findViewById(R.id.btn_mydata_send_invoice).performClick();
        awaitTasks();
    }

    private static ListView listDocuments(Activity screen) {
        screen.findViewById(R.id.btn_mydata_get_invoices).performClick();
        awaitTasks();
        // Advancing 3 s clears the list's 2 s guard, so later item taps are not ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the list's 2 s tap guard
        return screen.findViewById(R.id.mydata_docs_listview);
    }

    private static String line(ListView list, int row) {
        // Reads the text a list row would show, built fresh from the adapter.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.simple_array_text)).getText().toString();
    }

    /**
     * The tasks the screen started have finished and their answers have run on the main thread.
     * The pool's counts miss a task that a worker has taken but not yet started, so the pool must
     * stay idle across a short pause before the wait ends.
     */
    private static void awaitTasks() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The wait is capped at 60 s so that a hung task cannot block the test forever.
        long until = System.currentTimeMillis() + 60000;
        int idleChecks = 0;
        while (idleChecks < 2 && System.currentTimeMillis() < until) {
            TestSupport.idle();
            // The pool counts as idle when no worker is active and the completed tasks have caught
            // up with all the tasks submitted.
            boolean idle = pool.getActiveCount() == 0 && pool.getCompletedTaskCount() >= pool.getTaskCount();
            // Two idle checks in a row are needed: a busy check resets the count, so a task picked
            // up between checks restarts the wait.
            idleChecks = idle ? idleChecks + 1 : 0;
            // The pause is 20 ms after an idle check and 1 ms while busy, so a settled pool ends
            // the wait after about 40 ms.
            LockSupport.parkNanos((idle ? 20 : 1) * 1000000L);
        }
        // A last idle runs any answers that the final task posted to the main thread.
        TestSupport.idle();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private void assertFailed(String part) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.mydata_failed), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString(), shadowOf(dialog).getMessage().toString().contains(part));
        // Dismissing the dialog makes sure the next latest dialog is a new one. An empty part
        // matches any message.
        dialog.dismiss();
    }

    /** An invoice the issuer sent to myDATA earlier (from elsewhere); its mark. */
    private String serverHas(String type, String aa) throws Exception {
        return serverHas(type, aa, "2026-01-10");
    }

    private String serverHas(String type, String aa, String date) throws Exception {
        // Built by the app's own XML builder with the issuer VAT that fillIssuer types, so the
        // screen sees these documents as the same issuer's.
        String xml = MydataInvoiceActivity.buildInvoiceXml("123456789", aa, "0", "0", date, "50", "3", type,
                "Ermou", "12", "10563", "Athens", "987654321");
        // Posts to SendInvoices and returns the invoiceMark from the server's answer.
        return find(call("SendInvoices", xml), "invoiceMark");
    }

    /** The mark of the last invoice the server keeps (the last on its first page). */
    private String lastMark() throws Exception {
        // mark=0 asks for documents from the start; the loop keeps the last <mark> on the first
        // page, or null if there is none.
        Matcher m = Pattern.compile("<mark>([^<]*)<").matcher(call("RequestTransmittedDocs?mark=0", null));
        String mark = null;
        while (m.find()) mark = m.group(1);
        return mark;
    }

    private String call(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/myDATA/" + path).openConnection();
        c.setRequestProperty("aade-user-id", USER);
        c.setRequestProperty("Ocp-Apim-Subscription-Key", KEY);
        // Without a body the request stays a GET; with one it is sent as a UTF-8 POST.
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // A failing status makes getInputStream throw, which fails the test.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String find(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">([^<]*)<").matcher(xml);
        // A missing tag fails the assertion, with the whole XML as its message.
        assertTrue(xml, m.find());
        return m.group(1);
    }

    private static String pdfText(String job) throws Exception {
        // The printed job's PDF is looked up by the job's name.
        try (PDDocument pdf = Loader.loadPDF(ShadowPrintManager.jobFile(job))) {
            return new PDFTextStripper().getText(pdf);
        }
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
