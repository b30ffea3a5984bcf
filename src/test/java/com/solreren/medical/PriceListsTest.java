/*
 * Robolectric tests for the four price-list screens that MainActivity's menu opens: procedures,
 * health plans, conditions and drugs. Each test signs in, may seed Firestore under users/<uid>,
 * then opens a screen through the menu. It drives that screen's add or edit dialog, which is found
 * by the fragment tag "dialog", and checks both the on-screen list rows and the stored documents
 * read back in name order. The helpers that touch Firestore need uid, so they only work after
 * signIn has run.
 */
package com.solreren.medical;

import static com.solreren.medical.PatientsActivityTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import model.Drug;
import model.Healthplan;
import model.Procedure;

/** The price lists, each opened from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class PriceListsTest {
    /**
     * Set fresh by signIn before each test; it builds every Firestore path used here as
     * users/<uid>/<collection>.
     */
    String uid;

    /**
     * Runs before every test, so each test starts signed in and with the real spinner behaviour
     * switched on.
     */
    @Before
    public void signIn() {
        uid = TestSupport.signIn("doc@example.org");
        // Robolectric's stand-in spinner calls onItemSelected from setSelection itself, which the
        // health-plan dialog's listener (it calls setSelection) would repeat without end
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * Clears the property so the real spinner behaviour does not carry over to other test classes.
     */
    @After
    public void realSpinnerOff() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    <T extends Activity> T openFromMenu(int item, Class<T> type) {
        // Builds the main screen, taps the menu item and opens the activity that tap started,
        // returning it as the requested type.
        MainActivity main = PatientsActivityTest.mainScreen();
        menu(main, item);
        return PatientsActivityTest.open(type, shadowOf(main).getNextStartedActivity());
    }

    /** The collection's documents, ordered by name, each as the given row. */
    <T> List<String> stored(String collection, Class<T> type, Function<T, String> row) {
        // The success listener fills this list, so it is only complete once the idle call below
        // has let the query finish.
        List<String> rows = new ArrayList<>();
        // Ordering by name makes the expected lists in the assertions alphabetical, whatever order
        // the documents were written in.
        FirebaseFirestore.getInstance().collection("users/" + uid + "/" + collection).orderBy("name").get()
                .addOnSuccessListener(snapshot -> {
                    // Each document is mapped to the given model class and then reduced to one
                    // string by the caller's row function. For example, p -> p.name + "|" +
                    // p.price gives "Filling|50".
                    for (QueryDocumentSnapshot doc : snapshot) rows.add(row.apply(doc.toObject(type)));
                });
        // Without this idle step the method would return before the listener ran, giving an empty
        // list.
        TestSupport.idle();
        return rows;
    }

    /**
     * Serves every collection, including health plans, conditions and procedures, because it keeps
     * only the name field of each document.
     */
    List<String> storedNames(String collection) {
        return stored(collection, Drug.class, drug -> drug.name);
    }

    /**
     * All four screens use the same procedures_list id, so one reader works for each of them. Each
     * row is the adapter item's toString, such as "Union  12.05%" for a health plan.
     */
    static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.procedures_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    static Dialog tapRow(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.procedures_list);
        // The row view is built from the adapter so that the click carries a real view along with
        // its position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shownDialog(activity);
    }

    /**
     * The add button shares the procedures id on every screen, like the list.
     */
    static Dialog add(Activity activity) {
        activity.findViewById(R.id.btn_add_procedure).performClick();
        return shownDialog(activity);
    }

    static Dialog shownDialog(Activity activity) {
        // Idles first so that the fragment transaction started by the tap has been committed
        // before the lookup.
        TestSupport.idle();
        DialogFragment fragment = (DialogFragment) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag("dialog");
        // Returns null when there is no fragment, no dialog, or a dialog that is no longer
        // showing. Tests use null to mean the dialog closed after a save.
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing() ? null : fragment.getDialog();
    }

    static void type(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    /**
     * Idles after the click so that any save, list refresh or dismissal it triggers has finished
     * before the test asserts.
     */
    static void tap(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        TestSupport.idle();
    }

    /** The delete button, then yes in its confirmation. */
    static void delete(Dialog dialog, int button) {
        tap(dialog, button);
        // Confirms through the most recent AlertDialog, which is the confirmation the delete
        // button just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    void addProcedure(String name, String price, String expenses) {
        Procedure procedure = new Procedure(name, price, expenses);
        procedure.id = FirebaseFirestore.getInstance().collection("users/" + uid + "/procedures").document().getId();
        FirebaseFirestore.getInstance().collection("users/" + uid + "/procedures").document(procedure.id).set(procedure);
    }

    /**
     * Seeds two procedures, then covers search, add, edit, delete and the help dialog in sequence,
     * each step building on the previous state.
     */
    @Test
    public void proceduresListSearchAddEditDeleteAndHelp() {
        TestSupport.storeLicence();
        addProcedure("Filling", "50", "10");
        addProcedure("Cleaning", "30", "5");
        ProcedureHostActivity activity = openFromMenu(R.id.main_action_procedures, ProcedureHostActivity.class);
        // Seeded as Filling then Cleaning, but the list shows them sorted by name.
        assertEquals(List.of("Cleaning", "Filling"), rows(activity));
        assertEquals("2 " + activity.getString(R.string.records),
                ((TextView) activity.findViewById(R.id.search_procedures_description)).getText().toString());
        ListView list = activity.findViewById(R.id.procedures_list);
        // Row 0 is Cleaning, whose price 30 is shown after the cost label with a "$" suffix.
        assertEquals(activity.getString(R.string.edit_plan_dialog_cost) + " 30$", ((TextView) list.getAdapter()
                .getView(0, null, list).findViewById(R.id.custom_array_txt_cost)).getText().toString());

        // search: the pick opens that procedure
        AutoCompleteTextView search = activity.findViewById(R.id.auto_search);
        // Typing "fil" should leave only Filling in the dropdown, so the pick at position 0 opens
        // Filling's edit dialog.
        search.setText("fil");
        TestSupport.idle();
        search.showDropDown();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        popup.getListView().performItemClick(null, 0, 0);
        Dialog dialog = shownDialog(activity);
        assertEquals("Filling", ((EditText) dialog.findViewById(R.id.txt_edit_procedure_procedure)).getText().toString());
        assertEquals("50", ((EditText) dialog.findViewById(R.id.txt_edit_procedure_cost)).getText().toString());
        dialog.dismiss();

        dialog = add(activity);
        type(dialog, R.id.txt_edit_procedure_procedure, "Crown");
        type(dialog, R.id.txt_edit_procedure_cost, "1500");
        type(dialog, R.id.txt_edit_procedure_expenses, "200.5");
        tap(dialog, R.id.btn_edit_procedure_done);
        // The price typed as "1500" is stored as "1,500", grouped, while "200.5" is stored as
        // typed.
        assertEquals(List.of("Cleaning|30|5", "Crown|1,500|200.5", "Filling|50|10"), stored("procedures", Procedure.class, p -> p.name + "|" + p.price + "|" + p.expenses));
        assertEquals(List.of("Cleaning", "Crown", "Filling"), rows(activity));

        // Row 1 is Crown. Only its name and cost change, so the stored expenses stay 200.5.
        dialog = tapRow(activity, 1);
        type(dialog, R.id.txt_edit_procedure_procedure, "Bridge");
        type(dialog, R.id.txt_edit_procedure_cost, "900");
        tap(dialog, R.id.btn_edit_procedure_done);
        assertNull(shownDialog(activity));
        assertEquals(List.of("Bridge|900|200.5", "Cleaning|30|5", "Filling|50|10"), stored("procedures", Procedure.class, p -> p.name + "|" + p.price + "|" + p.expenses));

        // After the rename the rows are Bridge, Cleaning and Filling, so row 1 deletes Cleaning.
        delete(tapRow(activity, 1), R.id.btn_edit_procedure_delete);
        assertEquals(List.of("Bridge", "Filling"), rows(activity));
        assertEquals(List.of("Bridge|900", "Filling|50"), stored("procedures", Procedure.class, p -> p.name + "|" + p.price));

        menu(activity, R.id.procedures_action_help);
        assertEquals(activity.getString(R.string.help_procedures), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Without a licence every list's dialog closes unsaved; with one, an empty name keeps it open, unsaved. */
    @Test
    public void licenceAndNameGuardEverySave() {
        // Each row holds a menu item, that screen's name field and its done button. The parallel
        // arrays below give the matching activity class and collection.
        int[][] screens = {
                {R.id.main_action_procedures, R.id.txt_edit_procedure_procedure, R.id.btn_edit_procedure_done},
                {R.id.main_action_healthplan, R.id.txt_edit_healthplan_name, R.id.btn_edit_healthplan_done},
                {R.id.main_action_conditions, R.id.txt_edit_drug_name, R.id.btn_edit_drug_done},
                {R.id.main_action_drugs, R.id.txt_edit_drug_name, R.id.btn_edit_drug_done}};
        Class<?>[] types = {ProcedureHostActivity.class, HealthplanListActivity.class, ConditionsActivity.class, DrugsActivity.class};
        String[] collections = {"procedures", "healthplans", "conditions", "drugs"};
        // Pass 0 runs without a licence, and pass 1 runs after storeLicence at the end of pass 0.
        for (int licensed = 0; licensed < 2; licensed++) {
            for (int i = 0; i < screens.length; i++) {
                @SuppressWarnings("unchecked")
                Activity activity = openFromMenu(screens[i][0], (Class<Activity>) types[i]);
                Dialog dialog = add(activity);
                // A non-empty name in pass 0 shows that the licence alone blocks the save. An
                // empty name in pass 1 shows that the name check blocks it even with a licence.
                type(dialog, screens[i][1], licensed == 0 ? "Unpaid" : "");
                tap(dialog, screens[i][2]);
                // The collection name is the failure message. The dialog must be closed in pass 0
                // and still showing in pass 1.
                assertEquals(collections[i], licensed == 1, shownDialog(activity) != null);
                assertEquals(collections[i], List.of(), storedNames(collections[i]));
                // The toast checked is the one with the empty_password string, shown when the name
                // is empty.
                if (licensed == 1) assertEquals(activity.getString(R.string.empty_password), ShadowToast.getTextOfLatestToast());
            }
            TestSupport.storeLicence();
        }
    }

    @Test
    public void healthPlansAddPercentageAndFixedEditDelete() {
        TestSupport.storeLicence();
        HealthplanListActivity activity = openFromMenu(R.id.main_action_healthplan, HealthplanListActivity.class);

        Dialog dialog = add(activity);
        type(dialog, R.id.txt_edit_healthplan_name, "Union");
        // A new plan's picker opens at 0/0. Choosing 12 and 5 gives "12.05", so the fraction is
        // padded to two digits.
        assertEquals("0/0 -> 12.05", pickPercentage(dialog, 12, 5));
        tap(dialog, R.id.btn_edit_healthplan_done);

        dialog = add(activity);
        type(dialog, R.id.txt_edit_healthplan_name, "Alliance");
        ((Spinner) dialog.findViewById(R.id.edit_healthplan_spinner)).setSelection(1);
        // With real spinner selection, the listener runs here, and choosing index 1, the fixed
        // type, reveals the standard amount field.
        TestSupport.idle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.txt_edit_healthplan_standard).getVisibility());
        type(dialog, R.id.txt_edit_healthplan_standard, "1250");
        tap(dialog, R.id.btn_edit_healthplan_done);
        // Type 1 marks the fixed-amount plan and type 0 the percentage plan, and the copay holds
        // the amount or percentage as text.
        assertEquals(List.of("Alliance|1250|1", "Union|12.05|0"), stored("healthplans", Healthplan.class, h -> h.name + "|" + h.copay + "|" + h.type));
        // Rows end in "$" for fixed plans and "%" for percentage plans.
        assertEquals(List.of("Alliance  1250$", "Union  12.05%"), rows(activity));

        dialog = tapRow(activity, 1);
        // Reopening Union shows its saved 12/5. Picking 100 with a fraction of 37 still gives
        // "100.00".
        assertEquals("12/5 -> 100.00", pickPercentage(dialog, 100, 37)); // 100 takes no fraction
        type(dialog, R.id.txt_edit_healthplan_name, "Union Plus");
        tap(dialog, R.id.btn_edit_healthplan_done);
        assertEquals(List.of("Alliance|1250|1", "Union Plus|100.00|0"), stored("healthplans", Healthplan.class, h -> h.name + "|" + h.copay + "|" + h.type));

        delete(tapRow(activity, 0), R.id.btn_edit_healthplan_delete);
        assertEquals(List.of("Union Plus  100.00%"), rows(activity));
        assertEquals(List.of("Union Plus"), storedNames("healthplans"));
    }

    /** Taps the percentage field and sets its picker: "<picker's opening values> -> <field after Done>". */
    static String pickPercentage(Dialog dialog, int whole, int fraction) {
        tap(dialog, R.id.txt_edit_healthplan_percentage);
        // The picker is a plain Dialog, not the fragment dialog, so it is taken as the latest
        // dialog shown.
        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker wholePicker = picker.findViewById(R.id.euro_picker), fractionPicker = picker.findViewById(R.id.cent_picker);
        String opened = wholePicker.getValue() + "/" + fractionPicker.getValue();
        wholePicker.setValue(whole);
        fractionPicker.setValue(fraction);
        picker.findViewById(R.id.percentage_picker_done).performClick();
        // Reads the field after Done has written into it, returning for example "0/0 -> 12.05".
        return opened + " -> " + ((EditText) dialog.findViewById(R.id.txt_edit_healthplan_percentage)).getText();
    }

    /** Add, rename and delete on a list of names (conditions, drugs). */
    void namesListAddRenameDelete(int item, Class<? extends Activity> type, String collection) {
        // Conditions and drugs share the drug dialog's field and button ids, so one routine covers
        // both screens.
        TestSupport.storeLicence();
        Activity activity = openFromMenu(item, type);
        // Added as Zeta then Asthma to check that the list sorts them.
        for (String name : new String[]{"Zeta", "Asthma"}) {
            Dialog dialog = add(activity);
            type(dialog, R.id.txt_edit_drug_name, name);
            tap(dialog, R.id.btn_edit_drug_done);
        }
        assertEquals(List.of("Asthma", "Zeta"), rows(activity));
        // Row 1 is Zeta. After it is renamed to Allergy, the sorted order becomes Allergy, Asthma.
        Dialog dialog = tapRow(activity, 1);
        assertEquals("Zeta", ((EditText) dialog.findViewById(R.id.txt_edit_drug_name)).getText().toString());
        type(dialog, R.id.txt_edit_drug_name, "Allergy");
        tap(dialog, R.id.btn_edit_drug_done);
        assertEquals(List.of("Allergy", "Asthma"), rows(activity));
        // Row 1 is now Asthma, leaving only Allergy.
        delete(tapRow(activity, 1), R.id.btn_edit_drug_delete);
        assertEquals(List.of("Allergy"), rows(activity));
        assertEquals(List.of("Allergy"), storedNames(collection));
        // The record count follows the list, reading "1 " plus the records label after the delete.
        assertEquals("1 " + activity.getString(R.string.records),
                ((TextView) activity.findViewById(R.id.search_procedures_description)).getText().toString());
    }

    @Test
    public void conditionsAddRenameDelete() {
        namesListAddRenameDelete(R.id.main_action_conditions, ConditionsActivity.class, "conditions");
    }

    @Test
    public void drugsAddRenameDelete() {
        namesListAddRenameDelete(R.id.main_action_drugs, DrugsActivity.class, "drugs");
    }
}
