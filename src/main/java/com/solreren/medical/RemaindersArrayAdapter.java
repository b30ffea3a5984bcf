/*
 * Lists one row per entry from three parallel lists, names, hints and Double amounts, with each
 * amount shown as a currency string. The currency symbol is read once from preferences in the
 * constructor and appended after every formatted amount, and rows are recycled through a view
 * holder.
 */
package com.solreren.medical;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Locale;

public class RemaindersArrayAdapter extends ArrayAdapter<String> {
    private final Activity activity;

    private final ArrayList<String> names;
    private final ArrayList<String> hints;
    private final ArrayList<Double> amounts;

    String currencySymbol="";


    public RemaindersArrayAdapter(Activity activity, ArrayList<String> names,
                                  ArrayList<String> hints,
                                  ArrayList<Double> amounts) {
        // The base adapter holds only names, so its size sets the row count; hints and amounts
        // need at least as many entries.
        super(activity, R.layout.remainders_array_adapter, names);

        this.activity = activity;
        this.names = names;
        this.hints = hints;
        this.amounts = amounts;


        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        try {

            // Defaults to "$" when unset; if the read throws, the symbol stays empty.
            currencySymbol = sharedPrefs.getString("currency", "$");
        } catch (Exception e) {

        }
    }

    @NonNull
        @Override
    public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
        // ViewHolder pattern:
        RemainderViewHolder holder;
        View rowView;

        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.remainders_array_adapter, null, true);
            holder = new RemainderViewHolder();

            holder.nameView = (TextView) rowView.findViewById(R.id.remainders_name);
            holder.pidView = (TextView) rowView.findViewById(R.id.remainders_pid);
            holder.remainderView = (TextView) rowView.findViewById(R.id.remainders_remainder);

            rowView.setTag(holder);
        } else {
            holder = (RemainderViewHolder) view.getTag();
            rowView = view;
        }
        CurrencyFormatter currencyFormatter = new CurrencyFormatter();

        // Set natural data:
        holder.nameView.setText(names.get(position));
        holder.pidView.setHint(hints.get(position));
        // Locale.ENGLISH fixes a decimal point before CurrencyFormatter sees the string; e.g.
        // 1234.5 becomes "1234.50", and its formatted form is followed by the symbol.
        holder.remainderView.setText(currencyFormatter.format(String.format(Locale.ENGLISH, "%.2f", amounts.get(position)))+currencySymbol);

        return rowView;
    }

    /**
     * Filled once per inflated row and kept as its tag so recycled rows reuse the lookups.
     */
    static class RemainderViewHolder {
        public TextView nameView;
        public TextView pidView;
        public TextView remainderView;
    }
}
