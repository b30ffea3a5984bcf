/*
 * First step of the yearly statistics chain that loadYearStatistics starts. It collects the year's
 * cached progress payments into progressList, then queries every expense document of the year with
 * month 0 or higher, so the month-12 tax row is included. The result goes to MonthlyStatsListener,
 * or to StatsFailureListener on failure. The fields hold the activity's lists and flags by
 * reference, and the later listeners read and fill them through this object.
 */
package com.solreren.medical;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;

import model.Progress;

class YearStatsLoadListener implements OnSuccessListener<QuerySnapshot> {
    final PracticeBookActivity activity;
    /**
     * Raw lists: progressList holds Progress and expenses holds Expense objects, and
     * MonthlyStatsListener casts them back.
     */
    final ArrayList progressList;
    final FirebaseFirestore firestore;
    final int year;
    final ArrayList expenses;
    final ArrayList monthLabels;
    final String yearLabel;
    final CurrencyFormatter formatter;
    final ArrayList incomeList;
    final ArrayList otherExpensesList;
    final ArrayList billsList;
    /**
     * Output flags from loadYearStatistics; the statistics list is shown unless openPieChart is
     * set.
     */
    final boolean openPieChart;
    final boolean printPdf;
    final boolean exportCsv;

    YearStatsLoadListener(PracticeBookActivity activity, ArrayList progressList, FirebaseFirestore firestore, int year, ArrayList expenses, ArrayList monthLabels, String yearLabel, CurrencyFormatter formatter, ArrayList incomeList, ArrayList otherExpensesList, ArrayList billsList, boolean openPieChart, boolean printPdf, boolean exportCsv) {
        this.activity = activity;
        this.progressList = progressList;
        this.firestore = firestore;
        this.year = year;
        this.expenses = expenses;
        this.monthLabels = monthLabels;
        this.yearLabel = yearLabel;
        this.formatter = formatter;
        this.incomeList = incomeList;
        this.otherExpensesList = otherExpensesList;
        this.billsList = billsList;
        this.openPieChart = openPieChart;
        this.printPdf = printPdf;
        this.exportCsv = exportCsv;
    }

    @Override
    public void onSuccess(QuerySnapshot documentSnapshots) {
        if (documentSnapshots != null) {

            for (QueryDocumentSnapshot documentSnapshot : documentSnapshots) {
                final Progress progress = documentSnapshot.toObject(Progress.class);
                progressList.add(progress);
            }
            // Get bills
            Task<QuerySnapshot> taskExpenses = firestore.collection("users/" + activity.getStoredUserId() + "/expenses").whereGreaterThanOrEqualTo("month", 0).whereEqualTo("year", year).get(activity.querySource);
            taskExpenses.addOnSuccessListener(new MonthlyStatsListener(this));
            taskExpenses.addOnFailureListener(new StatsFailureListener(this));
        }
    }
}
