/*
 * Robolectric tests for the patients list screen, reached the way a user reaches it: each test
 * seeds patient documents into the signed-in user's Firestore collection, opens the main screen,
 * presses its patients button and builds the activity from the intent that press started. Static
 * helpers then drive the screen through menu items, buttons, row taps, the search box and dialogs.
 * They read back what it shows from its list adapter, toasts, started intents, written files and
 * shared preferences. The uid and storage fields, set before each test, tie the seeded documents
 * and photo files to the paths the screen reads, and TestSupport.idle runs after each action so
 * queued work settles before asserting.
 */
package com.solreren.medical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.printspooler.ShadowPrintManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import model.Patient;
import model.Progress;

/** The patients list, opened from MainActivity's patients button. */
@RunWith(RobolectricTestRunner.class)
public class PatientsActivityTest {
    /**
     * User id returned by the sign-in helper; seeded documents go under users/<uid>/..., and the
     * guest part of the delete test replaces it.
     */
    String uid;
    /**
     * Storage root from StoragePrefs; thumbnails and the logo are written under its photos folder,
     * where the screen looks for them.
     */
    String storage;

    @Before
    public void signIn() {
        // Runs before every test, so each one starts signed in with a fresh uid and storage path.
        uid = TestSupport.signIn("doc@example.org");
        storage = new StoragePrefs(org.robolectric.RuntimeEnvironment.getApplication()).getStorageLocation();
    }

    /** Registration order Gamma, Alpha, Beta: each sort gives its own order. Beta has no phone 2. */
    void seed() {
        // Registration times 1e9 < 2e9 < 3e9 ms give the id-ascending order Gamma, Alpha, Beta,
        // the reverse for descending, and Alpha, Beta, Gamma by name.
        addPatient("p1", "Gamma Delta", "2101111", "6971111", 1_000_000_000L);
        addPatient("p2", "Alpha Ray", "2102222", "6972222", 2_000_000_000L);
        // A null second phone exercises the blank Phone 2 cells in the list, CSV and PDF.
        addPatient("p3", "Beta Stone", "2103333", null, 3_000_000_000L);
    }

    void addPatient(String id, String name, String phone1, String phone2, long registered) {
        Patient p = new Patient();
        p.id = id;
        p.name = name;
        p.phone1 = phone1;
        p.phone2 = phone2;
        // The email is derived from the id, which lets the PDF and CSV checks rebuild each
        // expected row from the id alone.
        p.email = id + "@example.org";
        p.registrationDate = registered;
        // Stored under the given id, so tests can later expect that id back as the pid extra or
        // the folder's patientId.
        FirebaseFirestore.getInstance().collection("users/" + uid + "/patients").document(id).set(p);
    }

