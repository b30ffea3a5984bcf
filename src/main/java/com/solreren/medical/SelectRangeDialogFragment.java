/*
 * Lets the user pick a start day and an end day with two date pickers, then hands the range as
 * epoch milliseconds to the hosting PracticeBookActivity. Each picker writes the chosen date into
 * its field and stores its bound in fromMillis or toMillis. Done refuses to go on until both
 * bounds are set, and it closes the dialog only after loadPayments has been called.
 */
package com.solreren.medical;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Calendar;

/**
 * Dialog that collects a from/to date and shows the practice book's payments in that range
 * (PracticeBookActivity.loadPayments). From starts at 00:00:00, to ends at 23:59:59.
 */
public class SelectRangeDialogFragment extends AppCompatDialogFragment {

    /**
     * Zero means not picked yet, and Done tests both fields against zero. Picking again for the
     * same field overwrites the value.
     */
    long fromMillis = 0, toMillis = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.select_range_dialog);
        dialog.show();
        ((TextView) dialog.findViewById(R.id.select_range_divider)).setText(R.string.action_select_range);

        // loadPayments takes no receipt filter or sort order, so those controls stay hidden.
        dialog.findViewById(R.id.radiogroup_receipt).setVisibility(View.GONE);
        dialog.findViewById(R.id.radio_order_amount_paid).setVisibility(View.GONE);
        dialog.findViewById(R.id.radio_order_date).setVisibility(View.GONE);
        dialog.findViewById(R.id.title_receipt_).setVisibility(View.GONE);

        final EditText fromDateField = dialog.findViewById(R.id.txt_date_from);
        final EditText toDateField = dialog.findViewById(R.id.txt_date_to);
        fromDateField.setOnClickListener(view -> pickDate(fromDateField, true));
        toDateField.setOnClickListener(view -> pickDate(toDateField, false));

        dialog.findViewById(R.id.btn_select_range_done).setOnClickListener(view -> {
            // Only whether each bound is present is checked. The values go to loadPayments exactly
            // as picked.
            if (fromMillis != 0 && toMillis != 0) {
                ((PracticeBookActivity) getActivity()).loadPayments(fromMillis, toMillis);
                dismiss();
            } else {
                Toast.makeText(getActivity(), getString(R.string.please_provide_a_date), Toast.LENGTH_LONG).show();
            }
        });
        return dialog;
    }

    /**
     * Opens a date picker that starts on today. Example: picking 5 March as from stores 5 March
     * 00:00:00.000 local time, while picking it as to stores 23:59:59.999, so from and to on the
     * same day cover that whole day.
     */
    private void pickDate(final EditText field, final boolean from) {
        Calendar now = Calendar.getInstance();
        DatePickerDialog dpd = new DatePickerDialog(getActivity(), (view, year, month, day) -> {
            field.setText(new DateFormatter().formatShortDate(day, month, year));
            Calendar cal = Calendar.getInstance();
            // The picker's month is zero-based like Calendar's, so it passes straight into
            // cal.set.
            cal.set(year, month, day, from ? 0 : 23, from ? 0 : 59, from ? 0 : 59);
            // cal.set leaves the milliseconds of the current time in place, so they are set here
            // to make the bound exact.
            cal.set(Calendar.MILLISECOND, from ? 0 : 999);
            if (from) {
                fromMillis = cal.getTimeInMillis();
            } else {
                toMillis = cal.getTimeInMillis();
            }
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        // The title joins the generic prompt with the from or to label.
        dpd.setTitle(getString(R.string.select_date) + getString(from ? R.string.select_range_from : R.string.select_range_to));
        dpd.show();
    }
}
