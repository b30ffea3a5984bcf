package com.solreren.medical;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Locale;

import model.Expense;

/**
 * Handles the tax row query started after the twelve months. It sets taxes, appends a thirteenth
 * row and reattaches the statistics list. It runs after MonthlyStatsListener has already taken
 * the tax into netProfit and shown the totals, started printing or built the CSV dialog.
 */
class ExpenseSumListener implements OnSuccessListener<QuerySnapshot> {

    final MonthlyStatsListener monthlyListener;

    ExpenseSumListener(MonthlyStatsListener monthlyListener) {
        this.monthlyListener = monthlyListener;
    }

    @Override
    public void onSuccess(QuerySnapshot documentSnapshots) {
        if (documentSnapshots != null) {
            for (QueryDocumentSnapshot documentSnapshot : documentSnapshots) {
                final Expense bill = documentSnapshot.toObject(Expense.class);
                // Assigns instead of adding, so with several documents the last one's amount is
                // used.
                monthlyListener.yearListener.activity.taxes = Double.parseDouble(bill.amount); // Taxes
            }
            monthlyListener.yearListener.monthLabels.add(monthlyListener.yearListener.activity.getString(R.string.tax) + " " + monthlyListener.yearListener.yearLabel + ":\n" + monthlyListener.yearListener.formatter.format(String.format(Locale.ENGLISH, "%.2f", monthlyListener.yearListener.activity.taxes)) + monthlyListener.yearListener.activity.currency);
            // Zeros keep the income, other-expense and bill lists the same length as monthLabels.
            monthlyListener.yearListener.incomeList.add(0.0);
            monthlyListener.yearListener.otherExpensesList.add(0.0);
            monthlyListener.yearListener.billsList.add(0.0);
        }
        // Show the statistics list including the tax row
        monthlyListener.yearListener.activity.statisticsAdapter = new StatisticsAdapter(monthlyListener.yearListener.activity, monthlyListener.yearListener.monthLabels, monthlyListener.yearListener.incomeList, monthlyListener.yearListener.otherExpensesList, monthlyListener.yearListener.billsList);
        // Attaches the statistics list even when the year was loaded for the pie chart or an
        // export.
        monthlyListener.yearListener.activity.remaindersList.setAdapter(null);
        monthlyListener.yearListener.activity.practiceBookList.setAdapter(null);
        monthlyListener.yearListener.activity.statisticsList.setAdapter(monthlyListener.yearListener.activity.statisticsAdapter);
        monthlyListener.yearListener.activity.taxesText.setText(monthlyListener.yearListener.formatter.format(String.format(Locale.ENGLISH, "%.2f", monthlyListener.yearListener.activity.taxes)) + monthlyListener.yearListener.activity.currency);
    }
}
