/*
 * Edits one stored progress-payment record in a full-screen dialog and writes the changes back to
 * the user's Firestore data. onCreateDialog reads the record's values from the fragment arguments
 * and builds the views. It then loads the procedure and health plan lists in the background to
 * feed the autocomplete field and the spinner. It also wires listeners that reformat money fields,
 * split the cost between insurance and patient, and check the payment method. Done checks
 * validateForm, updates each field of the record, asks the PracticeBookActivity host to reload
 * payments and dismisses; delete and the invoice button use the same host and record id.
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
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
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

/**
 * Expects arguments with the keys read in onCreateDialog; healthplanDescription and
 * healthplanCompleted are dereferenced without null checks, so both must be present.
 */
public class EditProgressDialog extends AppCompatDialogFragment {

    EditText paidInput;
    AutoCompleteTextView procedureInput;

    EditText costInput;
    EditText notesInput;
    EditText dateInput;

    Spinner healthplanSpinner;

    EditText insuranceCopayInput;
    EditText patientCopayInput;
    CheckBox insurancePaidCheckBox;

    EditText expensesInput;

    ToggleButton receiptToggle;

    /**
     * Currency symbol from preferences, "$" when unset; it is added to the labels of fixed-type
     * plans in the spinner.
     */
    String currency;

    /**
     * The four radios map to payment method codes 1 to 4; 0 means no method, both when reading the
     * argument and when saving.
     */
    RadioButton paymentRadio1;
    RadioButton paymentRadio2;
    RadioButton paymentRadio3;
    RadioButton paymentRadio4;

    /**
     * Parallel lists filled by the procedures query: index i of each list refers to the same
     * procedure, which the autocomplete click handler relies on.
     */
    ArrayList<String> procedureNames = new ArrayList<>();
    ArrayList<String> procedurePrices = new ArrayList<>();
    ArrayList<String> procedureExpenses = new ArrayList<>();
    /**
     * Parallel to the spinner labels built in onCreateDialog, so a spinner index picks the
     * matching copay and plan type (0 percentage, 1 fixed, 2 the record's stored plan, 3 the blank
     * entry).
     */
    ArrayList<String> healthplanCopays = new ArrayList<>();
    ArrayList<Integer> healthplanTypes = new ArrayList<>();

    /**
     * Record values copied from the arguments; amounts are kept as strings, and
     * healthplanCompleted uses "1" to mean completed.
     */
    String progressId, patientId, procedureName, cost, expenses, notes, paid, healthplanCopay, healthplanCompleted;
    /**
     * Epoch milliseconds of the payment; replaced when a day is picked and written back on Done.
     */
    Long paymentDate;
    Integer paymentMethod = 0;
    boolean receipt;

    String healthplanDescriptionText = "";

    DateFormatter dateFormatter = new DateFormatter();

    /**
     * Request code that onActivityResult matches to recognize the speech result.
     */
    private final int SPEECH_REQUEST_CODE = 1005;

    /**
     * Set by the first back press; it is never cleared, so after that any back press closes the
     * dialog.
     */
    boolean backPressedOnce = false;
    /**
     * Becomes true once either popup choice on the paid field is taken; after that, taps on that
     * field no longer show the popup.
     */
    boolean otherSelected = false;

    /**
     * When non-empty, the receipt toggle is forced on and locked, and the value is passed on to
     * the invoice activity.
     */
    String mark = "";

