/*
 * Adapter that shows a list of procedures, one row per name, with the procedure id and a cost
 * line. Names, ids and costs are parallel lists indexed by row position. The names list also sets
 * the row count. Each row is inflated once, and its views are cached in a ViewHolder tag for reuse
 * when the list scrolls. The currency symbol is read from the "currency" preference when the
 * adapter is built.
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

import java.util.ArrayList;

//region ProcedureAdapter
public class ProcedureAdapter extends ArrayAdapter<String>
{
    /**
     * Caches the row's child views so recycled rows skip repeated findViewById calls.
     */
    static class ViewHolder {
        public TextView procedureNameView;
        public TextView procedureIdView;
        public TextView costView;
    }
    /**
     * Appended after each formatted cost; "$" when no currency has been saved.
     */
    String currency = "";

    private final Activity activity;
    /**
     * Sets the row count, so the id and cost lists must be at least as long or get(position)
     * throws.
     */
    private final ArrayList<String> procedureNames;
    private final ArrayList<String> procedureCosts;
    private final ArrayList<String> procedureIds;

    public ProcedureAdapter(
            Activity activity,
            ArrayList<String> procedureNames,
            ArrayList<String> procedureIds,
            ArrayList<String> procedureCosts,
            ArrayList<String> drugNames,
            ArrayList<Integer> drugQuantities)
    {
        super(activity, R.layout.procedure_array_adapter, procedureNames);
        this.activity = activity;
        this.procedureNames = procedureNames;
        this.procedureCosts = procedureCosts;
        this.procedureIds = procedureIds;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        try {
            // A failed preference read leaves the symbol empty.
            currency = settings.getString("currency", "$");
        } catch (Exception exception) {
        }
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {

        ViewHolder viewHolder;
        // A null row means none is available for reuse, so a new one is inflated and tagged with
        // its holder. Otherwise the holder comes from the tag.
        if(rowView == null)
        {
            viewHolder = new ViewHolder();
            LayoutInflater sourceLayout = activity.getLayoutInflater();
            rowView = sourceLayout.inflate(R.layout.procedure_array_adapter, null, true);
            viewHolder.procedureNameView = rowView.findViewById(R.id.custom_array_txt_procedure_name);
            viewHolder.procedureIdView = rowView.findViewById(R.id.custom_array_txt_procedureid);
            viewHolder.costView = rowView.findViewById(R.id.custom_array_txt_cost);
            rowView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        CurrencyFormatter formatter = new CurrencyFormatter();
        String procedureName = procedureNames.get(position);
        viewHolder.procedureNameView.setText(procedureName);
        // The id is set as hint text, which a TextView shows only while its own text is empty.
        viewHolder.procedureIdView.setHint(procedureIds.get(position));
        // Builds the cost label, a space, the formatted cost and then the currency symbol with no
        // space between them.
        String cost = activity.getString(R.string.edit_plan_dialog_cost) + " " +
                      formatter.format(procedureCosts.get(position)) + currency;
        viewHolder.costView.setText(cost);
        return rowView;
        }
}
//endregion
