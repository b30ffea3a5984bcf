/*
 * Shows a dialog that creates, edits or deletes one health plan stored in Firestore under
 * users/<user id>/healthplans. onCreateDialog reads id, name, type and value from the fragment
 * arguments and fills the name field and one of the two value fields. It then sets up listeners:
 * the spinner switches between a percentage field and a fixed-amount field, the fixed field is
 * reformatted as currency on each edit, and tapping the percentage field opens a number-picker
 * dialog. Done adds a new document when id is empty and otherwise updates three fields, then asks
 * the HealthplanListActivity to reload and dismisses. getUserId reads the context saved in
 * onAttach.
 */
package com.solreren.medical;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Arrays;

import model.Healthplan;

public class EditHealthplanDialog extends AppCompatDialogFragment {

    EditText nameInput, percentageInput, fixedAmountInput;
    Spinner typeSpinner;
    TextView labelView;
    /**
     * Set in onAttach and used by getUserId and by the save callback, which can run after the
     * dialog has been dismissed.
     */
    Context context;
    /**
     * The stored amount as text; an empty string leaves the value field blank.
     */
    String initialValue = "";
    String name = "";
    String id = "";
    /**
     * Taken from the currency preference with "$" as the default; it is added to the fixed-amount
     * label.
     */
    String currency;
    /**
     * Set by the first back press and never reset, so every later back press closes the dialog.
     */
    boolean cancelPressed = false;
    /**
     * 0 shows the percentage field and 1 the fixed-amount field; the value is saved with the plan
     * as it is.
     */
    int type = 0;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        // If the stored preference is not a String, getString throws; the catch then leaves
        // currency null.
        try {
            currency = prefs.getString("currency", "$");
        } catch (Exception e) {

        }

