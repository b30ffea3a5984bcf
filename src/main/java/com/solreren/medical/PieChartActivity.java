/*
 * Shows a year's finances as a pie chart. The activity applies a stored language choice, adds
 * PieChartFragment on first creation, and copies totals and monthly lists from intent extras into
 * static fields. The fragment reads those statics to chart income, expenses, net profit or taxes,
 * chosen from its options menu, with net profit drawn when its view is created. Slice colors come
 * from the shared palette through nextColor, which loadChart resets for each chart. When extras
 * are absent the statics keep whatever an earlier launch stored.
 */
package com.solreren.medical;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

public class PieChartActivity extends AppCompatActivity {

    /**
     * Six fixed colors whose order in palette decides which color each month's slice gets.
     */
    public static final int colorBlue = Color.parseColor("#5DA5DA");
    public static final int colorPurple = Color.parseColor("#B276B2");
    public static final int colorGreen = Color.parseColor("#60BD68");
    public static final int colorOrange = Color.parseColor("#FAA43A");
    public static final int colorRed = Color.parseColor("#F15854");
    public static final int colorYellow = Color.parseColor("#DECF3F");

    public static final int[] palette = new int[]{colorBlue, colorPurple, colorGreen, colorOrange, colorRed, colorYellow};

    private Toolbar toolbar;

    /**
     * Static and shared by every chart; loadChart sets it back to 0 before building slices.
     */
    private static int paletteIndex = 0;

    /**
     * Returns colors in palette order and wraps after the sixth: the seventh call returns
     * colorBlue again.
     */
    public static final int nextColor(){
        if (paletteIndex>=palette.length)paletteIndex = 0;
        return palette[paletteIndex++];
    }

    /**
     * Totals arrive already as strings and are shown with the currency symbol appended.
     */
    private static String totalIncome = "0";
    private static String totalOutcome = "0";

    static Double netProfit = 0.0;
    static Double taxes = 0.0;

    /**
     * Indexed 0 to 11 by month; loadChart reads twelve entries, so each list must hold at least
     * twelve values.
     */
    private static ArrayList<Double> incomes = new ArrayList<>();
    private static ArrayList<Double> otherExpenses = new ArrayList<>();
    private static ArrayList<Double> bills = new ArrayList<>();

    private static String currencySymbol = "";
    private static String year = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //change to selected language
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String lang = prefs.getString("appLanguage", "Auto");

