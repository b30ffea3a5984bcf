/*
 * Edits one existing progress-payment record of a patient, stored under the signed-in user's
 * Firestore "progresspayments" collection, as a full-screen dialog. onCreateDialog reads the
 * record's current values from the fragment arguments and fills the form. It then loads the user's
 * saved procedures and healthplans asynchronously to feed the autocomplete list and the healthplan
 * spinner. Field listeners reformat money values, split the cost between insurance and patient
 * when a plan is picked, and on Done write each field back and ask the hosting
 * PatientFolderActivity to reload. The dialog also deletes the record, prints a payment summary,
 * appends dictated notes through onActivityResult and opens the invoice screen; the host must be a
 * PatientFolderActivity because it is cast to one throughout.
 */
package com.solreren.medical;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.print.PrintManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import model.Healthplan;
import model.Procedure;
import model.User;

public class AddProgressDialog extends AppCompatDialogFragment {

    AutoCompleteTextView procedureAutoComplete;

    EditText costEdit;
    EditText expensesEdit;
    EditText paymentEdit;
    EditText notesEdit;
    EditText dateEdit;

    EditText copayInsuranceEdit;
    EditText copayPatientEdit;

    Spinner healthplanSpinner;

    CheckBox insurancePaidCheckBox;
    RadioButton cashRadio;
    RadioButton cardRadio;
    RadioButton bankRadio;
    RadioButton otherMethodRadio;

    ToggleButton receiptToggle;

    /**
     * Procedure names, prices and expenses are parallel lists: index i in each describes the same
     * saved procedure, because all three are appended together in the procedures query callback,
     * and the autocomplete click handler relies on that alignment.
     */
    ArrayList<String> procedureNames = new ArrayList<>();
    ArrayList<String> procedurePrices = new ArrayList<>();
    ArrayList<String> procedureExpenses = new ArrayList<>();
    ArrayList<String> cachedNames = new ArrayList<>();
    /**
     * Copay values and type codes are parallel to the spinner labels, so a spinner position
     * indexes both lists directly; 0 and 1 come from saved plans, 2 marks the patient's own plan
     * from the arguments and 3 marks the blank entry.
     */
    ArrayList<String> healthplanCopays = new ArrayList<>();
    ArrayList<Integer> healthplanTypes = new ArrayList<>();

    /**
     * Payment method code: 1 cash, 2 card, 3 bank, 4 other, anything else leaves every radio
     * button unchecked; the same mapping is used when restoring, saving and starting the invoice
     * screen.
     */
    Integer paymentMethod = 0;

    String procedureName;
    String cost;
    String expenses;
    String paid;
    String notes;
    String healthplanDescription = "";
    String healthplanCopay;
    String healthplanCompleted;
    String patientId = "";
    String progressId = "";

    /**
     * Record date in epoch milliseconds; starts as the argument value, is replaced by the date
     * picker and is what Done saves and the invoice screen receives.
     */
    Long date;
    Integer tabNumber;
    boolean receipt;

    Context context;
    String currency = "";

    DateFormatter dateFormatter = new DateFormatter();

    /**
     * Set by the first back press, so only a second back press closes the dialog.
     */
    boolean exitPending = false;
    /**
     * Becomes true once an entry is chosen from the payment popup, after which tapping the payment
     * field no longer shows the popup while this dialog lives.
     */
    boolean paymentFromMenu = false;

    /**
     * Must match the check in onActivityResult, which is how dictated text is recognised as coming
     * from startVoiceInput.
     */
    private final int SPEECH_REQUEST_CODE = 1005;

    /**
     * When non-empty the receipt toggle is forced on and locked; it is also forwarded to the
     * invoice screen.
     */
    String mark = "";

