/*
 * Lists one row per month name with its income and clinic bills, and reuses row views through a
 * tag holder. Amounts are formatted to two decimals and followed by the currency symbol stored in
 * preferences. Position 12 is a special row that hides the amounts and shows a tax-entry hint
 * instead.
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
import java.util.Locale;

public class StatisticsAdapter extends ArrayAdapter<String> {
	private final Activity activity;
	private final ArrayList<String> monthNames;
	private final ArrayList<Double> incomes; 
	private final ArrayList<Double> clinicBills;
	String currency="";

	public StatisticsAdapter(Activity context, ArrayList<String> monthNames, ArrayList<Double> i, ArrayList<Double> bills, ArrayList<Double> clinicBills) {
		super(context, R.layout.statistics_array_adapter, monthNames);
		this.activity = context;
		this.monthNames = monthNames;
		this.incomes = i;
		this.clinicBills = clinicBills;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		try {
			// Defaults to "$" when no currency has been saved. Any error leaves the empty string,
			// so amounts are shown without a symbol.
			currency = preferences.getString("currency", "$");
		} catch (Exception e) {
		}
	}
	static class ViewHolder {
		public TextView monthNameView,  incomeTitleView, incomeView, clinicBillsTitleView, clinicBillsView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView= convertView;

		ViewHolder holder = null;
		// Inflates and looks up the child views only for a new row. Recycled rows get their holder
		// back from the tag.
		if(rowView == null){
		LayoutInflater inflater = activity.getLayoutInflater();
		rowView = inflater.inflate(R.layout.statistics_array_adapter, null, true);

		holder = new ViewHolder();
			holder.monthNameView = (TextView) rowView.findViewById(R.id.month_name);
			holder.incomeView = (TextView) rowView.findViewById(R.id.income);
			holder.clinicBillsView = (TextView) rowView.findViewById(R.id.clinic_bills);
			holder.clinicBillsTitleView = (TextView) rowView.findViewById(R.id.title_clinic_bills);
			holder.incomeTitleView = (TextView) rowView.findViewById(R.id.title_income);
			rowView.setTag(holder);
		}
		else holder = (ViewHolder) rowView.getTag();
		CurrencyFormatter formatter = new CurrencyFormatter();

// tax input ------------------------------------------------------------------------------------
		if(position ==12){
			holder.monthNameView.setText(monthNames.get(position));
			holder.incomeView.setVisibility(View.GONE);
			holder.incomeTitleView.setVisibility(View.GONE);
			holder.clinicBillsTitleView.setHint(activity.getString(R.string.enter_your_tax));
			holder.clinicBillsTitleView.setText("");
			holder.clinicBillsView.setVisibility(View.GONE);
		}
	else {
		holder.monthNameView.setText(" " +monthNames.get(position));
		// Using the ENGLISH locale keeps a dot as the decimal separator on any device, for example
		// 1234.5 becomes "1234.50" before it is passed to the formatter and the currency is
		// appended.
		holder.incomeView.setText(" " + formatter.format(String.format(Locale.ENGLISH, "%.2f", incomes.get(position))) + currency);
		// A zero bill shows a hint in place of an amount, so the user can see that the month has
		// no bills entered.
		if (clinicBills.get(position) != 0) {
			holder.clinicBillsTitleView.setHint("");
			holder.clinicBillsTitleView.setText(activity.getString(R.string.monthly_clinic_bills));
			holder.clinicBillsView.setText(" " + formatter.format(String.format(Locale.ENGLISH, "%.2f", clinicBills.get(position))) + currency);
		} else {
			holder.clinicBillsTitleView.setText("");
			holder.clinicBillsTitleView.setHint(activity.getString(R.string.hint_clinic_bills));
			holder.clinicBillsView.setText("");
		}
		// Visibility is restored here because a recycled view may come from the tax row, where
		// these views were hidden.
		holder.incomeView.setVisibility(View.VISIBLE);
		holder.incomeTitleView.setVisibility(View.VISIBLE);
		holder.clinicBillsView.setVisibility(View.VISIBLE);
	}return rowView;
}

}
