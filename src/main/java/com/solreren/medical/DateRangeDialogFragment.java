/*
 * Shows a dialog for picking a from date and a to date. On Done, it hands that range to the
 * hosting appointments screen's deleteEvents and closes. Each date field opens a date picker. The
 * picker's listener writes the formatted date into the field and the chosen day's millis into
 * fromMillis or toMillis. Done reads those two fields and treats 0 as not picked. The back key
 * needs two presses to close the dialog, and the static deleteOccurrence uses none of the dialog's
 * state.
 */
package com.solreren.medical;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Calendar;

public class DateRangeDialogFragment extends AppCompatDialogFragment {

    /**
     * Removes one occurrence that a screen's range delete found. Deleting through the Events table
     * removes the whole event, so a repeating event (RRULE or RDATE) instead gets this occurrence
     * cancelled by an exception and the rest of the series stays. Returns the count the provider
     * reports: the rows deleted, or 1 for an exception inserted.
     */
    static int deleteOccurrence(ContentResolver cr, long eventId, long instanceBegin) {
        // Reads only the two recurrence columns of the single event row addressed by its id.
        Cursor recurrence = cr.query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                new String[]{CalendarContract.Events.RRULE, CalendarContract.Events.RDATE}, null, null, null);
        // The event counts as repeating only if its row is found and RRULE or RDATE is non-null. A
        // null cursor or an empty result falls through to the plain delete on that id.
        boolean recurring = recurrence != null && recurrence.moveToFirst()
                && (recurrence.getString(0) != null || recurrence.getString(1) != null);
        // The cursor is closed before any write is made, on every path where a cursor exists.
        if (recurrence != null) recurrence.close();
        if (!recurring) {
            return cr.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
        }
        ContentValues cancelled = new ContentValues();
        // The exception row names the cancelled occurrence by its original start in epoch millis,
        // so instanceBegin must be the begin time of that occurrence.
        cancelled.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, instanceBegin);
        cancelled.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);
        // insert returns the new exception's Uri or null, and this maps that to 1 or 0 so callers
        // can add it up like a delete count.
        return cr.insert(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_EXCEPTION_URI, eventId), cancelled) != null ? 1 : 0;
    }

    /**
     * Looked up from the dialog layout in onCreateDialog and written by the picker listeners; they
     * stay null until the dialog is created.
     */
    EditText fromDateField;
    EditText toDateField;
    /**
     * Epoch millis of the picked days. 0 means no date was picked yet, and Done checks for that
     * before deleting.
     */
    long fromMillis = 0, toMillis = 0;
    /**
     * Set by the first back press. While it is true, the next back press dismisses the dialog.
     */
    boolean backPressed = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AppCompatDialog dialog = new AppCompatDialog(getActivity());

        // Window features must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.select_range_dialog);

        // Back may cancel the dialog, but the key listener below takes the back key first. Touches
        // outside the dialog are ignored.
        dialog.setCancelable(true);

        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        // The range layout also carries receipt controls. They are hidden so only the two date
        // fields, the divider texts and Done remain.
        RadioGroup group_movables = dialog.findViewById(R.id.radiogroup_receipt);
        group_movables.setVisibility(View.GONE);

        RadioButton radio_currency = dialog.findViewById(R.id.radio_order_amount_paid);
        RadioButton radio_order_date = dialog.findViewById(R.id.radio_order_date);
        radio_order_date.setVisibility(View.GONE);
        radio_currency.setVisibility(View.GONE);

        TextView receipt_title = dialog.findViewById(R.id.title_receipt_);
        receipt_title.setVisibility(View.GONE);

        fromDateField = dialog.findViewById(R.id.txt_date_from);
        toDateField = dialog.findViewById(R.id.txt_date_to);

        final Button doneBtn = dialog.findViewById(R.id.btn_select_range_done);
        final TextView txtDivider = dialog.findViewById(R.id.select_range_divider);
        final TextView txtDividerAttention = dialog.findViewById(R.id.select_range_divider_attention);

        // The layout's divider texts are replaced with this dialog's wording for deleting
        // appointments.
        txtDivider.setText(R.string.clear_events);
        txtDividerAttention.setText(R.string.select_range_delete_multiple_appointments_title);

        // Only key-down events are handled. The first back press shows a hint and sets
        // backPressed; the next one dismisses. Both are consumed by returning true, while other
        // keys return false and keep their default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == android.view.KeyEvent.KEYCODE_BACK && getActivity() != null && backPressed) {
                        dialog.dismiss();
                        return true;
                    } else if (keyCode == android.view.KeyEvent.KEYCODE_BACK && getActivity() != null && !backPressed) {
                        Toast.makeText(getActivity(), getString(R.string.press_again_to_close), Toast.LENGTH_SHORT).show();
                        backPressed = true;
                        return true;
                    }
                }
                return false;
            }
        });

        // Opens a date picker preset to today; the day chosen becomes the start of the range.
        fromDateField.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // Process to get Current Date
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                // Launch Date Picker Dialog
                DatePickerDialog dpd = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {

                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {

                                DateFormatter dateFormatter = new DateFormatter();

                                // set day of month , month and year value in
                                // the edit text
                                fromDateField.setText(dateFormatter.formatShortDate(
                                        dayOfMonth, monthOfYear, year));
                                // A new Calendar starts at the current moment, so only the date
                                // and the hour change, and minutes, seconds and millis stay those
                                // of now. DatePicker months are zero-based like Calendar.MONTH, so
                                // monthOfYear is passed unchanged. Picking the 5th at 14:37 gives
                                // the 5th at 00:37.
                                Calendar myCalendar = Calendar.getInstance();
                                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                myCalendar.set(Calendar.MONTH, monthOfYear);
                                myCalendar.set(Calendar.YEAR, year);
                                myCalendar.set(Calendar.HOUR_OF_DAY, 0);

                                fromMillis = myCalendar.getTimeInMillis();

                            }
                        }, mYear, mMonth, mDay);
                dpd.setTitle(getString(R.string.select_date)+ getString(R.string.select_range_from));
                dpd.show();
            }
        });

        toDateField.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // Process to get Current Date
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                // Launch Date Picker Dialog
                DatePickerDialog dpd = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {

                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {

                                DateFormatter dateFormatter = new DateFormatter();

                                // set day of month , month and year value in
                                // the edit text
                                toDateField.setText(dateFormatter.formatShortDate(
                                        dayOfMonth, monthOfYear, year));
                                // Built the same way as the start, but with hour 23, so the end
                                // lands late on the picked day. Picking the 5th at 14:37 gives the
                                // 5th at 23:37.
                                Calendar myCalendar = Calendar.getInstance();
                                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                myCalendar.set(Calendar.MONTH, monthOfYear);
                                myCalendar.set(Calendar.YEAR, year);
                                myCalendar.set(Calendar.HOUR_OF_DAY, 23);

                                toMillis = myCalendar.getTimeInMillis();

                            }
                        }, mYear, mMonth, mDay);
                dpd.setTitle(getString(R.string.select_date) + getString(R.string.select_range_to));
                dpd.show();

            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                // Both dates must have been picked. They go to deleteEvents in the order given,
                // from first and then to.
                if (fromMillis != 0 && toMillis != 0) {

                    try {
                        // The host activity is chosen by substrings of its class name, checked in
                        // this order. A failed cast lands in the catch. If no name matches,
                        // nothing is deleted and dismiss() still runs.
                        if (getActivity().getLocalClassName().contains("60")) {
                            Appointments60Activity activity = (Appointments60Activity) getActivity();
                            activity.deleteEvents(fromMillis, toMillis);
                        } else if (getActivity().getLocalClassName().contains("20")) {
                            Appointments20Activity activity = (Appointments20Activity) getActivity();
                            activity.deleteEvents(fromMillis, toMillis);
                        } else if (getActivity().getLocalClassName().contains("30")) {
                            Appointments30Activity activity = (Appointments30Activity) getActivity();
                            activity.deleteEvents(fromMillis, toMillis);

                        } else if (getActivity().getLocalClassName().contains("List")) {
                            AppointmentsListActivity activity = (AppointmentsListActivity) getActivity();
                            activity.deleteEvents(fromMillis, toMillis);
                        }
                    } catch (Exception e) {
                        // Any failure, a failed cast included, is shown as a toast, and the dialog
                        // is still dismissed below.
                        Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                    dismiss();
                } else
                    Toast.makeText(getActivity(), getString(R.string.please_provide_a_date), Toast.LENGTH_LONG).show();
            }
        });
        return dialog;
    }

}
