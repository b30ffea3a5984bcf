/*
 * Stands in for the app-updater library (updater.UpdateChecker). It reads the version text file at
 * the URL it is given, compares
 * that version with the installed versionName, stores the answer in the preference
 * "isUpdateAvailable" and tells the user. The system property "updater.base" (for example
 * http://127.0.0.1:8089) replaces the scheme, host and port of that URL and keeps its path, so runs
 * and tests read the file from a local server.
 */
package updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class UpdateChecker {
    private final Context context;
    /** true: also report "no update" and errors; false: speak only when an update exists. */
    private final boolean showResult;
    private String url;
    private String title = "Update available";
    private String buttonText = "Update";
    private int timeoutSeconds = 10;

    public UpdateChecker(Context context, boolean showResult) {
        this.context = context;
        this.showResult = showResult;
    }

    public void setUrl(String url) { this.url = url; }

    /** Title of the dialog that announces a newer version. */
    public void setTitle(String title) { this.title = title; }

    /** Text of the dialog button that opens the store page. */
    public void setButtonText(String buttonText) { this.buttonText = buttonText; }

    /** Connect and read timeout of the version request, in seconds. */
    public void setTimeout(int seconds) { this.timeoutSeconds = seconds; }

    /** Fetches the version file on a background thread and reports on the main thread. */
    public void execute() {
        final String target = resolve(url);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String remote = null;
            Exception error = null;
            try {
                remote = fetch(target);
            } catch (Exception e) {
                error = e;
            }
            final String version = remote;
            final Exception failure = error;
            main.post(() -> report(version, failure));
        }, "UpdateChecker").start();
    }

    static String resolve(String url) {
        String base = System.getProperty("updater.base");
        if (base == null || base.isEmpty()) return url;
        URI uri = URI.create(url);
        return base.replaceAll("/+$", "") + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
    }

    private String fetch(String target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setConnectTimeout(timeoutSeconds * 1000);
        connection.setReadTimeout(timeoutSeconds * 1000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + target);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return out.toString(StandardCharsets.UTF_8.name()).trim();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Compares dotted versions number by number ("1.10" > "1.9"); missing parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] pa = a.trim().replaceFirst("^[^0-9]+", "").split("[^0-9]+");
        String[] pb = b.trim().replaceFirst("^[^0-9]+", "").split("[^0-9]+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
            long y = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private void report(String remote, Exception error) {
        if (error != null || remote == null || remote.isEmpty()) {
            if (showResult)
                Toast.makeText(context, "Could not check for updates: " + (error != null ? error.getMessage() : "empty version file"), Toast.LENGTH_LONG).show();
            return;
        }
        String installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            installed = "0";
        }
        boolean newer;
        try {
            newer = compareVersions(remote, installed) > 0;
        } catch (NumberFormatException e) {
            newer = false;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isUpdateAvailable", newer).apply();

        boolean activityShown = context instanceof Activity
                && !((Activity) context).isFinishing() && !((Activity) context).isDestroyed();
        if (newer && activityShown) {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage("Version " + remote + " is available (installed: " + installed + ").")
                    .setPositiveButton(buttonText, (dialog, which) -> openStore())
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else if (newer) {
            Toast.makeText(context, title + ": " + remote, Toast.LENGTH_LONG).show();
        } else if (showResult) {
            Toast.makeText(context, "You have the latest version (" + installed + ").", Toast.LENGTH_LONG).show();
        }
    }

    private void openStore() {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
