/*
 * Builds a dialog with no title bar that shows the app name, version name and build number, then
 * the install and last-update times and the current changelog text. onCreateDialog and the two
 * date helpers each fetch this package's info separately. Both dates go through
 * DateFormatter.formatDateAndTime with false as its second argument.
 */
package com.solreren.medical;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

public class AboutDialog extends AppCompatDialogFragment {

    private String getInstallDateText() {
        PackageInfo packageInfo = getPackageInfo();
        // firstInstallTime is milliseconds since the epoch and is passed to the formatter
        // unchanged.
        long firstInstall = packageInfo.firstInstallTime;
        DateFormatter dateFormat = new DateFormatter();
        return dateFormat.formatDateAndTime(firstInstall, false);
    }

    private PackageInfo getPackageInfo() {

        PackageInfo packageInfo = null;
        try {
            // The lookup uses the activity's own package name. On NameNotFoundException the stack
            // trace is printed and null is returned to the caller.
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    private String getUpdateDateText() {
        PackageInfo packageInfo = getPackageInfo();
        // lastUpdateTime equals firstInstallTime when the app has never been updated, so both
        // lines can show the same time.
        long lastUpdate = packageInfo.lastUpdateTime;
        DateFormatter dateFormat = new DateFormatter();
        return dateFormat.formatDateAndTime(lastUpdate, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog d = new Dialog(getActivity());
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.about_fragment);

        PackageInfo packageInfo = getPackageInfo();
        TextView about = d.findViewById(R.id.about);
        TextView whatsNewText = d.findViewById(R.id.whatsnew_message);

        String versionName = packageInfo.versionName;
        int versionCode = packageInfo.versionCode;
        about.setText(getActivity().getString(R.string.app_name) + " v" + versionName + " (build:" + versionCode + ")\n" + "Copyright \u00a9 2020-23 Northwind Labs");

        ChangelogHelper changelog = new ChangelogHelper(getActivity());
        // The changelog block is the version title, a colon and a newline, then the changelog
        // text.
        String changes = changelog.getVersionTitle() + ":\n" + changelog.getAccountingChangelog() + "\n";
        whatsNewText.setText("Installed: " + getInstallDateText() + "\nUpdated: " + getUpdateDateText() + "\n" + changes);

        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);
        // The dialog is shown here inside onCreateDialog and also returned, so the fragment hosts
        // this same instance. It closes on back or on a tap outside.
        d.show();

        return d;
    }

}
