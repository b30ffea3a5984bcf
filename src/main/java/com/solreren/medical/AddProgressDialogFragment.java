/*
 * Collects one payment entry for the patient open in PatientFolderActivity and saves it as a
 * Progress document in the user's Firestore collection. onCreateDialog builds the dialog by hand,
 * wires every field, and starts two queries (procedures and health plans) whose results fill
 * parallel lists that later drive the autocomplete and the health plan spinner. Choosing a
 * procedure fills the cost fields, and choosing a plan splits the cost into insurance and patient
 * shares from planTypes and copayValues at the same index. The done button checks the form, writes
 * the document, reloads the host's tabs, can open MydataInvoiceActivity, and closes.
 * presetProcedure and fixedCopay are read only inside onCreateDialog, so they take effect only if
 * set before it runs.
 */
package com.solreren.medical;

import android.app.Activity;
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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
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
import model.Progress;

/**
 * Dialog for adding one progress payment for the patient open in PatientFolderActivity. It writes a
 * Progress document under users/<userid>/progresspayments, and can optionally open
 * MydataInvoiceActivity for a receipt.
 */
public class AddProgressDialogFragment extends AppCompatDialogFragment {

    /**
     * Looked up in onCreateDialog and read by the listeners there; the done handler looks up
     * several of them again before reading them.
     */
    EditText paymentInput, notesInput, costInput, costOtherInput, dateInput, copayInsuranceInput,
            copayPatientInput;
    AutoCompleteTextView procedureInput;
    CheckBox insurancePaidCheckbox;
    Spinner healthplanSpinner;
    Calendar calendar;
    /**
     * Time of the chosen date with hour, minute and second set to zero; starts at today and is
     * replaced by each date picker choice, then saved with the entry and passed to the receipt
     * screen.
     */
    long dateMillis;
    /**
     * Kept from onAttach and used by the preference lookups and by the save callbacks' toasts,
     * which can run after the dialog has been dismissed.
     */
    Context context;
    /**
     * procedureNames, procedurePrices and procedureExpenses are parallel: index i in each comes
     * from the same procedure document, in name order.
     */
    ArrayList<String> procedureNames = new ArrayList<>();
    ArrayList<String> procedurePrices = new ArrayList<>();
    ArrayList<String> procedureExpenses = new ArrayList<>();
    /**
     * copayValues and planTypes are parallel to the spinner titles built in onCreateDialog; the
     * spinner position indexes both. Type 0 is a percentage, 1 a fixed amount, 2 the preset entry,
     * 3 the blank entry.
     */
    ArrayList<String> copayValues = new ArrayList<>();
    ArrayList<Integer> planTypes = new ArrayList<>();
    /**
     * Matched in onActivityResult to pick out the speech recognizer's answer.
     */
    private final int SPEECH_REQUEST_CODE = 1005;
    /**
     * When not empty, becomes the first spinner title with type 2, and fixedCopay is then parsed
     * as the insurance share for that entry.
     */
    String presetProcedure = "";
    String fixedCopay;
    /**
     * Read from the "currency" preference (default "$") and shown only in the titles of
     * fixed-amount plans.
     */
    String currency = "";
    DateFormatter dateFormatter = new DateFormatter();
    ToggleButton receiptToggle;
    RadioButton otherMethodRadio, cashRadio, cardRadio, bankRadio;
    /**
     * closeWarningShown drives the two-press Back close, suggestionPicked stops the amount-paid
     * popup after one choice, and openReceiptAfterSave makes the done handler open
     * MydataInvoiceActivity.
     */
    boolean closeWarningShown = false, suggestionPicked = false, openReceiptAfterSave = false;
    /**
     * Used as the source for both queries in onCreateDialog.
     */
    Source firestoreSource = Source.DEFAULT;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Returns an empty string when no "userid" is stored; every Firestore path in this class is
     * built from this value.
     */
    private String getUserId() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("userid", "");
    }

    /**
     * When true, query and save failures show no toast.
     */
    private boolean isGuestMode() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("guest_mode", false);
    }

    /**
     * Runs after onCreateDialog, so the dialog exists; its window gets a transparent background
     * and a full-screen layout, and any exception while doing so only shows a toast.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try{
            Window window = getDialog().getWindow();
            window.getAttributes();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }catch (Exception e){
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "Cannot show this window full screen!", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built and shown here directly instead of through a builder, so every view
        // can be looked up and wired before it is returned.
        final AppCompatDialog progressDialog = new AppCompatDialog(getActivity());

        // requestFeature must run before setContentView, since Android rejects window features
        // once content has been added.
        progressDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.edit_add_progress_dialog);
        progressDialog.setCancelable(true);
        // Touches outside do nothing; Back is handled by the key listener below instead.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // These lookups need the content view set above; the layout must hold every id, or the
        // later listener calls fail.
        final Button done = (Button) progressDialog.findViewById(R.id.btnAddProgressDone);
        paymentInput = (EditText) progressDialog.findViewById(R.id.txt_add_progress_payment);
        notesInput = (EditText) progressDialog.findViewById(R.id.txt_add_progress_notes);
        costInput = (EditText) progressDialog.findViewById(R.id.txt_add_progress_cost);
        costOtherInput = (EditText) progressDialog.findViewById(R.id.txt_add_progress_cost_other);
        dateInput = (EditText) progressDialog.findViewById(R.id.txt_add_progress_date);
        procedureInput = (AutoCompleteTextView) progressDialog.findViewById(R.id.add_progress_dialog_autocomplete_procedure);
        final ImageButton mic = (ImageButton) progressDialog.findViewById(R.id.add_progress_mic);
        copayInsuranceInput = (EditText) progressDialog.findViewById(R.id.txt_add_progress_copay_insurance);
        copayPatientInput = (EditText) progressDialog.findViewById(R.id.txt_add_progress_copay_patient);
        insurancePaidCheckbox = (CheckBox) progressDialog.findViewById(R.id.add_progress_checkbox_insurance_paid);
        healthplanSpinner = (Spinner) progressDialog.findViewById(R.id.add_progress_healthplan_spinner);
        otherMethodRadio = (RadioButton) progressDialog.findViewById(R.id.radio_payment_method4);
        cashRadio = (RadioButton) progressDialog.findViewById(R.id.radio_payment_method1);
        cardRadio = (RadioButton) progressDialog.findViewById(R.id.radio_payment_method2);
        bankRadio = (RadioButton) progressDialog.findViewById(R.id.radio_payment_method3);
        receiptToggle = (ToggleButton) progressDialog.findViewById(R.id.receipt_toggle);
        final Button mydataButton = (Button) progressDialog.findViewById(R.id.mydata_start_button);

        //set custom icon stored in drawables to active field
        try {
            // Each hint gets an icon: three spaces are prepended and an ImageSpan covers the
            // character at index 1, so the icon sits inside the padding. All three hints share one
            // try block, so an exception on one (such as a missing hint) skips the rest silently.
            String enterAmountPaidHint = paymentInput.getHint().toString();
            Drawable total = getResources().getDrawable(R.drawable.total_income48);
            // Out of 255; applied to the amount and expenses icons, not to the notes icon.
            final int alpha = 190;  //0 - 255
            total.setAlpha(alpha);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            String man = "   ";
            builder.append(man);
            builder.append(enterAmountPaidHint);
            double scale = 1.0d;
            // With scale 1.0 the icon side equals the field's text size in pixels; the top bound
            // of -3 lifts it three pixels.
            int newSize = (int) (paymentInput.getTextSize() * scale);
            total.setBounds(0, -3, newSize, newSize);
            builder.setSpan(new ImageSpan(total), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            paymentInput.setHint(builder);

            String enterExpensesHint = costOtherInput.getHint().toString();
            Drawable expenses = getResources().getDrawable(R.drawable.expenses48);
            expenses.setAlpha(alpha);
            SpannableStringBuilder builder2 = new SpannableStringBuilder();
            String man2 = "   ";
            builder2.append(man2);
            builder2.append(enterExpensesHint);
            expenses.setBounds(0, -3, newSize, newSize);
            builder2.setSpan(new ImageSpan(expenses), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            costOtherInput.setHint(builder2);

            String enterNotesHint = notesInput.getHint().toString();
            Drawable notes = getResources().getDrawable(android.R.drawable.ic_menu_edit);
            SpannableStringBuilder builder3 = new SpannableStringBuilder();
            String man3 = "   ";
            builder3.append(man3);
            builder3.append(enterNotesHint);
            notes.setBounds(0, -3, newSize, newSize);
            builder3.setSpan(new ImageSpan(notes), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            notesInput.setHint(builder3);
        }catch(Exception e){}

        //hide the MYDATA start button if language is not greek
        try {
            // Compares the device's default language with the code from Locale("el"); for any
            // other language the mydata button and its spacer are removed from the layout.
            Locale locale = Locale.getDefault();
            String lang = locale.getLanguage();
            Locale greekLocale = new Locale("el");
            String lang_gr = greekLocale.getLanguage();
            boolean displayLanguageIsGreek;
            displayLanguageIsGreek = lang.equals(lang_gr);
            if (!displayLanguageIsGreek) {
                mydataButton.setVisibility(View.GONE);
                progressDialog.findViewById(R.id.empty_space_1).setVisibility(View.GONE);
            }
        }catch(Exception e){}

        //restrict user from closing the dialog accidentally with prompt
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The first Back press only warns and sets closeWarningShown. The flag is never
                // cleared, so every later Back press closes the dialog. When getActivity() is null, the key
                // falls through to default handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) && getActivity() != null && closeWarningShown) {
                    progressDialog.dismiss();
                    return true;
                }
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) && getActivity() != null && !closeWarningShown) {
                    Toast.makeText(getActivity(), getString(R.string.press_again_to_close), Toast.LENGTH_SHORT).show();
                    closeWarningShown = true;
                    return true;
                }
                return false;
            }
        });

        try {
            // Same hint technique as above, but the search icon is 1.25 times the text size and
            // its top bound is 0.
            String enterProcedureHint = procedureInput.getHint().toString();
            Drawable search = getResources().getDrawable(android.R.drawable.ic_menu_search);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            String man = "   ";
            builder.append(man);
            builder.append(enterProcedureHint);
            double scale = 1.25d;  //size of search icon
            int newSize = (int) (procedureInput.getTextSize() * scale);
            search.setBounds(0, 0, newSize, newSize);
            builder.setSpan(new ImageSpan(search), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            procedureInput.setHint(builder);
        }catch (Exception e){ }

        //set date field
        int day, month, year;
        // The date field starts at today.
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        // A fresh Calendar gets today's date with hour, minute and second zeroed, so dateMillis
        // marks the start of the day and matches what the date picker listener stores.
        Calendar cd = Calendar.getInstance();
        cd.set(year, month, day, 0, 0, 0);
        dateMillis = cd.getTimeInMillis();
        dateInput.setText(dateFormatter.formatDayMonthYear(cd.getTimeInMillis(), true));

        //get settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        try {
            currency = prefs.getString("currency", "$");
        }catch (Exception e){}

        //change color of box behind copay insurance value
        insurancePaidCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String backColor;
                if (isChecked) {
                    backColor = "#58D68D";
                } else {
                    backColor = "#E74C3C";
                }
                copayInsuranceInput.setBackgroundColor(Color.parseColor(backColor));
            }
        });

        //display toasts to clarify payment method was selected
        cashRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    String text = getString(R.string.payment_method_cash);
                    Toast.makeText(getActivity(),text,Toast.LENGTH_SHORT).show();
                }
            }
        });
        cardRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    String text = getString(R.string.payment_method_card);
                    Toast.makeText(getActivity(),text,Toast.LENGTH_SHORT).show();
                }
            }
        });
        bankRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    String text = getString(R.string.payment_method_bank);
                    Toast.makeText(getActivity(),text,Toast.LENGTH_SHORT).show();
                }
            }
        });
        otherMethodRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    String text = getString(R.string.payment_method_other);
                    Toast.makeText(getActivity(),text,Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The procedure lists are emptied before the query refills them, so a second
        // onCreateDialog does not add the same names again.
        procedureNames.clear();
        procedurePrices.clear();
        procedureExpenses.clear();
        //set procedures to autocompletetextview and set prices/expenses to hidden ArrayList
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // The query runs asynchronously and sorts by name; the three lists are filled in that
        // order and the autocomplete adapter is set only while the fragment is attached.
        db.collection("users/"+getUserId()+"/procedures")
                .orderBy("name", Query.Direction.ASCENDING)
                .get(firestoreSource)
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        if (snapshot != null) {
                            for (QueryDocumentSnapshot doc : snapshot) {
                                Procedure proc = doc.toObject(Procedure.class);

                                procedureNames.add(proc.name);
                                procedurePrices.add(proc.price);
                                procedureExpenses.add(proc.expenses);

                            }
                            if (getActivity() != null) {
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, procedureNames);
                                procedureInput.setAdapter(adapter);
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The inner null check repeats the outer one; a failure shows the
                        // exception text unless guest mode is on.
                        if (!isGuestMode() && getActivity() != null) {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

        // Spinner titles are built in this order: the optional preset entry (type 2, copay "0"),
        // then a blank entry (type 3, copay "0"), then one per plan. The blank entry makes the
        // default selection give zero shares.
        final ArrayList<String> healthplanTitles = new ArrayList<>();
        if (!presetProcedure.equals("")){
            healthplanTitles.add(presetProcedure);
            planTypes.add(2);
            copayValues.add("0");
        }
        healthplanTitles.add("");
        planTypes.add(3);
        copayValues.add("0");

        final CurrencyFormatter cf = new CurrencyFormatter();
        // Plans are read in name order; each plan appends its raw copay and type before its title,
        // keeping all three lists at the same length.
        db.collection("users/"+getUserId()+"/healthplans")
                .orderBy("name", Query.Direction.ASCENDING)
                .get(firestoreSource)
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        if (snapshot != null) {
                            for (QueryDocumentSnapshot doc : snapshot) {
                                Healthplan fp = doc.toObject(Healthplan.class);
                                String title;
                                String copay;
                                String name = fp.name;
                                copay = fp.copay;
                                // Names of 61 or more characters are cut to their first 60.
                                if ((name != null) && (name.length() > 60)) {
                                    name = name.substring(0, 60);
                                }
                                String assignedType = "";
                                // The raw copay string is stored for the calculation, while the
                                // title may show a formatted copy.
                                copayValues.add(copay);
                                planTypes.add(fp.type);
                                // Type 0 titles show the percentage label and the copay; type 1
                                // titles show the fixed label, the currency and the copay passed
                                // through CurrencyFormatter. Any other type gets an empty label.
                                // For example, "Plan A" with type 0 and copay "20" becomes "Plan
                                // A", a newline, then the percentage label, a space and "20".
                                if (fp.type == 0) {
                                    assignedType = getString(R.string.healthplan_percentage);
                                }
                                if (fp.type == 1) {
                                    assignedType = getString(R.string.healthplan_fixed) + " " + currency;
                                    copay = cf.format(copay);
                                }
                                title = name + "\n" + assignedType + " " + copay;
                                healthplanTitles.add(title);
                            }
                            // The adapter is set only if getActivity() is not null, since the query may
                            // complete after the dialog is gone.
                            if (getActivity() != null) {
                                SpinnerCategoryAdapter adapter = new SpinnerCategoryAdapter(getActivity(), healthplanTitles, null);
                                healthplanSpinner.setAdapter(adapter);
                            }

                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (!isGuestMode() && getActivity() != null) {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

        // Runs on each new selection, including the first one the adapter makes. The results are
        // written with two decimals in English format, so the decimal mark is always a dot.
        healthplanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Looked up again from the dialog before reading the cost.
                costInput = progressDialog.findViewById(R.id.txt_add_progress_cost);

                //calculate copay insurance + patient amounts from the selected plan
                double copayInsurance = 0;
                double copayPatient = 0;
                // Commas are removed before parsing, so a formatted "1,250.50" is read as 1250.5.
                if (!costInput.getText().toString().replace(",", "").equals("") && !costInput.getText().toString().equals(".")) {
                    double totalPrice = Double.parseDouble(costInput.getText().toString().replace(",", ""));
                    // The spinner position indexes planTypes and copayValues directly. Those lists
                    // must stay in step with healthplanTitles: an optional preset entry (type 2),
                    // then the blank entry (type 3), then one entry per plan in name order. Type
                    // 3, and an empty cost or a lone ".", leave both shares at 0.
                    if (planTypes.get(position) == 0) { // percent
                        // Percent plan: with cost 200 and copay "20", the patient pays 200 / 100 *
                        // 20 = 40 and insurance 160.
                        copayPatient = totalPrice / 100.0 * Double.parseDouble(copayValues.get(position));
                        copayInsurance = totalPrice - copayPatient;
                    } else if (planTypes.get(position) == 1) { // fixed
                        // Fixed plan: with cost 200 and copay "50", the patient pays 50 and
                        // insurance 150.
                        copayPatient = Double.parseDouble(copayValues.get(position));
                        copayInsurance = totalPrice - copayPatient;
                    } else if (planTypes.get(position) == 2) { // preset
                        // Preset entry: with fixedCopay "30" and cost 200, insurance covers 30 and
                        // the patient 170.
                        copayPatient = totalPrice - Double.parseDouble(fixedCopay);
                        copayInsurance = Double.parseDouble(fixedCopay);
                    }
                }

                copayInsuranceInput.setText(String.format(Locale.ENGLISH, "%.2f", copayInsurance));
                copayPatientInput.setText(String.format(Locale.ENGLISH, "%.2f", copayPatient));

                // Unchecking fires the checkbox listener only if the box was checked, which turns
                // the insurance share box red.
                insurancePaidCheckbox.setChecked(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Matches the chosen text against every loaded name; with duplicate names the last match
        // wins. Filling the cost field runs its watcher, which resets both shares to "0".
        procedureInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                try {
                    String product_name = procedureInput.getText().toString();
                    for (int i = 0; i < procedureNames.size(); i++) {
                        if (procedureNames.get(i).equals(product_name)) {
                            costInput.setText(procedurePrices.get(i));
                            costOtherInput.setText(procedureExpenses.get(i));
                        }
                    }

                } catch (Exception e) {
                }
            }
        });

        // The receipt toggle's text turns blue when on and white when off; its state is saved with
        // the entry.
        receiptToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int color;
                if (isChecked) {
                    color = Color.BLUE;
                }else {
                    color = Color.WHITE;
                }
                buttonView.setTextColor(color);
            }
        });

        // Activate date picker when the date EditText is clicked
        dateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int day, month, year;
                calendar = Calendar.getInstance();
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        Calendar cd = Calendar.getInstance();
                        cd.set(year, month, day, 0, 0, 0);
                        dateMillis = cd.getTimeInMillis();

                        dateInput.setText(dateFormatter.formatDayMonthYear(dateMillis, true));
                    }
                };
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateListener, year, month, day);
                dialog.setTitle(R.string.select_date);
                dialog.show();
            }
        });

        // Press just once to enter the formatted value
        costInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                costInput.removeTextChangedListener(this);

                try {
                    if ((s != null)
                            && !s.toString().equals("")
                            && !s.toString().endsWith(".")) {
                        CurrencyFormatter currencyFormatter = new CurrencyFormatter();

                        int inilen, endlen;
                        inilen = costInput.getText().toString().length();
                        int cp = costInput.getSelectionStart();
                        costInput.setText(currencyFormatter.format(s.toString()));
                        endlen = costInput.getText().length();
                        // The cursor moves by the change in length. For example, "1234" with the
                        // cursor at 4 becomes "1,234" with length 5, so the cursor goes to 5. If
                        // the result falls outside 0..length, the cursor goes one position before
                        // the end.
                        int sel = (cp + (endlen - inilen));
                        // Example of the fallback: if the cursor was at 0 and formatting removed a
                        // character, sel is -1, so the cursor goes to length - 1.
                        if (sel >= 0 && sel <= costInput.getText().length()) {
                            costInput.setSelection(sel);
                        } else {
                            sel = costInput.getText().length() - 1;
                            costInput.setSelection(sel);
                        }

                    }
                } catch (Exception e) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                }
                costInput.addTextChangedListener(this);
                //reset values of insurance/patient copay
                copayInsuranceInput.setText("0");
                copayPatientInput.setText("0");
                // A Handler built without a Looper posts to the current thread's looper, here the
                // main thread; 300 ms later the insurance-paid box is unchecked.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable(){
                    @Override
                    public void run(){
                        insurancePaidCheckbox.setChecked(false);
                    }
                }, 300);

            }
        });

        // Press just once to enter the formatted value
        costOtherInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                costOtherInput.removeTextChangedListener(this);

                try {
                    if ((s != null)
                            && !s.toString().equals("")
                            && !s.toString().endsWith(".")) {
                        CurrencyFormatter currencyFormatter = new CurrencyFormatter();

                        int inilen, endlen;
                        inilen = costOtherInput.getText().toString().length();
                        int cp = costOtherInput.getSelectionStart();
                        costOtherInput.setText(currencyFormatter.format(s.toString()));
                        endlen = costOtherInput.getText().length();
                        int sel = (cp + (endlen - inilen));
                        if (sel >= 0 && sel <= costOtherInput.getText().length()) {
                            costOtherInput.setSelection(sel);
                        } else {
                            sel = costOtherInput.getText().length() - 1;
                            costOtherInput.setSelection(sel);
                        }

                    }
                } catch (Exception e) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                }
                costOtherInput.addTextChangedListener(this);

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable(){
                    @Override
                    public void run(){
                        insurancePaidCheckbox.setChecked(false);
                    }
                }, 300);

            }
        });

        // press just once to enter the formatted amount paid
        paymentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                paymentInput.removeTextChangedListener(this);

                try {
                    if ((s != null)
                            && !s.toString().equals("")
                            && !s.toString().endsWith(".")) {
                        CurrencyFormatter currencyFormatter = new CurrencyFormatter();

                        int inilen, endlen;
                        inilen = paymentInput.getText().toString().length();
                        int cp = paymentInput.getSelectionStart();
                        paymentInput.setText(currencyFormatter.format(s.toString()));
                        endlen = paymentInput.getText().length();
                        int sel = (cp + (endlen - inilen));
                        if (sel >= 0 && sel <= paymentInput.getText().length()) {
                            paymentInput.setSelection(sel);
                        } else {
                            sel = paymentInput.getText().length() - 1;
                            paymentInput.setSelection(sel);
                        }

                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                }
                paymentInput.addTextChangedListener(this);
            }
        });

        // short-press to paste suggested/defined values
        paymentInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!suggestionPicked) {        //prevent opening suggestion popup after previous click
                    final String text = costInput.getText().toString();
                    if (text != null && !text.equals("")) {
                        PopupMenu popup = new PopupMenu(getActivity(), v);
                        popup.getMenu().add(Menu.NONE, 1, 1, text);
                        popup.getMenu().add(Menu.NONE, 2, 2, getString(R.string.other).replace(":", ""));
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case 1:
                                        paymentInput.setText(text);
                                        suggestionPicked = true;
                                        break;
                                    case 2:
                                        suggestionPicked = true;
                                        break;
                                }
                                return true;
                            }
                        });
                        popup.show(); //showing popup menu
                    }
                }

            }
        });

        //take focus on touch down
        paymentInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    v.requestFocus();
                }
                return false;
            }
        });

        // The host must be PatientFolderActivity, since every branch casts to it. An empty
        // patientId asks the host to save the patient first; a null patientId closes the dialog
        // without saving.
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((PatientFolderActivity) getActivity()).patientId != null && ((PatientFolderActivity) getActivity()).patientId.equals("")) {
                    ((PatientFolderActivity) getActivity()).savePatient(); //save new patient if not saved
                }
                if (((PatientFolderActivity) getActivity()).patientId == null) {
                    dismiss();
                    return;
                }
                ((PatientFolderActivity) getActivity()).validateForm(false);

                // The fields are looked up again from the dialog before their values are read.
                paymentInput = (EditText) progressDialog.findViewById(R.id.txt_add_progress_payment);
                notesInput = (EditText) progressDialog.findViewById(R.id.txt_add_progress_notes);
                costInput = (EditText) progressDialog.findViewById(R.id.txt_add_progress_cost);
                costOtherInput = (EditText) progressDialog.findViewById(R.id.txt_add_progress_cost_other);
                dateInput = (EditText) progressDialog.findViewById(R.id.txt_add_progress_date);
                procedureInput = (AutoCompleteTextView) progressDialog.findViewById(R.id.add_progress_dialog_autocomplete_procedure);

                // Empty, "." or "," becomes "0" before saving. When the cost is replaced here, its
                // watcher also resets both share fields to "0" before the share is read below.
                if (costInput.getText().toString().equals("") || costInput.getText().toString().equals(".") || costInput.getText().toString().equals(",")) {
                    costInput.setText("0");
                }
                if (costOtherInput.getText().toString().equals("") || costOtherInput.getText().toString().equals(".") || costOtherInput.getText().toString().equals(",")) {
                    costOtherInput.setText("0");
                }
                if (paymentInput.getText().toString().equals("") || paymentInput.getText().toString().equals(".") || paymentInput.getText().toString().equals(",")) {
                    paymentInput.setText("0");
                }

                // Only the insurance share is saved as the copay; the patient share is not stored.
                String copay = "0";
                String copayInsurance = copayInsuranceInput.getText().toString().trim();
                if (copayInsurance != null && !copayInsurance.equals("") && !copayInsurance.equals(".") && !copayInsurance.equals(",")) {
                    copay = copayInsurance;
                }

                // Method codes: 1 cash, 2 card, 3 bank, 4 other, 0 when none is checked.
                int paymentMethod = 0;
                if (cashRadio.isChecked()) {
                    paymentMethod = 1;
                } else if (cardRadio.isChecked()) {
                    paymentMethod = 2;
                } else if (bankRadio.isChecked()) {
                    paymentMethod = 3;
                } else if (otherMethodRadio.isChecked()) {
                    paymentMethod = 4;
                }
                // A nonzero amount paid needs a payment method; otherwise a toast appears, the
                // method group gets a red outline, and return keeps the dialog open without
                // saving.
                if(!paymentInput.getText().toString().equals("0") && !paymentInput.getText().toString().equals("")) {
                    if (!cashRadio.isChecked() && !cardRadio.isChecked() && !bankRadio.isChecked() && !otherMethodRadio.isChecked()) {
                        //display toast to remind user to select payment method
                        Toast.makeText(getActivity(), getString(R.string.payment_method), Toast.LENGTH_SHORT).show();
                        //paint red outline around radiogroup
                        LinearLayout radioLayout = (LinearLayout) progressDialog.findViewById(R.id.radiogroup_layout_payment_method);
                        if (radioLayout != null) {
                            radioLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.red_outline));
                        }
                        return;
                    }
                }
                FirebaseFirestore db = FirebaseFirestore.getInstance();
                // document() with no argument creates a reference with a new generated id before
                // anything is written, so the id is available for the Progress entry and for the
                // receipt screen.
                DocumentReference docRef = db.collection("users/" + getUserId() + "/progresspayments").document();
                // Amounts are saved as strings with commas removed, the plan is saved as its full
                // spinner title (newline included), and insurance-paid is saved as "1" or "0".
                Progress progress = new Progress(((PatientFolderActivity) getActivity()).patientId, procedureInput.getText().toString(),
                        costInput.getText().toString().replace(",", ""),
                        costOtherInput.getText().toString().replace(",", ""),
                        notesInput.getText().toString(),
                        dateMillis,
                        paymentInput.getText().toString().replace(",", ""),
                        healthplanSpinner.getSelectedItem() == null ? "" : healthplanSpinner.getSelectedItem().toString(),
                        copay,
                        insurancePaidCheckbox.isChecked() ? "1" : "0",
                        paymentMethod,
                        receiptToggle.isChecked(),
                        "");

                progress.id = docRef.getId();
                progress.userId = getUserId();

                // The write is not awaited. reloadTabs, the receipt launch and dismiss() below all run
                // while it may still be pending.
                docRef.set(progress)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // A successful write does nothing further; a failed one shows the
                                // task text unless guest mode is on.
                                if (task.isSuccessful()) {

                                } else {
                                    if (!isGuestMode()) {
                                        Toast.makeText(context, task.toString(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                if (!isGuestMode()) {
                                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                ((PatientFolderActivity) getActivity()).reloadTabs(5);

                // Set only by the mydata button. The receipt screen gets the comma-free amount,
                // the chosen date in milliseconds, the method code, the new document id, an empty
                // mark, the patient id and the procedure text.
                if (openReceiptAfterSave && !progress.id.equals("")) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(dateMillis);
                    Intent intent = new Intent(getActivity(), MydataInvoiceActivity.class);
                    intent.putExtra("amount_paid", paymentInput.getText().toString().replace(",", ""));
                    intent.putExtra("date", cal.getTimeInMillis());
                    intent.putExtra("method", paymentMethod);
                    intent.putExtra("progressid", progress.id);
                    intent.putExtra("mark", "");
                    intent.putExtra("pid", ((PatientFolderActivity) getActivity()).patientId);
                    intent.putExtra("procedure", procedureInput.getText().toString());

                    getActivity().startActivity(intent);
                }

                dismiss();
            }
        });

        //mydata start
        mydataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double amount;
                try {
                    amount = Double.parseDouble(paymentInput.getText().toString().replace(",", ""));
                } catch (Exception e) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.mydata_invalid_amount_paid), Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if (amount == 0) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.mydata_invalid_amount_paid), Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                openReceiptAfterSave = true;    //set global boolean to true before saving entry on db to open MydataInvoiceActivity
                receiptToggle.setChecked(true);
                done.performClick();    //start blue receipt save
            }
        });

        //add voice input functionality
        mic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.image_click));
                startVoiceInput();
            }
        });

        return progressDialog;
    }
    /**
     * Asks for free-form recognition in the device's default language; when no app can handle the
     * intent, ActivityNotFoundException is caught and a toast is shown.
     */
    private void startVoiceInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        try {
            startActivityForResult(intent, SPEECH_REQUEST_CODE);
        } catch (ActivityNotFoundException a) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.application_not_found),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    //get speech output and paste in notesinput
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for SPEECH_REQUEST_CODE with data is used; other results are
        // ignored.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK && null != data) {
            ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            //take the first recognition result
            notesInput.setText(notesInput.getText().toString().trim() + " " + result.get(0));
            notesInput.setText(notesInput.getText().toString().trim());
        }

    }
    //end of voice input functionality

}