    /** MainActivity's patients button, then the screen it starts. */
    PatientsActivity openFromMain() {
        // A fresh main screen on each call makes every call a new visit, which the sort-memory
        // checks rely on.
        MainActivity main = mainScreen();
        click(main, R.string.main_label_patients);
        // Fails at once if the button started anything other than the patients screen.
        return open(PatientsActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** The main screen, with what it started on creation (its permission request) taken. */
    static MainActivity mainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles, then the loop below pulls every started intent off the queue, so the next
        // getNextStartedActivity sees only what the button press starts.
        TestSupport.idle();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return main;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Stops a test from silently opening the wrong screen from an intent.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the screen has begun loading its list before
        // idling.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestSupport.idle();
        return activity;
    }

    /**
     * Depth-first, parent before children, returning the first view that passes the test or null
     * when none does.
     */
    static View find(View root, Predicate<View> test) {
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Activity activity, int text) {
        // Matches the button by its visible label rather than an id; the first button found with
        // that exact text is the one clicked.
        String label = activity.getString(text);
        find(activity.getWindow().getDecorView(),
                v -> v instanceof Button && label.contentEquals(((Button) v).getText())).performClick();
        TestSupport.idle();
    }

    static void menu(Activity activity, int item) {
        // Dispatches the options menu item as if chosen, then idles so its work and any dialog it
        // opens are ready.
        shadowOf(activity).clickMenuItem(item);
        TestSupport.idle();
    }

    static List<String> rows(PatientsActivity activity) {
        // The adapter's items are the patient names as Strings, in the order the screen shows
        // them.
        ListView list = activity.findViewById(R.id.patients_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    static View row(PatientsActivity activity, int position) {
        ListView list = activity.findViewById(R.id.patients_list);
        // A null convertView makes the adapter build a fresh row, so the row reflects the current
        // settings and thumbnails.
        return list.getAdapter().getView(position, null, list);
    }

    static void tapRow(PatientsActivity activity, int position) {
        ListView list = activity.findViewById(R.id.patients_list);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2)); // the screen ignores taps within 2 s of the last
        // The position is passed as both position and id, which is what the screen's click
        // listener receives.
        list.performItemClick(row(activity, position), position, position);
        TestSupport.idle();
    }

    static boolean placeholder(View row) {
        ImageView photo = row.findViewById(R.id.patient_icon);
        // A row shows the placeholder when its icon was created from profile_pic2; a loaded
        // thumbnail makes this false.
        return shadowOf(photo.getDrawable()).getCreatedFromResId() == R.drawable.profile_pic2;
    }

    void writeThumb(String pid) throws Exception {
        // The path storage/photos/<pid>/profile.thumb is the thumbnail the list shows for that
        // patient.
        File folder = new File(storage + "/photos/" + pid);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "profile.thumb"))) {
            // An 8 by 8 JPEG is enough to replace the placeholder in that patient's row.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    @Test
    public void listsPatientsInEachSortAndKeepsTheChosenOne() throws Exception {
        seed();
        writeThumb("p2");
        PatientsActivity activity = openFromMain();
        // The default order is by name: Alpha, Beta, Gamma.
        assertEquals(List.of("Alpha Ray", "Beta Stone", "Gamma Delta"), rows(activity));
        // The count line is the number of rows followed by the records string, here 3.
        assertEquals("3 " + activity.getString(R.string.records),
                ((TextView) activity.findViewById(R.id.search_patients_description)).getText().toString());
        View alpha = row(activity, 0);
        assertEquals("Alpha Ray", ((TextView) alpha.findViewById(R.id.custom_array_txt_patient_name)).getText().toString());
        // Under the name sort the date line is the registration date, 2e9 ms for Alpha, formatted
        // by DateFormatter.
        assertEquals(activity.getString(R.string.registration_date) + " " + new DateFormatter().formatDayMonthYear(2_000_000_000L, true),
                ((TextView) alpha.findViewById(R.id.custom_array_date)).getText().toString());
        // Alpha (p2) has a thumbnail; Beta, in row 1, has none.
        assertFalse(placeholder(alpha));
        assertTrue(placeholder(row(activity, 1)));

        menu(activity, R.id.action_sort_by_id_asc);
        // Ascending by id follows registration order 1e9, 2e9, 3e9.
        assertEquals(List.of("Gamma Delta", "Alpha Ray", "Beta Stone"), rows(activity));
        menu(activity, R.id.action_sort_by_id_desc);
        assertEquals(List.of("Beta Stone", "Alpha Ray", "Gamma Delta"), rows(activity));
        // the next visit opens in the sort chosen last
        assertEquals(List.of("Beta Stone", "Alpha Ray", "Gamma Delta"), rows(openFromMain()));
        // Each openFromMain builds a new screen, so these checks show that the chosen sort is
        // stored and read back on the next visit.
        menu(activity, R.id.action_sort_by_id_asc);
        assertEquals(List.of("Gamma Delta", "Alpha Ray", "Beta Stone"), rows(openFromMain()));
        menu(activity, R.id.action_sort_by_name);
        assertEquals(List.of("Alpha Ray", "Beta Stone", "Gamma Delta"), rows(openFromMain()));
    }

    /** Most recent visit first, one row a patient; a visit of a deleted patient is no row. */
    @Test
    public void recentVisitsSortSkipsDeletedPatientsAndKeepsRowsMatched() {
        // Visits in days: p1 at 1 and 3, p3 at 5 and 2, and one at day 4 for an id with no
        // patient. The latest visit per patient is p3 on day 5, then p1 on day 3, so the rows are
        // Beta then Gamma; Alpha, with no visit, has no row.
        seed();
        long day = 86_400_000L;
        String[][] visits = {{"p1", "1"}, {"p3", "5"}, {"gone", "4"}, {"p1", "3"}, {"p3", "2"}};
        for (String[] visit : visits) {
            Progress progress = new Progress();
            progress.patientid = visit[0];
            // Day numbers are multiplied by 86,400,000 ms, so each visit falls on a different day.
            progress.date = Long.parseLong(visit[1]) * day;
            // document() with no argument lets Firestore pick the id, so several visits can share
            // a patient id.
            FirebaseFirestore.getInstance().collection("users/" + uid + "/progresspayments").document().set(progress);
        }
        PatientsActivity activity = openFromMain();
        click(activity, R.string.patients_recent_visits);

        assertEquals(List.of("Beta Stone", "Gamma Delta"), rows(activity));
        // Gamma's row shows its latest visit, day 3, not day 1 or its registration date.
        assertEquals(activity.getString(R.string.last_visit) + " " + new DateFormatter().formatDayMonthYear(3 * day, true),
                ((TextView) row(activity, 1).findViewById(R.id.custom_array_date)).getText().toString());
        // The count follows the rows shown, 2 here, not the 3 stored patients.
        assertEquals("2 " + activity.getString(R.string.records),
                ((TextView) activity.findViewById(R.id.search_patients_description)).getText().toString());
        tapRow(activity, 1);
        // Row 1 is Gamma, so a pid extra of p1 shows that the tapped row and the opened patient
        // stay matched after re-sorting.
        assertEquals("p1", shadowOf(activity).getNextStartedActivity().getStringExtra("pid"));
    }

    /** By a word of the name or by phone, whatever the case and accents; the pick opens that folder. */
    @Test
    public void searchByNameOrPhoneOpensThePatientsFolder() {
        seed();
        // Zoé's phone 2 equals Beta's phone 1, so one phone search yields two equal suggestions
        // from different patients.
        addPatient("p4", "Zoé Ángel", "2104444", "2103333", 4_000_000_000L); // shares Beta's phone
        PatientsActivity activity = openFromMain();
        AutoCompleteTextView search = activity.findViewById(R.id.auto_search);

        // ANG finds Ángel although case and accent differ, while tone finds nothing though it lies
        // inside Stone, so names match from the start of a word.
        assertEquals(List.of("Zoé Ángel"), suggestions(search, "ANG"));
        assertEquals(List.of("Zoé Ángel"), suggestions(search, "zoe"));
        assertEquals(List.of(), suggestions(search, "tone"));
        // Two identical entries: Beta's phone 1 and Zoé's phone 2, in that order.
        assertEquals(List.of("2103333", "2103333"), suggestions(search, "21033"));
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        // Entry 0 is Beta's phone, so the opened folder must be Beta's (p3), not Zoé's.
        popup.getListView().performItemClick(null, 0, 0);
        TestSupport.idle();

        PatientFolderActivity folder = open(PatientFolderActivity.class, shadowOf(activity).getNextStartedActivity());
        // The pick started only one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Beta Stone", folder.patientName);
        assertEquals("p3", folder.patientId);
        // The list screen closes itself after opening the folder.
        assertTrue(activity.isFinishing());
    }

    static List<String> suggestions(AutoCompleteTextView search, String typed) {
        // Setting the text triggers the adapter's filtering; idling lets it finish before the
        // drop-down is shown and read.
        search.setText(typed);
        TestSupport.idle();
        search.showDropDown();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < search.getAdapter().getCount(); i++) shown.add((String) search.getAdapter().getItem(i));
        return shown;
    }

    /** A row opens that patient's folder; add opens an empty one, only with a valid licence. */
    @Test
    public void rowOpensThePatientAndAddNeedsTheLicence() {
        seed();
        PatientsActivity activity = openFromMain();
        // Row 2 under the name sort is Gamma Delta (p1).
        tapRow(activity, 2);
        PatientFolderActivity folder = open(PatientFolderActivity.class, shadowOf(activity).getNextStartedActivity());
        assertEquals("Gamma Delta", folder.getTitle().toString());
        // The folder received Gamma's second phone.
        assertEquals("6971111", folder.phone2);

        activity = openFromMain();
        // Without a stored licence the add button starts nothing and leaves the screen open.
        click(activity, R.string.patients_add);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // Once the licence is stored, the same button starts the folder with no pid extra, and the
        // folder opens as a new patient.
        TestSupport.storeLicence();
        click(activity, R.string.patients_add);
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertFalse(add.hasExtra("pid"));
        folder = open(PatientFolderActivity.class, add);
        assertEquals(activity.getString(R.string.new_patient), folder.getTitle().toString());
    }

    /** A blank or wrong password is refused; the account's password removes every patient and photo folder but the logo. */
    @Test
    public void deleteAllRemovesPatientsAndPhotosButKeepsTheLogo() throws Exception {
        seed();
        writeThumb("p1");
        // The logo lives in photos/logo beside the patient folders, so the delete has to spare
        // that folder alone.
        File logo = new File(storage + "/photos/logo/logo.png");
        logo.getParentFile().mkdirs();
        Files.write(logo.toPath(), new byte[]{1, 2, 3});
        PatientsActivity activity = openFromMain();

        // A blank and a wrong password both get the wrong-password toast, and a fresh visit still
        // lists all 3 patients with p1's photo folder intact.
        for (String wrong : new String[]{"", "secret2"}) {
            deleteAll(activity, wrong);
            assertEquals(activity.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
            assertEquals(3, rows(openFromMain()).size());
            assertTrue(new File(storage + "/photos/p1").exists());
        }

        // The account's password deletes: the toast shows, the screen closes, p1's photos are
        // gone, the logo stays and the next visit lists nothing.
        deleteAll(activity, "secret1");
        assertEquals(activity.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertFalse(new File(storage + "/photos/p1").exists());
        assertTrue(logo.exists());
        PatientsActivity again = openFromMain();
        assertEquals(List.of(), rows(again));
        menu(again, R.id.action_delete_all);
        // On an empty list the delete menu item reports not found instead of asking for a
        // password.
        assertEquals(activity.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());

        // A guest has no account and so no password: the field is left blank.
        FirebaseAuth.getInstance().signOut();
        // After sign-out, a guest user id is written to the default preferences with guest mode
        // on, and patients are seeded again under it.
        uid = "0000000000000000000000000000";
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("userid", uid).putBoolean("guest_mode", true).commit();
        seed();
        // With no account, a blank password is accepted and the guest's patients are deleted.
        deleteAll(openFromMain(), "");
        assertEquals(activity.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), rows(openFromMain()));
    }

    static void deleteAll(PatientsActivity activity, String password) {
        // The menu item opens a dialog; its first EditText takes the password before the positive
        // button confirms.
        menu(activity, R.id.action_delete_all);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** The PDF from the menu lists each patient once (name and phones) over numbered pages. */
    @Test
    public void printsThePatientListFromTheMenu() throws Exception {
        // 150 patients, enough to need more than one page. Phone 1 is 210 followed by 5550000 + i;
        // odd indexes add phone 2 as 69 followed by 12340000 + i, so Name007 gets 2105550007 and
        // 6912340007, while even ones have none.
        int count = 150;
        for (int i = 0; i < count; i++) {
            addPatient("id" + i, String.format("Name%03d", i), "210" + (5550000 + i), i % 2 == 0 ? null : "69" + (12340000 + i), i);
        }
        PatientsActivity activity = openFromMain();
        // Deletes any earlier print output, so the file read below is the one this menu action
        // writes.
        ShadowPrintManager.jobFile("Folda _patients_list").delete();
        menu(activity, R.id.action_patients_export_pdf);

        try (PDDocument pdf = Loader.loadPDF(ShadowPrintManager.jobFile("Folda _patients_list"))) {
            int pages = pdf.getNumberOfPages();
            assertTrue(pages > 1);
            PDFTextStripper stripper = new PDFTextStripper();
            StringBuilder all = new StringBuilder();
            for (int p = 1; p <= pages; p++) {
                stripper.setStartPage(p);
                stripper.setEndPage(p);
                String text = stripper.getText(pdf);
                // Each page carries its own number over the total, such as 1/3 on page 1 of 3.
                assertTrue(text, text.contains(p + "/" + pages));
                all.append(text);
            }
            assertTrue(all.toString().contains(count + " " + activity.getString(R.string.records)));
            // A patient without phone 2 must print blank, never the text null.
            assertFalse(all.toString().contains("null"));
            for (int i = 0; i < count; i++) {
                // The expected line is name, phone 1, phone 2 or nothing, then email, separated by
                // single spaces; for even i the empty phone leaves two spaces in a row.
                String row = String.format("Name%03d", i) + " 210" + (5550000 + i) + " " + (i % 2 == 0 ? "" : "69" + (12340000 + i))
                        + " id" + i + "@example.org";
                // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus
                // one is how often the row occurs, which must be exactly once.
                assertEquals(row, 1, all.toString().split(row, -1).length - 1);
            }
        }
    }

    /** The CSV from the menu: the code's ten columns, newest first, then a viewer through the FileProvider. */
    @Test
    public void exportsTheCsvAndOffersAViewer() throws Exception {
        seed();
        PatientsActivity activity = openFromMain();
        menu(activity, R.id.action_export_csv);
        // The export asks for confirmation first; the positive button starts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        File csv = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "patients.csv");
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals("\"ID\",\"Patient name\",\"Phone 1\",\"Phone 2\",\"E-mail address\",\"Address\",\"City\",\"Postcode\",\"Referred by\",\"Registration date\"",
                lines.get(0));
        // The expected registration date uses yyyy-MM-dd HH:mm:ss in the default time zone.
        String registered = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(3_000_000_000L));
        // Beta, registered last at 3e9 ms, comes first; its missing phone 2 and the unset address,
        // city, postcode and referrer are empty quoted cells.
        assertEquals("\"p3\",\"Beta Stone\",\"2103333\",\"\",\"p3@example.org\",\"\",\"\",\"\",\"\",\"" + registered + "\"",
                lines.get(1));
        // Header plus 3 rows; substring(1, 3) takes the two-character id inside the opening quote,
        // giving p2 then p1 in newest-first order.
        assertEquals(List.of(4, "p2", "p1"), List.of(lines.size(), lines.get(2).substring(1, 3), lines.get(3).substring(1, 3)));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a view intent for the CSV's content URI from the app's FileProvider
        // authority, with read permission granted so the chosen viewer can open it.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(FileProvider.getUriForFile(activity, "com.solreren.medical.provider", csv), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Turning profile pictures off is saved and shows the placeholder at once and on the next visit. */
    @Test
    public void listSettingsSwitchOffProfilePictures() throws Exception {
        seed();
        writeThumb("p2");
        PatientsActivity activity = openFromMain();
        // Alpha's row shows its thumbnail before the setting changes.
        assertFalse(placeholder(row(activity, 0)));
        menu(activity, R.id.action_loading_speed);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Switch pictures = dialog.findViewById(R.id.patients_list_settings_switch_profile_pic);
        // The switch starts on while the preference has not been set.
        assertTrue(pictures.isChecked());
        pictures.setChecked(false);
        dialog.findViewById(R.id.btn_patients_list_settings_done).performClick();
        TestSupport.idle();

        // Done stores the switch under patientsShowProfilePicture; since the read defaults to
        // true, false can only come from the saved value.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("patientsShowProfilePicture", true));
        // The open list redraws with the placeholder at once, and a new visit reads the saved
        // setting.
        assertTrue(placeholder(row(activity, 0)));
        assertTrue(placeholder(row(openFromMain(), 0)));
    }
}