        // The arguments Bundle is required. A null or empty id means a new plan, and value must
        // not be null because it is compared with "" below.
        Bundle arguments = getArguments();
        id = arguments.getString("id");
        name = arguments.getString("name");
        type = arguments.getInt("type");
        initialValue = arguments.getString("value");

        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        // Window features have to be requested before content is set, so this call comes before
        // setContentView.
        dialog.getWindow().requestFeature(1);
        dialog.setContentView(R.layout.edit_healthplan_dialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Button doneButton = (Button) dialog
                .findViewById(R.id.btn_edit_healthplan_done);
        ImageButton deleteButton = (ImageButton) dialog
                .findViewById(R.id.btn_edit_healthplan_delete);
        nameInput = (EditText) dialog
                .findViewById(R.id.txt_edit_healthplan_name);
        percentageInput = (EditText) dialog
                .findViewById(R.id.txt_edit_healthplan_percentage);
        fixedAmountInput = (EditText) dialog
                .findViewById(R.id.txt_edit_healthplan_standard);
        labelView = (TextView) dialog
                .findViewById(R.id.edit_healthplan_label);
        typeSpinner = (Spinner) dialog
                .findViewById(R.id.edit_healthplan_spinner);

        // Spinner entries come from the healthplan_types_array resource; positions 0 and 1 map to
        // the two type values handled below.
        ArrayList<String> healthplanTypes = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.healthplan_types_array)));
        SpinnerCategoryAdapter healthplanTypesAdapter = new SpinnerCategoryAdapter(getActivity(), healthplanTypes, null);
        typeSpinner.setAdapter(healthplanTypesAdapter);

        // Only a back key-down is consumed. The first one shows a hint and arms cancelPressed, and
        // the second one dismisses. Key-up events and other keys return false and go on to the
        // default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog_, int keyCode,
                                 KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_BACK
                        && getActivity() != null && cancelPressed) {

                    dialog.dismiss();

                    return true;

                } else if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_BACK
                        && getActivity() != null && !cancelPressed) {

                    Toast.makeText(getActivity(),
                            getString(R.string.press_again_to_close),
                            Toast.LENGTH_SHORT).show();

                    cancelPressed = true;

                    return true;

                } else {

                    return false;
                }

            }
        });

        nameInput.setText(name);

        // This initial setup runs before the spinner listener and the text watcher are attached,
        // so the initial fixed amount is shown as given and is not reformatted. A type other than
        // 0 or 1 matches neither branch, and both fields keep their layout visibility.
        if (type == 0) {

            typeSpinner.setSelection(0);

            if (!initialValue.equals("")) {
                percentageInput.setText(initialValue);
            }

            labelView.setText(getString(R.string.healthplan_percentage));
            percentageInput.setVisibility(View.VISIBLE);
            fixedAmountInput.setVisibility(View.INVISIBLE);

        }

        if (type == 1) {

            typeSpinner.setSelection(1);

            if (!initialValue.equals("")) {
                fixedAmountInput.setText(initialValue);
            }

            labelView.setText(getString(R.string.healthplan_fixed) + " " + currency);
            percentageInput.setVisibility(View.INVISIBLE);
            fixedAmountInput.setVisibility(View.VISIBLE);

        }

        // Keeps type in step with the spinner. The hidden field keeps its text, but done reads
        // only the field that is visible.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    type = 0;
                    typeSpinner.setSelection(0);

                    labelView.setText(getString(R.string.healthplan_percentage));
                    percentageInput.setVisibility(View.VISIBLE);
                    fixedAmountInput.setVisibility(View.INVISIBLE);
                }

                if (position == 1) {
                    type = 1;
                    typeSpinner.setSelection(1);
                    labelView.setText(getString(R.string.healthplan_fixed) + " " + currency);
                    percentageInput.setVisibility(View.INVISIBLE);
                    fixedAmountInput.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new plan has no stored document, so the delete button does nothing until id is
                // set.
                if (id != null && !id.equals("")) {

                    AlertDialog.Builder d = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                    d.setMessage(R.string.dialog_delete_healthplan)
                            .setCancelable(true)
                            .setPositiveButton(R.string.dialog_delete_patient_confirm,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            final int id_) {

                                            // Both delete and save cast getActivity() to
                                            // HealthplanListActivity, so any other type there
                                            // throws ClassCastException.
                                            FirebaseFirestore firestoreDatabase = FirebaseFirestore.getInstance();
                                            // The delete is started and the list reloads without
                                            // waiting for the delete to complete.
                                            firestoreDatabase.collection("users" + "/" + getUserId() + "/healthplans").document(id).delete();

                                            ((HealthplanListActivity) getActivity()).loadHealthplans();

                                            dismiss();
                                        }
                                    });

                    d.show();
                }
            }
        });

        fixedAmountInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s_) {

                // Removing the watcher before setText stops afterTextChanged from running again
                // for its own change. It is added back at the end in every case, including when
                // formatting throws.
                fixedAmountInput.removeTextChangedListener(this);

                if (s_ != null && !s_.toString().equals("")) {

                    // Text that ends in "." is left as typed so the user can go on to enter
                    // decimals.
                    if (!s_.toString().endsWith(".")) {

                        try {

                            CurrencyFormatter cf = new CurrencyFormatter();

                            int l1, l2;
                            l1 = fixedAmountInput.getText().toString()
                                    .length();

                            int selectionStart = fixedAmountInput
                                    .getSelectionStart();

                            fixedAmountInput.setText(cf.format(s_.toString()));
                            l2 = fixedAmountInput.getText().length();

                            // The cursor moves by the change in length. For example, a cursor at 4
                            // in a 4-character text that formats to 5 characters moves to 5.
                            int selectionEnd = selectionStart + (l2 - l1);

                            if (selectionEnd >= 0 && selectionEnd <= l2) {
                                fixedAmountInput.setSelection(selectionEnd);
                            } else {
                                // Positions outside 0..l2 fall back to one before the end.
                                fixedAmountInput.setSelection(l2 - 1);
                            }
                        } catch (Exception e) {
                            // A formatting error is shown to the user as a toast with the
                            // exception text.
                            Toast.makeText(getActivity(), e.toString(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                fixedAmountInput.addTextChangedListener(this);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        percentageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the current text back into the pickers. For "12.5", euro is 12 and the
                // one-digit "5" is padded to "50", so cent is 50. Text without a "." throws at the
                // first substring and is caught, so both values stay 0.
                int euro = 0, cent = 0;

                if (!percentageInput.getText().toString().equals("")) {
                    try {
                        String price = percentageInput.getText().toString();
                        euro = Integer.parseInt(price.substring(0, price.indexOf(".")));

                        String string_cent = price.substring(price.indexOf(".") + 1);

                        if (string_cent.length() == 1) {
                            string_cent = string_cent + "0";
                        }
                        cent = Integer.parseInt(string_cent);
                    } catch (Exception e) {

                    }
                }

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                View dialogView = getActivity().getLayoutInflater().inflate(R.layout.percentage_picker, null);

                final NumberPicker euroPicker = (NumberPicker) dialogView.findViewById(R.id.euro_picker);
                final NumberPicker centPicker = (NumberPicker) dialogView.findViewById(R.id.cent_picker);
                final Button doneBtn = (Button) dialogView.findViewById(R.id.percentage_picker_done);

                // The whole part runs from 0 to 100 and the fraction from 0 to 99.
                euroPicker.setMinValue(0);
                euroPicker.setMaxValue(100);
                euroPicker.setValue(euro);

                // Labels "00" to "99" make the fraction picker always show two digits.
                String[] nums = new String[100];
                for (int i = 0; i < nums.length; i++) {

                    if (i < 10) {
                        nums[i] = "0" + i;
                    } else {
                        nums[i] = "" + i;
                    }
                }
                centPicker.setDisplayedValues(nums);

                centPicker.setMinValue(0);
                centPicker.setMaxValue(99);
                centPicker.setValue(cent);

                builder.setView(dialogView);
                final androidx.appcompat.app.AlertDialog ad = builder.show();

                doneBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String value = "";
                        // A single-digit fraction is padded: whole 12 and fraction 5 give "12.05".
                        if (centPicker.getValue() < 10) {
                            value = "0" + centPicker.getValue();
                        } else {
                            value = centPicker.getValue() + "";
                        }

                        // At 100 the fraction is forced to "00", which caps the result at
                        // "100.00".
                        if (euroPicker.getValue() == 100) {
                            value = "00";
                        }

                        percentageInput.setText(euroPicker.getValue() + "." + value);

                        ad.dismiss();
                    }
                });

            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!checkNetwork(false)) {
                    dismiss();
                    return;
                }

                // value stays "0" if neither field is visible. An empty, "." or "," entry becomes
                // "0", and commas are stripped, so "1,250.00" is saved as "1250.00". The
                // percentage field is checked first.
                String value = "0";
                if (percentageInput.getVisibility() == View.VISIBLE) {
                    value = percentageInput.getText().toString().trim();
                    if (value.equals("") || value.equals(".") || value.equals(",")) {
                        value = "0";
                    }
                    value = value.replace(",", "");
                } else if (fixedAmountInput.getVisibility() == View.VISIBLE) {
                    value = fixedAmountInput.getText().toString().trim();
                    if (value.equals("") || value.equals(".") || value.equals(",")) {
                        value = "0";
                    }

                    value = value.replace(",", "");
                }

                String copay = value;

                String name_ = nameInput.getText().toString();

                // An empty name blocks saving, shows the empty_password message and leaves the
                // dialog open.
                if (!name_.equals("")) {

                    if (id == null || id.equals("")) {

                        FirebaseFirestore firestoreDatabase = FirebaseFirestore.getInstance();
                        // Line separators are removed from the name only on this create path; the
                        // update path saves the name as typed.
                        name_ = name_.replaceAll(System.getProperty("line.separator"), "");

                        // document() with no path makes a reference with a new id on the client,
                        // so the id can be stored inside the plan before set() writes it.
                        DocumentReference documentReference = firestoreDatabase.collection(
                                "users" + "/" + getUserId() + "/healthplans").document();

                        Healthplan healthplan = new Healthplan(name_, copay, type);
                        healthplan.id = documentReference.getId();
                        healthplan.userId = getUserId();

                        documentReference.set(healthplan).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {

                                // A failed write is shown as a toast unless guest_mode is on. The
                                // saved context is used because the dialog is dismissed right
                                // after set() starts.
                                if (!task.isSuccessful() && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("guest_mode", false)) {
                                    Toast.makeText(context.getApplicationContext(),
                                            String.valueOf(task.getException()),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }


                    // Each field is a separate update call with its own write; none waits on
                    // another.
                    if (id != null && !id.equals("")) {

                        final FirebaseFirestore firestoreDatabase = FirebaseFirestore.getInstance();
                        final String userId = getUserId();

                        firestoreDatabase.collection("users" + "/" + userId + "/healthplans").document(id).update("name", name_);
                        firestoreDatabase.collection("users" + "/" + userId + "/healthplans").document(id).update("copay", copay);
                        firestoreDatabase.collection("users" + "/" + userId + "/healthplans").document(id).update("type", type);

                    }

                    ((HealthplanListActivity) getActivity()).loadHealthplans();

                    // The list reload just above is requested right after the writes start,
                    // without waiting for them to finish.
                    dismiss();

                } else {
                    Toast.makeText(getActivity(), getString(R.string.empty_password),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        return dialog;
    }

    // Runs the LicenseChecker; the dialog closes without saving when it fails
    public boolean checkNetwork(boolean force) {

        LicenseChecker licenseChecker = new LicenseChecker(getActivity(), force);

        // force is passed straight to LicenseChecker; every caller in this class passes false.
        return licenseChecker.verifyLicense();
    }

    /**
     * Reads through the context saved in onAttach, so onAttach must have run first. Returns ""
     * when no user id is stored.
     */
    private String getUserId() {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String id_ = prefs.getString("userid", "");

        return id_;
    }

}
