/*
 * Binds three parallel lists to list rows: each row shows a day-and-date line with a colored
 * background and a second info line. getView reuses row views through a ViewHolder kept in the
 * view tag, so each view is inflated and looked up once. It then tries to set the stroke of one
 * shape inside the row's state-list background to the same color. All three lists are read at the
 * same index, so restInfo and colors must be at least as long as dayAndDate, which is the list the
 * ArrayAdapter counts rows from.
 */
package com.solreren.medical;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AppointmentsArrayAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    private final ArrayList<String> dayAndDate;
    private final ArrayList<String> restInfo;
    /**
     * Each color is decimal integer text that Integer.parseInt turns into the color int; text that
     * is not a plain signed int makes getView throw.
     */
    private final ArrayList<String> colors;

    public AppointmentsArrayAdapter(Activity activity, ArrayList<String> dayAndDate, ArrayList<String> restInfo, ArrayList<String> colors) {
        super(activity, R.layout.appointments_array_adapter, dayAndDate);

        this.activity = activity;
        this.dayAndDate = dayAndDate;
        this.restInfo = restInfo;
        this.colors = colors;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder viewHolder;

        // A view is inflated only when the list offers none to recycle; a recycled view already
        // carries its ViewHolder in the tag.
        if (view == null) {

            view = activity.getLayoutInflater().inflate(R.layout.appointments_array_adapter, null, true);

            viewHolder = new ViewHolder();
            viewHolder.dayAndDateView = view.findViewById(R.id.appointments_day_and_date);
            viewHolder.restInfoView = view.findViewById(R.id.appointments_rest_info);
            view.setTag(viewHolder);

        } else
            viewHolder = (ViewHolder) view.getTag();

        viewHolder.dayAndDateView.setText(dayAndDate.get(position));
        viewHolder.dayAndDateView.setBackgroundColor(Integer.parseInt(colors.get(position)));
        viewHolder.restInfoView.setText(restInfo.get(position));

        try {

            // mutate() gives this row its own drawable state, so changing the stroke does not
            // recolor other rows loaded from the same resource. If the background is not a state
            // list, has fewer than four children, or the child at index 3 is not a
            // GradientDrawable, the catch leaves the background as it was.
            StateListDrawable stateList = (StateListDrawable) view.getBackground().mutate();
            DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateList.getConstantState();
            Drawable[] children = drawableContainerState.getChildren();
            GradientDrawable selectedItem = (GradientDrawable) children[3];
            selectedItem.setStroke(3, Integer.parseInt(colors.get(position)));

        } catch (Exception e) {

        }

        return view;
    }

    static class ViewHolder {
        public TextView dayAndDateView;
        public TextView restInfoView;
    }
}
