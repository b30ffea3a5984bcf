/*
 * Turns a year's cached payments and that year's expense documents into twelve monthly rows and
 * yearly totals, then shows, prints, exports or charts them. YearStatsLoadListener fills
 * progressList and starts the expense query whose result arrives here. This listener fills the
 * shared label and amount lists and the activity's total fields, then queries the month-12 tax row
 * for ExpenseSumListener. The activity's month accumulators must be zero on entry, which
 * loadYearStatistics ensures.
 */
package com.solreren.medical;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.print.PrintManager;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import model.Expense;
import model.Progress;

class MonthlyStatsListener implements OnSuccessListener<QuerySnapshot> {

    /**
     * Gives access to the activity, the year, the shared lists, the formatter and the output
     * flags. The CSV and tax listeners reach them through this field in turn.
     */
    final YearStatsLoadListener yearListener;

    MonthlyStatsListener(YearStatsLoadListener yearListener) {
        this.yearListener = yearListener;
    }

    @Override
    public void onSuccess(QuerySnapshot documentSnapshots) {
        if (documentSnapshots != null) {
            // Every expense document of the year is kept, the tax one included. The monthly loop
            // only adds expenses whose month is 0 to 11, so the tax is never counted as a bill.
            for (QueryDocumentSnapshot documentSnapshot : documentSnapshots) {
                final model.Expense bill = documentSnapshot.toObject(model.Expense.class);
                yearListener.expenses.add(bill);
                // Month 12 is the year's tax row, needed before the totals below are shown.
                if (bill.month == 12) yearListener.activity.taxes = Double.parseDouble(bill.amount);
            }
            // month runs 0 to 11 like Calendar.MONTH, so it both sets the calendar and matches
            // Expense.month.
            int month = 0;
            do {
                // A fresh calendar each month at day 1, hour 0, with minutes, seconds and
                // milliseconds at zero. A payment counts when start <= date < end.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, yearListener.year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                // For month 1 this is the first of February at local midnight and end is the first
                // of March, so a payment stamped exactly at end belongs to March.
                long start = cal.getTimeInMillis(); // Start time for this month
                cal.add(Calendar.MONTH, 1);
                long end = cal.getTimeInMillis(); // Start time for next month (+1). Used as end for this month
                // Reverting keeps cal on this month, so the label below reads the right month
                // name.
                cal.add(Calendar.MONTH, -1); // Revert back
                // Every payment of the year is scanned once per month, twelve passes in all.
                Iterator iterator = yearListener.progressList.iterator();
                while (iterator.hasNext()) {
                    Progress progress = (Progress)iterator.next();
                    if (progress.date >= start && progress.date < end) { // Payments occurred within this month
                        try {
                            // Grouping commas are removed before parsing, so "1,500" adds 1500. A
                            // null or unparseable amount throws and adds no income.
                            yearListener.activity.monthIncome = yearListener.activity.monthIncome + Double.parseDouble(progress.paid.replace(",", "")); // Income
                        } catch (Exception e) {

                        }
                        try {
                            yearListener.activity.monthOtherExpenses += Double.parseDouble(progress.expenses); // Other expenses
                        } catch (Exception e) {
                        }
                        // Null and empty insurance fields default to "0", so a payment without
                        // insurance data never adds a copay.
                        String healthplanCopay = "0";
                        if (progress.healthplanCopay != null && !progress.healthplanCopay.equals("")) {
                            healthplanCopay = progress.healthplanCopay;
                        }
                        String healthplanCompleted = "0";
                        if (progress.healthplanCompleted != null && !progress.healthplanCompleted.equals("")) {
                            healthplanCompleted = progress.healthplanCompleted;
                        }
                        // Only a completed copay counts as income. For example, paid 200 with a
                        // completed copay of 50 adds 250 to the month.
                        if (healthplanCompleted.equals("1")) {
                            try {
                                yearListener.activity.monthIncome += Double.parseDouble(healthplanCopay); // Insurance is completed so add the copay amount
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                iterator = yearListener.expenses.iterator();
                while (iterator.hasNext()) {
                    Expense expense = (Expense)iterator.next();
                    if (expense.month == month) {
                        String amount = expense.amount;
                        try {
                            yearListener.activity.monthExpenses = yearListener.activity.monthExpenses + Double.parseDouble(amount);
                        } catch (Exception e) {

                        }
                    }
                }
                // DateFormatSymbols uses the default locale, so the label shows the localized
                // month name in upper case. Locale.ENGLISH in String.format keeps a dot as the
                // decimal separator in the string handed to the formatter.
                DateFormatSymbols symbols = new DateFormatSymbols();
                yearListener.monthLabels.add(symbols.getMonths()[cal.get(Calendar.MONTH)].toUpperCase(Locale.getDefault()) + " " + yearListener.yearLabel + "\n" + yearListener.activity.getString(R.string.net_profit) + ": " + yearListener.formatter.format(String.format(Locale.ENGLISH, "%.2f", (yearListener.activity.monthIncome - yearListener.activity.monthOtherExpenses - yearListener.activity.monthExpenses))) + yearListener.activity.currency);
                // The three lists stay index-aligned with monthLabels, so index i is month i.
                yearListener.incomeList.add(yearListener.activity.monthIncome); // Monthly income
                yearListener.otherExpensesList.add(yearListener.activity.monthOtherExpenses); // Monthly other expenses
                yearListener.billsList.add(yearListener.activity.monthExpenses); // Monthly clinic expenses/bills
                yearListener.activity.yearIncome = yearListener.activity.yearIncome + yearListener.activity.monthIncome; // Year income
                yearListener.activity.yearOtherExpenses = yearListener.activity.yearOtherExpenses + yearListener.activity.monthOtherExpenses; // Year other expenses
                yearListener.activity.totalExpenses = yearListener.activity.totalExpenses + yearListener.activity.monthExpenses; // Year clinic expenses
                // Same value as the label's net profit, added to the year: income 1000, other
                // expenses 200 and bills 300 add 500.
                yearListener.activity.netProfit += ((yearListener.activity.monthIncome + (yearListener.activity.monthOtherExpenses * (-1)) + (yearListener.activity.monthExpenses * (-1)))); // Yearly net profit
                // Zeroing here keeps each month from carrying the previous month's sums.
                yearListener.activity.monthIncome = 0.0;
                yearListener.activity.monthOtherExpenses = 0.0;
                yearListener.activity.monthExpenses = 0.0;
                ++month;
            } while(month <= 11);
            // The tax comes from the document loop above, so netProfit is already after tax before
            // the tax row query answers. If several documents have month 12, the last one read
            // wins.
            yearListener.activity.netProfit -= yearListener.activity.taxes; // Net profit after tax
            // Always true after the loop. The tax row query answers later and adds the tax row to
            // the list.
            if (month == 12) {
                // Queries the month-12 expenses of activity.year through querySource.
                // ExpenseSumListener then appends the thirteenth row and reattaches the list.
                Task<QuerySnapshot> taskSum = yearListener.firestore.collection("users/" + yearListener.activity.getStoredUserId() + "/expenses").whereEqualTo("month", month).whereEqualTo("year", yearListener.activity.year).get(yearListener.activity.querySource);
                taskSum.addOnSuccessListener(new ExpenseSumListener(this));
                taskSum.addOnFailureListener(new ExpenseFailureListener(this));
            }
            // Remove the progress bar
            yearListener.activity.hideProgress();

            // With openPieChart set, the list and total views are left untouched and the chart
            // activity opens below instead.
            if (!yearListener.openPieChart) {
                // A new adapter replaces the empty one set in loadYearStatistics, and the other
                // two lists are detached so only statistics show.
                yearListener.activity.statisticsAdapter = new StatisticsAdapter(yearListener.activity, yearListener.monthLabels, yearListener.incomeList, yearListener.otherExpensesList, yearListener.billsList);
                yearListener.activity.remaindersList.setAdapter(null);
                yearListener.activity.practiceBookList.setAdapter(null);
                yearListener.activity.statisticsList.setAdapter(yearListener.activity.statisticsAdapter); // Show statistics list
                yearListener.activity.remaindersLayout.setVisibility(View.GONE);
                yearListener.activity.statisticsLayout.setVisibility(View.VISIBLE); // Show statistics list layout
                yearListener.activity.descriptionText.setText(yearListener.activity.getString(R.string.statistics_title) + " " + yearListener.yearLabel);
                yearListener.activity.totalIncomeText.setText(yearListener.formatter.format(String.format(Locale.ENGLISH, "%.2f", yearListener.activity.yearIncome)) + yearListener.activity.currency); // year income
                // Total expenses combine the payments' other expenses with the expense documents'
                // bills.
                yearListener.activity.totalExpensesText.setText(yearListener.formatter.format(String.format(Locale.ENGLISH, "%.2f", yearListener.activity.yearOtherExpenses + yearListener.activity.totalExpenses)) + yearListener.activity.currency); // years other/clinic expenses
                yearListener.activity.netProfitText.setText(yearListener.formatter.format(String.format(Locale.ENGLISH, "%.2f", yearListener.activity.netProfit)) + yearListener.activity.currency); // year net profit
                yearListener.activity.taxesText.setText(yearListener.formatter.format(String.format(Locale.ENGLISH, "%.2f", yearListener.activity.taxes)) + yearListener.activity.currency); // taxes
                yearListener.activity.emptyListText.setVisibility(View.GONE);
                yearListener.activity.getSupportActionBar().setSubtitle(yearListener.formatter.format(String.format(Locale.ENGLISH, "%.2f", yearListener.activity.netProfit)) + yearListener.activity.currency);
            }
            // One name serves both the print job and the CSV file, built from the year label.
            String fileName = "ClinicBook_report_" + yearListener.yearLabel;
            if (yearListener.printPdf) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    PrintManager printManager = (PrintManager) yearListener.activity.getSystemService(Context.PRINT_SERVICE);
                    // The print adapter gets the totals as formatted strings and the monthly lists
                    // by reference.
                    printManager.print(fileName, new ExpenseReportPrintAdapter(yearListener.activity, yearListener.activity.year, yearListener.activity.getString(R.string.statistics_title), yearListener.formatter.format(String.format(Locale.ENGLISH, "%.2f", yearListener.activity.yearIncome)), yearListener.formatter.format(String.format(Locale.ENGLISH, "%.2f", (yearListener.activity.yearOtherExpenses + yearListener.activity.totalExpenses))), yearListener.formatter.format(String.format(Locale.ENGLISH, "%.2f", yearListener.activity.netProfit)), yearListener.formatter.format(String.format(Locale.ENGLISH, "%.2f", yearListener.activity.taxes)), yearListener.monthLabels, yearListener.incomeList, yearListener.otherExpensesList, yearListener.billsList), null);
                } else {
                    Toast.makeText(yearListener.activity, yearListener.activity.getString(R.string.kitkat_only), Toast.LENGTH_LONG).show();
                }
            }
            if (yearListener.exportCsv) {
                // Captured now, from the tax row read with the year's expenses.
                final double totalTaxes = yearListener.activity.taxes;
                // OK writes the file through CsvExportClickListener; the other button opens the
                // store listing through InstallWpsListener.
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(yearListener.activity, R.style.AlertDialogTheme);
                builder.setTitle(yearListener.activity.getString(R.string.export_to_csv))
                        .setMessage(yearListener.activity.getString(R.string.export_to_csv_info))
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new CsvExportClickListener(this, fileName, totalTaxes))
                        .setNegativeButton("INSTALL WPS", new InstallWpsListener(this));
                android.app.AlertDialog alert = builder.show();
                try {
                    // getIdentifier returns 0 for a missing id. If no divider view is found
                    // nothing is recolored, and any exception is ignored.
                    int dividerId = yearListener.activity.getResources().getIdentifier("titleDivider", "id", "android");
                    View divider = alert.findViewById(dividerId);
                    if (divider != null) {
                        divider.setBackgroundColor(yearListener.activity.getResources().getColor(R.color.dialog_background));
                    }
                } catch (Exception e) {

                }
            }
            // Net profit and taxes go to the chart as doubles, income and outcome as formatted
            // strings, and the monthly lists as Serializable ArrayLists.
            if (yearListener.openPieChart) {
                Intent intent = new Intent(yearListener.activity, PieChartActivity.class);
                intent.putExtra("total_income", yearListener.formatter.format(String.format(Locale.ENGLISH, "%.2f", yearListener.activity.yearIncome))); // year income
                intent.putExtra("total_outcome", yearListener.formatter.format(String.format(Locale.ENGLISH, "%.2f", yearListener.activity.yearOtherExpenses + yearListener.activity.totalExpenses))); // other + clinic expenses
                intent.putExtra("net_profit", yearListener.activity.netProfit); // year net profit
                intent.putExtra("taxes", yearListener.activity.taxes); // year taxes
                intent.putExtra("incomes", yearListener.incomeList); // monthly income
                intent.putExtra("other_expenses", yearListener.otherExpensesList); // monthly other expenses
                intent.putExtra("bills", yearListener.billsList); // monthly clinic expenses
                intent.putExtra("currency_symbol", yearListener.activity.currency); // currency symbol
                intent.putExtra("year", yearListener.yearLabel); // year label
                yearListener.activity.startActivity(intent);
            }
        }
    }
}
