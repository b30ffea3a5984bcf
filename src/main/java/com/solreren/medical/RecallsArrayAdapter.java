/*
 * Shows one row per recall from five parallel string lists indexed by the same position: patient
 * name, pid, date, SMS status code and days before. Each row's reminder cell gets a label and
 * background color chosen from the status code. Rows are recycled through a view holder that also
 * keeps the cell's inflated background, so a row with an unrecognised status can restore it.
 */
package com.solreren.medical;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

public class RecallsArrayAdapter extends ArrayAdapter<String> {
    private final Activity activity;

    private final ArrayList<String> patientNames;
    private final ArrayList<String> pids;
    private final ArrayList<String> dates;
    private final ArrayList<String> smsStatuses;
    private final ArrayList<String> daysBefore;


    public RecallsArrayAdapter(Activity activity, ArrayList<String> patientNames,
                               ArrayList<String> pids,
                               ArrayList<String> dates,
                               ArrayList<String> smsStatuses,
                               ArrayList<String> daysBefore) {
        // The base adapter holds only patientNames, so its size sets the row count; the other four
        // lists must be at least as long.
        super(activity, R.layout.z, patientNames);

        this.activity = activity;
        this.patientNames = patientNames;
        this.dates = dates;
        this.pids = pids;
        this.smsStatuses = smsStatuses;
        this.daysBefore = daysBefore;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
        // ViewHolder pattern:
        RecallViewHolder holder;
        View rowView;

        if (view == null) {
            holder = new RecallViewHolder();
            LayoutInflater inflater = activity.getLayoutInflater();
            // With a null parent the attach flag has no effect, so the row is inflated unattached.
            rowView = inflater.inflate(R.layout.z, null, true);

            holder.patientNameView = (TextView) rowView.findViewById(R.id.recalls_array_txt_patient_name);
            holder.pidView = (TextView) rowView.findViewById(R.id.recalls_array_txt_pid);
            holder.dateView = (TextView) rowView.findViewById(R.id.recalls_array_txt_date);
            holder.remindersView = (TextView) rowView.findViewById(R.id.recalls_array_txt_reminders);
            Drawable background = holder.remindersView.getBackground();
            // Kept as a ConstantState because setBackgroundColor below replaces the drawable;
            // newDrawable() later builds a fresh copy of the inflated background.
            holder.remindersBackground = background != null ? background.getConstantState() : null;

            rowView.setTag(holder);
        } else {
            holder = (RecallViewHolder) view.getTag();
            rowView = view;
        }

        // Set natural data:
        holder.patientNameView.setText(patientNames.get(position));
        holder.pidView.setText(pids.get(position));
        holder.dateView.setText(dates.get(position));

        // Set auxiliary data:
        String label = "";
        int color = 0;

        // Status entries must be non-null since equals is called on them. Example: status "2" with
        // daysBefore "3" takes the second branch and shows the to-be-sent text, 3, then the
        // days-earlier text, on green.
        if (smsStatuses.get(position).equals("0")) {
            // Not scheduled
            label = activity.getResources().getString(R.string.sms_not_set);
            color = activity.getResources().getColor(android.R.color.darker_gray);
        } else if (smsStatuses.get(position).equals("1")
                || smsStatuses.get(position).equals("2")) {
            // To be sent
            label = activity.getResources().getString(R.string.sms_to_be_sent) + " " + daysBefore.get(position) + " " + activity.getResources().getString(R.string.sms_days_earlier);
            color = Color.parseColor("#58D68D"); // Green
        } else if (smsStatuses.get(position).equals("3")) {
            // Sent successfully
            label = activity.getResources().getString(R.string.sms_sent);
            color = activity.getResources().getColor(android.R.color.holo_blue_dark);
        } else if (smsStatuses.get(position).equals("4")
                || smsStatuses.get(position).equals("5")) {
            // Failed
            label = activity.getResources().getString(R.string.sms_failed);
            color = activity.getResources().getColor(android.R.color.holo_red_dark); // Red
        } else {
            // Unknown status: the layout's default background is restored
            holder.remindersView.setBackground(holder.remindersBackground != null
                    ? holder.remindersBackground.newDrawable() : null);
            // label is still empty here, so a recycled row's old reminder text is cleared.
            holder.remindersView.setText(label);
            // A recycled row gets back the background it was inflated with.
            return rowView;
        }

        // Replaces the background with a plain color drawable, which is why the original was saved
        // in the holder.
        holder.remindersView.setBackgroundColor(color);
        holder.remindersView.setText(label);


        return rowView;
    }

    /**
     * Filled once per inflated row and stored as its tag, so recycled rows skip the findViewById
     * lookups.
     */
    static class RecallViewHolder {
        public TextView patientNameView;
        public TextView pidView;
        public TextView dateView;
        public TextView remindersView;
        public Drawable.ConstantState remindersBackground;
    }
}
