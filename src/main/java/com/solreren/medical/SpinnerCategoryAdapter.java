/*
 * Supplies spinner rows in which both the closed selection and the dropdown entries use one layout
 * showing a name and an optional image. getView and getDropDownView both delegate to getRowView.
 * getRowView inflates a new row on each call and reads the name and the image at the same position
 * from two parallel lists.
 */
package com.solreren.medical;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SpinnerCategoryAdapter extends ArrayAdapter<String> {

    public Resources resources;
    private ArrayList<String> categoryNames = new ArrayList<String>();
    /**
     * Drawable resource ids matched to categoryNames by index. May be null, in which case rows
     * show no image; otherwise it needs at least as many entries as categoryNames.
     */
    private ArrayList<Integer> categoryImages;
    LayoutInflater inflater;

    public SpinnerCategoryAdapter(final Activity activity, final ArrayList<String> categoryNames, final ArrayList<Integer> categoryImages) {
        // The same names list goes to the ArrayAdapter superclass, so the row count follows its
        // size.
        super(activity, R.layout.custom_array_adapter, categoryNames);
        ArrayList<String> list = new ArrayList<>();
        this.categoryNames = categoryNames;
        this.categoryImages = categoryImages;
        resources = activity.getResources();
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        return getRowView(position, convertView, parent);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        return getRowView(position, convertView, parent);
    }

    public View getRowView(final int position, final View convertView, final ViewGroup parent) {
        // convertView is ignored, so every row is inflated fresh.
        View row = inflater.inflate(R.layout.spinner_categories_rows, parent, false);
        TextView tv_name = (TextView) row.findViewById(R.id.spinner_category_name);
        ImageView img_catImg = (ImageView) row.findViewById(R.id.spinner_image);
        tv_name.setText(this.categoryNames.get(position));
        if (this.categoryImages != null) {
            img_catImg.setImageResource(this.categoryImages.get(position));
        }
        return row;
    }
}