            // "Auto", also the default, leaves the system locale in place.
            if (!lang.equals("Auto")) {
                Locale locale = new Locale(lang);

                Locale.setDefault(locale);
                Resources resources = getResources();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                Configuration configuration = resources.getConfiguration();

                configuration.locale = locale;
                configuration.setLayoutDirection(locale);

                // Runs before setContentView so that the layout and the strings inflated
                // afterwards use the chosen locale.
                resources.updateConfiguration(configuration, displayMetrics);
            }
        }catch (Exception e){
            Toast.makeText(PieChartActivity.this, PieChartActivity.this.getString(R.string.error_change_language)+e, Toast.LENGTH_LONG).show();
        }

        setContentView(R.layout.o);

        // On recreation the fragment manager restores the existing fragment, so a second one is
        // not added.
        if (savedInstanceState == null) {

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PieChartFragment())
                    .commit();

        }

        Bundle extras = getIntent().getExtras();

        // Returning here also skips the toolbar setup.
        if (extras == null) {
            return;
        }else{
            // A missing key yields null rather than an exception. A value of the wrong type throws
            // ClassCastException, which shows a toast and returns, leaving the fields assigned
            // before it updated.
            try {
                totalIncome = (String) extras.get("total_income");
                totalOutcome = (String) extras.get("total_outcome");
                netProfit = (Double) extras.get("net_profit");
                taxes = (Double) extras.get("taxes");
                incomes = (ArrayList<Double>) extras.get("incomes");
                bills = (ArrayList<Double>) extras.get("bills");
                otherExpenses = (ArrayList<Double>) extras.get("other_expenses");
                currencySymbol = (String) extras.get("currency_symbol");
                year = (String) extras.get("year");

            }catch (Exception e){
                Toast.makeText(PieChartActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Find the toolbar view inside the activity layout
        toolbar= findViewById(R.id.my_piechart_toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null
        setSupportActionBar(toolbar);
        if (toolbar!=null) {
            //change default toolbar title
            toolbar.setTitle(R.string.piechart);
            // Shows the year until loadChart replaces the subtitle with the chart name and year.
            toolbar.setSubtitle(year);
            // show the Up button in the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

    }

    /**
     * Static nested fragment, so it reads the activity's static fields rather than instance state.
     */
    public static class PieChartFragment extends Fragment {
        private PieChartData chartData;
        private PieChartView chartView;

        public PieChartFragment() {
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.i, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Each menu action selects chart 0 to 3 (income, expenses, net profit, taxes) and
            // reloads it.
            int id = item.getItemId();

            //noinspection SimplifiableIfStatement
            if (id == R.id.action_income) {
                resetChartFill();
                loadChart(0);
                return true;
            }

            if (id == R.id.action_outcome) {
                resetChartFill();
                loadChart(1);
                return true;
            }

            if (id == R.id.action_net_profit) {
                resetChartFill();
                loadChart(2);
                return true;
            }

            if (id == R.id.action_tax) {
                resetChartFill();
                loadChart(3);
                return true;
            }

            return super.onOptionsItemSelected(item);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Needed for onCreateOptionsMenu and onOptionsItemSelected to reach this fragment.
            setHasOptionsMenu(true);

            // Inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.fragment_pie_chart, container, false);

            chartView = rootView.findViewById(R.id.chart);

            loadChart(2);

            return rootView;
        }

        /**
         * pos 0 to 3 selects the chart; any other value leaves the chart without slices or center
         * text.
         */
        private void loadChart(int pos){

            List<SliceValue> values = new ArrayList<>();
            chartData = new PieChartData(values);
            chartData.setHasLabels(true);
            chartData.setHasCenterCircle(true);
            chartData.setCenterText1FontSize(24);
            chartData.setCenterText2FontSize(24);

            String item;

            DateFormatSymbols dfs = new DateFormatSymbols();
            CurrencyFormatter currencyFormatter = new CurrencyFormatter();

            // nextColor is still called for months that are skipped, so month i always gets
            // palette[i % 6] and colors match across charts.
            paletteIndex = 0;

            if (pos==0){ //incomes
                for (int i=0;i<12;i++){
                    // The amount is formatted with Locale.ENGLISH, giving a dot decimal, before
                    // CurrencyFormatter; the month name comes from the default locale.
                    item=dfs.getMonths()[i].toUpperCase(Locale.getDefault())+": "+currencyFormatter.format(String.format(Locale.ENGLISH,"%.2f", incomes.get(i)))+currencySymbol;
                    // Slice size is amount × 30 + 15, so an income of 100 gives 3015.
                    SliceValue iValue = new SliceValue(((float) (double) incomes.get(i)*30f)+15f, nextColor());
                    // Months with no income are left out of the chart.
                    if(incomes.get(i)>0.0) {
                        iValue.setLabel(item);
                        values.add(iValue);
                    }
                }
                ((PieChartActivity) getActivity()).getSupportActionBar().setSubtitle(getString(R.string.total_income)+" "+year);
                chartData.setCenterText1FontSize(16);
                chartData.setCenterText1(totalIncome+currencySymbol);
            }

            if (pos==1){ //outcomes
                for (int i=0;i<12;i++){
                    // A month's expenses are bills plus other expenses.
                    double value = bills.get(i)+otherExpenses.get(i);
                    item=dfs.getMonths()[i].toUpperCase(Locale.getDefault())+": "+currencyFormatter.format(String.format(Locale.ENGLISH,"%.2f", value))+currencySymbol;
                    SliceValue oValue = new SliceValue(((float) value*30f)+15f, nextColor());
                    if(value>0.0) {
                        oValue.setLabel(item);
                        values.add(oValue);
                    }
                }

                ((PieChartActivity) getActivity()).getSupportActionBar().setSubtitle(getString(R.string.total_expenses)+" "+year);
                chartData.setCenterText1FontSize(16);
                chartData.setCenterText1(totalOutcome+currencySymbol);
            }

            if (pos==2){ //net profit
                for (int i=0;i<12;i++){
                    double value = incomes.get(i) - bills.get(i) - otherExpenses.get(i);
                    item=dfs.getMonths()[i].toUpperCase(Locale.getDefault())+": "+currencyFormatter.format(String.format(Locale.ENGLISH,"%.2f", value))+currencySymbol;
                    SliceValue nValue = new SliceValue(((float) value*30f)+15f, nextColor());
                    // Any non-zero month is kept, including a loss; a net of 50 gives 1515 and a
                    // net of -10 gives -285.
                    if(value!=0.0) {
                        nValue.setLabel(item);
                        values.add(nValue);
                    }
                }
                ((PieChartActivity)getActivity()).getSupportActionBar().setSubtitle(getString(R.string.net_profit)+" "+year);

                String afterTax="";
                try {
                    // The main center text is profit plus taxes. A failure here, such as a null
                    // profit, leaves afterTax empty so only the currency symbol shows.
                    afterTax = currencyFormatter.format(String.format(Locale.ENGLISH, "%.2f", netProfit + taxes));
                }catch (Exception e){
                    Toast.makeText(getActivity(),e.toString(), Toast.LENGTH_SHORT).show();
                }
                chartData.setCenterText1FontSize(16);
                chartData.setCenterText1(afterTax+currencySymbol);
                chartData.setCenterText2FontSize(12);
                // Second center line: the net profit followed by the after-tax label.
                chartData.setCenterText2(currencyFormatter.format(String.format(Locale.ENGLISH,"%.2f", netProfit))+currencySymbol+" "+getString(R.string.after_tax));
            }

            if (pos==3){ //taxes
                // A single slice of value 1 fills the whole circle; its label is the raw Double
                // text of taxes, not currency-formatted.
                SliceValue tValue = new SliceValue(1f, nextColor());
                tValue.setLabel(taxes+currencySymbol);
                values.add(tValue);
                ((PieChartActivity) getActivity()).getSupportActionBar().setSubtitle(getString(R.string.tax)+" "+year);
                chartData.setCenterText1FontSize(16);
                chartData.setCenterText1(taxes+currencySymbol);
            }

            // make it selectable
            chartView.setValueSelectionEnabled(true);

            chartView.setCircleFillRatio(1.0f);
            chartView.setPieChartData(chartData);

        }

        /**
         * Sets the same fill ratio as loadChart before each menu-driven reload.
         */
        private void resetChartFill(){
            chartView.setCircleFillRatio(1.0f);
        }

    }

}
