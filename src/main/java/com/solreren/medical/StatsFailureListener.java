/*
 * Handles a failed year expense query started by YearStatsLoadListener. It shows the exception
 * text as a toast and hides the progress bar, which stays visible otherwise because
 * MonthlyStatsListener never runs.
 */
package com.solreren.medical;

import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;

class StatsFailureListener implements OnFailureListener {

    final YearStatsLoadListener yearListener;

    StatsFailureListener(YearStatsLoadListener yearListener) {
        this.yearListener = yearListener;
    }

    @Override
    public void onFailure(Exception e) {
        Toast.makeText(yearListener.activity, e.toString(), Toast.LENGTH_LONG).show();
        // Remove the progress bar
        yearListener.activity.hideProgress();
    }
}
