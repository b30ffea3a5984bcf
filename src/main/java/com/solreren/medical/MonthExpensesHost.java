/*
 * Shows a practice's payment records and yearly accounting from Firestore data stored under the
 * signed-in user's path, in one of three views. The views are a list of records (recent or for a
 * date range), a month-by-month statistics table for one year, and a list of patients who still
 * owe money. The record view keeps nine parallel lists that are filled in step, so entry k of each
 * list describes the same record; click handlers and exports read them by position. Running totals
 * and the chosen year, date range, filter and sort live in fields, so refreshes and exports can
 * reuse them. The menu finds the earliest record to offer a list of years, then calls
 * loadStatistics with flags that choose printing, a CSV file or a pie chart.
 */
package com.solreren.medical;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import model.Expense;
import model.Patient;
import model.Progress;

public class MonthExpensesHost extends AppCompatActivity {
    /**
     * Set to the activity in onCreate; dialogs, toasts and the FileProvider call inside callbacks
     * use it.
     */
    Context context;
    private ProgressBar progressBar;
    /**
     * Summary labels: the statistics totals (income, expenses, net profit, taxes), the remainders
     * total, the header describing the current view, and the placeholder shown while a list is
     * empty.
     */
    TextView totalIncomeText,totalExpensesText,netProfitText,remaindersText,descriptionText,emptyListText,taxesText;
    ListView practiceBookList;
    ListView remaindersList;
    ListView statisticsList;
    RelativeLayout statisticsLayout,remaindersLayout;
    Toolbar toolbar;
    /**
     * Parallel record lists: names, ids, dates, patientNames, paidAmounts and expenseAmounts are
     * appended together for each kept record. The paid sort swaps entries at matching indexes, and
     * the click handler and CSV export read them by the same position.
     */
    ArrayList<String> names = new ArrayList<>(), ids = new ArrayList<>(), dates = new ArrayList<>(),
            patientNames = new ArrayList<>(), paidAmounts = new ArrayList<>(), expenseAmounts= new ArrayList<>();
    ArrayList<Progress> progresses= new ArrayList<>();
    /**
     * Patient ids for the remainders rows, in the same order as the rows that RemaindersAdapter
     * shows, so a click at position p opens the patient at patientIds[p].
     */
    ArrayList<String> patientIds= new ArrayList<>();
    ArrayList<Boolean> receipts= new ArrayList<>();
    /**
     * Holds drawable resource ids produced by paymentIcon, not raw payment codes; 0 marks a record
     * with no icon.
     */
    ArrayList<Integer> paymentMethods= new ArrayList<>();
    PracticeBookAdapter bookAdapter;
    RemaindersAdapter remaindersAdapter;
    StatisticsAdapter statisticsAdapter;
    /**
     * year is the last year passed to loadStatistics; refresh and the statistics click dialog
     * reuse it. selectedPosition is the last clicked record row, and loadRecent scrolls back to
     * it.
     */
    int year=0,selectedPosition=0;
    String currency = "";
    /**
     * Only the value "paid" causes loadPeriod to re-sort; any other value keeps the query order,
     * which is newest date first.
     */
    String sortField = "date";
    /**
     * A date range stays active while both values are non-zero; loadRecent then re-runs loadPeriod
     * with them instead of loading the latest 20 records. Both also form part of the period export
     * file names.
     */
    long startDate=0, endDate=0;
    /**
     * Shared by all three list click listeners, so a click on any list within 2000 ms of the
     * previous accepted click is ignored, even if it is on another list.
     */
    long mLastClickTime = 0;
    DateFormatter dateFormatter = new DateFormatter();
    /**
     * Running sums filled by the load methods. loadStatistics and loadPeriod reset all of them
     * first; loadRecent resets only totalPaid and totalInsurance before adding to them.
     */
    double totalPaid=0, totalExpenses=0,totalInsurance=0,totalBills=0,monthlyBills=0,taxes=0;
    double monthlyIncome=0,monthlyOtherExpenses=0,netProfit=0,yearIncome=0,yearExpenses=0;
    /**
     * 0 keeps every record, 1 keeps only records marked as a receipt, 2 keeps only records without
     * one, as tested in loadPeriod.
     */
    int paymentFilter=0;
    /**
     * Source.DEFAULT lets Firestore read from the server and fall back to the local cache when
     * offline; several queries below use Source.CACHE instead and never reach the server.
     */
    Source querySource = Source.DEFAULT;

    /**
     * Every collection path is built as "users/<this id>/...", so all reads are limited to the
     * stored user; when the preference is missing the id is an empty string.
     */
    final String getStoredUserId() {
        final SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        return sharedPref.getString("userid", "");
    }

