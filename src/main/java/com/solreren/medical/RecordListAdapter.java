/*
 * Binds record strings to list rows that hold a text view, a date view and a status badge,
 * recycling row views through RecordViewHolder. mode chooses how each record string is split and
 * shown. statuses and details are read at the same position to drive the badge; they are used only
 * when neither is null, and then each must be at least as long as records.
 */
package com.solreren.medical;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class RecordListAdapter extends ArrayAdapter<String> {

    private final Activity activity;
    private final ArrayList<String> records;
    private final ArrayList<String> statuses;
    private final int mode;
    private final ArrayList<String> details;

    /**
     * Caches a row's three TextViews in the view's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class RecordViewHolder {
        public TextView dateView;
        public TextView textView;
        public TextView statusView;
    }

    public RecordListAdapter(Activity a, ArrayList<String> r, ArrayList<String> s, ArrayList<String> d, int m) {
        super(a, R.layout.simple_array_adapter, r);

        activity = a;
        records = r;
        statuses = s;
        mode = m;

        details = d;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        RecordViewHolder holder;

        // reuse views and use view holder pattern for faster rendering than normal ListView
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.simple_array_adapter, null, true);
            holder = new RecordViewHolder();
            holder.dateView = (TextView) view.findViewById(R.id.simple_array_date);
            holder.textView = (TextView) view.findViewById(R.id.simple_array_text);
            holder.statusView = (TextView) view.findViewById(R.id.simple_array_text2);
            // The badge is hidden on inflate and hidden again before each bind below, so a
            // recycled row never shows the previous row's badge unless this row's status sets it.
            holder.statusView.setVisibility(View.GONE);
            view.setTag(holder);
        } else {
            holder = (RecordViewHolder) view.getTag();
        }
        if (records != null && records.size() > 0) {

            // Mode 0 shows the record as is with the date hidden. Mode 2 does the same and colours
            // the text red when it contains the operation_canceled string, otherwise grey. Any
            // other mode splits at the first colon, so "Room 4:Checkup" shows "Room 4" as the date
            // and "Checkup" as the text. In those modes every record needs a colon, since indexOf
            // returns -1 otherwise.
            if (mode == 0) {
                holder.dateView.setVisibility(View.GONE);
                holder.textView.setText((records.get(position)));
            } else {
                if (mode == 2) {
                    holder.dateView.setVisibility(View.GONE);
                    holder.textView.setText((records.get(position)));

                    if (records.get(position).contains(activity.getString(R.string.operation_canceled))) {
                        holder.textView.setTextColor(ContextCompat.getColor(activity, R.color.red));
                    } else {
                        holder.textView.setTextColor(ContextCompat.getColor(activity, R.color.text_color_grey));
                    }
                } else {
                    holder.dateView.setText(records.get(position).substring(0, records.get(position).indexOf(":"))); // dates
                    holder.textView.setText(records.get(position).substring((records.get(position).indexOf(":") + 1)));
                }
            }
        }
        // Reset before the status checks, so an unrecognised status ends with the badge hidden.
        holder.statusView.setVisibility(View.GONE);
        // Status "0" gives a red badge and "1" a green one, each showing that row's detail text.
        // "" hides the badge. Any other value leaves it hidden as well.
        if (statuses != null && details != null) {
            if (statuses.get(position).equals("0")) {
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setBackgroundColor(Color.parseColor("#E74C3C"));
                holder.statusView.setText(details.get(position));
            }
            if (statuses.get(position).equals("1")) {
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setBackgroundColor(Color.parseColor("#58D68D"));
                holder.statusView.setText(details.get(position));
            }
            if (statuses.get(position).equals("")) {
                holder.statusView.setVisibility(View.GONE);
                holder.statusView.setText("");

            }
        }
        return view;
    }
}