    /**
     * Reads through context, which onAttach sets, so this only works once the fragment is
     * attached; an unset id yields an empty string.
     */
    private String getUserId() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("userid", "");

    }

    /**
     * Guest mode only hides the error toasts of the two list queries.
     */
    private boolean isGuestMode()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("guest_mode", false);
    }

    /**
     * Free-form recognition in the device locale; the result comes back to onActivityResult under
     * SPEECH_REQUEST_CODE, and a device without a recognizer gets a short toast instead.
     */
    private void startVoiceInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());

        try {
            startActivityForResult(intent, SPEECH_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(),
                    "Your device cannot do this."
                    ,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds and returns a dialog that is already shown; all listeners are closures over the views
     * and fields set here, so none of them work until this has run.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // getArguments is dereferenced directly, so the dialog needs arguments; int, boolean and
        // long keys that are absent read as 0 or false.
        Bundle b = getArguments();

        progressId = b.getString("id");
        patientId = b.getString("patientid");
        procedureName = b.getString("name");
        cost = b.getString("cost");
        expenses = b.getString("expenses");
        notes = b.getString("notes");
        paid = b.getString("paid");
        healthplanDescriptionText = b.getString("healthplanDescription");
        healthplanCopay = b.getString("healthplanCopay");
        healthplanCompleted = b.getString("healthplanCompleted");
        paymentMethod = b.getInt("paymentMethod");
        receipt = b.getBoolean("receipt");
        paymentDate = b.getLong("date");
        mark = b.getString("mark");

        final AppCompatDialog dialog = new AppCompatDialog(getActivity());


        // A window feature has to be requested before content is set, so this call comes before
        // setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.edit_add_progress_dialog);
        dialog.setCancelable(true);
        // Touches outside the dialog do not close it; back presses go through the two-press key
        // listener below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Every view comes from the dialog's own layout; the listeners below reach them through
        // these fields, so they must be found before any listener runs.
        Button doneButton = dialog.findViewById(R.id.btnAddProgressDone);
        ImageButton deleteButton = dialog.findViewById(R.id.btnEditPlanDelete);
        ImageButton voiceButton = dialog.findViewById(R.id.add_progress_mic);

        procedureInput = dialog.findViewById(R.id.add_progress_dialog_autocomplete_procedure);
        costInput = dialog.findViewById(R.id.txt_add_progress_cost);
        paidInput = dialog.findViewById(R.id.txt_add_progress_payment);
        notesInput = dialog.findViewById(R.id.txt_add_progress_notes);
        dateInput = dialog.findViewById(R.id.txt_add_progress_date);
        healthplanSpinner = dialog.findViewById(R.id.add_progress_healthplan_spinner);
        insuranceCopayInput = dialog.findViewById(R.id.txt_add_progress_copay_insurance);
        patientCopayInput = dialog.findViewById(R.id.txt_add_progress_copay_patient);
        insurancePaidCheckBox = dialog.findViewById(R.id.add_progress_checkbox_insurance_paid);

        paymentRadio4 = dialog.findViewById(R.id.radio_payment_method4);
        paymentRadio1 = dialog.findViewById(R.id.radio_payment_method1);
        paymentRadio2 = dialog.findViewById(R.id.radio_payment_method2);
        paymentRadio3 = dialog.findViewById(R.id.radio_payment_method3);
        receiptToggle = dialog.findViewById(R.id.receipt_toggle);
        expensesInput = dialog.findViewById(R.id.txt_add_progress_cost_other);
        ImageButton openPatientButton = dialog.findViewById(R.id.btn_open_patient);

        openPatientButton.setVisibility(View.VISIBLE);

        // Prefix the field hints with an inline icon
        try
        {


            // Each hint becomes three spaces plus the original text, with the middle space
            // replaced by a square icon one text size wide, leaving a space on each side; a 40 px
            // text size gives a 40 px icon. Any failure, such as a missing hint, is swallowed and
            // leaves the plain hints.
            String paidHintOriginal = paidInput.getHint().toString();

            Drawable drawablePaidHint = getResources().getDrawable(R.drawable.total_income48);
            drawablePaidHint.setAlpha(190);

            SpannableStringBuilder ssPaidHint = new SpannableStringBuilder("   ");
            ssPaidHint.append(paidHintOriginal);

            int pad = (int) (paidInput.getTextSize() * 1);

            drawablePaidHint.setBounds(0, -3, pad, pad);

            ssPaidHint.setSpan(new ImageSpan(drawablePaidHint), 1, 2, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

            paidInput.setHint(ssPaidHint);


            String expensesHintOriginal = expensesInput.getHint().toString();

            Drawable drawableExpensesHint = getResources().getDrawable(R.drawable.expenses48);
            drawableExpensesHint.setAlpha(190);

            SpannableStringBuilder ssExpensesHint = new SpannableStringBuilder("   ");
            ssExpensesHint.append(expensesHintOriginal);

            drawableExpensesHint.setBounds(0, -3, pad, pad);

            ssExpensesHint.setSpan(new ImageSpan(drawableExpensesHint), 1, 2, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

            expensesInput.setHint(ssExpensesHint);


            String notesHintOriginal = notesInput.getHint().toString();

            Drawable drawableNotesHint = getResources().getDrawable(android.R.drawable.ic_menu_edit);

            SpannableStringBuilder ssNotesHint = new SpannableStringBuilder("   ");
            ssNotesHint.append(notesHintOriginal);

            drawableNotesHint.setBounds(0, -3, pad, pad);

            ssNotesHint.setSpan(new ImageSpan(drawableNotesHint), 1, 2, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

            notesInput.setHint(ssNotesHint);

        }catch (Exception e)
        {

        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());


        try {
            // Falls back to "$" when no currency preference is stored.
            currency = prefs.getString("currency", "$");
        } catch (Exception e) {

        }

        try
        {


            String hintOriginal = procedureInput.getHint().toString();

            Drawable drawableHint = getResources().getDrawable(android.R.drawable.ic_menu_search);

            SpannableStringBuilder ss = new SpannableStringBuilder("   ");
            ss.append(hintOriginal);

            // The search icon is drawn a quarter larger than the text: a 40 px text size gives a
            // 50 px square.
            int pad = (int) (procedureInput.getTextSize() * 1.25);

            drawableHint.setBounds(0, 0, pad, pad);

            ss.setSpan(new ImageSpan(drawableHint), 1, 2, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

            procedureInput.setHint(ss);

        }catch (Exception e)
        {

        }

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog1, int keyCode, KeyEvent event) {

                // Only key-down events count, so the key-up of the same press is not taken as a
                // second press.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    if(keyCode == KeyEvent.KEYCODE_BACK && getActivity() != null) {

                        // The second press closes the dialog; the first only shows a hint toast.
                        // Both return true, so the default cancel does not run.
                        if (backPressedOnce) {

                            dialog.dismiss();
                            return true;
                        }

                        Toast.makeText(getActivity(), getString(R.string.press_again_to_close), Toast.LENGTH_SHORT).show();
                        backPressedOnce = true;

                        return true;
                    }
                }

                return false;
            }
        });

        // Plays the click animation, then tries to open the patient's folder.
        openPatientButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Animation myAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.image_click);
                view.startAnimation(myAnim);

                // Opens the folder only for a non-empty patient id; otherwise it shows a long
                // snackbar set to multi-line so the message is not cut off.
                if(patientId != null && !patientId.equals(""))
                {

                    Intent Activity2Intent = new Intent(getActivity(), PatientFolderActivity.class);
                    Activity2Intent.putExtra("pid", patientId);
                    getActivity().startActivity(Activity2Intent);

                }else
                {

                    Snackbar mSnackBar = Snackbar.make(openPatientButton, getString(R.string.patient_not_found), Snackbar.LENGTH_LONG);
                    TextView tv = mSnackBar.getView().findViewById(R.id.snackbar_text);
                    tv.setSingleLine(false);
                    mSnackBar.show();

                }

            }
        });

        insurancePaidCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Tints the insurance copay field one color when marked paid and another when not;
                // the starting state is set by the healthplanCompleted check further down.
                String borderColor = "#E74C3C";
                if(b)
                {

                    borderColor = "#58D68D";

                }else
                {

                    borderColor = "#E74C3C";

                }

                insuranceCopayInput.setBackgroundColor(Color.parseColor(borderColor));

            }
        });

        // Checks the radio for the stored method; 0 or any other value leaves all four unchecked.
        if (paymentMethod == 1) {
            paymentRadio1.setChecked(true);
        }
        if (paymentMethod == 2) {
            paymentRadio2.setChecked(true);
        }
        if (paymentMethod == 3) {
            paymentRadio3.setChecked(true);
        }
        if (paymentMethod == 4) {
            paymentRadio4.setChecked(true);
        }

        // Blue text marks a receipt as issued; the toggle listener below keeps the color in step
        // with later changes.
        if (receipt) {
            receiptToggle.setChecked(true);
            receiptToggle.setTextColor(Color.BLUE);
        }

        // A non-empty mark locks the receipt on, whatever the receipt argument said.
        if(mark != null && !mark.equals("")) {
            receiptToggle.setChecked(true);
            receiptToggle.setTextColor(Color.BLUE);
            receiptToggle.setEnabled(false);
        }

        // Cleared before the query refills them, so the three parallel lists start out aligned.
        procedureNames.clear();
        procedurePrices.clear();
        procedureExpenses.clear();

        // With the DEFAULT source, Firestore reads from the server and falls back to the cache
        // when offline.
        Source source = Source.DEFAULT;

        FirebaseFirestore.getInstance().collection("users/" + getUserId() + "/procedures")
                .orderBy("name", Query.Direction.ASCENDING)
                .get(source).addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot queryDocumentSnapshots) {

                if (queryDocumentSnapshots != null) {

                    // Documents arrive sorted by name, so suggestions are alphabetical; each
                    // document adds one entry to all three lists, which keeps them aligned.
                    for (QueryDocumentSnapshot document : queryDocumentSnapshots) {

                        Procedure procedureCurrent = document.toObject(Procedure.class);

                        procedureNames.add(procedureCurrent.name);
                        procedurePrices.add(procedureCurrent.price);
                        procedureExpenses.add(procedureCurrent.expenses);

                    }

                    // By the time the query returns, getActivity() may be null. The adapter is then not set.
                    if(getActivity() != null) {

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, procedureNames);
                        procedureInput.setAdapter(adapter);

                    }

                }

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // The error toast appears only outside guest mode and only while the fragment is
                // attached.
                if(!isGuestMode() && getActivity() != null)
                Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
            }
        });


        // Spinner labels; each label added must be matched by one entry in healthplanTypes and in
        // healthplanCopays, in the same order.
        final ArrayList<String> healthplanNames = new ArrayList<>();

        // The record's saved plan, if any, comes first as type 2, then a blank type 3 entry
        // meaning no plan, then the loaded plans. With a saved description the indices are 0
        // saved, 1 blank, and 2 onward loaded.
        if (!healthplanDescriptionText.equals(""))
        {
            healthplanNames.add(healthplanDescriptionText);
            healthplanTypes.add(2);
            healthplanCopays.add("0");
        }

        healthplanNames.add("");
        healthplanTypes.add(3);
        healthplanCopays.add("0");

        CurrencyFormatter currencyFormatter = new CurrencyFormatter();

        FirebaseFirestore.getInstance().collection("users/" + getUserId() + "/healthplans")
                .orderBy("name", Query.Direction.ASCENDING)
                .get(source).addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot queryDocumentSnapshots) {

                if (queryDocumentSnapshots != null) {

                    // Each plan adds its copay and type before its label is added at the end of
                    // the loop, so index alignment holds.
                    for (QueryDocumentSnapshot document : queryDocumentSnapshots) {

                        Healthplan healthplanCurrent = document.toObject(Healthplan.class);

                        String name = healthplanCurrent.name;
                        String copay = healthplanCurrent.copay;

                        // Names longer than 60 characters are cut to their first 60.
                        if (name != null && name.length() > 60) {
                            name = name.substring(0, 60);
                        }

                        healthplanCopays.add(copay);
                        healthplanTypes.add(healthplanCurrent.type);

                        // Label text by plan type: type 0 gets the percentage text, type 1 the
                        // fixed text plus currency, and other types get none. A plan "A" with
                        // fixed copay "50" and currency "$" shows "A", a line break, then the
                        // fixed text followed by " $ 50".
                        String type = "";
                        if (healthplanCurrent.type == 0) {
                            type = getString(R.string.healthplan_percentage);
                        }
                        if (healthplanCurrent.type == 1) {
                            type = getString(R.string.healthplan_fixed) + " " + currency;
                        }

                        healthplanNames.add(name + "\n" + type + " " + copay);


                    }

                    // The adapter is set only while the fragment is attached, since it needs the
                    // activity as its context.
                    if(getActivity() != null) {

                        SpinnerCategoryAdapter adapter2 = new SpinnerCategoryAdapter(getActivity(), healthplanNames, null);
                        healthplanSpinner.setAdapter(adapter2);

                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if(!isGuestMode() && getActivity() != null)
                Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
            }
        });

                receiptToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Blue text when checked, white when not.
                if(isChecked) {
                    buttonView.setTextColor(Color.BLUE);
                }else {
                    buttonView.setTextColor(Color.WHITE);
                }

            }
        });

        // Each time a plan is picked, recomputes the insurance and patient parts from the current
        // cost; the selected index reads healthplanTypes and healthplanCopays.
        healthplanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {

                // Split the cost into the insurance part and the patient part according to the plan type
                double copay = 0;
                double patient = 0;

                // Thousands commas are removed before parsing; an empty cost or a lone "." skips
                // the split and writes 0.00 to both fields.
                String costText = costInput.getText().toString().replace(",", "");
                boolean costIsEmpty = costText.equals("") || costText.equals(".");

                if(!costIsEmpty && healthplanTypes != null && healthplanTypes.size() >= index) {

                    double cost = Double.parseDouble(costInput.getText().toString().replace(",", ""));

                // Type 0 treats the copay as the patient's percentage: cost 200 with copay "20"
                // gives patient 40.00 and insurance 160.00.
                if (healthplanTypes.get(index) == 0) {
                    patient = cost / 100 * Double.parseDouble(healthplanCopays.get(index));
                    copay = cost - patient;
                }
                // Type 1 treats the copay as a fixed patient amount: cost 200 with copay "50"
                // gives patient 50.00 and insurance 150.00.
                if (healthplanTypes.get(index) == 1) {
                    patient = Double.parseDouble(healthplanCopays.get(index));
                    copay = cost - patient;
                }
                // Type 2 keeps the record's stored insurance amount: cost 200 with healthplanCopay
                // "120" gives insurance 120.00 and patient 80.00.
                if (healthplanTypes.get(index) == 2) {
                    patient = cost - Double.parseDouble(healthplanCopay);
                    copay = Double.parseDouble(healthplanCopay);
                }
                // The blank entry sets both parts to 0.00.
                if (healthplanTypes.get(index) == 3) {
                    copay = 0;
                    patient = 0;
                }

            }

                // Locale.ENGLISH forces a dot as the decimal separator, which matches the
                // comma-stripping parsing used elsewhere.
                insuranceCopayInput.setText(String.format(Locale.ENGLISH, "%.2f", copay));
                patientCopayInput.setText(String.format(Locale.ENGLISH, "%.2f", patient));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {


            }
        });


        // Reformats the cost as the user types, and clears the copay split that no longer matches
        // it.
        costInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // The listener is detached while the text is rewritten, so setText does not call
                // it again; it is re-attached after formatting.
                costInput.removeTextChangedListener(this);

                // Formatting is skipped for empty text and for text ending in ".", so a decimal
                // point can be typed before its digits.
                if (s != null && !s.toString().equals("") && !s.toString().endsWith(".")) {
                    try {

                        CurrencyFormatter cf = new CurrencyFormatter();

                        int originalLength = costInput.getText().toString().length();
                        int cursorPosition = costInput.getSelectionStart();

                        costInput.setText(cf.format(s.toString()));

                        int newLength = costInput.getText().length();

                        // The cursor moves by the change in length: if formatting turns 4
                        // characters into 5 with the cursor at 4, it lands at 5. A result out of
                        // range puts it before the last character.
                        int newCursorPosition = cursorPosition + (newLength - originalLength);

                        if (newCursorPosition >= 0 && newCursorPosition <= newLength) {

                            costInput.setSelection(newCursorPosition);
                        } else {

                            costInput.setSelection(newLength - 1);
                        }

                    } catch (Exception e) {

                        // Formatting errors are shown as a toast instead of being thrown.
                        Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();

                    }
                }

                costInput.addTextChangedListener(this);

                // Any cost change voids the earlier split: both copay fields reset to "0", and 300
                // ms later the insurance-paid box is unchecked.
                insuranceCopayInput.setText("0");
                patientCopayInput.setText("0");

                // The Handler is bound to the current thread's looper, so the uncheck runs later
                // on that thread, after earlier posts with the same delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        insurancePaidCheckBox.setChecked(false);

                    }
                }, 300);
            }
        });

        expensesInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Same detach, format and re-attach steps as the cost field; an expenses change
                // also unchecks insurance-paid after 300 ms but leaves the copay fields alone.
                expensesInput.removeTextChangedListener(this);

                if (s != null && !s.toString().equals("") && !s.toString().endsWith(".")) {
                    try {

                        CurrencyFormatter cf = new CurrencyFormatter();

                        int originalLength = expensesInput.getText().toString().length();
                        int cursorPosition = expensesInput.getSelectionStart();

                        expensesInput.setText(cf.format(s.toString()));

                        int newLength = expensesInput.getText().length();

                        int newCursorPosition = cursorPosition + (newLength - originalLength);

                        if (newCursorPosition >= 0 && newCursorPosition <= newLength) {

                            expensesInput.setSelection(newCursorPosition);
                        } else {

                            expensesInput.setSelection(newLength - 1);
                        }

                    } catch (Exception e) {

                        Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();

                    }
                }

                expensesInput.addTextChangedListener(this);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        insurancePaidCheckBox.setChecked(false);

                    }
                }, 300);
            }
        });

        paidInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Same formatting as the cost field, without touching the copay fields or the
                // insurance-paid box.
                paidInput.removeTextChangedListener(this);

                if (s != null && !s.toString().equals("") && !s.toString().endsWith(".")) {

                    try {

                        CurrencyFormatter cf = new CurrencyFormatter();

                        int originalLength = paidInput.getText().toString().length();
                        int cursorPosition = paidInput.getSelectionStart();

                        paidInput.setText(cf.format(s.toString()));

                        int newLength = paidInput.getText().length();

                        int newCursorPosition = cursorPosition + (newLength - originalLength);

                        if (newCursorPosition >= 0 && newCursorPosition <= newLength) {

                            paidInput.setSelection(newCursorPosition);
                        } else {

                            paidInput.setSelection(newLength - 1);
                        }

                    } catch (Exception e) {

                        Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();

                    }
                }

                paidInput.addTextChangedListener(this);

            }
        });

        paidInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Until a choice is made, tapping the paid field offers the current cost text as a
                // one-tap fill, or Other for free typing; an empty cost shows nothing.
                if (!otherSelected) {

                    final String costInputX = costInput.getText().toString();

                    if (costInputX == null || costInputX.equals("")) {
                        return;
                    }

                    PopupMenu popup = new PopupMenu(getActivity(), view);
                    // Item ids 1 and 2 are the ones the click switch below tests.
                    popup.getMenu().add(0, 1, 1, costInputX);
                    popup.getMenu().add(0, 2, 2, getString(R.string.other).replace(":", ""));
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            switch (item.getItemId()) {
                                case 1:

                                    otherSelected = true;
                                    paidInput.setText(costInputX);
                                    break;
                                case 2:

                                    otherSelected = true;
                                    break;

                            }

                            return true;
                        }
                    });

                    popup.show();

                }
            }
        });

        paidInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    // Focus is taken on touch down, and returning false lets the click listener
                    // above still receive the tap.
                    v.requestFocus();
                    return false;
                }
                return false;
            }
        });

        // These setText calls fire the text watchers above, which reset both copay fields and
        // queue an uncheck of insurance-paid. The copay values are set after them so the reset
        // does not overwrite them.
        procedureInput.setText(procedureName);
        costInput.setText(cost);
        expensesInput.setText(expenses);
        paidInput.setText(paid);
        notesInput.setText(notes);
        dateInput.setText(dateFormatter.formatDayMonthYear(paymentDate, true));

        insuranceCopayInput.setText(healthplanCopay);

        try {
            // Patient share is cost minus insurance copay: "200" and "120" give "80.0". If either
            // value fails to parse, the field keeps its earlier value.
            patientCopayInput.setText(String.valueOf(Double.parseDouble(cost) - Double.parseDouble(healthplanCopay)));
        } catch (Exception e) {

        }

        // The uncheck jobs queued by the watchers use the same 300 ms delay and were posted
        // earlier, so this check runs after them and the box stays checked, which also applies the
        // paid color through its listener.
        if (healthplanCompleted.equals("1")) {
            insuranceCopayInput.setBackgroundColor(Color.parseColor("#58D68D"));

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    insurancePaidCheckBox.setChecked(true);

                }
            }, 300);
        }

        procedureInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The chosen suggestion is matched by exact name against the loaded list; with
                // duplicate names the last match fills cost and expenses, because the loop does
                // not stop early.
                String procedureTyped = procedureInput.getText().toString();

                int listSize = procedureNames.size();

                for (int i = 0; i < listSize; i++) {

                    if (procedureNames.get(i).equals(procedureTyped)) {

                        costInput.setText(procedurePrices.get(i));
                        expensesInput.setText(procedureExpenses.get(i));
                    }

                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the confirm button deletes; dismissing the alert leaves the record
                // untouched.
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                builder.setMessage(R.string.dialog_delete_progress)
                        .setCancelable(true)
                        .setPositiveButton(R.string.dialog_delete_patient_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                deletePayment();

                            }

                        });

                final Dialog alert = builder.show();

                try {
                    // Looks up the platform's title divider by name and tints it if present; any
                    // failure is ignored.
                    int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                    View divider = alert.findViewById(dividerId);
                    if (divider != null) {
                        divider.setBackgroundColor(getResources().getColor(R.color.dialog_background));
                    }
                } catch (Exception e) {

                }

            }
        });

        dateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The picker opens on today's date, not on the stored payment date.
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                final Dialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                        Calendar datum = Calendar.getInstance();
                        // Stores the picked day with hour, minute and second at zero in the
                        // default time zone, then shows it formatted.
                        datum.set(year, month, dayOfMonth, 0, 0, 0);

                        paymentDate = datum.getTimeInMillis();
                        dateInput.setText(dateFormatter.formatDayMonthYear(paymentDate, true));
                    }
                }, year, month, day);

                datePickerDialog.setTitle(R.string.select_date);

                datePickerDialog.show();

            }
        });

        // Done's handler; the invoice button reaches it through doneButton.performClick.
        View.OnClickListener doneBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The save runs only when validateForm passes, but the dialog is dismissed either
                // way at the end of this handler.
                if (validateForm(false)) {

                    // Blank amounts, or a lone "." or ",", are saved as "0", so stored amounts are
                    // never empty.
                    if (costInput.getText().toString().equals("") || costInput.getText().toString().equals(".") || costInput.getText().toString().equals(",")) {
                        costInput.setText("0");
                    }

                    if (expensesInput.getText().toString().equals("") || expensesInput.getText().toString().equals(".") || expensesInput.getText().toString().equals(",")) {
                        expensesInput.setText("0");
                    }

                    if (paidInput.getText().toString().equals("") || paidInput.getText().toString().equals(".") || paidInput.getText().toString().equals(",")) {
                        paidInput.setText("0");
                    }

                    String insuranceCopay = insuranceCopayInput.getText().toString().trim();
                    if (insuranceCopay.equals("") || insuranceCopay.equals(".") || insuranceCopay.equals(",")) {
                        insuranceCopay = "0";
                    }

                    // A local value that shadows the field, taken from whichever radio is checked,
                    // or 0 if none is.
                    int paymentMethod = 0;

                    if (paymentRadio1.isChecked()) {
                        paymentMethod = 1;
                    }
                    else if (paymentRadio2.isChecked()) {
                        paymentMethod = 2;
                    }
                    else if (paymentRadio3.isChecked()) {
                        paymentMethod = 3;
                    }
                    else if (paymentRadio4.isChecked()) {
                        paymentMethod = 4;
                    }

                    // A non-zero paid amount needs a payment method. Without one, the radio area
                    // gets the outline drawable and the handler returns before saving or
                    // dismissing.
                    if (!paidInput.getText().toString().equals("0") && !paidInput.getText().toString().equals("") && !paymentRadio1.isChecked() && !paymentRadio2.isChecked() && !paymentRadio3.isChecked() && !paymentRadio4.isChecked()) {
                        Toast.makeText(getActivity(), getString(R.string.payment_method), Toast.LENGTH_SHORT).show();

                        LinearLayout layout = dialog.findViewById(R.id.radiogroup_layout_payment_method);

                        if (layout != null) {
                            layout.setBackground(getActivity().getResources().getDrawable(R.drawable.red_outline));
                        }

                        return;
                    }

                    // Each field is a separate update call on the same document, started without
                    // waiting for it to finish; commas are stripped from amounts so they are
                    // stored as plain numbers.
                    FirebaseFirestore db = FirebaseFirestore.getInstance();
                    String companyId = getUserId();

                    db.collection("users/" + companyId + "/progresspayments").document(progressId).update("name", procedureInput.getText().toString());
                    db.collection("users/" + companyId + "/progresspayments").document(progressId).update("cost", costInput.getText().toString().replace(",", ""));
                    db.collection("users/" + companyId + "/progresspayments").document(progressId).update("expenses", expensesInput.getText().toString().replace(",", ""));
                    db.collection("users/" + companyId + "/progresspayments").document(progressId).update("notes", notesInput.getText().toString());
                    db.collection("users/" + companyId + "/progresspayments").document(progressId).update("date", paymentDate);
                    db.collection("users/" + companyId + "/progresspayments").document(progressId).update("paid", paidInput.getText().toString().replace(",", ""));
                    // Saves the selected spinner item's text as the description, or an empty
                    // string when nothing is selected.
                    db.collection("users/" + companyId + "/progresspayments").document(progressId).update("healthplanDescription", healthplanSpinner.getSelectedItem() != null ? healthplanSpinner.getSelectedItem().toString() : "");
                    db.collection("users/" + companyId + "/progresspayments").document(progressId).update("healthplanCopay", insuranceCopay);
                    db.collection("users/" + companyId + "/progresspayments").document(progressId).update("healthplanCompleted", insurancePaidCheckBox.isChecked() ? "1" : "0");
                    db.collection("users/" + companyId + "/progresspayments").document(progressId).update("paymentMethod", paymentMethod);
                    db.collection("users/" + companyId + "/progresspayments").document(progressId).update("receipt", receiptToggle.isChecked());

                    // The host activity must be PracticeBookActivity, or this cast throws
                    // ClassCastException.
                    PracticeBookActivity callingActivity = (PracticeBookActivity) getActivity();
                    // Refreshes the host's payment list right after the updates are started.
                    callingActivity.loadRecentPayments();

                }

                dismiss();

            }
        };

        doneButton.setOnClickListener(doneBtnListener);

        // Animates the mic button and asks for speech, which is appended to the notes.
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Animation myAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.image_click);
                view.startAnimation(myAnim);

                startVoiceInput();

            }
        });

        // The invoice button is shown only when the default locale's language is "el"; otherwise
        // it and its spacer are hidden.
        Button mydataSendInvoiceButton = dialog.findViewById(R.id.mydata_start_button);

        try {

            Locale language = Locale.getDefault();
            Locale hellenic = new Locale("el");

            if (!language.getLanguage().equals(hellenic.getLanguage())) {
                mydataSendInvoiceButton.setVisibility(View.GONE);
                dialog.findViewById(R.id.empty_space_1).setVisibility(View.GONE);
            }

        } catch (Exception ex) {

        }

        // Starts the invoice flow for this record, then saves and closes through Done.
        mydataSendInvoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The paid amount must parse and be non-zero; otherwise a toast is shown and
                // nothing else happens.
                double amountPaid = 0;

                try {

                    amountPaid = Double.parseDouble(paidInput.getText().toString().replace(",", ""));

                } catch (Exception ex) {

                    Toast.makeText(getActivity(),
                            getString(R.string.mydata_invalid_amount_paid),
                            Toast.LENGTH_LONG).show();

                    return;

                }

                if (amountPaid == 0) {

                    Toast.makeText(getActivity(),
                            getString(R.string.mydata_invalid_amount_paid),
                            Toast.LENGTH_LONG).show();

                    return;
                }

                // Same method-code derivation as in Done.
                int paymentMethod = 0;

                if (paymentRadio1.isChecked()) {
                    paymentMethod = 1;
                }
                else if (paymentRadio2.isChecked()) {
                    paymentMethod = 2;
                }
                else if (paymentRadio3.isChecked()) {
                    paymentMethod = 3;
                }
                else if (paymentRadio4.isChecked()) {
                    paymentMethod = 4;
                }

                // Same payment-method rule as in Done, checked before leaving this dialog.
                if (!paidInput.getText().toString().equals("0") && !paidInput.getText().toString().equals("") && !paymentRadio1.isChecked() && !paymentRadio2.isChecked() && !paymentRadio3.isChecked() && !paymentRadio4.isChecked()) {
                    Toast.makeText(getActivity(), getString(R.string.payment_method), Toast.LENGTH_SHORT).show();

                    LinearLayout layout = dialog.findViewById(R.id.radiogroup_layout_payment_method);

                    if (layout != null) {
                        layout.setBackground(getActivity().getResources().getDrawable(R.drawable.red_outline));
                    }

                    return;
                }

                // The round trip through Calendar leaves the value unchanged, so the date extra
                // carries paymentDate.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(paymentDate);

                Intent intent = new Intent(getActivity(), MydataInvoiceActivity.class);
                intent.putExtra("amount_paid", String.valueOf(amountPaid));
                intent.putExtra("date", calendar.getTimeInMillis());
                intent.putExtra("method", paymentMethod);
                intent.putExtra("progressid", progressId);
                intent.putExtra("pid", patientId);
                intent.putExtra("mark", mark);
                intent.putExtra("procedure", procedureInput.getText().toString());
                // After the invoice activity starts, clicking Done saves the record and closes
                // this dialog.
                getActivity().startActivity(intent);

                doneButton.performClick();

                return;

            }
        });

        return dialog;
    }

    /**
     * Returns the result of LicenseChecker's verifyLicense, built with the host activity and the
     * cascade flag; Done passes false.
     */
    public boolean validateForm(boolean cascade) {

        LicenseChecker lc = new LicenseChecker(getActivity(), cascade);
        return lc.verifyLicense();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Makes the window background transparent and stretches the window to full width and
        // height; a failure only shows a toast.
        try {
            Window window = getDialog().getWindow();
            window.getAttributes();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            Toast.makeText(getActivity(),
                    "Cannot show this window full screen!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only a successful speech result for SPEECH_REQUEST_CODE, and takes the first
        // candidate.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            String spokenText = results.get(0);

            // Appends with a space and then trims, so empty notes end up as just the spoken text:
            // "" plus "hello" yields "hello".
            notesInput.setText(notesInput.getText().toString().trim() + " " + spokenText);

            String note = notesInput.getText().toString().trim();
            notesInput.setText(note);
        }
    }

    /**
     * This deletes the record under progressId, refreshes the host and then closes via dismiss().
     */
    public void deletePayment() {
        // The delete task is started and not awaited; the host reload and dismiss follow at once.
        FirebaseFirestore.getInstance().collection("users/" + getUserId() + "/progresspayments").document(progressId).delete();

        // Same host-activity requirement as the Done path.
        PracticeBookActivity callingActivity = (PracticeBookActivity) getActivity();
        callingActivity.loadRecentPayments();

        dismiss();
    }

    /**
     * Set in onAttach; getUserId and isGuestMode read preferences through it.
     */
    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateDialog, so the context is ready for the preference reads
        // made there and in later callbacks.
        this.context = context;
    }

}
