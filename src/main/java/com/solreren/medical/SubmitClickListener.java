/*
 * Handles the invoice submit button. It reads the form and stops at the first missing required
 * value with a toast. It then saves the issuer settings to default preferences and chooses mark
 * "11.2", or "2.1" when the checkbox is ticked. Licence, network and debounce checks follow. An
 * invoice with no mark on the activity is built as XML and uploaded on a background task. One that
 * already has a mark is only printed, by loading the patient from the Firestore cache and passing
 * it to PrintSuccessListener.
 */
package com.solreren.medical;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;

/**
 * Holds the form views. The listeners it creates read activity, series, serieField and branchField
 * back from it.
 */
class SubmitClickListener implements View.OnClickListener {
    SubmitClickListener(MydataInvoiceActivity activity, EditText vatField, EditText usernameField, EditText keyField, EditText issueDateField, EditText serieField, EditText amountField, EditText aaField, EditText branchField, EditText vatNumber2Field, EditText fullnameField, EditText addressField, EditText cityField, EditText procedureField, Spinner series, EditText eponymiaField, EditText doyField, CheckBox checkBox) {
        this.activity = activity;
        this.vatField = vatField;
        this.usernameField = usernameField;
        this.keyField = keyField;
        this.issueDateField = issueDateField;
        this.serieField = serieField;
        this.amountField = amountField;
        this.aaField = aaField;
        this.branchField = branchField;
        this.vatNumber2Field = vatNumber2Field;
        this.fullnameField = fullnameField;
        this.addressField = addressField;
        this.cityField = cityField;
        this.procedureField = procedureField;
        this.series = series;
        this.eponymiaField = eponymiaField;
        this.doyField = doyField;
        this.checkBox = checkBox;

    }

