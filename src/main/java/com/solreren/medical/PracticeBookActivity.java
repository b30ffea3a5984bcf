/*
 * Accounting screen that switches one layout between three lists: payments of a period, patients
 * with unpaid balances, and a year's twelve-month statistics. Data comes from Firestore queries
 * under the stored user id, mostly from the local cache. Callbacks fill the activity's parallel
 * lists and double totals, which the listener classes in this package also read and write. Menu
 * actions pick a year between the oldest payment and now, then load statistics, print, export CSV
 * or open a pie chart. List clicks open edit dialogs, patient folders or month details.
 */
package com.solreren.medical;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.print.PrintManager;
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
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import model.Patient;
import model.Progress;

public class PracticeBookActivity extends AppCompatActivity {

    Toolbar toolbar;
    /**
     * Set to this activity in onCreate; toasts, dialogs and FileProvider calls in later callbacks
     * use it.
     */
    Context context;
    private ProgressBar progressBar;

    /**
     * Formats payment dates for the rows and the period part of export file names.
     */
    DateFormatter dateFormatter = new DateFormatter();
    PracticeBookAdapter practiceAdapter;
    RemaindersArrayAdapter remaindersAdapter;
    /**
     * Replaced both by MonthlyStatsListener and by ExpenseSumListener when the tax row arrives.
     */
    StatisticsAdapter statisticsAdapter;

    TextView descriptionText, totalIncomeText, totalExpensesText, taxesText, netProfitText, remaindersText, emptyListText;
    RelativeLayout statisticsLayout, remaindersLayout;
    /**
     * Each loader detaches the other two lists, so only one list has an adapter at a time.
     */
    ListView practiceBookList, remaindersList, statisticsList;

    /**
     * Parallel lists for the payments list: index i of each belongs to the same payment, because
     * each callback appends one entry to every list. The item click handler and the period CSV
     * writer read them by index.
     */
    ArrayList<String> names = new ArrayList<>();
    ArrayList<String> paymentIds = new ArrayList<>();
    ArrayList<String> dates = new ArrayList<>();
    ArrayList<String> patientNames = new ArrayList<>();
    ArrayList<String> paidAmounts = new ArrayList<>();
    ArrayList<Progress> progresses = new ArrayList<>();
    /**
     * Patient ids of the remainders rows, in the same order as the descriptions
     * PatientPaymentsListener appends.
     */
    ArrayList<String> patientIds = new ArrayList<>();
    ArrayList<Boolean> receipts = new ArrayList<>();
    ArrayList<Integer> paymentMethodIcons = new ArrayList<>();

    /**
     * Year of the last statistics load; reloadStatistics and the month dialog reuse it.
     */
    int year = 0;
    /**
     * Index of the last clicked payment; loadRecentPayments scrolls back to it.
     */
    int selectedPosition = 0;
    /**
     * Currency symbol appended to every formatted amount, read from preferences in onCreate.
     */
    String currency = "";
    /**
     * Period chosen for the payments list. While either bound is 0, loadRecentPayments loads the
     * newest payments instead.
     */
    long startDate = 0;
    long endDate = 0;

    // total income, total accounting book expenses, net profit, total taxes
    double totalPaid = 0, totalInsurance = 0, totalExpenses = 0, monthExpenses = 0, taxes = 0, monthIncome = 0, monthOtherExpenses = 0, netProfit = 0, yearIncome = 0, yearOtherExpenses = 0;

    /**
     * Time of the last accepted list click
     */
    private long lastClickTime = 0L;

    /**
     * Reads the stored email from the default shared preferences; it is used only for the demo
     * account check.
     */
    private String getStoredUserEmail(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getString("useremail", "");
    }

    /**
     * Source for the queries that do not force the cache. onCreate switches it to CACHE for the
     * demo account, so those queries read only local data.
     */
    Source querySource = Source.DEFAULT;

    /**
     * Package-private so the listener classes can build the same users/<id> collection paths.
     */
    final String getStoredUserId(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getString("userid", "");
    }

