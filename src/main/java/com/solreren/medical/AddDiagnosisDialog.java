/*
 * Dialog that collects a diagnosis, chief complaint, symptoms and a date, and on Done writes them
 * as one formatted entry at the top of the diagnosis field held statically by
 * PrescriptionsFragment. onCreateDialog builds the whole dialog: it inflates the layout, binds the
 * four edit fields, installs a two-step back-key handler, prefills today's date and wires the date
 * picker and the Done button. The date travels only as text in dateEdit, which the Done handler
 * reads back when it composes the entry.
 */
package com.solreren.medical;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Calendar;

public class AddDiagnosisDialog extends AppCompatDialogFragment {
    EditText           diagnosisEdit;
    EditText          symptomEdit;
    EditText          chiefComplaintEdit;
    EditText           dateEdit;

    Calendar selectedDate;
    DateFormatter                  dateFormatter = new DateFormatter();
    /**
     * Set by the first back press and never cleared, so every later back press while this dialog
     * lives dismisses it.
     */
    boolean backPressed = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog is created and shown before the views are looked up and the listeners
        // attached; findViewById finds them only because setContentView has already run.
        AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_diagnosis);
        // false = NOT cancellable on touch outside of the dialog
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Get a reference to the views
        Button doneButton = dialog.findViewById(R.id.btn_add_diagnosis_done);
        this.diagnosisEdit = dialog.findViewById(R.id.add_diagnosis_edittext);
        this.symptomEdit = dialog.findViewById(R.id.add_symptom_edittext);
        this.chiefComplaintEdit = dialog.findViewById(R.id.add_chief_complaint_edittext);
        this.dateEdit = dialog.findViewById(R.id.add_diagnosis_date_edittext);

        // back has to be pressed twice to close the dialog
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {

                // Only the key-down of back is consumed, and both branches return true so that
                // key-down never reaches the dialog's default back handling; any other key or
                // action returns false and is handled normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK
                        && getActivity() != null && backPressed) {
                    dialog.dismiss();
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK
                        && getActivity() != null && !backPressed) {
                    Toast.makeText(getActivity(), getString(R.string.press_again_to_close), Toast.LENGTH_SHORT).show();
                    backPressed = true;
                    return true;
                }

                return false;
            }
        });

        // today's date at 00:00:00
        selectedDate = Calendar.getInstance();
        int year  =selectedDate.get(Calendar.YEAR);
        int month =selectedDate.get(Calendar.MONTH);
        int day   =selectedDate.get(Calendar.DAY_OF_MONTH);
        Calendar today = Calendar.getInstance();
        today.set(year, month, day, 0, 0, 0);
        // The second argument to formatDayMonthYear is false in both places a date is shown, so
        // the prefilled and the picked dates share one format.
        dateEdit.setText(dateFormatter.formatDayMonthYear(today.getTimeInMillis(), false));

        dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Use the current date as the default date in the picker
                selectedDate = Calendar.getInstance();
                int year;
                int month;
                int day;
                year = selectedDate.get(Calendar.YEAR);
                month = selectedDate.get(Calendar.MONTH);
                day = selectedDate.get(Calendar.DAY_OF_MONTH);

                // Create a new instance of DatePickerDialog and show it
                DatePickerDialog dialogPicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker view, int year,
                                          int month, int day) {

                        // Display the selected date
                        Calendar picked = Calendar.getInstance();
                        // The picker's month is zero-based, as Calendar.set expects, so it passes
                        // through unchanged; hour, minute and second are zeroed like the prefilled
                        // date.
                        picked.set(year, month, day, 0, 0, 0);
                        dateEdit.setText(dateFormatter.formatDayMonthYear(picked.getTimeInMillis(), false));

                    }
                }, year, month, day);
                dialogPicker.setTitle(R.string.select_date);
                dialogPicker.show();
            }
        });

        // Done builds the entry as date, diagnosis label and text, chief-complaint label and text,
        // a newline, symptoms label and text, a newline, then the field's previous content. For
        // example, date D, diagnosis flu, complaint fever, symptoms cough and old text X give "D.
        // <diag> flu. <cc> fever", "<symptoms> cough" and "X" on three lines.
        // PrescriptionsFragment.diagnosisEdit must point at a live view, and getActivity() must be
        // non-null, when this runs.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Prepend the new diagnosis to the prescription's diagnosis text
                PrescriptionsFragment.diagnosisEdit.setText(dateEdit.getText().toString() + ". " + getActivity().getString(R.string.diagnosis_ab) + " " + diagnosisEdit.getText().toString()
                        + ". " + getActivity().getString(R.string.chief_complaint_ab) + " " + chiefComplaintEdit.getText().toString()
                        + "\n" + getActivity().getString(R.string.symptoms) + " " + symptomEdit.getText().toString()
                        + "\n" + PrescriptionsFragment.diagnosisEdit.getText().toString());

                // Dismisses through the fragment; nothing is passed back, so the composed text is
                // the only output.
                dismiss();

            }
        });

        return dialog;
    }
}
