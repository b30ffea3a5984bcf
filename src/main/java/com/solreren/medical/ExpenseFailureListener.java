/*
 * Reports a failed tax row query, started by MonthlyStatsListener after the twelve months, by
 * showing the exception text in a long toast on the statistics activity.
 */
package com.solreren.medical;

import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;

class ExpenseFailureListener implements OnFailureListener {

    final MonthlyStatsListener monthlyListener;

    ExpenseFailureListener(MonthlyStatsListener monthlyListener) {
        this.monthlyListener = monthlyListener;
    }

    @Override
    public void onFailure(Exception e) {
        Toast.makeText(monthlyListener.yearListener.activity, e.toString(), Toast.LENGTH_LONG).show();
    }
}