    @Override
    public void onClick(View view) {

        // A click while the document list is open only closes that list, so submitting takes a
        // further press.
        if (activity.docsListLayout.getVisibility() == View.VISIBLE) {
            activity.docsListLayout.setVisibility(View.GONE);
            return;
        }

        String vatNumber = vatField.getText().toString();
        String username = usernameField.getText().toString();
        String apiKey = keyField.getText().toString();
        String issueDate = issueDateField.getText().toString();
        String serie = serieField.getText().toString();
        String amount = amountField.getText().toString();
        String aa = aaField.getText().toString();
        String branch = branchField.getText().toString();
        String vatNumber2 = vatNumber2Field.getText().toString();
        String fullname = fullnameField.getText().toString();
        String address = addressField.getText().toString();
        String city = cityField.getText().toString();
        // The value named postalCode comes from procedureField.
        String postalCode = procedureField.getText().toString();
        String hint = "";
        // The hint is filled only when the include box is ticked; otherwise it stays empty. It is
        // used only on the print path.
        if (activity.includeProcedureCheckbox.isChecked()) {
            hint = activity.procedureEdit.getText().toString();
        }
        // The checks run in this order, and only the first empty value is reported per click.
        if (vatNumber.equals("")) {
            Toast.makeText(activity.context, R.string.mydata_input_vatnumber, Toast.LENGTH_LONG).show();
            return;
        }
        if (username.equals("") || apiKey.equals("")) {
            Toast.makeText(activity.context, R.string.mydata_input_credentials, Toast.LENGTH_LONG).show();
            return;
        }
        if (issueDate.equals("")) {
            Toast.makeText(activity.context, R.string.please_provide_a_date, Toast.LENGTH_LONG).show();
            return;
        }
        if (aa.equals("")) {
            Toast.makeText(activity.context, R.string.mydata_input_aa, Toast.LENGTH_LONG).show();
            return;
        }

        if (serie.equals("")) {
            Toast.makeText(activity.context, R.string.mydata_input_serie, Toast.LENGTH_LONG).show();
            return;
        }
        if (amount.equals("")) {
            Toast.makeText(activity.context, R.string.mydata_input_amount, Toast.LENGTH_LONG).show();
            return;
        }
        // Spinner position 0 counts as no payment method chosen. The position itself, as a string,
        // is what gets uploaded and printed.
        if (series.getSelectedItemPosition() == 0) {
            Toast.makeText(activity.context, R.string.mydata_input_payment_method, Toast.LENGTH_LONG).show();
            return;
        }
        if (branch.equals("")) {
            Toast.makeText(activity.context, R.string.mydata_input_branch, Toast.LENGTH_LONG).show();
            return;
        }
        String eponymia = eponymiaField.getText().toString();
        if (eponymia.equals("")  ) {
            Toast.makeText(activity.context, R.string.mydata_eponymia_ekdoth, Toast.LENGTH_LONG).show();
            return;
        }
        String doy = doyField.getText().toString();
        if (doy.equals("")  ) {
            Toast.makeText(activity.context, R.string.mydata_doy, Toast.LENGTH_LONG).show();
            return;
        }
        // Settings are saved before the counterpart details, licence and network are checked, so
        // they persist even when a later check stops the submit.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);


        pref.edit().putString("mydata_vatnumber", vatNumber).apply();
        pref.edit().putString("mydata_username", username).apply();
        pref.edit().putString("mydata_key", apiKey).apply();
        pref.edit().putString("mydata_branch", branch).apply();
        pref.edit().putString("mydata_serie", serie).apply();
        pref.edit().putString("mydata_eponymiaEkdoti", eponymiaField.getText().toString()).apply();
        pref.edit().putString("mydata_doy", doyField.getText().toString()).apply();

        String mark = "11.2";
        if (checkBox.isChecked()) {
            // With the box ticked, the counterpart VAT number, name, address, city and postal code
            // are all required.
            if (vatNumber2.equals("") || fullname.equals("") || address.equals("") || city.equals("") || postalCode.equals("")) {
                Toast.makeText(activity.context, R.string.mydata_timologio_missing_info, Toast.LENGTH_LONG).show();
                return;
            }
            //2.1
            mark = "2.1";
        }


        try {
            // An apiKey equal to the fixed value goes on even when unlicensed; otherwise an
            // unlicensed user is sent to the subscription screen. Any exception from the check is
            // swallowed, and submitting continues.
            LicenseChecker checker = new LicenseChecker(activity, false);
            boolean licensed = checker.isLicensed();
            // a fixed key skips the licence check
            if (!apiKey.equals( "DEMO_API_KEY_PLACEHOLDER")  && !licensed) {
                Intent intent = new Intent(activity, SubscriptionActivity2.class);
                activity.startActivity(intent);
                return;
            }
        } catch (Exception ignored) {
        }



        if (!activity.isNetworkAvailable()) {
            Toast.makeText(activity.context, R.string.no_internet, Toast.LENGTH_LONG).show();
            return;
        }

        // A click within 3000 ms of the last accepted one is dropped silently. Example: a click at
        // 10000 ms after one at 8500 ms gives 1500 and is ignored. elapsedRealtime does not move
        // with wall-clock changes.
        if (SystemClock.elapsedRealtime() - activity.syncTime < 3000) {
            return;
        }
        // The time is stored before the upload starts, so the window counts from the accepted
        // click, not from its result.
        activity.syncTime = SystemClock.elapsedRealtime();


        // An empty invoiceMark means this invoice has not been uploaded yet.
        if (activity.invoiceMark.equals("")) {

            String xml = activity.buildInvoiceXml(vatNumber, aa, branch, serie, issueDate, amount, String.valueOf(series.getSelectedItemPosition()), mark, address, city, postalCode, vatNumber2, fullname);
            // The values travel as a positional array, so reordering it changes which value lands
            // in each task slot.
            activity.new UploadInvoiceTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{xml, username, apiKey, aa, vatNumber, issueDate, amount, String.valueOf(series.getSelectedItemPosition()), fullname, address, city, postalCode, vatNumber2, mark, branch, serie});
        } else {
            // Source.CACHE reads only the local Firestore cache. A patient that is not cached ends
            // in ToastFailureListener instead of a print.
            Toast.makeText(activity.context, "Είναι ήδη απεσταλμένο στο myDATA. Ακολουθεί εκτύπωση.", Toast.LENGTH_LONG).show();
            // already sent, so only print it
            FirebaseFirestore.getInstance().collection("users/" + activity.getStoredUserId() + "/patients").document(activity.pid).get(Source.CACHE).addOnSuccessListener(new PrintSuccessListener(this, mark, aa, vatNumber, amount, issueDate, fullname, vatNumber2, address, city, postalCode, hint)).addOnFailureListener(new ToastFailureListener(this));

        }


    }

    final EditText vatField;
    final EditText usernameField;
    final EditText keyField;
    final EditText issueDateField;
    final EditText serieField;
    final EditText amountField;
    final EditText aaField;
    final EditText branchField;
    final EditText vatNumber2Field;
    final EditText fullnameField;
    final EditText addressField;
    final EditText cityField;
    final EditText procedureField;
    final Spinner series;
    final MydataInvoiceActivity activity;
    final CheckBox checkBox;
    final EditText eponymiaField;
    final EditText doyField;
}
