/*
 * Writes one year's statistics to a CSV file in the app's external pictures directory, then offers
 * the file to other apps for editing. MonthlyStatsListener creates it as the OK button of its
 * export dialog, passing itself, the report name and the tax read with the year's expenses. The
 * monthly figures are read at click time from the lists held by that listener's
 * YearStatsLoadListener. An error while writing is shown as a toast.
 */
package com.solreren.medical;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * The tax is fixed when the dialog is built, while the monthly lists are read only when the button
 * is pressed.
 */
class CsvExportClickListener implements android.content.DialogInterface.OnClickListener {

    final MonthlyStatsListener monthlyListener;
    final String fileName;
    /**
     * Tax taken from the month-12 expense document before the dialog was shown; it fills the last
     * row.
     */
    final double totalTaxes;

    CsvExportClickListener(MonthlyStatsListener monthlyListener, String fileName, double totalTaxes) {
        this.monthlyListener = monthlyListener;
        this.fileName = fileName;
        this.totalTaxes = totalTaxes;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int whichButton) {
        // getExternalFilesDir returns null while shared storage is unavailable, so the export
        // stops with a message rather than building a path from null.
        if (monthlyListener.yearListener.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) == null) {
            Toast.makeText(monthlyListener.yearListener.activity.context, "Error. Disconnect from computer and restart the application.", Toast.LENGTH_LONG).show();
            return;
        }
        File exportDir = new File(monthlyListener.yearListener.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath());
        if (!exportDir.exists()) {
            // The result of mkdirs is not checked; if the directory cannot be made, the
            // FileOutputStream below throws and the catch shows the error.
            exportDir.mkdirs();
        }
        // The name is the report name plus the extension, and FileOutputStream truncates an
        // existing file, so exporting the same year again replaces the earlier file.
        File file = new File(exportDir, fileName + ".csv");
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            OutputStreamWriter out = new OutputStreamWriter(fileOutputStream);
            // Header row: the year, then four column labels with any colon removed from the
            // resource strings. Every field is wrapped in double quotes.
            out.append("\"" + monthlyListener.yearListener.activity.year + "\"");
            out.append(",");
            out.append("\"" + monthlyListener.yearListener.activity.getString(R.string.total_income).replace(":","") + "\"");
            out.append(",");
            out.append("\"" + monthlyListener.yearListener.activity.getString(R.string.other_expenses).replace(":","") + "\"");
            out.append(",");
            out.append("\"" + monthlyListener.yearListener.activity.getString(R.string.monthly_clinic_bills).replace(":","") + "\"");
            out.append(",");
            out.append("\"" + monthlyListener.yearListener.activity.getString(R.string.tax).replace(":","") + "\"");
            out.append("\n");
            // monthLabels may already hold a thirteenth tax row if ExpenseSumListener answered
            // before the click. The bound comes from the list, but the check below keeps only
            // indices 0 to 11.
            int length = monthlyListener.yearListener.monthLabels.size();
            for (int i = 0; i < length; i++) {
                if (i < 12) { // Monthly statistics before year totals
                    // Month numbers are written 1-based, so index 0 becomes "1". Amounts use
                    // Double.toString, so an income of 1500 is written as "1500.0".
                    out.append("\"" + (i + 1) + "\"");
                    out.append(",");
                    out.append("\"" + monthlyListener.yearListener.incomeList.get(i) + "\"");
                    out.append(",");
                    out.append("\"" + monthlyListener.yearListener.otherExpensesList.get(i) + "\"");
                    out.append(",");
                    out.append("\"" + monthlyListener.yearListener.billsList.get(i) + "\"");
                    out.append("\n");
                }
            }
            // Total taxes
            out.append("\"" + "" + "\"");
            out.append(",");
            out.append("\"" + "" + "\"");
            out.append(",");
            out.append("\"" + "" + "\"");
            out.append(",");
            out.append("\"" + "" + "\"");
            out.append(",");
            // Four empty fields come before this value, so it lands in the tax column, the fifth.
            out.append("\"" + totalTaxes + "\"");
            // Closing the writer flushes its buffer and also closes the underlying stream.
            out.close();
            fileOutputStream.close();
            Toast.makeText(monthlyListener.yearListener.activity.context, monthlyListener.yearListener.activity.getString(R.string.saved_csv) + file.getPath().toString(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(monthlyListener.yearListener.activity.context, e.toString(), Toast.LENGTH_LONG).show();
        }
        Uri excelFileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            excelFileUri = FileProvider.getUriForFile(monthlyListener.yearListener.activity.context, monthlyListener.yearListener.activity.context.getApplicationContext().getPackageName() + ".provider", file);
        } else {
            excelFileUri = Uri.fromFile(file);
        }
        // Let the user choose an app to open the file
        Intent share = new Intent();
        share.setAction(Intent.ACTION_EDIT);
        share.setDataAndType(excelFileUri, "text/csv");
        // Both grants let the app picked in the chooser read and write the file through the
        // content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // ACTION_EDIT with the text/csv type limits the chooser to apps that declare they can edit
        // that type.
        monthlyListener.yearListener.activity.startActivity(Intent.createChooser(share, monthlyListener.yearListener.activity.getString(R.string.open_csv_with)));
    }
};