    /**
     * When guest mode is on, every failure listener in this class skips its error toast; the
     * progress bar is still hidden where the listener does so.
     */
    final boolean isGuestMode() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getBoolean("guest_mode", false);
    }

    /**
     * Hides only a visible bar, so the many callbacks that call this in any order leave the bar in
     * the same state.
     */
    final void hideProgress() {
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Called at the start of each load method; nothing happens before onCreate has looked up the
     * bar.
     */
    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the twelve monthly rows for a year from two nested queries: payment records dated in
     * the year, then the year's expense entries. Each month sums paid amounts, completed
     * health-plan copays, per-record expenses and bills whose month field matches. The flags
     * choose what happens after the sums: the statistics view is shown unless the pie chart is
     * requested, and print, CSV export and the chart can be started from the same results. The tax
     * row is appended later by a third query.
     */
    public void loadStatistics(int year,boolean open_print,boolean open_piechart,boolean open_csv){
        showProgress();
        // Every total is zeroed so a second call for another year does not add onto the previous
        // year's sums.
        totalPaid=0;totalExpenses=0;totalInsurance=0;totalBills=0;monthlyBills=0;taxes=0;
        monthlyIncome=0;monthlyOtherExpenses=0;netProfit=0;yearIncome=0;yearExpenses=0;
        // These four lists form the statistics table; index i is month i (0 = January), and a 13th
        // tax row may be appended later with zeros in the three number lists.
        final ArrayList<String> months = new ArrayList<>();
        final ArrayList<Double> incomes = new ArrayList<>();
        final ArrayList<Double> other_expenses = new ArrayList<>();
        final ArrayList<Double> bills = new ArrayList<>();
        CurrencyFormatter currencyFormatter = new CurrencyFormatter();
        final String _year = Integer.toString(year);
        // Kept so refresh, the statistics dialog and the nested queries, which read
        // MonthExpensesHost.this.year, use the year last loaded.
        this.year = year;//Store globally
        // Builds midnight on 1 January of the year; DAY_OF_YEAR is set last so the date lands on
        // day 1 whatever the current day of month is.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        calendar.set(Calendar.DAY_OF_YEAR,1);
        Long startM = calendar.getTimeInMillis();
        // Adding 12 months gives midnight on 1 January of the next year. For 2023 the query covers
        // 1 Jan 2023 00:00 through 1 Jan 2024 00:00 inclusive, but the month loop uses a strict
        // upper bound, so a record stamped exactly at the next midnight is fetched and not
        // counted.
        calendar.add(Calendar.MONTH, 12);
        Long endM = calendar.getTimeInMillis();
        // This local list is separate from the progresses field, which belongs to the record view
        // and is not changed here.
        final ArrayList<Progress> progresses = new ArrayList<>();
        final ArrayList<Expense> expenses = new ArrayList<>();
        // Binding an adapter over the still-empty lists right away clears the statistics list
        // while the queries run.
        statisticsAdapter = new StatisticsAdapter(this, months, incomes, other_expenses, bills);
        statisticsList.setAdapter(statisticsAdapter);
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // First query: payment records in the year, oldest first; querySource decides whether the
        // server is tried.
        db.collection("users/" + getStoredUserId() + "/progresspayments")
                .whereGreaterThanOrEqualTo("date", startM)
                .whereLessThanOrEqualTo("date", endM)
                .orderBy("date", Query.Direction.ASCENDING)
                .get(querySource)
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        // The expense query is started only here, so the records are fully
                        // collected before any month is summed.
                        if(queryDocumentSnapshots!=null) {
                            for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                                Progress progress = document.toObject(Progress.class);
                                progresses.add(progress);
                            }
                            // Reads the year's expense entries; bills are matched to months below
                            // and the tax entry (month 12) is taken from them before the totals.
                            db
                                    .collection("users/" + getStoredUserId() + "/expenses")
                                    .whereGreaterThanOrEqualTo("month", 0)
                                    .whereEqualTo("year", year)
                                    .get(querySource)
                                    .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                                        @Override
                                        public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                                            if(queryDocumentSnapshots!=null) {
                                                for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                                                    Expense expense = document.toObject(Expense.class);
                                                    expenses.add(expense);
                                                    // Month values 0 to 11 are monthly bills and month
                                                    // 12 is the year's tax; when several month-12
                                                    // entries exist, the last one read sets taxes. A
                                                    // month-12 entry matches no month in the loop below,
                                                    // so it is never counted as a bill.
                                                    if (expense.month == 12) taxes = Double.parseDouble(expense.amount);//Tax of the year
                                                }
                                                int i;
                                                // One pass per month, 0 to 11; i is declared outside
                                                // the loop because its final value of 12 is used
                                                // after it.
                                                for (i = 0; i < 12; i++) {
                                                    Calendar calendar = Calendar.getInstance();
                                                    calendar.set(Calendar.YEAR, year);
                                                    calendar.set(Calendar.MONTH, i);
                                                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                                                    calendar.set(Calendar.HOUR_OF_DAY,0);
                                                    calendar.set(Calendar.MINUTE,0);
                                                    calendar.set(Calendar.SECOND,0);
                                                    calendar.set(Calendar.MILLISECOND,0);
                                                    // date1 is the first millisecond of month i and
                                                    // date2 the first of the next month; stepping back
                                                    // one month afterwards restores month i for the name
                                                    // lookup below.
                                                    long date1 = calendar.getTimeInMillis();
                                                    calendar.add(Calendar.MONTH, 1);
                                                    long date2 = calendar.getTimeInMillis();
                                                    calendar.add(Calendar.MONTH, -1);
                                                    // The whole record list is scanned for every month;
                                                    // records whose date is outside [date1, date2) are
                                                    // ignored.
                                                    for (Progress progress : progresses) {
                                                        if (progress.date >= date1 && progress.date < date2) {
                                                            try {
                                                                // Commas are removed before parsing, so "1,250.50"
                                                                // adds 1250.5; a null or unreadable paid value is
                                                                // skipped by the empty catch and adds nothing.
                                                                monthlyIncome = monthlyIncome + (Double.parseDouble(progress.paid.replace(",", "")));
                                                            } catch (Exception e) {
                                                            }
                                                            String healthplanCopay = "0";
                                                            if (progress.healthplanCopay != null && !progress.healthplanCopay.equals(""))
                                                                healthplanCopay = progress.healthplanCopay;
                                                            String healthplanCompleted = "0";
                                                            if (progress.healthplanCompleted != null && !progress.healthplanCompleted.equals(""))
                                                                healthplanCompleted = progress.healthplanCompleted;    //Healthplan completed symbolism is (1=Yes, 0=No)
                                                            // A copay counts as income only once its completed
                                                            // flag is "1"; a copay of "80" with the flag "0"
                                                            // adds nothing to the month.
                                                            if (healthplanCompleted.equals("1")) {
                                                                try {
                                                                    monthlyIncome = monthlyIncome + (Double.parseDouble(healthplanCopay));
                                                                } catch (Exception e) {
                                                                }
                                                            }
                                                            try {
                                                                // Per-record expenses are parsed as stored; a null
                                                                // or unreadable value adds nothing to the month.
                                                                monthlyOtherExpenses = monthlyOtherExpenses + (Double.parseDouble(progress.expenses));
                                                            } catch (Exception e) {
                                                            }
                                                        }
                                                    }
                                                    // Bills are matched by their stored month index, not
                                                    // by a date, so an entry with month 2 counts toward
                                                    // March of the queried year.
                                                    for (Expense expense : expenses) {
                                                        if (expense.month == i) {
                                                            String amount = expense.amount;
                                                            try {
                                                                monthlyBills = monthlyBills + (Double.parseDouble(amount));
                                                            } catch (Exception e) {
                                                            }
                                                        }
                                                    }
                                                    DateFormatSymbols dfs = new DateFormatSymbols();
                                                    // The month name comes from the default locale's
                                                    // month names and is upper-cased, so with an English
                                                    // locale month 0 gives "JANUARY".
                                                    String _month = dfs.getMonths()[calendar.get(Calendar.MONTH)].toUpperCase(Locale.getDefault());
                                                    // The row label carries the month's own net result:
                                                    // income 1000, other expenses 200 and bills 300 give
                                                    // a label ending in 500.00 followed by the currency
                                                    // symbol.
                                                    months.add(_month + " " + _year + "\n" + getString(R.string.net_profit) + ": " + currencyFormatter.formatPrice(String.format(Locale.ENGLISH, "%.2f", monthlyIncome - monthlyOtherExpenses - monthlyBills)) + currency);
                                                    incomes.add(monthlyIncome);
                                                    other_expenses.add(monthlyOtherExpenses);
                                                    bills.add(monthlyBills);
                                                    // Year totals add each month before the monthly sums
                                                    // are zeroed; netProfit gathers income minus
                                                    // expenses minus bills for every month, and tax is
                                                    // taken off only once after the loop.
                                                    yearIncome = yearIncome + monthlyIncome;
                                                    yearExpenses = yearExpenses + monthlyOtherExpenses;
                                                    totalBills = totalBills + monthlyBills;
                                                    netProfit = netProfit + monthlyIncome - monthlyOtherExpenses - monthlyBills;
                                                    // Zeroing here is what keeps the next month's sums
                                                    // from carrying this month's values.
                                                    monthlyIncome = 0;
                                                    monthlyOtherExpenses = 0;
                                                    monthlyBills = 0;
                                                }
                                                // Example: twelve monthly results adding up to 6000
                                                // with a tax entry of 1500 leave netProfit at 4500.
                                                netProfit = netProfit - taxes;//Net profit after tax
                                                // The loop leaves i at 12, so this branch is taken
                                                // whenever the month loop has run, and the query
                                                // below filters on month 12, the tax entry.
                                                if (i == 12) {
                                                    // This query completes after the code below it has
                                                    // already run; the summary texts, the print job, the
                                                    // CSV dialog and the chart extras use the tax read
                                                    // with the year's expenses, and this callback adds
                                                    // the tax row and updates taxesText.
                                                    db
                                                            .collection("users/" + getStoredUserId() + "/expenses")
                                                            .whereEqualTo("month", i)
                                                            .whereEqualTo("year", MonthExpensesHost.this.year)
                                                            .get(querySource)
                                                            .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                                                                    // Each matching entry overwrites taxes, so the last
                                                                    // one read wins; the tax row is added even when no
                                                                    // entry matches, showing the tax value read earlier.
                                                                    if(queryDocumentSnapshots!=null) {
                                                                        for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                                                                            Expense expense = document.toObject(Expense.class);
                                                                            String amount = expense.amount;
                                                                            taxes = Double.parseDouble(amount);
                                                                        }
                                                                        // The label holds the tax amount and the three
                                                                        // number lists get zeros, so all four lists keep the
                                                                        // same length for StatisticsAdapter.
                                                                        months.add(getString(R.string.tax) + " " + _year + ":\n" + currencyFormatter.formatPrice(String.format(Locale.ENGLISH, "%.2f", taxes)) + currency);
                                                                        incomes.add((double) 0);
                                                                        other_expenses.add((double) 0);
                                                                        bills.add((double) 0);
                                                                    }
                                                                    // A new adapter is built so the list picks up the
                                                                    // 13th row; the other two lists are emptied again so
                                                                    // only the statistics list shows data.
                                                                    statisticsAdapter = new StatisticsAdapter(MonthExpensesHost.this, months, incomes, other_expenses, bills);
                                                                    remaindersList.setAdapter(null);
                                                                    practiceBookList.setAdapter(null);
                                                                    statisticsList.setAdapter(statisticsAdapter);
                                                                    taxesText.setText(currencyFormatter.formatPrice(String.format(Locale.ENGLISH, "%.2f", taxes)) + currency);
                                                                }
                                                            }).addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(Exception e) {
                                                            if(!isGuestMode())
                                                                Toast.makeText(MonthExpensesHost.this, e.toString(), Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                }
                                                // Hidden as soon as the month rows are computed,
                                                // without waiting for the tax query started above.
                                                hideProgress();
                                                // The chart request skips this block, so asking for
                                                // a pie chart leaves the current screen as it was.
                                                if (!open_piechart) {//Show statistics automatically
                                                    statisticsAdapter = new StatisticsAdapter(MonthExpensesHost.this, months, incomes, other_expenses, bills);
                                                    remaindersList.setAdapter(null);
                                                    practiceBookList.setAdapter(null);
                                                    statisticsList.setAdapter(statisticsAdapter);
                                                    remaindersLayout.setVisibility(View.GONE);
                                                    statisticsLayout.setVisibility(View.VISIBLE);
                                                    descriptionText.setText(getString(R.string.action_show_statistics) + " " + _year);
                                                    totalIncomeText.setText(currencyFormatter.formatPrice(String.format(Locale.ENGLISH, "%.2f", yearIncome)) + currency);
                                                    // Total expenses shown are the records' own expenses
                                                    // plus the bills; tax is not included here but is
                                                    // taken off netProfit.
                                                    totalExpensesText.setText(currencyFormatter.formatPrice(String.format(Locale.ENGLISH, "%.2f", yearExpenses + totalBills)) + currency);
                                                    netProfitText.setText(currencyFormatter.formatPrice(String.format(Locale.ENGLISH, "%.2f", netProfit)) + currency);
                                                    taxesText.setText(currencyFormatter.formatPrice(String.format(Locale.ENGLISH, "%.2f", taxes)) + currency);
                                                    emptyListText.setVisibility(View.GONE);
                                                    // The action bar subtitle repeats the net profit
                                                    // after tax.
                                                    getSupportActionBar().setSubtitle(currencyFormatter.formatPrice(String.format(Locale.ENGLISH, "%.2f", netProfit)) + currency);
                                                    //Show mean value of net profit in statistics per month
                                                    try {
                                                        TextView meanNetProfit = findViewById(R.id.practice_book_average);
                                                        double value = 0;
                                                        // currentDay is the day of the year (1 to 366), used
                                                        // to scale the current year's result to a monthly
                                                        // average.
                                                        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR), currentYear = Calendar.getInstance().get(Calendar.YEAR);
                                                        //For example the 31st day --> Jan 31 (Visible)
                                                        if (currentDay < 31 && year == currentYear) {
                                                            value = 0;
                                                        } else if (year == currentYear) {
                                                            // Current year: the result is stretched to a full
                                                            // year and split into months. Net 1200 on day 100
                                                            // gives 1200 × 365 / 12 / 100 = 365.00.
                                                            value = (double) ((netProfit * 365) / 12) / currentDay;
                                                        } else {
                                                            // Past or future year: this comes down to netProfit
                                                            // / 12, so 1200 gives 100.00.
                                                            value = (double) ((netProfit * 365) / 12) / 365;
                                                        }
                                                        meanNetProfit.setText(getString(R.string.mean_value_net_profit) + " " + currencyFormatter.formatPrice(String.format(Locale.ENGLISH, "%.2f", value)) + currency);
                                                    } catch (Exception e) {
                                                    }
                                                }//end of statistics
                                                // The print job name and the CSV file name are both
                                                // the fixed report prefix followed by the year.
                                                String fileName = "Folda_report_" + _year;
                                                if (open_print) {
                                                    PrintManager printManager = (PrintManager)
                                                            getSystemService(Context.PRINT_SERVICE);
                                                    // The adapter receives the formatted totals without
                                                    // the currency symbol, along with the four row
                                                    // lists; those lists may still get the tax row
                                                    // later, when the tax query completes.
                                                    PrintDocumentAdapter printAdapter = new
                                                            ExpenseReportPrintAdapter(MonthExpensesHost.this,
                                                            MonthExpensesHost.this.year,
                                                            getString(R.string.action_show_statistics),
                                                            currencyFormatter.formatPrice(String.format(Locale.ENGLISH, "%.2f", yearIncome)),
                                                            currencyFormatter.formatPrice(String.format(Locale.ENGLISH, "%.2f", yearExpenses + totalBills)),
                                                            currencyFormatter.formatPrice(String.format(Locale.ENGLISH, "%.2f", netProfit)),
                                                            currencyFormatter.formatPrice(String.format(Locale.ENGLISH, "%.2f", taxes)),
                                                            months, incomes, other_expenses, bills
                                                    );

                                                    // Passing null print attributes lets the system
                                                    // print dialog use its defaults.
                                                    printManager.print(fileName, printAdapter, null);
                                                }
                                                // Only builds a confirmation dialog here; the file
                                                // is written when the positive button is pressed.
                                                if (open_csv) {
                                                    // The tax value, read with the year's expenses, is
                                                    // captured when the dialog is built.
                                                    final double _taxes = taxes;
                                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(MonthExpensesHost.this, R.style.AlertDialogTheme);
                                                    alertDialog.setTitle(getString(R.string.export_to_csv))
                                                            .setMessage(getString(R.string.export_to_csv_info))
                                                            .setCancelable(true)
                                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    // getExternalFilesDir returns null while shared
                                                                    // storage is not available, so no file can be
                                                                    // written.
                                                                    if(getExternalFilesDir(Environment.DIRECTORY_PICTURES) == null) {
                                                                        Toast.makeText(context,"Error. Disconnect from computer and restart the application.",Toast.LENGTH_LONG).show();
                                                                    } else {
                                                                        // The app-specific pictures directory needs no
                                                                        // storage permission; mkdirs creates it if it is
                                                                        // missing.
                                                                        File path = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath());
                                                                        if (!path.exists())
                                                                            path.mkdirs();
                                                                        final File file = new File(path, fileName + ".csv");
                                                                        try {
                                                                            // FileOutputStream truncates an existing file, so
                                                                            // exporting the same year again replaces the earlier
                                                                            // file.
                                                                            FileOutputStream fos = new FileOutputStream(file);
                                                                            OutputStreamWriter osw = new OutputStreamWriter(fos);
                                                                            // Header row: the year, then four localized column
                                                                            // titles with any colon removed, each in double
                                                                            // quotes.
                                                                            osw.append("\"" + MonthExpensesHost.this.year + "\",\"" + getString(R.string.total_income).replace(":", "") + "\",\"" + getString(R.string.other_expenses).replace(":", "") + "\",\"" + getString(R.string.monthly_clinic_bills).replace(":", "") + "\",\"" + getString(R.string.tax).replace(":", "") + "\"");
                                                                            osw.append("\n");
                                                                            // months may already hold the tax row, so m < 12
                                                                            // keeps the loop to the twelve month rows, numbered
                                                                            // 1 to 12 in the file.
                                                                            int mSize = months.size();
                                                                            for (int m = 0; m < mSize;m++) {
                                                                                if(m<12) {
                                                                                    // Values are written with Double's own string form,
                                                                                    // so 1250.5 appears as "1250.5" without currency
                                                                                    // formatting.
                                                                                    osw.append("\"" + (m+1) + "\",\"" + incomes.get(m) + "\",\"" + other_expenses.get(m) + "\",\"" + bills.get(m) + "\"");
                                                                                    osw.append("\n");
                                                                                }
                                                                            }
                                                                            // A closing row with the tax value captured when the
                                                                            // dialog was built.
                                                                            osw.append("\"\",\"\",\"\",\"\",\"\",\"" + _taxes + "\"");
                                                                            osw.close();
                                                                            fos.close();
                                                                            // LENGTH_INDEFINITE keeps the saved path on screen
                                                                            // until the empty OK action is pressed.
                                                                            Snackbar mySnackbar = Snackbar.make(findViewById(android.R.id.content),
                                                                                    getString(R.string.saved_csv) + file.getPath(), Snackbar.LENGTH_INDEFINITE)
                                                                                    .setAction(getString(android.R.string.ok), new View.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(View view) {
                                                                                        }
                                                                                    }).setActionTextColor(Color.YELLOW);
                                                                            TextView textView = mySnackbar.getView().findViewById(R.id.snackbar_text);
                                                                            textView.setSingleLine(false);/*So the text to wrap properly*/
                                                                            mySnackbar.show();
                                                                        } catch (Exception e) {
                                                                            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                                                                        }
                                                                        Uri uri;
                                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                                                            uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                                                                        else
                                                                            uri = Uri.fromFile(file);
                                                                        // The chooser is started even if writing failed; the
                                                                        // read-URI grant lets the chosen app open the
                                                                        // content URI.
                                                                        Intent target = new Intent(Intent.ACTION_VIEW);
                                                                        target.setDataAndType(uri, getContentResolver().getType(uri));
                                                                        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                                        Intent intent = Intent.createChooser(
                                                                                target, getString(R.string.open_csv_with));
                                                                        startActivity(intent);
                                                                    }
                                                                }
                                                            }).setNegativeButton("INSTALL WPS", new DialogInterface.OnClickListener() {
                                                        // Opens an app store listing through ACTION_VIEW;
                                                        // when no app can handle it, the exception message
                                                        // is shown as a toast.
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            try {
                                                                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=cn.wps.moffice_eng");
                                                                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                                startActivity(intent);
                                                            } catch (Exception e) {
                                                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    });
                                                    Dialog dialog = alertDialog.show();
                                                    try {
                                                        // getIdentifier returns 0 when the platform has no
                                                        // such view id, and the null check and catch then
                                                        // leave the dialog unchanged.
                                                        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                                                        View divider = dialog.findViewById(dividerId);
                                                        if (divider != null) {
                                                            divider.setBackgroundColor(getResources().getColor(R.color.dialog_background));
                                                        }
                                                    } catch (Exception e) {
                                                    }
                                                }//end of open_csv
                                                // Totals go as formatted strings without the
                                                // currency symbol, net profit and taxes as raw
                                                // doubles, and the three monthly lists as
                                                // serializable extras.
                                                if (open_piechart) {//piechart
                                                    Intent intent = new Intent(MonthExpensesHost.this, PieChartActivity.class);
                                                    intent.putExtra("total_income", currencyFormatter.formatPrice(String.format(Locale.ENGLISH, "%.2f", yearIncome)));
                                                    intent.putExtra("total_outcome", currencyFormatter.formatPrice(String.format(Locale.ENGLISH, "%.2f", yearExpenses + totalBills)));
                                                    intent.putExtra("net_profit", netProfit);
                                                    intent.putExtra("taxes", taxes);
                                                    intent.putExtra("incomes", incomes);
                                                    intent.putExtra("other_expenses", other_expenses);
                                                    intent.putExtra("bills", bills);
                                                    intent.putExtra("currency_symbol", currency);
                                                    intent.putExtra("year", _year);
                                                    startActivity(intent);
                                                }//end of open_piechart
                                            }
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    if(!isGuestMode())
                                        Toast.makeText(MonthExpensesHost.this, e.toString(), Toast.LENGTH_LONG).show();
                                    hideProgress();
                                }
                            });
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if(!isGuestMode())
                    Toast.makeText(MonthExpensesHost.this, e.toString(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        });
    }

    /**
     * Maps a stored payment method code to its icon resource: 1 gives the banknote icon, 2 the
     * card icon, 3 the bank icon; any other value, such as 0, gives 0.
     */
    public int paymentIcon(int input){
        switch (input) {
            case 1:
                return R.drawable.icon_banknote;
            case 2:
                return R.drawable.icon_creditcard;
            case 3:
                return R.drawable.icon_bank;
        }//Unspecified icon wont exist
        return 0;
    }

    /**
     * Loads the records dated in [_startDate, _endDate] from the local cache only, applies the
     * receipt filter, looks up each record's patient name and fills the parallel lists. When the
     * last lookup completes it shows totals, optionally sorts by paid amount, and rebinds the
     * record list. The range, filter and sort are stored so loadRecent can repeat the same view.
     */
    public void loadPeriod(long _startDate,long _endDate,int filter,String sort){
        showProgress();
        paymentFilter = filter;
        totalPaid=0;totalExpenses=0;totalInsurance=0;totalBills=0;monthlyBills=0;taxes=0;
        monthlyIncome=0;monthlyOtherExpenses=0;netProfit=0;yearIncome=0;yearExpenses=0;
        final Context c = this;
        this.startDate = _startDate;//Store globally
        this.endDate = _endDate;//Store globally
        this.sortField = sort;
        // Every parallel list is cleared together so they start at equal length; the adapter is
        // unbound first so the list does not draw half-cleared data.
        names.clear();paidAmounts.clear();expenseAmounts.clear();dates.clear();ids.clear();patientNames.clear();progresses.clear();receipts.clear();paymentMethods.clear();//Clear older elements
        practiceBookList.setAdapter(null);
        emptyListText.setVisibility(View.VISIBLE);//Always show the text at first
        statisticsLayout.setVisibility(View.GONE);//Always hide statistics layout when new data are received
        remaindersLayout.setVisibility(View.GONE);//Always hide remainders layout
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Source.CACHE means only documents already cached on the device are returned; records
        // that were never synced do not appear.
        db.collection("users/" + getStoredUserId() + "/progresspayments")
                .whereGreaterThanOrEqualTo("date", _startDate)
                .whereLessThanOrEqualTo("date", _endDate)
                .orderBy("date", Query.Direction.DESCENDING)
                .get(Source.CACHE)
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        if(queryDocumentSnapshots!=null) {
                            final CurrencyFormatter formatter = new CurrencyFormatter();
                            // total is the number of patient lookups started; progressCounter is a
                            // one-element array because the inner listener cannot change a
                            // captured local int.
                            final int total = queryDocumentSnapshots.size();
                            final int[] progressCounter = {0};
                            for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                                final Progress progress = document.toObject(Progress.class);
                                // One patient lookup per record; rows are appended in the order
                                // the lookups complete, which need not match the date order of the
                                // query.
                                db.collection("users/" + getStoredUserId() + "/patients")
                                        .document(progress.patientid)
                                        .get(Source.CACHE).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(Task<DocumentSnapshot> task) {
                                        DocumentSnapshot document = task.isSuccessful() ? task.getResult() : null;//A failed lookup counts too
                                        // The counter rises for every completed lookup, including
                                        // filtered-out and failed ones, so the final step still
                                        // runs when some rows are dropped.
                                        progressCounter[0]++;
                                        boolean isReceipt = progress.receipt;
                                        // Example: a receipt record with filter 2 fails every test
                                        // and is skipped; with filter 0 it is always kept.
                                        if(filter==0 || (!isReceipt && filter==2) || (isReceipt && filter==1)) {
                                            if(document!=null && document.exists()) {
                                                final Patient patient = document.toObject(Patient.class);
                                                patientNames.add(patient.name);
                                            } else patientNames.add("");//A deleted or unread patient keeps the row, without a name
                                            receipts.add(progress.receipt);
                                            String description = progress.name;
                                            if (description != null) /*In case a newline is stored (from the keyboard), make it a white space*/
                                                description = description.replace('\n', ' ');
                                            names.add(description);
                                            // An empty paid value is stored as "0" so the totals
                                            // and the paid sort can parse it.
                                            if (progress.paid == null || progress.paid.equals("")) {
                                                progress.paid = "0";
                                            }
                                            paidAmounts.add(progress.paid);
                                            // Stored as read; this list may hold null or empty
                                            // values.
                                            expenseAmounts.add(progress.expenses);
                                            try {
                                                totalPaid = totalPaid + Double.parseDouble(progress.paid.replace(",", ""));
                                            } catch (Exception e) {
                                            }
                                            try {
                                                totalExpenses = totalExpenses + Double.parseDouble(progress.expenses);
                                            } catch (Exception e) {
                                            }
                                            String healthplanCopay = "0";
                                            if (progress.healthplanCopay != null && !progress.healthplanCopay.equals(""))
                                                healthplanCopay = progress.healthplanCopay;
                                            String healthplanCompleted = "0";
                                            if (progress.healthplanCompleted != null && !progress.healthplanCompleted.equals(""))
                                                healthplanCompleted = progress.healthplanCompleted;    //Healthplan completed symbolism is (1=Yes, 0=No)
                                            if (healthplanCompleted.equals("1")) {
                                                try {
                                                    totalInsurance = totalInsurance + (Double.parseDouble(healthplanCopay));
                                                } catch (Exception e) {
                                                }
                                            }
                                            // The stored date gets a trailing colon for display;
                                            // the CSV export writes it with that colon.
                                            dates.add(dateFormatter.formatDayMonthYear(progress.date, true) + ":");
                                            ids.add(progress.id);
                                            progresses.add(progress);
                                            paymentMethods.add(paymentIcon(progress.paymentMethod));
                                        }
                                        // Runs once, on the lookup that brings the counter to
                                        // total. With no matching records no lookup starts, so
                                        // this block never runs and the empty-list text stays
                                        // visible.
                                        if (progressCounter[0] >= total) {
                                            Snackbar mySnackbar = Snackbar.make(findViewById(android.R.id.content),
                                                    getString(R.string.practice_book_total_payments) + " " + formatter.formatPrice(String.format(Locale.ENGLISH, "%.2f", totalPaid)) + currency + "\n" +
                                                            getString(R.string.practice_book_total_insurance_payments) + " " + formatter.formatPrice(String.format(Locale.ENGLISH, "%.2f", totalInsurance)) + currency + "\n" +
                                                            getString(R.string.expenses) + " " + formatter.formatPrice(String.format(Locale.ENGLISH, "%.2f", totalExpenses)) + currency, Snackbar.LENGTH_INDEFINITE)
                                                    .setAction(getString(android.R.string.ok), new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                        }
                                                    }).setActionTextColor(Color.YELLOW);
                                            TextView textView = mySnackbar.getView().findViewById(R.id.snackbar_text);
                                            textView.setSingleLine(false);/*So the text to wrap properly*/
                                            mySnackbar.show();
                                            remaindersList.setAdapter(null);
                                            statisticsList.setAdapter(null);
                                            if(names!=null && names.size()!=0)
                                                emptyListText.setVisibility(View.GONE);
                                            if (ids != null) {
                                                getSupportActionBar().setSubtitle(Integer.toString(ids.size()) + " " + getString(R.string.records));
                                            }
                                            int iSize = paidAmounts.size();
                                            // Bubble sort, largest paid first, swapping every
                                            // parallel list at the same indexes. Example: paid
                                            // "50", "200", "100" ends as 200, 100, 50; an element
                                            // moved down is rewritten through
                                            // String.valueOf(double), so "50" becomes "50.0".
                                            if (sort.equals("paid")) {/*Sort according to amount paid*/
                                                for (int m = 0; m < iSize - 1; m++) {
                                                    for (int j = 0; j < iSize - m - 1; j++) {
                                                        if (Double.parseDouble(paidAmounts.get(j)) < Double.parseDouble(paidAmounts.get(j + 1))) {
                                                            double temp = Double.parseDouble(paidAmounts.get(j));
                                                            paidAmounts.set(j, paidAmounts.get(j + 1));
                                                            paidAmounts.set(j + 1, String.valueOf(temp));
                                                            String temp1 = names.get(j);
                                                            names.set(j, names.get(j + 1));
                                                            names.set(j + 1, temp1);
                                                            String temp11 = patientNames.get(j);
                                                            patientNames.set(j, patientNames.get(j + 1));
                                                            patientNames.set(j + 1, temp11);
                                                            String temp2 = dates.get(j);
                                                            dates.set(j, dates.get(j + 1));
                                                            dates.set(j + 1, temp2);
                                                            String temp3 = ids.get(j);
                                                            ids.set(j, ids.get(j + 1));
                                                            ids.set(j + 1, temp3);
                                                            Integer temp4 = paymentMethods.get(j);
                                                            paymentMethods.set(j, paymentMethods.get(j + 1));
                                                            paymentMethods.set(j + 1, temp4);
                                                            Boolean temp5 = receipts.get(j);
                                                            receipts.set(j, receipts.get(j + 1));
                                                            receipts.set(j + 1, temp5);
                                                            Progress temp6 = progresses.get(j);
                                                            progresses.set(j, progresses.get(j + 1));
                                                            progresses.set(j + 1, temp6);
                                                        }
                                                    }
                                                }
                                            }
                                            practiceBookList.setAdapter(null);
                                            // A fresh adapter over the filled lists replaces the
                                            // one cleared at the start.
                                            bookAdapter = new PracticeBookAdapter(c, names, paidAmounts, dates, ids, patientNames, paymentMethods, receipts, progresses);
                                            practiceBookList.setAdapter(bookAdapter);
                                        }
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        if(!isGuestMode())
                                            Toast.makeText(MonthExpensesHost.this, e.toString(), Toast.LENGTH_LONG).show();
                                        hideProgress();
                                    }
                                });
                            }
                            // Runs as soon as the lookups are issued, not after they finish, so
                            // the bar is hidden while names are still loading.
                            hideProgress();
                            descriptionText.setText(R.string.practice_book_selected_period);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if(!isGuestMode())
                    Toast.makeText(MonthExpensesHost.this, e.toString(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        });
    }

    /**
     * The argument is not read; the statistics for the stored year are reloaded with no print,
     * chart or CSV step.
     */
    public void refresh(boolean active){
        loadStatistics(year,false, false, false);
    }

    /**
     * Empties the record view and then either repeats the stored date range through loadPeriod or
     * loads the 20 newest records. Each row is added only after its patient document is found in
     * the cache.
     */
    public void loadRecent(){
        showProgress();
        final Context c = this;
        //Start with empty arrays
        names.clear();paidAmounts.clear();expenseAmounts.clear();dates.clear();ids.clear();patientNames.clear();receipts.clear();progresses.clear();paymentMethods.clear();
        //Reset listviews and adapters
        remaindersList.setAdapter(null);
        practiceBookList.setAdapter(null);
        statisticsList.setAdapter(null);
        // Only these two totals are zeroed here; the other totals keep their values from earlier
        // loads.
        totalPaid = 0;totalInsurance=0;
        // The adapter is bound to the emptied lists before they fill, so each notifyDataSetChanged
        // below shows the rows added so far.
        bookAdapter = new PracticeBookAdapter(c, names, paidAmounts, dates, ids, patientNames, paymentMethods, receipts, progresses);
        practiceBookList.setAdapter(bookAdapter);  //Dimiourgia listview
        // Both bounds must be non-zero; loadPeriod clears and fills the same lists and rebinds its
        // own adapter.
        if(((startDate!=0)&&(endDate!=0))){//If coming from filter by date
            loadPeriod(startDate,endDate,paymentFilter,sortField);
        } else { //Show the 20 most recent records
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            // Newest first, at most 20 documents; the date >= 0 condition leaves out records with
            // a negative date.
            db.collection("users/" + getStoredUserId() + "/progresspayments")
                    .whereGreaterThanOrEqualTo("date", 0)
                    .orderBy("date", Query.Direction.DESCENDING)
                    .limit(20)
                    .get(querySource)
                    .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                        @Override
                        public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                            if(queryDocumentSnapshots!=null) {
                                for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                                    final Progress progress = document.toObject(Progress.class);
                                    db.collection("users/" + getStoredUserId() + "/patients")
                                            .document(progress.patientid)
                                            .get(Source.CACHE).addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                        @Override
                                        public void onSuccess(DocumentSnapshot document) {
                                            // A record is appended only when its patient document
                                            // exists; otherwise the whole row is left out,
                                            // which keeps every list the same length.
                                            if(document.exists()) {
                                                Patient patient = document.toObject(Patient.class);
                                                patientNames.add(patient.name);
                                                progresses.add(progress);
                                                receipts.add(progress.receipt);
                                                String description = progress.name;
                                                if (description != null) /*In case a newline is stored (from the keyboard), make it a white space*/
                                                    description = description.replace('\n', ' ');
                                                names.add(description);
                                                paidAmounts.add(progress.paid);
                                                String healthplanCopay = "0";
                                                String expenses = progress.expenses;
                                                if (expenses == null || expenses.equals(""))
                                                    expenses = "0";
                                                // expenseAmounts gets "0" for a missing value, while
                                                // totalExpenses below still parses the original
                                                // field and adds nothing for it.
                                                expenseAmounts.add(expenses);
                                                try {
                                                    totalPaid = totalPaid + Double.parseDouble(progress.paid.replace(",", ""));
                                                } catch (Exception e) {
                                                }
                                                try {
                                                    totalExpenses = totalExpenses + Double.parseDouble(progress.expenses);
                                                } catch (Exception e) {
                                                }
                                                /*Add the completed copay payment to the insurance total*/
                                                if (progress.healthplanCopay != null && !progress.healthplanCopay.equals(""))
                                                    healthplanCopay = progress.healthplanCopay;
                                                String healthplanCompleted = "0";
                                                if (progress.healthplanCompleted != null && !progress.healthplanCompleted.equals(""))
                                                    healthplanCompleted = progress.healthplanCompleted;    //Healthplan completed symbolism is (1=Yes, 0=No)
                                                if (healthplanCompleted.equals("1")) {
                                                    try {
                                                        totalInsurance = totalInsurance + (Double.parseDouble(healthplanCopay));
                                                    } catch (Exception e) {
                                                    }
                                                }
                                                dates.add(dateFormatter.formatDayMonthYear(progress.date, true) + ":");
                                                ids.add(progress.id);
                                                paymentMethods.add(paymentIcon(progress.paymentMethod));
                                                // The adapter is refreshed after each row, so rows
                                                // appear as their lookups complete, in completion
                                                // order.
                                                bookAdapter.notifyDataSetChanged();
                                                //Scroll to selected item
                                                if (selectedPosition > 0)
                                                    practiceBookList.setSelection(selectedPosition);
                                                if (names != null && names.size() != 0)
                                                    emptyListText.setVisibility(View.GONE);
                                                if (ids != null)
                                                    getSupportActionBar().setSubtitle(Integer.toString(ids.size()) + " " + getString(R.string.records));
                                            }
                                            // Hidden after the first lookup succeeds, whether or
                                            // not its row was added.
                                            hideProgress();
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            if(!isGuestMode())
                                                Toast.makeText(c,e.toString(), Toast.LENGTH_LONG).show();
                                            hideProgress();
                                        }
                                    });
                                }
                                // Reached as soon as the lookups are started; with no records this
                                // is the only place the bar is hidden.
                                hideProgress();
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if(!isGuestMode())
                        Toast.makeText(c,e.toString(), Toast.LENGTH_LONG).show();
                    hideProgress();
                }
            });
        }
    }

    /**
     * Lists patients with an unpaid balance. Every patient is read, then each patient's records
     * are summed from the cache: cost, paid, completed copays, and copays still pending. The show
     * argument is not read.
     */
    private void loadRemainders(final boolean show) {
        practiceBookList.setAdapter(null);
        statisticsList.setAdapter(null);
        descriptionText.setText(R.string.remainders_title);
        remaindersLayout.setVisibility(View.VISIBLE);
        statisticsLayout.setVisibility(View.GONE);
        // Row labels and balances are local to this call, but patientIds is the shared field that
        // the remainders click handler reads.
        final ArrayList<String> notpaid = new ArrayList<String>();
        final ArrayList<Double> notpaidPrices = new ArrayList<Double>();
        //Get current cost for every procedure
        final CurrencyFormatter currencyFormatter = new CurrencyFormatter();
        patientIds.clear();
        // Grand total across patients, held in an array so the inner listeners can add to it.
        final double[] totalNotPaid = {0};
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("users/" + getStoredUserId() + "/patients")
                .get(querySource)
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        if(queryDocumentSnapshots!=null) {
                            for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                                Patient patient = document.toObject(Patient.class);
                                String patientid = patient.id;
                                // Fresh accumulators for each patient, so one patient's sums never
                                // mix with another's even though the queries complete in any
                                // order.
                                final double[] totalCost = {0};
                                final double[] totalPaidCopies = {0};
                                final double[] totalInsurance = {0};
                                final double[] totalNotPaidMonth = {0};
                                final double[] totalInsuranceMonth = {0};
                                final String patientName = patient.name;
                                db.collection("users/" + getStoredUserId() + "/progresspayments")
                                        .whereEqualTo("patientid", patientid)
                                        .get(Source.CACHE)
                                        .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                                            @Override
                                            public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                                                if(queryDocumentSnapshots!=null) {
                                                    for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                                                        Progress progress = document.toObject(Progress.class);
                                                        String price = progress.cost;
                                                        // Lone separators and empty values are treated as 0;
                                                        // other values have their commas removed, so "1,500"
                                                        // parses as 1500.
                                                        if (price == null || price.equals("") || price.equals(",") || price.equals(".")) //To fix problem when price contains a comma
                                                            price = "0";
                                                        try {
                                                            totalCost[0] = totalCost[0] + Double.parseDouble(price.replace(",", ""));
                                                        } catch (Exception err) {
                                                        }
                                                        String totalpaid = progress.paid;
                                                        if (totalpaid == null || totalpaid.equals("") || totalpaid.equals(",") || totalpaid.equals(".")) //To fix problem
                                                            totalpaid = "0";
                                                        try {
                                                            totalPaidCopies[0] = totalPaidCopies[0] + Double.parseDouble(totalpaid.replace(",", ""));
                                                        } catch (Exception err) {
                                                        }
                                                        String copay = progress.healthplanCopay;
                                                        String completed = progress.healthplanCompleted;
                                                        // The copay is parsed without removing commas; an
                                                        // unreadable copay adds nothing.
                                                        if (copay == null || copay.equals("") || copay.equals(",") || copay.equals("."))
                                                            copay = "0";
                                                        try {
                                                            // A copay counts as paid by insurance when completed
                                                            // is "1" and as pending otherwise; when completed is
                                                            // null the equals call throws and the catch skips
                                                            // this copay entirely.
                                                            if (completed.equals("1")) //With completed insurance payment
                                                                totalInsurance[0] = totalInsurance[0] + Double.parseDouble(copay);
                                                            else
                                                                totalInsuranceMonth[0] = totalInsuranceMonth[0] + Double.parseDouble(copay);
                                                        } catch (Exception err) {
                                                        }
                                                    }
                                                    // Example: cost 500, paid 300 and a completed copay
                                                    // of 100 leave 100 owed; a pending copay of 50 does
                                                    // not lower it and is only shown next to the name.
                                                    totalNotPaidMonth[0] = (totalCost[0] - totalPaidCopies[0]) - totalInsurance[0];
                                                    // The copays not yet completed are the insurance
                                                    // pending; when non-zero, the pending label is added
                                                    // to the name with that amount.
                                                    // Only patients who still owe more than zero are
                                                    // listed; settled or overpaid patients are left out.
                                                    if (totalNotPaidMonth[0] > (double) 0) {
                                                        patientIds.add(patientid);
                                                        notpaid.add(patientName + (totalInsuranceMonth[0] != 0 ? getString(R.string.insurance_pending) + ": " + currencyFormatter.formatPrice(String.format(Locale.ENGLISH, "%.2f", totalInsuranceMonth[0])) + currency : ""));
                                                        notpaidPrices.add(totalNotPaidMonth[0]);
                                                        totalNotPaid[0] = totalNotPaid[0] + totalNotPaidMonth[0];
                                                    }
                                                    // The adapter, total and subtitle are rebuilt after
                                                    // each patient's query, so the list grows as results
                                                    // arrive and the final values appear when the last
                                                    // patient completes.
                                                    remaindersAdapter = new RemaindersAdapter(MonthExpensesHost.this, notpaid, patientIds, notpaidPrices);
                                                    remaindersList.setAdapter(remaindersAdapter);
                                                    remaindersText.setText(currencyFormatter.formatPrice(String.format(Locale.ENGLISH, "%.2f", totalNotPaid[0])) + currency);
                                                    // The empty text is only hidden here, never shown
                                                    // again, so it stays visible if no patient owes
                                                    // anything.
                                                    if(notpaid!=null && notpaid.size()!=0)
                                                        emptyListText.setVisibility(View.GONE);
                                                    if (notpaid != null)
                                                        getSupportActionBar().setSubtitle(Integer.toString(notpaid.size()) + " " + getString(R.string.records));
                                                }
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        if(!isGuestMode())
                                            Toast.makeText(MonthExpensesHost.this,e.toString(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if(!isGuestMode())
                    Toast.makeText(MonthExpensesHost.this,e.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Applies the chosen language, builds the views, loads the recent records and installs the
     * three list click handlers.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A language other than "Auto" is applied to the default locale and the resource
        // configuration before setContentView, so the layout is inflated with that language's
        // strings and layout direction.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String lang = prefs.getString("appLanguage", "Auto");
            if(!lang.equals("Auto")){
                Locale the_locale = new Locale(lang);
                Resources resources = getResources();
                DisplayMetrics dm = resources.getDisplayMetrics();
                Configuration configuration = resources.getConfiguration();
                configuration.locale = the_locale;
                Locale.setDefault(the_locale);
                configuration.setLayoutDirection(the_locale);
                resources.updateConfiguration(configuration, dm);
            }
        } catch (Exception e) {
            Toast.makeText(MonthExpensesHost.this, getString(R.string.error_change_language) + e, Toast.LENGTH_LONG).show();
        }
        // Every view lookup below depends on this layout; the load methods use these fields, so
        // they must run after this point.
        setContentView(R.layout.p);
        context = this;
        progressBar = findViewById(R.id.progressBar);
        descriptionText = findViewById(R.id.search_practice_book_description);
        practiceBookList = findViewById(R.id.practice_book_list);
        remaindersList = findViewById(R.id.practice_book_remainders_list);
        statisticsList = findViewById(R.id.statistics_list);
        statisticsLayout = findViewById(R.id.statistics_layout);
        remaindersLayout = findViewById(R.id.remainders_layout);
        totalIncomeText = findViewById(R.id.statistics_total_income_textview);
        totalExpensesText = findViewById(R.id.statistics_total_expenses_textview);
        taxesText = findViewById(R.id.statistics_taxes_textview);
        netProfitText = findViewById(R.id.statistics_net_profit_textview);
        remaindersText = findViewById(R.id.remainders_textview);
        emptyListText = (TextView) findViewById(R.id.empty_list_practice_book);
        emptyListText.setVisibility(View.VISIBLE);//Always show the text at first
        toolbar = findViewById(R.id.my_practice_book_toolbar);
        setSupportActionBar(toolbar);
        // The title is set before the icon block below, because that block reads getTitle to build
        // the spanned title.
        if (getSupportActionBar() != null) {
            toolbar.setTitle(R.string.title_activity_practice_book);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            try {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_action_book);
                // Three spaces come before the title, and the span over index 1 to 2 puts the icon
                // on the middle space. At density 2.0 the icon is 42 × 42 pixels.
                SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
                ssb.append(getSupportActionBar().getTitle().toString());
                float d = getResources().getDisplayMetrics().density;
                int pixel = Math.round(21 * d);//DP to PX
                drawable.setBounds(0, 0, pixel, pixel);
                ImageSpan imageSpan = new ImageSpan(drawable);
                ssb.setSpan(imageSpan, 1, 2, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                getSupportActionBar().setTitle(ssb);
            } catch (Exception e) {
            }
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Currency symbol appended to every formatted amount; "$" when none is stored.
            currency = sharedPref.getString("currency","$");
        } catch (Exception e) {
        }
        // The load runs asynchronously, so the click handlers below are installed before any row
        // can be shown.
        loadRecent();
        //When user clicks on a record
        practiceBookList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent,View v,int position,long id){
                // Clicks less than two seconds after the last accepted click on any of the three
                // lists are dropped, which stops a double tap from opening two dialogs.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                selectedPosition = position;//Remember this position
                FragmentManager fm = getSupportFragmentManager();
                EditProgressDialog progressDialog = new EditProgressDialog();
                Bundle data = new Bundle();
                // ids and progresses share the row index, so the dialog gets the id and all
                // editable fields of the same record.
                data.putString("id", ids.get(position));/*Put the selected item id, pid and old value in a variable before openning it*/
                data.putString("patientid", progresses.get(position).patientid);/*Put the selected item pid in a variable before openning it*/
                data.putString("name",progresses.get(position).name);
                data.putString("cost",progresses.get(position).cost);
                data.putString("expenses",progresses.get(position).expenses);
                data.putString("notes",progresses.get(position).notes);
                data.putString("paid",progresses.get(position).paid);
                data.putString("healthplanDescription",progresses.get(position).healthplanDescription);
                data.putString("healthplanCopay",progresses.get(position).healthplanCopay);
                data.putString("healthplanCompleted",progresses.get(position).healthplanCompleted);
                data.putString("mark",progresses.get(position).mMydataMark);
                data.putInt("paymentMethod",progresses.get(position).paymentMethod);
                data.putBoolean("receipt",progresses.get(position).receipt);
                data.putLong("date",progresses.get(position).date);
                progressDialog.setArguments(data);
                progressDialog.show(fm, "dialog");
            }
        });

        // Opens the patient folder for the clicked row's patient id and closes this screen.
        remaindersList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent,View v,int position,long id){
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                Intent editIntent = new Intent(MonthExpensesHost.this,PatientFolderActivity.class);
                editIntent.putExtra("pid",patientIds.get(position));
                startActivity(editIntent);
                MonthExpensesHost.this.finish();
            }
        });

        // Passes the clicked row index and the stored year; with the tax row present, index 12 is
        // that row.
        statisticsList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent,View v,int position,long id){
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                FragmentManager fm = getSupportFragmentManager();//Open the dialog for statistic details
                MonthExpensesDialog statisticsDialogFragment = new MonthExpensesDialog();
                Bundle data = new Bundle();
                data.putString("currency",currency);
                data.putInt("arg2", position);
                data.putInt("year", year);
                statisticsDialogFragment.setArguments(data);
                statisticsDialogFragment.setCancelable(false);
                statisticsDialogFragment.show(fm, "dialog");
            }
        });
    }

    /**
     * MenuBuilder is an internal AppCompat class; setOptionalIconsVisible makes icons show beside
     * overflow menu titles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
        getMenuInflater().inflate(R.menu.j, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.practice_book_action_help:
                AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(this,R.style.AlertDialogTheme);
                alertDialog1.setMessage(R.string.help_practice_book);
                alertDialog1.show();
                return true;
            // Reads the oldest record from the cache to learn the first year, then offers the
            // selected period plus one entry per year, newest first.
            case R.id.action_accounting_book_csv:
                FirebaseFirestore db = FirebaseFirestore.getInstance();
                db.collection("users/" + getStoredUserId() + "/progresspayments")
                        .orderBy("date", Query.Direction.ASCENDING)
                        .limit(1)
                        .get(Source.CACHE)
                        .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                            @Override
                            public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                                if(queryDocumentSnapshots!=null) {
                                    long firstdate = 0;
                                    for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                                        Progress progress = document.toObject(Progress.class);
                                        firstdate = progress.date;
                                    }
                                    Calendar calendar = Calendar.getInstance();
                                    int currentyear = calendar.get(Calendar.YEAR);
                                    calendar.setTimeInMillis(firstdate);
                                    int firstyear = calendar.get(Calendar.YEAR);
                                    if (firstyear == 0)
                                        firstyear = currentyear;
                                    // Example: first record in 2021 and current year 2024 give 4
                                    // years, filled as 2024, 2023, 2022, 2021.
                                    int numberOfYears = currentyear - firstyear + 1;/*Vres posa xronia diarkei i efarmogi*/
                                    final int[] years = new int[numberOfYears];
                                    int position = 0;
                                    while (currentyear >= firstyear) {/*Copy current year to start filling from last year*/
                                        years[position] = currentyear;
                                        currentyear--;
                                        position++;
                                    }
                                    String[] yearsmenu = new String[numberOfYears];
                                    final String[] yearsmenu1 = yearsmenu;/*Whatever works!*/
                                    for (int i = 0; i < numberOfYears; i++) {
                                        yearsmenu[i] = Integer.toString(years[i]);
                                    }
                                    //Create statistics menu
                                    String[] statisticsMenu = new String[numberOfYears + 1];
                                    statisticsMenu[0] = getString(R.string.practice_book_selected_period);
                                    for (int i = 0; i < numberOfYears; i++) {
                                        statisticsMenu[i + 1] = getString(R.string.report) + " " + yearsmenu[i];
                                    }
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MonthExpensesHost.this, R.style.AlertDialogTheme);
                                    builder.setTitle(getString(R.string.export_to_csv));
                                    builder.setItems(statisticsMenu, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int item) {
                                            // The period export writes whatever the record lists
                                            // hold now, whether they came from a date range or
                                            // from the latest 20 records.
                                            if (item == 0) {
                                                //Filename prefix
                                                String date1 = dateFormatter.formatDayMonthYear(startDate,false);
                                                String date2 = dateFormatter.formatDayMonthYear(endDate,false);
                                                // File name: the fixed records prefix followed by
                                                // the two formatted range dates joined by an
                                                // underscore.
                                                final String fileName = "Folda_Records" + date1 + "_" + date2;
                                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                                                alertDialog.setTitle(getString(R.string.export_to_csv))
                                                        .setMessage(getString(R.string.export_to_csv_info))
                                                        .setCancelable(true)
                                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                if (getExternalFilesDir(Environment.DIRECTORY_PICTURES) == null) {
                                                                    Toast.makeText(context, "Error. Disconnect from computer and restart the application.", Toast.LENGTH_LONG).show();
                                                                } else {
                                                                    File path = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath());
                                                                    if (!path.exists()) {
                                                                        path.mkdirs();
                                                                    }
                                                                    final File file = new File(path, fileName + ".csv");
                                                                    try {
                                                                        FileOutputStream fos = new FileOutputStream(file);
                                                                        OutputStreamWriter osw = new OutputStreamWriter(fos);
                                                                        // Five quoted columns: date, patient name, record
                                                                        // id, procedure and payment, with colons removed
                                                                        // from the titles.
                                                                        osw.append("\"" + getString(R.string.date).replace(":", "") + "\",\"" + getString(R.string.patient_name).replace(":", "") + "\",\"ID\",\"" + getString(R.string.add_progress_dialog_procedure).replace(":", "") + "\",\"" + getString(R.string.add_progress_dialog_payment).replace(":", "") + "\"");
                                                                        osw.append("\n");
                                                                        int Size = names.size();
                                                                        for (int m = 0; m < Size; m++) {
                                                                            // One row per entry of the parallel lists, read at
                                                                            // the same index; amounts are written as stored, so
                                                                            // a paid sort may have turned "50" into "50.0".
                                                                            osw.append("\"" + dates.get(m) + "\",\"" + patientNames.get(m) + "\",\"" + ids.get(m) + "\",\"" + names.get(m) + "\",\"" + paidAmounts.get(m) + "\"");
                                                                            osw.append("\n");
                                                                        }
                                                                        // The last row holds totalPaid in the payment
                                                                        // column.
                                                                        osw.append("\"" + "Total" + "\",\"\",\"\",\"\",\"" + totalPaid + "\"");
                                                                        osw.close();
                                                                        fos.close();
                                                                        Snackbar mySnackbar = Snackbar.make(findViewById(android.R.id.content),
                                                                                getString(R.string.saved_csv) + file.getPath(), Snackbar.LENGTH_INDEFINITE)
                                                                                .setAction(getString(android.R.string.ok), new View.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(View view) {
                                                                                    }
                                                                                }).setActionTextColor(Color.YELLOW);
                                                                        TextView textView = mySnackbar.getView().findViewById(R.id.snackbar_text);
                                                                        textView.setSingleLine(false);/*So the text to wrap properly*/
                                                                        mySnackbar.show();
                                                                    } catch (Exception e) {
                                                                        Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                                                                    }
                                                                    Uri uri;
                                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                                                        uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                                                                    else
                                                                        uri = Uri.fromFile(file);
                                                                    Intent target = new Intent(Intent.ACTION_VIEW);
                                                                    target.setDataAndType(uri, getContentResolver().getType(uri));
                                                                    target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                                    Intent intent = Intent.createChooser(
                                                                            target, getString(R.string.open_csv_with));
                                                                    startActivity(intent);
                                                                }
                                                            }
                                                        }).setNegativeButton("INSTALL WPS", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        try {
                                                            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=cn.wps.moffice_eng");
                                                            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                            startActivity(intent);
                                                        } catch (Exception e) {
                                                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                });
                                                Dialog dialog1 = alertDialog.show();
                                                try {
                                                    int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                                                    View divider = dialog1.findViewById(dividerId);
                                                    if (divider != null) {
                                                        divider.setBackgroundColor(getResources().getColor(R.color.dialog_background));
                                                    }
                                                } catch (Exception e) { /*nothing to do*/ }
                                            } else {//Its a year
                                                // A year runs the full statistics load with only the
                                                // CSV flag set; the export dialog opens when that
                                                // load completes.
                                                loadStatistics(Integer.parseInt(yearsmenu1[item - 1].toString()), false, false, true);

                                            }//end of a year
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog alert = builder.show();
                                    try {
                                        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                                        View divider = alert.findViewById(dividerId);
                                        if (divider != null) {
                                            divider.setBackgroundColor(getResources().getColor(R.color.dialog_background));
                                        }
                                    } catch (Exception e) { /*nothing to do*/ }
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if(!isGuestMode())
                            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                    }
                });
                return true;
            // Builds the same year menu as the CSV entry; entry 0 prints the current record lists
            // with their totals, and a year prints the statistics report.
            case R.id.action_accounting_book_print:
                FirebaseFirestore db2 = FirebaseFirestore.getInstance();
                db2.collection("users/" + getStoredUserId() + "/progresspayments")
                        .orderBy("date", Query.Direction.ASCENDING)
                        .limit(1)
                        .get(Source.CACHE)
                        .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                            @Override
                            public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                                if(queryDocumentSnapshots!=null) {
                                    long firstdate = 0;
                                    for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                                        Progress progress = document.toObject(Progress.class);
                                        firstdate = progress.date;
                                    }
                                    Calendar calendar = Calendar.getInstance();
                                    int currentyear = calendar.get(Calendar.YEAR);
                                    calendar.setTimeInMillis(firstdate);
                                    int firstyear = calendar.get(Calendar.YEAR);
                                    if (firstyear == 0)
                                        firstyear = currentyear;
                                    int numberOfYears = currentyear - firstyear + 1;/*Vres posa xronia diarkei i efarmogi*/
                                    final int[] years = new int[numberOfYears];
                                    int position = 0;
                                    while (currentyear >= firstyear) {/*Copy current year to start filling from last year*/
                                        years[position] = currentyear;
                                        currentyear--;
                                        position++;
                                    }
                                    String[] yearsmenu = new String[numberOfYears];
                                    final String[] yearsmenu1 = yearsmenu;/*Whatever works!*/
                                    for (int i = 0; i < numberOfYears; i++) {
                                        yearsmenu[i] = Integer.toString(years[i]);
                                    }
                                    //Create statistics menu
                                    String[] statisticsMenu = new String[numberOfYears + 1];
                                    statisticsMenu[0] = getString(R.string.practice_book_selected_period);
                                    for (int i = 0; i < numberOfYears; i++) {
                                        statisticsMenu[i + 1] = getString(R.string.report) + " " + yearsmenu[i];
                                    }
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MonthExpensesHost.this, R.style.AlertDialogTheme);
                                    builder.setTitle(getString(R.string.export_pdf));
                                    builder.setItems(statisticsMenu, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int item) {
                                            if (item == 0) {
                                                //Filename prefix
                                                String date1 = dateFormatter.formatDayMonthYear(startDate,false);
                                                String date2 = dateFormatter.formatDayMonthYear(endDate,false);
                                                final String fileName = "Folda_Records" + date1 + "_" + date2;
                                                PracticeBookPrintAdapter printAdapter = new
                                                        PracticeBookPrintAdapter(context, startDate,endDate, totalPaid,totalExpenses,totalInsurance, names, paidAmounts, expenseAmounts, dates, ids, patientNames);
                                                PrintManager printManager = (PrintManager)
                                                        getSystemService(Context.PRINT_SERVICE);
                                                printManager.print(fileName, printAdapter, null);
                                            } else {//Its a year
                                                // A year runs the statistics load with only the
                                                // print flag; the print job starts once the monthly
                                                // sums are ready.
                                                loadStatistics(Integer.parseInt(yearsmenu1[item - 1].toString()), true, false, false);
                                            }//end of a year
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog alert = builder.show();
                                    try {
                                        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                                        View divider = alert.findViewById(dividerId);
                                        if (divider != null) {
                                            divider.setBackgroundColor(getResources().getColor(R.color.dialog_background));
                                        }
                                    } catch (Exception e) { /*nothing to do*/ }
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if(!isGuestMode())
                            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                    }
                });
                return true;
            // Year menu without a selected-period entry, so the tapped index points straight into
            // yearsmenu1.
            case R.id.action_show_report:
                FirebaseFirestore db1 = FirebaseFirestore.getInstance();
                db1.collection("users/" + getStoredUserId() + "/progresspayments")
                        .orderBy("date", Query.Direction.ASCENDING)
                        .limit(1)
                        .get(Source.CACHE)
                        .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                            @Override
                            public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                                if(queryDocumentSnapshots!=null) {
                                    long firstdate = 0;
                                    for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                                        Progress progress = document.toObject(Progress.class);
                                        firstdate = progress.date;
                                    }
                                    Calendar calendar = Calendar.getInstance();
                                    int currentyear = calendar.get(Calendar.YEAR);
                                    calendar.setTimeInMillis(firstdate);
                                    int firstyear = calendar.get(Calendar.YEAR);
                                    if (firstyear == 0)
                                        firstyear = currentyear;
                                    int numberOfYears = currentyear - firstyear + 1;/*Vres posa xronia diarkei i efarmogi*/
                                    final int[] years = new int[numberOfYears];
                                    int position = 0;
                                    while (currentyear >= firstyear) {/*Copy current year to start filling from last year*/
                                        years[position] = currentyear;
                                        currentyear--;
                                        position++;
                                    }
                                    String[] yearsmenu = new String[numberOfYears];
                                    final String[] yearsmenu1 = yearsmenu;/*Whatever works!*/
                                    for (int i = 0; i < numberOfYears; i++) {
                                        yearsmenu[i] = Integer.toString(years[i]);
                                    }
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MonthExpensesHost.this, R.style.AlertDialogTheme);
                                    builder.setCancelable(true).setTitle(R.string.select_year_dialog_title).setItems(yearsmenu, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int item) {  /*If user selects any option in the alert*/
                                            // No flags are set, so the statistics view is shown
                                            // for the chosen year.
                                            loadStatistics(Integer.parseInt(yearsmenu1[item].toString()),false,false,false);
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog alert = builder.show();
                                    try {
                                        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                                        View divider = alert.findViewById(dividerId);
                                        if (divider != null) {
                                            divider.setBackgroundColor(getResources().getColor(R.color.dialog_background));
                                        }
                                    } catch (Exception e) { /*nothing to do*/ }
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if(!isGuestMode())
                            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                    }
                });
                return true;
            // Same year menu, but the earliest-record query uses Source.DEFAULT, so the server is
            // tried as well as the cache.
            case R.id.action_show_piechart:
                FirebaseFirestore db3 = FirebaseFirestore.getInstance();
                db3.collection("users/" + getStoredUserId() + "/progresspayments")
                        .orderBy("date", Query.Direction.ASCENDING)
                        .limit(1)
                        .get(Source.DEFAULT)
                        .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                            @Override
                            public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                                if(queryDocumentSnapshots!=null) {
                                    long firstdate = 0;
                                    for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                                        Progress progress = document.toObject(Progress.class);
                                        firstdate = progress.date;
                                    }
                                    Calendar calendar = Calendar.getInstance();
                                    int currentyear = calendar.get(Calendar.YEAR);
                                    calendar.setTimeInMillis(firstdate);
                                    int firstyear = calendar.get(Calendar.YEAR);
                                    if (firstyear == 0)
                                        firstyear = currentyear;
                                    int numberOfYears = currentyear - firstyear + 1;/*Vres posa xronia diarkei i efarmogi*/
                                    final int[] years = new int[numberOfYears];
                                    int position = 0;
                                    while (currentyear >= firstyear) {/*Copy current year to start filling from last year*/
                                        years[position] = currentyear;
                                        currentyear--;
                                        position++;
                                    }
                                    String[] yearsmenu = new String[numberOfYears];
                                    final String[] yearsmenu1 = yearsmenu;/*Whatever works!*/
                                    for (int i = 0; i < numberOfYears; i++) {
                                        yearsmenu[i] = Integer.toString(years[i]);
                                    }
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MonthExpensesHost.this, R.style.AlertDialogTheme);
                                    builder.setCancelable(true).setTitle(R.string.select_year_dialog_title).setItems(yearsmenu, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int item) {  /*If user selects any option in the alert*/
                                            // With the chart flag set, loadStatistics opens the
                                            // pie chart and leaves the current view unchanged.
                                            loadStatistics(Integer.parseInt(yearsmenu1[item].toString()), false, true, false);
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog alert = builder.show();
                                    try {
                                        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                                        View divider = alert.findViewById(dividerId);
                                        if (divider != null) {
                                            divider.setBackgroundColor(getResources().getColor(R.color.dialog_background));
                                        }
                                    } catch (Exception e) { /*nothing to do*/ }
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if(!isGuestMode())
                            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                    }
                });
                return true;
            // The range dialog picks the dates; this activity does not call loadPeriod itself for
            // this item.
            case R.id.action_select_range:
                FragmentManager fm = getSupportFragmentManager();
                SelectRangeDialogFragment selectRangeDialogFragment = new SelectRangeDialogFragment();
                selectRangeDialogFragment.show(fm, "dialog");
                return true;
            case R.id.action_show_remainders:
                // Replaces the current view with the unpaid-balance list.
                loadRemainders(false);
                return true;
        }
        // Items not handled above, including home/up, go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing beyond the superclass call; data is not reloaded when the activity resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}
