/*
 * Negative button of the CSV export dialogs. It opens a fixed store listing address in whatever
 * app handles ACTION_VIEW. If no app can be started, the exception message appears as a toast
 * instead of crashing the activity.
 */
package com.solreren.medical;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

class InstallWpsListener implements android.content.DialogInterface.OnClickListener {

    final MonthlyStatsListener monthlyListener;

    InstallWpsListener(MonthlyStatsListener monthlyListener) {
        this.monthlyListener = monthlyListener;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int whichButton) {
        try {
            Uri url = Uri.parse("https://play.google.com/store/apps/details?id=cn.wps.moffice_eng");
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            monthlyListener.yearListener.activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(monthlyListener.yearListener.activity.context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
