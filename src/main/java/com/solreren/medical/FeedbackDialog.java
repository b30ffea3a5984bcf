/*
 * Shows a cancellable list of three feedback options and launches an outside activity for the one
 * tapped. The options open a mail composer with device details in the subject, a web page, or the
 * app store listing for this package. Each branch ends by dismissing the dialog.
 */
package com.solreren.medical;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;

public class FeedbackDialog extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        CharSequence[] cs;

        // The item order fixes the which values tested in onClick: 0 reports problems, 1 sends
        // requests, 2 rates the app.
        cs = new CharSequence[]{
                getActivity().getString(R.string.feedback_problems),
                getActivity().getString(R.string.feedback_requests),
                getActivity().getString(R.string.rate_app)};

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);

        builder.setCancelable(true).setItems(cs, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // These keep their empty or zero values if the package lookup below throws, so the
                // subject line can still be built.
                String majorVer = "";
                String manufact = "";
                String version = "";
                int sdk = 0;

                if (which == 0) {
                    majorVer = getString(R.string.app_name);
                    try {
                        version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                        sdk = Build.VERSION.SDK_INT;
                        // manufact receives the OS release string, which the subject shows in
                        // parentheses.
                        manufact = Build.VERSION.RELEASE;

                    } catch (Exception ignored) {
                    }

                    // ACTION_SENDTO with a bare mailto: URI offers only apps that handle mail; the
                    // recipient, subject and body come from the extras. An
                    // ActivityNotFoundException is shown as a toast.
                    Intent i = new Intent(Intent.ACTION_SENDTO);
                    i.setData(Uri.parse("mailto:"));
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                    i.putExtra(Intent.EXTRA_SUBJECT, majorVer + " v." + version + " SDK: " + sdk + " (" + manufact + ")" + " - " + getActivity().getString(R.string.store));
                    i.putExtra(Intent.EXTRA_TEXT, getActivity().getString(R.string.problem_description) + " ");
                    try {
                        startActivity(Intent.createChooser(i, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.application_not_found), Toast.LENGTH_LONG).show();
                    }

                    dismiss();

                } //end (which==0)

                if (which == 1) {

                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.social.example/app-page"));
                    startActivity(browse);
                    dismiss();
                } //end (which==1)

                if (which == 2) {

                    //CODE TO GO TO THE APP STORE:
                    try {
                        // A market: URI needs an app that handles it; any exception from building
                        // or starting the intent is shown as a toast with the exception text.
                        Uri uri = Uri.parse("market://details?id=" + getActivity().getApplicationInfo().packageName);
                        Intent live = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(live);

                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                    }

                    dismiss();

                } //end: which=2

            } //end "onClick()"
        });

        // show() displays the dialog and also returns it as this fragment's dialog.
        return builder.show();
    }

}
