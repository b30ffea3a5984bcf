/*
 * Builds the text of a what's-new notice: a title that carries the installed app's version name,
 * read once from the PackageManager when the helper is constructed, and a one-line accounting
 * changelog that starts with the star string resource.
 */
package com.solreren.medical;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ChangelogHelper {
    private final Activity activity;
    private final PackageInfo packageInfo;

    public ChangelogHelper(Activity activity) {
        this.activity = activity;
        this.packageInfo = loadPackageInfo();
    }

    /**
     * Looks up this app's own package. If the lookup throws NameNotFoundException, it prints the
     * stack trace and returns null, and that null is what the constructor stores in packageInfo
     * for getVersionTitle.
     */
    private PackageInfo loadPackageInfo() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getAccountingChangelog() {
        StringBuilder sb = new StringBuilder();
        sb.append(activity.getString(R.string.star)).append("New search options in Accounting screen.").append("\n");
        return sb.toString();
    }

    public String getVersionTitle() {
        return "What's new in version " + packageInfo.versionName;
    }
}
