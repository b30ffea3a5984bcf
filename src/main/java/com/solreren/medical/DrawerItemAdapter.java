package com.solreren.medical;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of the main screen's drawer list: each item's icon (IntStringPair.number, a drawable id)
 * and title (IntStringPair.label), inflated from the given row layout.
 */
public class DrawerItemAdapter extends ArrayAdapter<IntStringPair> {
    private final int layoutResourceId;

    public DrawerItemAdapter(Context context, int layoutResourceId, IntStringPair[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        IntStringPair item = getItem(position);
        ((ImageView) row.findViewById(R.id.drawer_row_icon)).setImageResource(item.number);
        ((TextView) row.findViewById(R.id.drawer_row_title)).setText(item.label);
        return row;
    }
}