    /**
     * Every Firestore path in this dialog is built as users/<this id>/...; it depends on context,
     * which is only set in onAttach, and returns an empty string when nothing is stored.
     */
    private String getUserId() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("userid", "");
    }

    /**
     * Used only to keep Firestore error toasts from appearing for guest users.
     */
    private boolean isGuestMode() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("guest_mode", false);
    }

    /**
     * The request code is the one checked in onActivityResult. Devices without a
     * speech recognizer get a toast instead.
     */
    private void startVoiceInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The language tag of the device's default locale is sent so recognition matches the
        // language the user works in.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());

        try {
            startActivityForResult(intent, SPEECH_REQUEST_CODE);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "Your device cannot do this.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds and wires the whole dialog; fragment arguments must be set, and healthplanDescription
     * and healthplanCompleted must be present because they are later compared with equals.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Bundle bundle = getArguments();
        progressId = bundle.getString("id");
        patientId = bundle.getString("patientid");
        procedureName = bundle.getString("name");
        cost = bundle.getString("cost");
        expenses = bundle.getString("expenses");
        notes = bundle.getString("notes");
        paid = bundle.getString("paid");
        healthplanDescription = bundle.getString("healthplanDescription");
        healthplanCopay = bundle.getString("healthplanCopay");
        healthplanCompleted = bundle.getString("healthplanCompleted");
        paymentMethod = bundle.getInt("paymentMethod");
        receipt = bundle.getBoolean("receipt");
        date = bundle.getLong("date");
        tabNumber = bundle.getInt("tabNumber");
        mark = bundle.getString("mark");

        // requestFeature has to come before setContentView, as Android requires; the same dialog
        // object is shown here and returned at the end as the fragment's dialog.
        final AppCompatDialog alertDialog = new AppCompatDialog(getActivity());
        alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.edit_add_progress_dialog);
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        // Views are looked up on the dialog itself because its content view was set just above.
        final Button doneButton = (Button) alertDialog.findViewById(R.id.btnAddProgressDone);
        ImageButton deleteButton = (ImageButton) alertDialog.findViewById(R.id.btnEditPlanDelete);
        ImageButton micButton = (ImageButton) alertDialog.findViewById(R.id.add_progress_mic);

        procedureAutoComplete = alertDialog.findViewById(R.id.add_progress_dialog_autocomplete_procedure);
        costEdit = (EditText) alertDialog.findViewById(R.id.txt_add_progress_cost);
        expensesEdit = (EditText) alertDialog.findViewById(R.id.txt_add_progress_cost_other);
        paymentEdit = (EditText) alertDialog.findViewById(R.id.txt_add_progress_payment);
        notesEdit = (EditText) alertDialog.findViewById(R.id.txt_add_progress_notes);
        dateEdit = (EditText) alertDialog.findViewById(R.id.txt_add_progress_date);

        healthplanSpinner = (Spinner) alertDialog.findViewById(R.id.add_progress_healthplan_spinner);
        copayInsuranceEdit = alertDialog.findViewById(R.id.txt_add_progress_copay_insurance);
        copayPatientEdit = alertDialog.findViewById(R.id.txt_add_progress_copay_patient);
        insurancePaidCheckBox = (CheckBox) alertDialog.findViewById(R.id.add_progress_checkbox_insurance_paid);

        otherMethodRadio = (RadioButton) alertDialog.findViewById(R.id.radio_payment_method4);
        cashRadio = (RadioButton) alertDialog.findViewById(R.id.radio_payment_method1);
        cardRadio = (RadioButton) alertDialog.findViewById(R.id.radio_payment_method2);
        bankRadio = (RadioButton) alertDialog.findViewById(R.id.radio_payment_method3);

        receiptToggle = alertDialog.findViewById(R.id.receipt_toggle);

        ImageButton share = alertDialog.findViewById(R.id.add_progress_button_share);
        share.setVisibility(View.VISIBLE);

        // A host without a patient id dismisses the fragment, but the rest of this setup still
        // runs on the returned dialog.
        if (((PatientFolderActivity)getActivity()).patientId == null) {
            dismiss();
        }

        //Set icons in hints of the edit text fields
        try {
            // The hint is prefixed with three spaces and the middle one is replaced by an icon,
            // leaving a space on each side of it before the hint text.
            String hint = procedureAutoComplete.getHint().toString();
            Drawable customIcon = getResources().getDrawable(android.R.drawable.ic_menu_search);
            SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
            ssb.append(hint);
            // Icons are 1.25 times the text size: a 40 px text size gives a 50 by 50 px icon, and
            // the notes icon reuses the same size.
            int size = (int)(procedureAutoComplete.getTextSize()*1.25);
            customIcon.setBounds(0, 0, size, size);
            ssb.setSpan(new ImageSpan(customIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            procedureAutoComplete.setHint(ssb);

            hint = notesEdit.getHint().toString();
            customIcon = getResources().getDrawable(android.R.drawable.ic_menu_edit);
            ssb = new SpannableStringBuilder("   ");
            ssb.append(hint);
            // A top bound of -3 shifts the notes icon slightly upward relative to the search icon;
            // any failure in this block, such as a missing hint, just leaves the plain hints.
            customIcon.setBounds(0, -3, size, size);
            ssb.setSpan(new ImageSpan(customIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            notesEdit.setHint(ssb);
        }
        catch (Exception e) {

        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        try {
            // Defaults to "$"; the symbol is used in fixed-copay spinner labels and in the printed
            // summary.
            currency = preferences.getString("currency", "$"); //Get selected currency
        }
        catch (Exception e) {

        }

        // The lists are emptied before the asynchronous query refills them so the parallel indexes
        // start from zero.
        procedureNames.clear();
        procedurePrices.clear();
        cachedNames.clear();
        procedureExpenses.clear();

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // DEFAULT lets Firestore try the server and fall back to its local cache when offline;
        // sorting by name keeps the autocomplete list alphabetical.
        Source source = Source.DEFAULT;

        //Add previously entered procedures to autocomplete
        db.collection("users" + "/" + getUserId() + "/procedures").orderBy("name", Query.Direction.ASCENDING).get(source).addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                // Each document is mapped to Procedure and its three values are appended in one
                // step, keeping the parallel lists aligned.
                if(queryDocumentSnapshots != null) {
                    for (QueryDocumentSnapshot documentSnapshot : queryDocumentSnapshots) {
                        Procedure item = documentSnapshot.toObject(Procedure.class);
                        procedureNames.add(item.name);
                        procedurePrices.add(item.price);
                        procedureExpenses.add(item.expenses);
                    }

                    // The callback can arrive after the fragment has detached, so the adapter is
                    // only built while an activity is still attached.
                    if (getActivity() != null) {
                        ArrayAdapter<String> autocompleteAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, procedureNames);
                        procedureAutoComplete.setAdapter(autocompleteAdapter);
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Errors are shown raw as the exception text, except in guest mode.
                if (!isGuestMode()) {
                    Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Spinner labels; every entry added here must be matched by one entry in healthplanTypes
        // and healthplanCopays or positions would point at the wrong plan.
        ArrayList<String> healthplanItems = new ArrayList<>();

        //Add patients plan details as first entry in healthplans spinner
        if (!healthplanDescription.equals("")) {
            // With a patient plan the order is: position 0 the patient's plan, position 1 the
            // blank entry, then saved plans by name; without one, the blank entry is position 0.
            healthplanItems.add(healthplanDescription);
            healthplanTypes.add(2);
            healthplanCopays.add("0");
        }

        //Add empty entry in healthplan spinner
        healthplanItems.add("");
        // The blank entry's type 3 makes onItemSelected show zero for both copays.
        healthplanTypes.add(3);
        healthplanCopays.add("0");

        CurrencyFormatter cf = new CurrencyFormatter();

        // Saved healthplans are appended after the fixed entries; the spinner has no adapter at
        // all until this query succeeds.
        db.collection("users" + "/" + getUserId() + "/healthplans").orderBy("name", Query.Direction.ASCENDING).get(source).addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                if(queryDocumentSnapshots != null) {
                    for (QueryDocumentSnapshot documentSnapshot : queryDocumentSnapshots) {
                        Healthplan item = documentSnapshot.toObject(Healthplan.class);

                        String healthplanName = item.name;
                        String copay = item.copay;

                        //Limit to 60 chars
                        if (healthplanName != null && healthplanName.length() > 60) {
                            // Only the label is shortened; the plan's copay and type are kept as
                            // stored.
                            healthplanName = healthplanName.substring(0, 60);
                        }

                        // The raw copay string is stored for calculation before it is reformatted
                        // for the label below.
                        healthplanCopays.add(copay);
                        healthplanTypes.add(item.type);

                        String type = "";

                        // Type 0 labels show the percentage text followed by the copay, e.g. a
                        // copay of "20" gives the percentage label then " 20" on the second line.
                        if (item.type == 0) {
                            type = getString(R.string.healthplan_percentage);
                        }
                        // Type 1 labels add the currency symbol and show the copay through
                        // CurrencyFormatter; other types get an empty type text.
                        if (item.type == 1) {
                            type = getString(R.string.healthplan_fixed) + " " + currency;
                            copay = cf.format(copay);
                        }

                        // Label format is the name, a line break, then the type text and copay,
                        // and the whole label is what gets saved as healthplanDescription on Done.
                        healthplanItems.add(healthplanName + "\n" + type + " " + copay);
                    }

                    // As with procedures, the adapter is only created while an activity is
                    // attached.
                    if (getActivity() != null) {
                        SpinnerCategoryAdapter spinnerAdapter = new SpinnerCategoryAdapter(getActivity(), healthplanItems, null);
                        healthplanSpinner.setAdapter(spinnerAdapter);
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (!isGuestMode() && getActivity() != null) {
                    Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Restores the stored payment method; code 0 or any value outside 1 to 4 leaves all four
        // unchecked.
        if (paymentMethod == 1) {
            cashRadio.setChecked(true);
        }

        if (paymentMethod == 2) {
            cardRadio.setChecked(true);
        }

        if (paymentMethod == 3) {
            bankRadio.setChecked(true);
        }

        if (paymentMethod == 4) {
            otherMethodRadio.setChecked(true);
        }

        // A stored receipt turns the toggle on and blue; the toggle's own listener is registered
        // later, so the colour is set here by hand.
        if (receipt) {
            receiptToggle.setChecked(true);
            receiptToggle.setTextColor(Color.BLUE);
        }

        // A non-empty mark also forces the receipt on but additionally disables the toggle so it
        // cannot be switched off.
        if (mark != null && !mark.equals("")) {
            receiptToggle.setChecked(true);
            receiptToggle.setTextColor(Color.BLUE);
            receiptToggle.setEnabled(false);
        }

        procedureAutoComplete.setText(procedureName);
        costEdit.setText(cost);
        expensesEdit.setText(expenses);
        paymentEdit.setText(paid);
        notesEdit.setText(notes);

        // These setText calls run before the money TextWatchers are registered, so restored values
        // are shown unformatted and do not reset the copay fields.
        copayInsuranceEdit.setText(healthplanCopay);

        try {
            // Patient share is cost minus insurance share, e.g. cost "100" and copay "30" give
            // "70.0"; a null value or text with a comma such as "1,200" fails to parse and leaves
            // the field empty.
            copayPatientEdit.setText(String.valueOf(Double.parseDouble(cost) - Double.parseDouble(healthplanCopay)));
        }
        catch (Exception e) {

        }

        //Auto-check checkbox if payment is completed
        if (healthplanCompleted.equals("1")) {
            // The green background shows at once, while the checkbox is checked after 300 ms; by
            // then the checkbox listener below is registered, so the check also goes through it.
            copayInsuranceEdit.setBackgroundColor(Color.parseColor("#58D68D"));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    insurancePaidCheckBox.setChecked(true);
                }
            }, 300);
        }

        // The date field shows the record date through DateFormatter; the stored millisecond value
        // itself is kept in date.
        dateEdit.setText(dateFormatter.formatDayMonthYear(date, true));

        // Green means the insurance share is marked as paid and red means it is not; the state is
        // saved as "1" or "0".
        insurancePaidCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                copayInsuranceEdit.setBackgroundColor(Color.parseColor(isChecked ? "#58D68D" : "#E74C3C"));
            }
        });

        // The toggle text turns blue when on and white when off.
        receiptToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.setTextColor(isChecked ? Color.BLUE : Color.WHITE);
            }
        });

        // Picking a plan recomputes both copay fields from the current cost and that position's
        // type and copay.
        healthplanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Both start at zero so every skipped branch shows 0.00.
                double copayInsurance = 0.0;
                double copayPatient = 0.0;

                // Commas are the formatter's thousands separators and are stripped before parsing.
                // If the cost is blank or a lone ".", both copay fields become 0.00.
                if (!costEdit.getText().toString().replace(",", "").equals("") && !costEdit.getText().toString().equals(".")) {
                    // Cost is parsed only after thousands separators are stripped, so "1,200"
                    // becomes 1200.0.
                    if (healthplanTypes != null && healthplanTypes.size() >= position) {
                        double totalCost = Double.parseDouble(costEdit.getText().toString().replace(",", ""));

                        // Type 0 treats the copay as the patient's percentage: cost 200 with copay
                        // "20" gives patient 40.00 and insurance 160.00.
                        if (AddProgressDialog.this.healthplanTypes.get(position) == 0) {
                            copayPatient = totalCost / 100.0 * Double.parseDouble(healthplanCopays.get(position));
                            copayInsurance = totalCost - copayPatient;
                        }
                        // Type 1 treats the copay as a fixed patient amount: cost 200 with copay
                        // "50" gives patient 50.00 and insurance 150.00.
                        if (AddProgressDialog.this.healthplanTypes.get(position) == 1) {
                            copayPatient = Double.parseDouble(healthplanCopays.get(position));
                            copayInsurance = totalCost - copayPatient;
                        }
                        // Type 2 uses the record's stored insurance share instead: cost 200 with a
                        // stored copay of "120" gives insurance 120.00 and patient 80.00.
                        if (AddProgressDialog.this.healthplanTypes.get(position) == 2) {
                            copayInsurance = Double.parseDouble(healthplanCopay);
                            copayPatient = totalCost - copayInsurance;
                        }
                        // Type 3, the blank entry, clears both shares.
                        if (AddProgressDialog.this.healthplanTypes.get(position) == 3) {
                            copayInsurance = 0;
                            copayPatient = 0;
                        }
                    }
                }

                // Locale.ENGLISH forces a dot as the decimal mark, so these values can be parsed
                // again with parseDouble.
                copayInsuranceEdit.setText(String.format(Locale.ENGLISH, "%.2f", copayInsurance));
                copayPatientEdit.setText(String.format(Locale.ENGLISH, "%.2f", copayPatient));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Reformats the cost as it is typed and then invalidates the insurance split, since the
        // old shares no longer match the new cost.
        costEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher removes itself before setText and re-adds itself after, otherwise
                // its own reformatting would call it again without end.
                costEdit.removeTextChangedListener(this);

                // Empty text and text ending in "." are left alone so a decimal point can be typed
                // before the decimals.
                if(s != null && ! s.toString().equals("") && ! s.toString().endsWith(".")) {
                    try {
                        CurrencyFormatter cf = new CurrencyFormatter();
                        // The cursor is moved by the change in length: typing "1234" with the
                        // cursor at 4, if it is formatted as "1,234", moves the cursor to 5.
                        int originalLength = costEdit.getText().toString().length();
                        int originalCursorPos = costEdit.getSelectionStart();
                        costEdit.setText(cf.format(s.toString()));
                        int newLength = costEdit.getText().length();
                        int newCursorPos = originalCursorPos + (newLength - originalLength);

                        if (newCursorPos >= 0 && newCursorPos <= newLength) {
                            costEdit.setSelection(newCursorPos);
                        } else {
                            // If the shifted position falls outside the text, the cursor is put
                            // just before the last character.
                            costEdit.setSelection(newLength - 1);
                        }
                    }
                    catch (Exception e) {
                        Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                }

                costEdit.addTextChangedListener(this);

                // Any cost change zeroes both copay fields and, after 300 ms, unchecks
                // insurance-paid, which also turns the insurance field red through the checkbox
                // listener.
                copayInsuranceEdit.setText("0");
                copayPatientEdit.setText("0");

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        insurancePaidCheckBox.setChecked(false);
                    }
                }, 300);
            }
        });

        // Same formatting as the cost watcher, but expenses leave the copay values alone and only
        // uncheck insurance-paid.
        expensesEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                expensesEdit.removeTextChangedListener(this);

                if(s != null && ! s.toString().equals("") && ! s.toString().endsWith(".")) {
                    try {
                        CurrencyFormatter cf = new CurrencyFormatter();
                        int originalLength = expensesEdit.getText().toString().length();
                        int originalCursorPos = expensesEdit.getSelectionStart();
                        expensesEdit.setText(cf.format(s.toString()));
                        int newLength = expensesEdit.getText().length();
                        int newCursorPos = originalCursorPos + (newLength - originalLength);

                        if (newCursorPos >= 0 && newCursorPos <= newLength) {
                            expensesEdit.setSelection(newCursorPos);
                        } else {
                            expensesEdit.setSelection(newLength - 1);
                        }
                    }
                    catch (Exception e) {
                        Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                }

                expensesEdit.addTextChangedListener(this);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        insurancePaidCheckBox.setChecked(false);
                    }
                }, 300);
            }
        });

        // Same formatting for the payment field, without touching the copay fields or the
        // checkbox.
        paymentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                paymentEdit.removeTextChangedListener(this);
                if(s != null && ! s.toString().equals("") && ! s.toString().endsWith(".")) {
                    try {
                        CurrencyFormatter cf = new CurrencyFormatter();
                        int originalLength = paymentEdit.getText().toString().length();
                        int originalCursorPos = paymentEdit.getSelectionStart();
                        paymentEdit.setText(cf.format(s.toString()));
                        int newLength = paymentEdit.getText().length();
                        int newCursorPos = originalCursorPos + (newLength - originalLength);
                        if (newCursorPos >= 0 && newCursorPos <= newLength) {
                            paymentEdit.setSelection(newCursorPos);
                        } else {
                            paymentEdit.setSelection(newLength - 1);
                        }
                    }
                    catch (Exception e) {
                        Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                }

                paymentEdit.addTextChangedListener(this);
            }
        });

        // While no popup choice has been made, a tap on the payment field offers the current cost
        // as a ready answer or an "other" entry that leaves the field for typing.
        paymentEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!paymentFromMenu) {
                    final String totalCost = costEdit.getText().toString();

                    // An empty cost gives nothing to offer, so no popup is shown.
                    if (totalCost != null && !totalCost.equals("")) {
                        PopupMenu popup = new PopupMenu(getActivity(), v);
                        popup.getMenu().add(Menu.NONE, 1, 1, totalCost);
                        popup.getMenu().add(Menu.NONE, 2, 2, getString(R.string.other).replace(":", ""));

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Item 1 copies the cost text as it is shown, including
                                // separators; either choice sets paymentFromMenu so the popup does
                                // not return.
                                switch (item.getItemId()) {
                                    case 1:
                                        paymentEdit.setText(totalCost);
                                        paymentFromMenu = true;
                                        break;
                                    case 2:
                                        paymentFromMenu = true;
                                        break;
                                }
                                return true;
                            }
                        });
                        popup.show();
                    }
                }
            }
        });

        // ACTION_DOWN moves focus to the payment field; returning false lets the click listener
        // and normal editing still receive the event.
        paymentEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        paymentEdit.requestFocus();
                        return false;
                    default:
                        return false;
                }
            }
        });

        // Back is handled here instead of closing the dialog directly so that one accidental press
        // does not discard edits.
        alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                // Second press: exitPending was set by an earlier press, so the dialog closes
                // without saving.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && getActivity() != null && exitPending) {
                    alertDialog.dismiss();

                    return true;
                }
                else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && getActivity() != null) {
                    // First press only warns and arms exitPending; the key is consumed so the
                    // dialog stays open.
                    Toast.makeText(getActivity(), getString(R.string.press_again_to_close), Toast.LENGTH_SHORT).show();
                    exitPending = true;

                    return true;
                }

                return false;
            }
        });

        // Choosing a suggested procedure copies its saved price and expenses; setting the cost
        // goes through the cost watcher, which formats it and resets the copay fields.
        procedureAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String s = procedureAutoComplete.getText().toString();

                // The loop does not stop at a match, so with duplicate names the last matching
                // procedure's values win.
                for (int i=0; i<procedureNames.size(); i++) {
                    if (procedureNames.get(i).equals(s)) {
                        costEdit.setText(procedurePrices.get(i));
                        expensesEdit.setText(procedureExpenses.get(i));
                    }
                }
            }
        });

        dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date, not on the record's current date.
                final Calendar c = Calendar.getInstance();
                int year  = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day   = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month,
                                                  int day) {
                                Calendar c = Calendar.getInstance();
                                // Hour, minute and second are set to zero so the chosen day is
                                // stored as its start in local time before it is shown again.
                                c.set(year, month, day, 0, 0, 0);
                                date = c.getTimeInMillis();
                                dateEdit.setText(dateFormatter.formatDayMonthYear(date, true));
                            }
                        }, year, month, day);

                datePickerDialog.setTitle(R.string.select_date);
                datePickerDialog.show();
            }
        });

        // Prints a payment summary built from the values currently on screen, not from the saved
        // record.
        share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final FirebaseFirestore db = FirebaseFirestore.getInstance();

                // The user document is read from the local cache only; its infoprint text is
                // handed to the print adapter, and if the document is not cached the failure
                // listener shows the error.
                db.collection("users").document(getUserId()).get(Source.CACHE).addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        if(documentSnapshot != null && documentSnapshot.exists()) {
                            User u = documentSnapshot.toObject(User.class);
                            String infoPrint = u.infoprint;
                            String payment_method = "";

                            // The printed method is the first checked radio button; with none
                            // checked the method line stays empty.
                            if (cashRadio.isChecked()) {
                                payment_method = getString(R.string.payment_method_cash);
                            }
                            else if (cardRadio.isChecked()) {
                                payment_method = getString(R.string.payment_method_card);
                            }
                            else if (bankRadio.isChecked()) {
                                payment_method = getString(R.string.payment_method_bank);
                            }
                            else if (otherMethodRadio.isChecked()) {
                                payment_method = getString(R.string.payment_method_other);
                            }

                            // Patient name comes from the host activity; money values are printed
                            // as formatted on screen, followed by the currency symbol.
                            String patientName = ((PatientFolderActivity) getActivity()).patientName;
                            String info = getString(R.string.date) + " " + dateEdit.getText().toString() + "\n\n\n" +
                                    getString(R.string.patient_name) + " " + patientName + "\n" +
                                    procedureAutoComplete.getText().toString() + "\n" +
                                    getString(R.string.edit_plan_dialog_notes) + " " + notesEdit.getText().toString() + "\n\n" +
                                    getString(R.string.total_cost) + " " + costEdit.getText().toString() + " " + currency + "\n" +
                                    getString(R.string.add_progress_dialog_payment) + " " + paymentEdit.getText().toString() + " " + currency + "\n" +
                                    getString(R.string.payment_method) + " " + payment_method + "\n" +
                                    getString(R.string.healthplan) + " " + (healthplanSpinner.getSelectedItem() != null ? healthplanSpinner.getSelectedItem().toString() : "") + "\n" +
                                    getString(R.string.insurance_pays) + " " + copayInsuranceEdit.getText().toString() + "\n";

                            PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                            String jobName = "payment_share";
                            // PaymentPrintAdapter receives the summary text and the user's
                            // infoprint; the job is started through the system PrintManager under
                            // a fixed job name.
                            PaymentPrintAdapter adapter = new PaymentPrintAdapter(getActivity(), info, infoPrint, true);
                            printManager.print(jobName, adapter, null);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (!isGuestMode()) {
                            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        // Plays the click animation, then starts dictation whose result is appended to the notes.
        micButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Animation myAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.image_click);
                v.startAnimation(myAnim);

                startVoiceInput();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Confirmation dialog to delete this progress entry
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                // The record is deleted only after the confirmation button is pressed.
                builder.setMessage(R.string.dialog_delete_progress)
                        .setCancelable(true)
                        .setPositiveButton(R.string.dialog_delete_patient_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                FirebaseFirestore db = FirebaseFirestore.getInstance();
                                // The delete is started without waiting for its result; the host
                                // reloads its tabs and the dialog closes right away.
                                db.collection("users" + "/" + getUserId() + "/progresspayments").document(progressId).delete();
                                Activity patientFolderActivity = (PatientFolderActivity)getActivity();
                                ((PatientFolderActivity) patientFolderActivity).reloadTabs(5);
                                dismiss();
                            }
                        });
                builder.show();
            }
        });

        // Saves the form back to the record; used by the Done button and by the invoice button
        // after it starts the invoice screen.
        View.OnClickListener doneOnClick = new View.OnClickListener() {
            public void onClick(View v) {
                Activity patientFolderActivity = (PatientFolderActivity)getActivity();

                // Validation is delegated to the host activity; if it fails nothing is written,
                // but the dialog is still dismissed below.
                boolean isValid = ((PatientFolderActivity)patientFolderActivity).validateForm(false);

                if (isValid) {
                    String cost = costEdit.getText().toString().trim();
                    String expenses = expensesEdit.getText().toString().trim();
                    String paid = paymentEdit.getText().toString().trim();
                    String healthplanCopay = copayInsuranceEdit.getText().toString().trim();

                    // Empty or lone-separator money values are saved as "0" so every stored amount
                    // is numeric text.
                    if (cost.equals("") || cost.equals(".") || cost.equals(",")) {
                        cost = "0";
                    }

                    if (expenses.equals("") || expenses.equals(".") || expenses.equals(",")) {
                        expenses = "0";
                    }

                    if (paid.equals("") || paid.equals(".") || paid.equals(",")) {
                        paid = "0";
                    }

                    if (healthplanCopay.equals("") || healthplanCopay.equals(".") || healthplanCopay.equals(",")) {
                        healthplanCopay = "0";
                    }

                    // Local code, mapped the same way as the field: 1 cash, 2 card, 3 bank, 4
                    // other, 0 for none.
                    int paymentMethod = 0;

                    if (cashRadio.isChecked()) paymentMethod = 1;
                    else if (cardRadio.isChecked()) paymentMethod = 2;
                    else if (bankRadio.isChecked()) paymentMethod = 3;
                    else if (otherMethodRadio.isChecked()) paymentMethod = 4;

                    boolean showAnimation = true;

                    // Only a payment field of exactly "0" or empty counts as no payment; "0.00"
                    // still counts as a payment.
                    if (paymentEdit.getText().toString().equals("0") || paymentEdit.getText().toString().equals("")) {
                        showAnimation = false;
                    }

                    // A recorded payment must have a method: without one the dialog shows a toast,
                    // outlines the method group in red and returns without saving or dismissing.
                    if (showAnimation) {
                        if (!cashRadio.isChecked() && !cardRadio.isChecked() && !bankRadio.isChecked() && !otherMethodRadio.isChecked()) {
                            Toast.makeText(getActivity(), getString(R.string.payment_method), Toast.LENGTH_SHORT).show();

                            LinearLayout ll = (LinearLayout) alertDialog.findViewById(R.id.radiogroup_layout_payment_method);

                            if (ll != null) {
                                ll.setBackground(getActivity().getResources().getDrawable(R.drawable.red_outline));
                            }

                            return;
                        }
                    }

                    // Each field is written with its own update call on the same document, so each
                    // write succeeds or fails independently.
                    FirebaseFirestore db = FirebaseFirestore.getInstance();

                    // Money values are saved with thousands separators stripped, e.g. "1,200.50"
                    // is stored as "1200.50".
                    db.collection("users" + "/" + getUserId() + "/progresspayments").document(progressId).update("name", procedureAutoComplete.getText().toString());
                    db.collection("users" + "/" + getUserId() + "/progresspayments").document(progressId).update("cost", cost.replace(",",""));
                    db.collection("users" + "/" + getUserId() + "/progresspayments").document(progressId).update("expenses", expenses.replace(",", ""));
                    db.collection("users" + "/" + getUserId() + "/progresspayments").document(progressId).update("notes", notesEdit.getText().toString());
                    db.collection("users" + "/" + getUserId() + "/progresspayments").document(progressId).update("date", date);
                    db.collection("users" + "/" + getUserId() + "/progresspayments").document(progressId).update("paid", paid.replace(",",""));
                    // The saved description is the full spinner label, including the line with the
                    // copay type and value.
                    db.collection("users" + "/" + getUserId() + "/progresspayments").document(progressId).update("healthplanDescription", healthplanSpinner.getSelectedItem() != null ? healthplanSpinner.getSelectedItem().toString() : "");
                    db.collection("users" + "/" + getUserId() + "/progresspayments").document(progressId).update("healthplanCopay", healthplanCopay);
                    // Insurance-paid is stored as the string "1" or "0", which is the form
                    // onCreateDialog checks when reopening the record.
                    db.collection("users" + "/" + getUserId() + "/progresspayments").document(progressId).update("healthplanCompleted", insurancePaidCheckBox.isChecked() ? "1" : "0");
                    db.collection("users" + "/" + getUserId() + "/progresspayments").document(progressId).update("paymentMethod", paymentMethod);
                    db.collection("users" + "/" + getUserId() + "/progresspayments").document(progressId).update("receipt", receiptToggle.isChecked());

                    ((PatientFolderActivity) patientFolderActivity).reloadTabs(5);
                }

                // Reached both after saving and after failed validation, so in both cases the
                // dialog closes.
                dismiss();
            }
        };

        doneButton.setOnClickListener(doneOnClick);

        Button mydataStartButton = (Button) alertDialog.findViewById(R.id.mydata_start_button);

        //Hide mydata button if not Greek language
        try {
            // The invoice button and its spacer are hidden unless the device language is Greek;
            // the click listener is still attached either way.
            if (! Locale.getDefault().getLanguage().equals((new Locale("el")).getLanguage())) {
                mydataStartButton.setVisibility(View.GONE);
                alertDialog.findViewById(R.id.empty_space_1).setVisibility(View.GONE);
            }
        }
        catch (Exception e) {

        }

        mydataStartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The invoice flow needs a numeric, non-zero payment; separators are stripped
                // before parsing.
                double amountPaid = 0.0;

                try {
                    // Text that cannot be parsed, such as a lone ".", shows the invalid-amount
                    // toast and stops here.
                    amountPaid = Double.parseDouble(paymentEdit.getText().toString().replace(",", ""));
                }
                catch (Exception e) {
                    Toast.makeText(getActivity(), getString(R.string.mydata_invalid_amount_paid), Toast.LENGTH_LONG).show();
                    return;
                }

                // A zero amount is rejected with the same message.
                if (amountPaid == 0) {
                    Toast.makeText(getActivity(), getString(R.string.mydata_invalid_amount_paid), Toast.LENGTH_LONG).show();
                    return;
                }

                // Same radio-to-code mapping as on save, with 0 when no method is checked.
                int method = 0;

                if (cashRadio.isChecked()) {
                    method = 1;
                }
                else if (cardRadio.isChecked()) {
                    method = 2;
                }
                else if (bankRadio.isChecked()) {
                    method = 3;
                }
                else if (otherMethodRadio.isChecked()) {
                    method = 4;
                }

                // The Calendar round trip passes the record's stored millisecond value through
                // unchanged.
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(AddProgressDialog.this.date);

                // The invoice screen receives the amount as text, the date, method, record and
                // patient ids, mark and procedure name.
                Intent mydataActivity = new Intent(getActivity(), MydataInvoiceActivity.class);
                mydataActivity.putExtra("amount_paid", String.valueOf(amountPaid));
                mydataActivity.putExtra("date", date.getTimeInMillis());
                mydataActivity.putExtra("method", method);
                mydataActivity.putExtra("progressid", progressId);
                mydataActivity.putExtra("pid", patientId);
                mydataActivity.putExtra("mark", mark);
                mydataActivity.putExtra("procedure", procedureAutoComplete.getText().toString());

                getActivity().startActivity(mydataActivity);

                // Clicking Done afterwards saves the form and closes the dialog, or only shows the
                // method warning if a method is missing.
                doneButton.performClick();
            }
        });

        return alertDialog;
    }

    /**
     * Once the dialog exists, its window is made transparent and stretched to the full screen, so
     * only the layout's own background shows.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        try {
            Dialog dialog = getDialog();
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // A ColorDrawable of 0 is fully transparent; if the dialog or window is unavailable, a
            // toast reports it instead.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
        catch (Exception e) {
            Toast.makeText(getActivity(), "Cannot show this window full screen!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles only the speech request started by startVoiceInput; other results and cancellations
     * are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> res = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The first recognised phrase is appended after the trimmed notes with a space, then
            // trimmed again: empty notes plus "hello" give " hello", which becomes "hello".
            notesEdit.setText("" + notesEdit.getText().toString().trim() + " " + res.get(0));
            notesEdit.setText(notesEdit.getText().toString().trim());
        }
    }

    /**
     * The attached context is kept for the SharedPreferences reads in getUserId and isGuestMode,
     * which run before and inside asynchronous callbacks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