    /**
     * Called from many callbacks; the visibility check makes repeated calls do nothing.
     */
    final void hideProgress() {
        if (progressBar != null && progressBar.getVisibility()==View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Switches to the remainders view and starts the patient query. PatientListListener and
     * PatientPaymentsListener fill the rows and total asynchronously, so nothing here waits for
     * results.
     */
    private void loadRemainders(boolean changeMode) {

        practiceBookList.setAdapter(null);
        statisticsList.setAdapter(null);
        descriptionText.setText(R.string.remainders_title);
        remaindersLayout.setVisibility(View.VISIBLE);
        statisticsLayout.setVisibility(View.GONE);

        // New lists on each call drop rows from an earlier load; patientIds is an activity field
        // and is cleared instead.
        ArrayList<String> descriptions = new ArrayList<>();
        ArrayList<Double> dueAmounts = new ArrayList<>();
        CurrencyFormatter formatter = new CurrencyFormatter();

        patientIds.clear();
        // One-element array so every PatientPaymentsListener adds to the same total.
        final double[] totalDue = {0.0};
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        // Patients come from querySource; their payments are read later only from the cache.
        Task<QuerySnapshot> patientsQuery = firestore.collection("users/" + getStoredUserId() + "/patients").get(querySource);
        patientsQuery.addOnSuccessListener(new PatientListListener(this, firestore, descriptions, formatter, dueAmounts, totalDue));
        patientsQuery.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(PracticeBookActivity.this, e.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Loaders call this first and rely on a callback to call hideProgress.
     */
    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads a year's statistics and then acts on the flags: show the list, print (pdf), export CSV
     * (csv) or open the pie chart (openPieChart). Every total is zeroed first because
     * MonthlyStatsListener adds into these fields. The year's payments are then queried, and
     * YearStatsLoadListener and MonthlyStatsListener continue from there.
     */
    public void loadYearStatistics(int year, final boolean pdf, boolean openPieChart, boolean csv) {
        showProgress();
        totalPaid = 0.0;
        totalInsurance = 0.0;
        totalExpenses = 0.0;
        monthExpenses = 0.0;
        taxes = 0.0;
        monthIncome = 0.0;
        monthOtherExpenses = 0.0;
        netProfit = 0.0;
        yearIncome = 0.0;
        yearOtherExpenses = 0.0;

        // Created per load and shared by reference with the listener chain, which appends twelve
        // month rows and later a tax row.
        final ArrayList<String> monthLabels = new ArrayList<>();
        final ArrayList<Double> incomeList = new ArrayList<>();
        final ArrayList<Double> otherExpensesList = new ArrayList<>();
        final ArrayList<Double> billsList = new ArrayList<>();
        final CurrencyFormatter formatter = new CurrencyFormatter();
        final String yearLabel = Integer.toString(year);
        // Stored so the CSV header, the tax query and reloadStatistics use the same year.
        this.year = year;

        // Builds the range from the first day of the year at hour 0 to the same moment one year
        // later. Minutes, seconds and milliseconds are zero.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.DAY_OF_YEAR, 1);
        Long start = cal.getTimeInMillis();
        // Adding twelve months to the first instant of year Y gives the first instant of Y+1, the
        // end bound.
        cal.add(Calendar.MONTH, 12);
        Long end = cal.getTimeInMillis();

        // Raw lists: YearStatsLoadListener fills progressList with payments, and
        // MonthlyStatsListener fills expenses with expense documents.
        final ArrayList progressList = new ArrayList();
        final ArrayList expenses = new ArrayList();

        // Attaches an adapter over the still-empty lists, so nothing from an earlier load shows
        // while the queries run.
        statisticsAdapter = new StatisticsAdapter(PracticeBookActivity.this, monthLabels, incomeList, otherExpensesList, billsList);
        statisticsList.setAdapter(statisticsAdapter);

        final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

        // Inclusive bounds, read only from the cache. A payment stamped exactly at end passes here
        // but falls in no month, since the monthly loop uses date < end.
        Task<QuerySnapshot> progressQuery = firestore.collection("users/" + getStoredUserId() + "/progresspayments")
                .whereGreaterThanOrEqualTo("date", start).whereLessThanOrEqualTo("date", end).orderBy("date", Query.Direction.ASCENDING).get(Source.CACHE);
        progressQuery.addOnSuccessListener(new YearStatsLoadListener(this, progressList, firestore, year, expenses, monthLabels, yearLabel, formatter, incomeList, otherExpensesList, billsList, openPieChart, pdf, csv));
        // A failed payment query ends the chain here, with a toast and the progress bar hidden.
        progressQuery.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(PracticeBookActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                // Remove the progress bar
                hideProgress();
            }
        });
    }

    /**
     * Maps a stored payment method code to its drawable. Code 0 and any code outside 1 to 3 return
     * 0, meaning no icon.
     */
    public int paymentMethodIcon(int method) {
        int icon = 0;
        switch (method) {
            case 0: {
                break;
            }
            case 1: {
                icon = R.drawable.icon_banknote;
                break;
            }
            case 2: {
                icon = R.drawable.icon_creditcard;
                break;
            }
            case 3: {
                icon = R.drawable.icon_bank;
                break;
            }
        }
        return icon;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_book);
        // Set before any load starts, because callbacks created later use it.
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
        emptyListText = findViewById(R.id.empty_list_practice_book);
        // Visible by default; the loaders hide it once a list has rows.
        emptyListText.setVisibility(View.VISIBLE);
        toolbar = findViewById(R.id.my_practice_book_toolbar);
        setSupportActionBar(toolbar);
        // Titles and the home button are set only when an action bar exists.
        if (getSupportActionBar() != null) {
            toolbar.setTitle(R.string.app_name);
            toolbar.setSubtitle(R.string.subtitle_activity_practice_book);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Defaults to "$" when no currency was saved.
            currency = prefs.getString("currency", "$");
        } catch (Exception e) {
        }

        // Check if demo account
        String email = getStoredUserEmail();
        // The demo account reads only the local cache for every query that uses querySource.
        if (email.equals("demo@clinicbook.example")) {
            querySource = Source.CACHE;
        }

        // Loads the newest payments, or the saved period when startDate and endDate are both set.
        loadRecentPayments(); // Load the most recent payments

        practiceBookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int arg2, long arg3) {
                // Preventing multiple clicks, using threshold of 2 second
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                // Kept so loadRecentPayments can scroll back to this row after a reload.
                selectedPosition = arg2;
                FragmentManager fm = getSupportFragmentManager();
                EditProgressDialog paymentDetailDialogFragment = new EditProgressDialog();
                Bundle bundle = new Bundle();
                // The dialog gets every field of the clicked Progress. paymentIds and progresses
                // are read at the same index, which holds because both are appended in the same
                // callback.
                bundle.putString("id", paymentIds.get(arg2));
                bundle.putString("patientid", progresses.get(arg2).patientid);
                bundle.putString("name", progresses.get(arg2).name);
                bundle.putString("cost", progresses.get(arg2).cost);
                bundle.putString("expenses", progresses.get(arg2).expenses);
                bundle.putString("mark", progresses.get(arg2).mMydataMark);
                bundle.putString("notes", progresses.get(arg2).notes);
                bundle.putString("paid", progresses.get(arg2).paid);
                bundle.putString("healthplanDescription", progresses.get(arg2).healthplanDescription);
                bundle.putString("healthplanCopay", progresses.get(arg2).healthplanCopay);
                bundle.putString("healthplanCompleted", progresses.get(arg2).healthplanCompleted);
                bundle.putInt("paymentMethod", progresses.get(arg2).paymentMethod);
                bundle.putBoolean("receipt", progresses.get(arg2).receipt);
                bundle.putLong("date", progresses.get(arg2).date);
                paymentDetailDialogFragment.setArguments(bundle);
                paymentDetailDialogFragment.show(fm, "dialog");
            }
        });

        remaindersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int arg2, long arg3) {
                // Preventing multiple clicks, using threshold of 2 second
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                Intent intent = new Intent(PracticeBookActivity.this, PatientFolderActivity.class);
                // patientIds follows the order of the remainders rows, so arg2 picks the clicked
                // patient's id.
                intent.putExtra("pid", patientIds.get(arg2));
                startActivity(intent);
                // The activity finishes after opening the folder, so going back from the folder
                // does not return here.
                finish();
            }
        });

        statisticsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int arg2, long arg3) {
                // Preventing multiple clicks, using threshold of 2 second
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                FragmentManager fm = getSupportFragmentManager();
                MonthExpensesDialog statisticsDialogFragment = new MonthExpensesDialog();
                Bundle bundle = new Bundle();
                bundle.putString("currency", currency);
                // The row index is passed unchanged: indices 0 to 11 are months, and index 12,
                // once ExpenseSumListener has added it, is the tax row.
                bundle.putInt("arg2", arg2);
                bundle.putInt("year", year);
                statisticsDialogFragment.setArguments(bundle);
                // Back presses and outside touches do not close this dialog.
                statisticsDialogFragment.setCancelable(false);
                statisticsDialogFragment.show(fm, "dialog");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.practice_book, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) { // Handle item selection

            case R.id.practice_book_action_help:
                // The help dialog shows only the message text.
                android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);
                alert.setMessage(R.string.help_practice_book);
                alert.show();
                return true;

            case R.id.action_select_range:
                // Choose time period to see recent payments
                FragmentManager fm1 = getSupportFragmentManager();
                SelectRangeDialogFragment selectRangeDialogFragment = new SelectRangeDialogFragment();
                selectRangeDialogFragment.show(fm1, "dialog");
                return true;

            case R.id.action_show_remainders:
                loadRemainders(false);
                return true;

            case R.id.action_show_piechart:
                FirebaseFirestore firestore1 = FirebaseFirestore.getInstance();
                // Ascending by date with limit 1, read from the cache, gives the oldest payment,
                // whose year starts the picker.
                Query query1 = firestore1.collection("users/" + getStoredUserId() + "/progresspayments").orderBy("date", Query.Direction.ASCENDING).limit(1);

                Task<QuerySnapshot> task1 = query1.get(Source.CACHE);
                task1.addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot documentSnapshots) {
                        long firstYear = 0;
                        if (documentSnapshots != null) {
                            for (QueryDocumentSnapshot documentSnapshot : documentSnapshots) {
                                final Progress progress = documentSnapshot.toObject(Progress.class);
                                // The loop runs at most once; with no payments firstYear stays 0.
                                firstYear = progress.date;
                            }
                            int year;
                            int yearNow = Calendar.getInstance().get(Calendar.YEAR); // Get current year
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(firstYear); // Get year from milliseconds
                            year = cal.get(Calendar.YEAR);
                            // With no payments, the picker offers only the current year instead of
                            // the year of time 0.
                            if (firstYear == 0) {
                                year = yearNow;
                            }
                            // Years run from now down to the first one: for a first payment in Y-2
                            // and a current year Y, the array holds Y, Y-1 and Y-2.
                            final int[] years = new int[yearNow - year + 1];
                            final CharSequence[] yearsString;
                            int i = 0;
                            while (yearNow >= year) {
                                years[i] = yearNow;
                                i++;
                                yearNow--;
                            }
                            yearsString = new String[years.length];
                            for (i = 0; i < years.length; i++) {
                                yearsString[i] = Integer.toString(years[i]);
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(PracticeBookActivity.this, R.style.AlertDialogTheme);
                            builder.setCancelable(true)
                                    .setTitle(R.string.select_year_dialog_title)
                                    .setItems(yearsString, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            final int year = Integer.parseInt(yearsString[which].toString());
                                            // openPieChart true: MonthlyStatsListener starts
                                            // PieChartActivity instead of filling the total views.
                                            loadYearStatistics(year, false, true, false);
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alert = builder.show();
                            try {
                                // Recolors the platform's title divider when it can be found; any
                                // failure is ignored and the dialog stays as shown.
                                int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                                View divider = alert.findViewById(dividerId);
                                if (divider != null) {
                                    divider.setBackgroundColor(getResources().getColor(R.color.dialog_background));
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                });
                task1.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                    }
                });
                return true;

            case R.id.action_show_report:
                FirebaseFirestore firestore2 = FirebaseFirestore.getInstance();
                // Same year picker as the pie chart action, but the chosen year is shown as the
                // statistics list.
                Query query2 = firestore2.collection("users/" + getStoredUserId() + "/progresspayments").orderBy("date", Query.Direction.ASCENDING).limit(1);
                Task<QuerySnapshot> task2 = query2.get(Source.CACHE);
                task2.addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot documentSnapshots) {
                        long firstYear = 0;
                        if (documentSnapshots != null) {
                            for (QueryDocumentSnapshot documentSnapshot : documentSnapshots) {
                                final Progress progress = documentSnapshot.toObject(Progress.class);
                                firstYear = progress.date;
                            }
                            int year;
                            int yearNow = Calendar.getInstance().get(Calendar.YEAR); // Get current year
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(firstYear); // Get year from milliseconds
                            year = cal.get(Calendar.YEAR);
                            if (firstYear == 0) {
                                year = yearNow;
                            }
                            final int[] years = new int[yearNow - year + 1];
                            final CharSequence[] yearsString;
                            int i = 0;
                            while (yearNow >= year) {
                                years[i] = yearNow;
                                i++;
                                yearNow--;
                            }
                            yearsString = new String[years.length];
                            for (i = 0; i < years.length; i++) {
                                yearsString[i] = Integer.toString(years[i]);
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(PracticeBookActivity.this, R.style.AlertDialogTheme);
                            builder.setCancelable(true)
                                    .setTitle(R.string.select_year_dialog_title)
                                    .setItems(yearsString, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            final int year = Integer.parseInt(yearsString[which].toString());
                                            // All flags false: only the statistics list and totals
                                            // are shown.
                                            loadYearStatistics(year, false, false, false);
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
                            } catch (Exception e) {

                            }
                        }
                    }
                });
                task2.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                    }
                });
                return true;

            case R.id.action_accounting_book_csv:
                FirebaseFirestore firestore = FirebaseFirestore.getInstance();

                Query query = firestore.collection("users/" + getStoredUserId() + "/progresspayments").orderBy("date", Query.Direction.ASCENDING).limit(1);
                // Cache-only lookup of the oldest payment decides the first year offered.
                Task<QuerySnapshot> task = query.get(Source.CACHE);
                task.addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot documentSnapshots) {
                        long firstYear = 0;
                        if (documentSnapshots != null) {
                            for (QueryDocumentSnapshot documentSnapshot : documentSnapshots) {
                                final Progress progress = documentSnapshot.toObject(Progress.class);
                                firstYear = progress.date;
                            }
                            int year;
                            int yearNow = Calendar.getInstance().get(Calendar.YEAR); // Get current year
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(firstYear); // Get year from milliseconds
                            year = cal.get(Calendar.YEAR);
                            if (firstYear == 0) {
                                year = yearNow;
                            }
                            final int[] years = new int[yearNow - year + 1];
                            final CharSequence[] yearsString;
                            int i = 0;
                            while (yearNow >= year) {
                                years[i] = yearNow;
                                i++;
                                yearNow--;
                            }
                            yearsString = new String[years.length];
                            for (i = 0; i < years.length; i++) {
                                yearsString[i] = Integer.toString(years[i]);
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(PracticeBookActivity.this, R.style.AlertDialogTheme);
                            builder.setTitle(getString(R.string.export_to_csv));
                            // Entry 0 exports the payments list of the current period, and entries
                            // from 1 on are years, so entry 1 is the current year.
                            final CharSequence[] list = new CharSequence[yearsString.length + 1];
                            list[0] = getString(R.string.practice_book_selected_period);
                            for (i = 0; i < list.length - 1; i++) {
                                list[i + 1] = getString(R.string.report) + " " + yearsString[i];
                            }
                            builder.setItems(list, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        // The file name embeds the period bounds as formatted by
                                        // DateFormatter.
                                        String startTime = dateFormatter.formatDayMonthYear(startDate, false);
                                        String endTime = dateFormatter.formatDayMonthYear(endDate, false);
                                        final String fileName = "ClinicBook_Records" + startTime + "_" + endTime;
                                        // OK writes the file; the other button opens the store
                                        // listing.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                                        builder.setTitle(getString(R.string.export_to_csv))
                                                .setMessage(getString(R.string.export_to_csv_info))
                                                .setCancelable(true)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        // The same storage check and write steps as
                                                        // CsvExportClickListener, applied to the rows now in
                                                        // the payments list.
                                                        if (getExternalFilesDir(Environment.DIRECTORY_PICTURES) == null) {
                                                            Toast.makeText(context, "Error. Disconnect from computer and restart the application.", Toast.LENGTH_LONG).show();
                                                            return;
                                                        }
                                                        File exportDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath());
                                                        if (!exportDir.exists()) {
                                                            exportDir.mkdirs();
                                                        }
                                                        File file = new File(exportDir, fileName + ".csv");
                                                        try {
                                                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                                                            OutputStreamWriter out = new OutputStreamWriter(fileOutputStream);
                                                            // Header: date, patient name, ID, procedure and
                                                            // payment labels, with colons removed from the
                                                            // resource strings.
                                                            out.append("\"" + getString(R.string.date).replace(":", "") + "\"");
                                                            out.append(",");
                                                            out.append("\"" + getString(R.string.patient_name).replace(":", "") + "\"");
                                                            out.append(",");
                                                            out.append("\"" + "ID" + "\"");
                                                            out.append(",");
                                                            out.append("\"" + getString(R.string.add_progress_dialog_procedure).replace(":", "") + "\"");
                                                            out.append(",");
                                                            out.append("\"" + getString(R.string.add_progress_dialog_payment).replace(":", "") + "\"");
                                                            out.append("\n");
                                                            // names sets the row count; the other parallel lists
                                                            // hold as many entries.
                                                            int length = names.size();
                                                            for (int i = 0; i < length; i++) {
                                                                out.append("\"" + dates.get(i) + "\"");
                                                                out.append(",");
                                                                // Inner quotes in free-text fields are doubled, the
                                                                // CSV rule for a quote inside a quoted field, so
                                                                // such a value stays one field.
                                                                out.append("\"" + String.valueOf(patientNames.get(i)).replace("\"", "\"\"") + "\"");
                                                                out.append(",");
                                                                out.append("\"" + paymentIds.get(i) + "\"");
                                                                out.append(",");
                                                                out.append("\"" + String.valueOf(names.get(i)).replace("\"", "\"\"") + "\"");
                                                                out.append(",");
                                                                out.append("\"" + paidAmounts.get(i) + "\"");
                                                                out.append("\n");
                                                            }
                                                            // Total row: a label, three empty fields and
                                                            // totalPaid in the payment column, so 1500 is
                                                            // written as "1500.0".
                                                            out.append("\"" + "Total" + "\"");
                                                            out.append(",");
                                                            out.append("\"\"");
                                                            out.append(",");
                                                            out.append("\"\"");
                                                            out.append(",");
                                                            out.append("\"\"");
                                                            out.append(",");
                                                            out.append("\"" + totalPaid + "\"");
                                                            // Closing the writer flushes it and also closes the
                                                            // underlying stream.
                                                            out.close();
                                                            fileOutputStream.close();
                                                            Toast.makeText(context, getString(R.string.saved_csv) + file.getPath().toString(), Toast.LENGTH_LONG).show();
                                                        } catch (Exception e) {
                                                            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                                                        }
                                                        Uri excelFileUri;
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                            excelFileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                                                        } else {
                                                            excelFileUri = Uri.fromFile(file);
                                                        }
                                                        // Let the user choose an app to open the file
                                                        Intent share = new Intent();
                                                        share.setAction(Intent.ACTION_EDIT);
                                                        share.setDataAndType(excelFileUri, "text/csv");
                                                        // Lets the chosen app read and write the file
                                                        // through the granted URI.
                                                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                                        startActivity(Intent.createChooser(share, getString(R.string.open_csv_with)));
                                                    }
                                                })
                                                .setNegativeButton("INSTALL WPS", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        try {
                                                            // Opens the fixed store listing through ACTION_VIEW;
                                                            // a failure becomes a toast.
                                                            Uri url = Uri.parse("https://play.google.com/store/apps/details?id=cn.wps.moffice_eng");
                                                            Intent intent = new Intent(Intent.ACTION_VIEW, url);
                                                            startActivity(intent);
                                                        } catch (Exception e) {
                                                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                });
                                        AlertDialog alert = builder.show();
                                        try {
                                            int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                                            View divider = alert.findViewById(dividerId);
                                            if (divider != null) {
                                                divider.setBackgroundColor(getResources().getColor(R.color.dialog_background));
                                            }
                                        } catch (Exception e) {

                                        }
                                    } else { // Load selected year
                                        // which is offset by one because entry 0 is the current
                                        // period.
                                        final int year = Integer.parseInt(yearsString[which - 1].toString());
                                        // csv true: MonthlyStatsListener opens the yearly export
                                        // dialog after building the rows.
                                        loadYearStatistics(year, false, false, true); // Load data and export CSV
                                    }
                                    dialog.dismiss(); // Dialog dismiss
                                }
                            });
                            // Same divider recoloring as the other dialogs.
                            AlertDialog alert = builder.show();
                            try {
                                int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                                View divider = alert.findViewById(dividerId);
                                if (divider != null) {
                                    divider.setBackgroundColor(getResources().getColor(R.color.dialog_background));
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                    }
                });
                return true;

            case R.id.action_accounting_book_print:
                // Checked before any query so older devices get the message at once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    Toast.makeText(PracticeBookActivity.this, getString(R.string.kitkat_only), Toast.LENGTH_LONG).show();
                    return true;
                }

                FirebaseFirestore firestore3 = FirebaseFirestore.getInstance();

                Query query3 = firestore3.collection("users/" + getStoredUserId() + "/progresspayments").orderBy("date", Query.Direction.ASCENDING).limit(1);
                Task<QuerySnapshot> task3 = query3.get(Source.CACHE);
                // Same year picker, with entry 0 printing the current period list.
                task3.addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot documentSnapshots) {
                        long firstYear = 0;
                        if (documentSnapshots != null) {
                            for (QueryDocumentSnapshot documentSnapshot : documentSnapshots) {
                                final Progress progress = documentSnapshot.toObject(Progress.class);
                                firstYear = progress.date;
                            }
                            int year;
                            int yearNow = Calendar.getInstance().get(Calendar.YEAR); // Get current year
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(firstYear); // Get year from milliseconds
                            year = cal.get(Calendar.YEAR);
                            if (firstYear == 0) {
                                year = yearNow;
                            }
                            final int[] years = new int[yearNow - year + 1];
                            final CharSequence[] yearsString;
                            int i = 0;
                            while (yearNow >= year) {
                                years[i] = yearNow;
                                i++;
                                yearNow--;
                            }
                            yearsString = new String[years.length];
                            for (i = 0; i < years.length; i++) {
                                yearsString[i] = Integer.toString(years[i]);
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(PracticeBookActivity.this, R.style.AlertDialogTheme);
                            builder.setTitle(getString(R.string.export_pdf));
                            final CharSequence[] list = new CharSequence[yearsString.length + 1];
                            list[0] = getString(R.string.practice_book_selected_period);
                            for (i = 0; i < list.length - 1; i++) {
                                list[i + 1] = getString(R.string.report) + " " + yearsString[i];
                            }
                            builder.setItems(list, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        // The print job name uses the same period format as the
                                        // CSV file name.
                                        String startTime = dateFormatter.formatDayMonthYear(startDate, false);
                                        String endTime = dateFormatter.formatDayMonthYear(endDate, false);
                                        final String fileName = "ClinicBook_Records" + startTime + "_" + endTime;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                                            // The print job is named after the period, and the
                                            // adapter receives the in-memory lists and totals of
                                            // the current view.
                                            // Expenses of the listed payments, "0" where none was entered.
                                            ArrayList<String> expenseAmounts = new ArrayList<>();
                                            // Entries stay as text in the list, and each adds to
                                            // the sum when it parses: "20" and "5.5" give 25.5,
                                            // while an unparseable entry adds nothing.
                                            double periodExpenses = 0.0;
                                            for (Progress progress : progresses) {
                                                expenseAmounts.add(progress.expenses != null && !progress.expenses.equals("") ? progress.expenses : "0");
                                                try {
                                                    periodExpenses += Double.parseDouble(expenseAmounts.get(expenseAmounts.size() - 1));
                                                } catch (Exception e) {
                                                }
                                            }
                                            // The adapter gets the lists by reference, in the
                                            // current row order.
                                            printManager.print(fileName, new PracticeBookPrintAdapter(context, startDate, endDate, totalPaid, periodExpenses, totalInsurance, names, paidAmounts, expenseAmounts, dates, paymentIds, patientNames), null);
                                        } else {
                                            Toast.makeText(context, getString(R.string.kitkat_only), Toast.LENGTH_LONG).show();
                                        }
                                    } else { // Load selected year
                                        final int year = Integer.parseInt(yearsString[which - 1].toString());
                                        // pdf true: MonthlyStatsListener sends the year's report
                                        // to the print manager.
                                        loadYearStatistics(year, true, false, false);
                                    }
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
                            } catch (Exception e) {

                            }
                        }
                    }
                });
                task3.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                    }
                });
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Loads payments in [start, end] from the cache, newest first, then looks up each payment's
     * patient. Rows are appended in the order the lookups complete. The adapter and the totals
     * toast appear only once the count of finished lookups reaches the number of payments.
     */
    public void loadPayments(long start, long end) {
        showProgress();
        // The statistics fields are zeroed as well as the payment totals.
        totalPaid = 0.0;
        totalInsurance = 0.0;
        totalExpenses = 0.0;
        monthExpenses = 0.0;
        taxes = 0.0;
        monthIncome = 0.0;
        monthOtherExpenses = 0.0;
        netProfit = 0.0;
        yearIncome = 0.0;
        yearOtherExpenses = 0.0;
        // Saved so loadRecentPayments reloads this period and the export and print actions name
        // their files after it.
        startDate = start;
        endDate = end;
        names.clear();
        paidAmounts.clear();
        dates.clear();
        paymentIds.clear();
        patientNames.clear();
        progresses.clear();
        receipts.clear();
        paymentMethodIcons.clear();
        // The adapter stays detached until the last lookup finishes, so rows do not appear one by
        // one here.
        practiceBookList.setAdapter(null);
        emptyListText.setVisibility(View.VISIBLE);
        statisticsLayout.setVisibility(View.GONE);
        remaindersLayout.setVisibility(View.GONE);
        final FirebaseFirestore firestore4 = FirebaseFirestore.getInstance();

        // Inclusive on both ends, newest first; a payment stamped exactly at end is listed.
        Query query4 = firestore4.collection("users/" + getStoredUserId() + "/progresspayments")
                .whereGreaterThanOrEqualTo("date", start).whereLessThanOrEqualTo("date", end).orderBy("date", Query.Direction.DESCENDING);

        Task<QuerySnapshot> task4 = query4.get(Source.CACHE);
        task4.addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot documentSnapshots) {
                if (documentSnapshots != null) {
                    final CurrencyFormatter formatter = new CurrencyFormatter();
                    // docLength is the number of payments. docCounter counts finished patient
                    // lookups and is a one-element array so the inner callback can change it.
                    final int docLength = documentSnapshots.size();
                    final int[] docCounter = {0};
                    // One patient lookup per payment; all are started before any completes.
                    for (QueryDocumentSnapshot documentSnapshot : documentSnapshots) {
                        final Progress progress = documentSnapshot.toObject(Progress.class);

                        // Get patient's name
                        Task<DocumentSnapshot> taskPatients = firestore4.collection("users/" + getStoredUserId() + "/patients").document(progress.patientid).get(Source.CACHE);
                        taskPatients.addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                            @Override
                            public void onComplete(Task<DocumentSnapshot> task) {
                                DocumentSnapshot documentSnapshot = task.isSuccessful() ? task.getResult() : null; // a failed lookup counts too
                                docCounter[0] = docCounter[0] + 1;
                                if (documentSnapshot != null && documentSnapshot.exists()) { // Patient's name
                                    Patient patient = documentSnapshot.toObject(Patient.class);
                                    patientNames.add(patient.name);
                                } else patientNames.add(""); // a deleted or unread patient keeps the row, without a name

                                // Each completion appends one entry to every parallel list, so
                                // index i stays on the same payment whatever order the lookups
                                // finish in.
                                receipts.add(progress.receipt);

                                String procedure = progress.name;
                                if (procedure != null) {
                                    // Line breaks in the procedure text become spaces, so a row
                                    // stays on one line in the list and the CSV.
                                    procedure = procedure.replace('\n', ' ');
                                }
                                names.add(procedure);

                                paidAmounts.add(progress.paid);

                                try {
                                    // Commas are stripped as grouping separators, so "1,500" adds
                                    // 1500; a null or unparseable amount adds nothing.
                                    totalPaid = totalPaid + Double.parseDouble(progress.paid.replace(",", ""));
                                } catch (Exception e) {

                                }

                                String healthplanCopay = "0";
                                if (progress.healthplanCopay != null && !progress.healthplanCopay.equals("")) {
                                    healthplanCopay = progress.healthplanCopay;
                                }

                                String healthplanCompleted = "0";
                                if (progress.healthplanCompleted != null && !progress.healthplanCompleted.equals("")) {
                                    healthplanCompleted = progress.healthplanCompleted;
                                }
                                // Only completed copays count toward the insurance total in the
                                // toast.
                                if (healthplanCompleted.equals("1")) {
                                    try {
                                        totalInsurance += Double.parseDouble(healthplanCopay);
                                    } catch (Exception e) {
                                    }
                                }

                                // The colon is part of the stored text and goes into the CSV as
                                // is.
                                dates.add(dateFormatter.formatDayMonthYear(progress.date, true) + ":");
                                paymentIds.add(progress.id);
                                // The whole Progress is kept so the click handler can fill the
                                // edit dialog from it.
                                progresses.add(progress);
                                paymentMethodIcons.add(paymentMethodIcon(progress.paymentMethod));

                                // When docLength is 0 this is never reached, so the list stays
                                // detached and the empty text stays visible.
                                if (docCounter[0] >= docLength) { // This is the last result

                                    // The toast shows the paid and insurance totals with two
                                    // decimals and the currency symbol.
                                    Toast.makeText(context, getString(R.string.practice_book_total_payments) + " " + formatter.format(String.format(Locale.ENGLISH, "%.2f", totalPaid)) + currency + "\n" + getString(R.string.practice_book_total_insurance_payments) + " " + formatter.format(String.format(Locale.ENGLISH, "%.2f", totalInsurance)) + currency, Toast.LENGTH_LONG).show();

                                    remaindersList.setAdapter(null);
                                    statisticsList.setAdapter(null);

                                    if (names != null && names.size() != 0) {
                                        emptyListText.setVisibility(View.GONE);
                                    }

                                    // The count equals docLength, because failed lookups add a row
                                    // too.
                                    if (paymentIds != null) {
                                        getSupportActionBar().setSubtitle(String.valueOf(paymentIds.size()) + " " + getString(R.string.records));
                                    }
                                    // The adapter is rebuilt from the full lists once, after the
                                    // last lookup.
                                    practiceBookList.setAdapter(null);
                                    practiceAdapter = new PracticeBookAdapter(PracticeBookActivity.this, names, paidAmounts, dates, paymentIds, patientNames, paymentMethodIcons, receipts, progresses);
                                    practiceBookList.setAdapter(practiceAdapter);
                                }

                            }
                        });
                        // Runs alongside onComplete when a lookup fails; onComplete still counts
                        // that row.
                        taskPatients.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Toast.makeText(PracticeBookActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                                // Remove the progress bar
                                hideProgress();
                            }
                        });
                    }

                    // Remove the progress bar
                    hideProgress();

                    // Set as soon as the lookups are started, like the progress bar hidden just
                    // before, not when they finish.
                    descriptionText.setText(R.string.practice_book_selected_period);
                }
            }
        });
        task4.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(PracticeBookActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                // Remove the progress bar
                hideProgress();
            }
        });
    }

    /**
     * Reloads the last loaded year with every flag false, so only the list and totals are shown.
     */
    public void reloadStatistics(boolean pdf) {
        loadYearStatistics(year, false, false, false);
    }

    /**
     * Resets the payment lists and totals and attaches an adapter over them. It then either
     * reloads the saved period through loadPayments or loads the twenty newest payments. Rows
     * appear one by one as patient lookups succeed, each followed by notifyDataSetChanged, in the
     * order the lookups finish.
     */
    public void loadRecentPayments() {
        showProgress();
        names.clear();
        paidAmounts.clear();
        dates.clear();
        paymentIds.clear();
        patientNames.clear();
        receipts.clear();
        progresses.clear();
        paymentMethodIcons.clear();

        remaindersList.setAdapter(null);
        practiceBookList.setAdapter(null);
        statisticsList.setAdapter(null);

        totalPaid = 0.0;
        totalInsurance = 0.0;

        practiceAdapter = new PracticeBookAdapter(PracticeBookActivity.this, names, paidAmounts, dates, paymentIds, patientNames, paymentMethodIcons, receipts, progresses);
        practiceBookList.setAdapter(practiceAdapter);

        // A chosen period takes priority; loadPayments clears the lists again and takes over.
        if (startDate != 0 && endDate != 0) {
            loadPayments(startDate, endDate);
            return;
        }
        final FirebaseFirestore firestore5 = FirebaseFirestore.getInstance();
        // date >= 0 with descending order and limit 20 gives the twenty newest payments, read
        // through querySource; the patient lookups use the cache.
        Query query5 = firestore5.collection("users/" + getStoredUserId() + "/progresspayments")
                .whereGreaterThanOrEqualTo("date", 0).orderBy("date", Query.Direction.DESCENDING).limit(20);
        Task<QuerySnapshot> task5 = query5.get(querySource);
        task5.addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot documentSnapshots) {
                if (documentSnapshots != null) {
                    for (QueryDocumentSnapshot documentSnapshot : documentSnapshots) {
                        final Progress progress = documentSnapshot.toObject(Progress.class);

                        // Get patient's name
                        Task<DocumentSnapshot> taskPatients = firestore5.collection("users/" + getStoredUserId() + "/patients").document(progress.patientid).get(Source.CACHE);
                        taskPatients.addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                            @Override
                            public void onSuccess(DocumentSnapshot documentSnapshot) {
                                // A payment whose patient document is missing is left out
                                // entirely, so the list can have fewer than twenty rows.
                                if (documentSnapshot.exists()) { // Patient's name
                                    Patient patient = documentSnapshot.toObject(Patient.class);
                                    patientNames.add(patient.name);

                                    // progresses is appended first here, but within the same
                                    // callback as the other lists, so indices stay aligned.
                                    progresses.add(progress);
                                    receipts.add(progress.receipt);

                                    String procedure = progress.name;
                                    if (procedure != null) {
                                        procedure = procedure.replace('\n', ' ');
                                    }
                                    names.add(procedure);

                                    paidAmounts.add(progress.paid);

                                    try {
                                        // Same comma stripping as in loadPayments.
                                        totalPaid = totalPaid + Double.parseDouble(progress.paid.replace(",", ""));
                                    } catch (Exception e) {

                                    }

                                    String healthplanCopay = "0";
                                    if (progress.healthplanCopay != null && !progress.healthplanCopay.equals("")) {
                                        healthplanCopay = progress.healthplanCopay;
                                    }

                                    String healthplanCompleted = "0";
                                    if (progress.healthplanCompleted != null && !progress.healthplanCompleted.equals("")) {
                                        healthplanCompleted = progress.healthplanCompleted;
                                    }
                                    if (healthplanCompleted.equals("1")) {
                                        try {
                                            totalInsurance += Double.parseDouble(healthplanCopay);
                                        } catch (Exception e) {
                                        }
                                    }

                                    dates.add(dateFormatter.formatDayMonthYear(progress.date, true) + ":");
                                    paymentIds.add(progress.id);

                                    paymentMethodIcons.add(paymentMethodIcon(progress.paymentMethod));

                                    // The adapter holds these same lists, so notifying it after
                                    // each append shows the new row at once.
                                    practiceAdapter.notifyDataSetChanged();
                                    if (selectedPosition > 0 ) {
                                        // Runs after every new row, restoring the last clicked
                                        // position once enough rows exist.
                                        practiceBookList.setSelection(selectedPosition);
                                    }
                                    if (names != null && names.size() != 0) {
                                        emptyListText.setVisibility(View.GONE);
                                    }

                                    if (paymentIds != null) {
                                        getSupportActionBar().setSubtitle(String.valueOf(paymentIds.size()) + " " + getString(R.string.records));
                                    }
                                }
                                // Remove the progress bar
                                hideProgress();
                            }
                        });
                        taskPatients.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                                // Remove the progress bar
                                hideProgress();
                            }
                        });
                    }
                    // Remove the progress bar
                    hideProgress();
                }
            }
        });
        // A failed main query shows a toast and hides the progress bar.
        task5.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                // Remove the progress bar
                hideProgress();
            }
        });
    }
}
