/*
 * Dialog that lets the user pick or type a currency symbol and saves it under the "currency" key
 * of the default shared preferences. onCreateDialog fills the spinner from the currencies_array
 * resource and prefills the text field with the stored value. It then wires three handlers: a
 * spinner listener that copies a chosen entry into the field, the two-step back key, and the Done
 * button, which writes the field back to preferences. Only the text field is saved; the spinner
 * just feeds it.
 */
package com.solreren.medical;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectCurrencyDialog extends AppCompatDialogFragment {
    Spinner           currencySpinner;
    EditText           currencyNameEdit;

    /**
     * Flipped by the first back press and never reset, so the next back press while the dialog
     * exists dismisses it.
     */
    boolean backPressed = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.setContentView(R.layout.y);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Get a reference to the views
        Button doneButton = dialog.findViewById(R.id.btn_select_currency_done);
        this.currencySpinner = dialog.findViewById(R.id.select_currency_spinner);
        this.currencyNameEdit = dialog.findViewById(R.id.txt_select_currency_name);

        // Populate the currency spinner
        ArrayList<String> currencyArray = new ArrayList<String>( Arrays.asList(getResources().getStringArray(R.array.currencies_array)) );
        // The adapter receives the resource strings in order, so position 0 is the first array
        // entry, which the selection listener treats as a placeholder.
        SpinnerCategoryAdapter adapterCurrency = new SpinnerCategoryAdapter(getActivity(), currencyArray, null);
        this.currencySpinner.setAdapter(adapterCurrency);

        // back has to be pressed twice to close the dialog
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {

                // The first back press only warns and arms backPressed; the second one dismisses.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK
                        && getActivity() != null && backPressed) {
                    dialog.dismiss();
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK
                        && getActivity() != null && !backPressed) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.press_again_to_close), Toast.LENGTH_SHORT).show();
                    }
                    backPressed = true;
                    return true;
                }
                return false;
            }
        });

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // "$" is shown when no currency has been saved yet; any exception from the read is
        // swallowed, and the field then keeps its layout text.
        try {
            currencyNameEdit.setText(settings.getString("currency", "$"));
        } catch (Exception e) {
        }

        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Trace: picking position 3 copies that entry into the field, then setSelection(0)
            // returns to the placeholder, which fires this listener again with position 0 and
            // copies nothing. The reset lets the same entry be picked again, since reselecting the
            // item already shown does not call onItemSelected.
            public void onItemSelected(AdapterView<?> arg0, View selectedItemView, int position, long id) {

                String selectedElement = currencySpinner.getSelectedItem().toString();

                // The first item in the spinner is the initial item and is not copied
                if (position > 0) {

                    currencyNameEdit.setText(selectedElement);

                }
                // Reset currency spinner
                currencySpinner.setSelection(0);

            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (currencyNameEdit != null && currencyNameEdit.getText().toString() != null) {
                    SharedPreferences settings;

                    settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    final SharedPreferences.Editor editor = settings.edit();
                    // Whatever the field holds is stored as is, so an empty field saves an empty
                    // string; apply() writes asynchronously.
                    editor.putString("currency", currencyNameEdit.getText().toString()).apply();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.saved), Toast.LENGTH_SHORT).show();
                    }

                } else {

                    Toast.makeText(getActivity(), "Unknown error. Please try again.", Toast.LENGTH_SHORT).show();

                }

                // Runs after either branch, so Done always closes the dialog.
                dismiss();

            }
        });

        return dialog;
    }


}
