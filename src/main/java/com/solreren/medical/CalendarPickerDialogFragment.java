/*
 * Builds a single-choice dialog listing each calendar the calendar provider returns, and stores
 * the user's choice in default shared preferences. onCreateDialog queries the calendars table and
 * adds one RadioButton per row, labeled with the display name, the account name in brackets and
 * the id. It then checks the button whose label equals the saved selectedCalendarName value.
 * Checking another button saves its label under that key, confirms with a Snackbar and closes the
 * dialog. The dialog is shown before it is returned.
 */
package com.solreren.medical;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.material.snackbar.Snackbar;

public class CalendarPickerDialogFragment extends AppCompatDialogFragment {

    /**
     * Number of calendar rows found; it bounds both loops over the radio buttons.
     */
    int calendarCount;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.setTitle(getString(R.string.select_an_action));
        dialog.setContentView(R.layout.select_perio_date);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        TextView calendarChoiceTextView = dialog.findViewById(R.id.texttext);
        RadioGroup calendarRadiosGroup = dialog.findViewById(R.id.select_date_perio_radiogroup);
        calendarChoiceTextView.setText(R.string.user_calendars_divider);

        ColorStateList colorStateList = null;

        // A SecurityException, as when calendar permission is missing, leaves cursor null. The
        // user then sees the permission toast followed by the could-not-query toast below.
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"),
                    (new String[]{"_id", "account_name", "calendar_displayName"}), null, null, null);
        } catch (SecurityException e) {
            Toast.makeText(getActivity(), getString(R.string.permissions_denied), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
        }

        if (cursor != null) {
            cursor.moveToFirst();
            String[] CalNames = new String[cursor.getCount()];
            calendarCount = CalNames.length;

            // Both states map to the same color, so the button tint looks the same whether enabled
            // or disabled.
            int[][] states = new int[][]{new int[]{-android.R.attr.state_enabled}, // disabled
                    new int[]{android.R.attr.state_enabled} // enabled
            };
            int[] colors = new int[]{Color.parseColor("#283593"), Color.parseColor("#283593")};

            colorStateList = new ColorStateList(states, colors);
            // Add some space between radios
            RadioGroup.LayoutParams rprms = new RadioGroup.LayoutParams(getActivity(), null);
            rprms.setMargins(10, 15, 10, 15);

            RadioButton[] calendarsRadios = new RadioButton[CalNames.length];
            RelativeLayout.LayoutParams rlprms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlprms.bottomMargin = 10;

            // Reads row i and then advances. Column indexes follow the projection: 0 is _id, 1 is
            // account_name and 2 is calendar_displayName.
            for (int i = 0; i < calendarCount; i++) {
                final String calendarName = cursor.getString(2);
                String calendarNameInBrackets = cursor.getString(1);
                final String calendarId = cursor.getString(0);

                //Set calendar button styles
                calendarsRadios[i] = new RadioButton(getActivity());
                calendarsRadios[i].setButtonTintList(colorStateList);
                calendarsRadios[i].setTextColor(Color.parseColor("#283593"));
                calendarsRadios[i].setLayoutParams(rprms);
                // RadioGroup gives a generated id to any child added without one; the check call
                // and the listener lookup below rely on it.
                calendarRadiosGroup.addView(calendarsRadios[i]);

                // A display name Work, account name Main and id 3 give the label Work(Main) id:3.
                // This whole string, id included, is what gets saved and compared, so a renamed
                // calendar no longer matches the stored choice.
                calendarsRadios[i].setText(calendarName + "(" + calendarNameInBrackets + ") id:" + calendarId);

                cursor.moveToNext();
            }
            cursor.close();

            // With zero calendars the dialog still opens, empty, and a Snackbar on the activity's
            // content view reports that none was found.
            if (calendarCount <= 0) {
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.calendar_not_found),
                        Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                textView.setSingleLine(false);
                snackbar.show();
            }

            // none is the default when nothing was saved, and it also triggers the prompt to
            // select an account below.
            String selectedCalendar = "none";
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

            try {
                selectedCalendar = settings.getString("selectedCalendarName", "none");

            } catch (Exception e) {
                Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
            }

            // This runs before the listener is attached, so restoring the saved choice neither
            // rewrites the preference nor dismisses the dialog. If no label matches exactly, no
            // button is checked.
            for (int i = 0; i < calendarCount; i++) {
                try {
                    if (calendarsRadios[i].getText().toString().equals(selectedCalendar)) {
                        calendarRadiosGroup.check(calendarsRadios[i].getId());
                    }
                } catch (Exception e) {
                }
            }

            if (selectedCalendar.equals("none")) {
                Toast.makeText(getActivity(), getString(R.string.please_select_account),
                        Toast.LENGTH_LONG).show();
            }

            calendarRadiosGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Scans the children for the one with checkedId and saves its visible label.
                    // The dialog is dismissed after the scan even if no child matched.
                    int count = group.getChildCount();
                    for (int i = 0; i < count; i++) {
                        RadioButton b = (RadioButton) group.getChildAt(i);
                        if (b.getId() == checkedId) {
                            String calendarName = b.getText().toString();

                            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            settings.edit().putString("selectedCalendarName", calendarName).apply();

                            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content),
                                    getString(R.string.calendar_confirmed) + " " + b.getText().toString() + " "
                                            + getString(R.string.calendar), Snackbar.LENGTH_LONG);
                            View snackbarView = snackbar.getView();
                            TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                            textView.setSingleLine(false);
                            snackbar.show();
                        }
                    }
                    dialog.dismiss();
                }
            });
        } else {
            Toast.makeText(getActivity(), "Error. Could not query calendars.", Toast.LENGTH_LONG).show();
        }

        dialog.show();
        return dialog;
    }
}
