/*
 * Spinner adapter that draws each material name in a custom row with an image or a color swatch.
 * The closed view and the dropdown share one row builder, which is driven by two parallel lists:
 * names and resource ids.
 */
package com.solreren.medical;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MaterialSpinnerAdapter extends ArrayAdapter<String> {

    public Resources resources;
    /**
     * Parallel to materialNames by position, except that a single 0 entry marks the names as color
     * values rather than image rows.
     */
    private final ArrayList<String> materialNames;
    private final ArrayList<Integer> colorOrImageIds;
    LayoutInflater inflater;

    public MaterialSpinnerAdapter(Activity activitySpinner, ArrayList<String> materials, ArrayList<Integer> mappedResources) {
        super(activitySpinner, R.layout.ortho_materials_spinner_row, materials);
        materialNames = materials;
        colorOrImageIds = mappedResources;
        resources = activitySpinner.getResources();
        inflater = (LayoutInflater) activitySpinner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getRowView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call, so convertView is never reused.
        View dataRow = inflater.inflate(R.layout.ortho_materials_spinner_row, parent, false);
        TextView spinnerTextView = dataRow.findViewById(R.id.spinner_category_name);
        ImageView spinnerCategoryImage = dataRow.findViewById(R.id.spinner_image);
        ImageView spinnerCategoryColorImage = dataRow.findViewById(R.id.spinner_image_alternative);
        if (materialNames != null) {
            spinnerTextView.setText(materialNames.get(position));

            // A name starting with a minus sign, together with a one-element id list holding 0, is
            // parsed as a decimal int color and shown as the swatch background with no text.
            // Opaque ARGB colors are negative when held as int. A non-numeric name makes parseInt
            // throw.
            if (materialNames.get(position).startsWith("-")) {
                if (colorOrImageIds != null && colorOrImageIds.size() == 1 && colorOrImageIds.get(0) == 0) {
                    spinnerCategoryImage.setVisibility(View.GONE);
                    spinnerCategoryColorImage.setVisibility(View.VISIBLE);
                    spinnerCategoryColorImage.setBackgroundColor(Integer.parseInt(materialNames.get(position)));
                    spinnerTextView.setText("");
                    return dataRow;
                }
            }
            spinnerCategoryImage.setVisibility(View.VISIBLE);
            spinnerCategoryColorImage.setVisibility(View.VISIBLE);
            // Otherwise both image views are hidden when there is no id list or the id at this
            // position is 0; the id is still set as the image resource.
            if (colorOrImageIds == null || colorOrImageIds.get(position) == 0) {
                spinnerCategoryImage.setVisibility(View.GONE);
                spinnerCategoryColorImage.setVisibility(View.GONE);
            }
            if (colorOrImageIds != null) {
                spinnerCategoryImage.setImageResource(colorOrImageIds.get(position));
            }
        }
        return dataRow;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent);
    }
}
