/*
 * Lists one patient's progress payment records together with their money totals. loadPayments
 * queries Firestore at users/<userid>/progresspayments for the patient id held by the hosting
 * PatientFolderActivity, newest date first. It keeps the records of the chosen year, or of all
 * years for 0, and fills five parallel lists in which index i always refers to the same record;
 * refreshList then binds them to a RecordListAdapter. The same pass sums paid, cost, expenses and
 * completed insurance copays into the total, remainder and net profit views. The year button reads
 * the oldest cached record to offer a list of years, and tapping a row opens AddProgressDialog
 * with that record's fields.
 */
package com.solreren.medical;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import model.Progress;

public class ProgressPaymentsFragment extends Fragment {

    /**
     * These five lists grow together, one entry per kept record. A list position therefore picks
     * the same record in each of them, and the row click listener depends on that to fill the edit
     * dialog.
     */
    ArrayList<String> paymentIds = new ArrayList<String>();
    ArrayList<Progress> progressList = new ArrayList<Progress>();
    ArrayList<String> displayLines = new ArrayList<String>();
    ArrayList<String> insuranceCompletedList = new ArrayList<String>();
    ArrayList<String> insuranceTextList = new ArrayList<String>();
    /**
     * Being static, these three views are shared by every instance of this fragment. Each
     * onCreateView reassigns them, and loadPayments writes the totals into them.
     */
    static TextView remainderView;
    static TextView totalView;
    static TextView netProfitView;
    RecordListAdapter adapter;
    TextView emptyListView;
    ListView listView;
    Context context;
    /**
     * Suffix appended to every amount. It stays "" until onCreateView reads the "currency"
     * preference, which falls back to "$".
     */
    String currencySymbol = "";
    ImageView netProfitImage;
    ImageView totalImage;
    ImageView remainderImage;
    private ProgressBar progressBar;

    /**
     * elapsedRealtime of the last accepted row tap, used to ignore taps that come less than 2000
     * ms later.
     */
    private long lastClickTime = 0;

    /**
     * Number of the latest load, so an answer to an earlier load is ignored.
     */
    private int loadGeneration = 0;

    DateFormatter dateFormatter = new DateFormatter();

    /**
     * Passed to get in loadPayments. With Source.DEFAULT, Firestore tries the server and falls
     * back to its local cache.
     */
    Source fetchSource = Source.DEFAULT;

    /**
     * Wraps the same list objects in a new adapter on every call. The empty-list text shows unless
     * displayLines has entries, and it is updated even when the fragment has no activity and the
     * old adapter stays.
     */
    private void refreshList() {
        if (getActivity() != null) {
            adapter = new RecordListAdapter(getActivity(),
                    displayLines, insuranceCompletedList, insuranceTextList, 1);
            listView.setAdapter(adapter);
        }

        emptyListView.setVisibility(View.VISIBLE);

        if (displayLines != null && displayLines.size() != 0) {
            emptyListView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns before showing the progress bar when the patient has no id yet, so an unsaved
     * patient never triggers a query.
     */
    public void loadPayments(final int year) {
        if (((PatientFolderActivity) getActivity()).patientId == null
                || ((PatientFolderActivity) getActivity()).patientId.equals("")) {
            return;
        }

        CurrencyFormatter currencyFormatter = new CurrencyFormatter();

        // Each call takes the next number. For example, if years are picked twice quickly, loads 3
        // and 4 start; when load 3 answers after load 4 has begun, 3 differs from loadGeneration 4
        // and that answer is dropped.
        final int generation = ++loadGeneration;

        progressBar.setVisibility(View.VISIBLE);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        Query collection = db.collection("users/" + getUserId() + "/progresspayments");
        collection
                .whereEqualTo("patientid", ((PatientFolderActivity) getActivity()).patientId)
                .orderBy("date", Query.Direction.DESCENDING)
                .get(fetchSource)
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot documentSnapshots) {
                        // A null snapshot or a detached fragment hides the progress bar and leaves
                        // the lists unchanged.
                        if (documentSnapshots == null || getActivity() == null) {
                            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                                progressBar.setVisibility(View.GONE);
                            return;
                        }
                        // A stale answer returns without hiding the progress bar, because the
                        // latest load still owns it and hides it when it finishes.
                        if (generation != loadGeneration)
                            return;

                        // Clears the lists just before they are filled again, so results from an
                        // earlier load or year never mix in.
                        paymentIds.clear();
                        displayLines.clear();
                        insuranceCompletedList.clear();
                        insuranceTextList.clear();
                        progressList.clear();

                        // The four sums start from zero on every accepted answer, so they cover
                        // only the records kept in this pass.
                        double totalPayments = 0;
                        double totalInsurance = 0;
                        double totalTreatments = 0;
                        double totalExpenses = 0;

                        // Loop through all rows of records
                        for (QueryDocumentSnapshot document : documentSnapshots) {
                            Progress progress = document.toObject(Progress.class);
                            Long date = progress.date;

                            // The Calendar uses the device's default time zone, so the record's
                            // year, day and month follow local time.
                            Calendar mCal = Calendar.getInstance();
                            mCal.setTimeInMillis(date);
                            // The year filter runs here on the client. With year 0 every record is
                            // kept; with year 2023, a record dated in 2022 is skipped before it
                            // adds an entry to any list.
                            int recordYear = mCal.get(Calendar.YEAR);

                            // If we want progress of a specific year and that is not the year of this iteration
                            if (year != 0 && recordYear != year)
                                continue;

                            // The id and the record are added first, and the insurance lists and
                            // displayLines each get one matching entry below.
                            paymentIds.add(progress.id);
                            progressList.add(progress);

                            String paid = progress.paid;
                            String expenses = progress.expenses;
                            String name = progress.name;
                            String notes = progress.notes;
                            String cost = progress.cost;
                            String insuranceName = progress.healthplanDescription;
                            String insuranceCopay = progress.healthplanCopay;
                            String insuranceCompleted = progress.healthplanCompleted;

                            // These defaults only shape the displayed text. The totals further
                            // down parse the raw fields of progress again.
                            if (paid == null || paid.equals(""))
                                paid = "0";
                            if (cost == null || cost.equals(""))
                                cost = "0";
                            if (expenses == null || expenses.equals(""))
                                expenses = "";
                            // A null name is replaced by a placeholder so the text below can still
                            // be built. Newlines become spaces so the name stays on the first line
                            // of the entry.
                            if (name == null)
                                name = "error! procedure name is null";
                            name = name.replace('\n', ' ');
                            if (notes == null)
                                notes = "";
                            if (insuranceName == null || insuranceName.equals(""))
                                insuranceName = "";
                            if (insuranceCopay == null || insuranceCopay.equals(""))
                                insuranceCopay = "0";
                            if (insuranceCompleted == null || insuranceCompleted.equals(""))
                                insuranceCompleted = "0";

                            // Insurance data
                            if (!insuranceName.equals("")) {
                                // The insurance text reads as the insurance_pays string, the
                                // formatted copay and the currency symbol. Both insurance lists
                                // get an entry either way, "" when there is no insurance name,
                                // which keeps them index-aligned with displayLines.
                                insuranceName = getActivity().getString(R.string.insurance_pays) + " "
                                        + currencyFormatter.format(insuranceCopay) + currencySymbol;
                                insuranceCompletedList.add(insuranceCompleted);
                                insuranceTextList.add(insuranceName);
                            }
                            else {
                                insuranceCompletedList.add("");
                                insuranceTextList.add("");
                            }

                            // Notes longer than 101 characters are cut to their first 100. For
                            // example, a 150-character note becomes 100 characters, while one of
                            // exactly 101 is kept whole.
                            if (notes.length() > 101)
                                notes = notes.substring(0, 100);
                            notes = notes.replace('\n', ' ');

                            // The notes label and the trailing newline are added only for
                            // non-empty notes, so a record without notes adds no extra line.
                            if (!notes.equals(""))
                                notes = getActivity().getString(R.string.edit_plan_dialog_notes) + " " + notes + "\n";

                            // Each entry reads "<date>:<name>." and then an optional notes line.
                            // It continues with the payment label and "paid / cost", each passed
                            // through CurrencyFormatter and suffixed with currencySymbol. A check
                            // mark is added when a receipt was issued, and another with "myDATA"
                            // when mMydataMark is non-empty.
                            displayLines.add(dateFormatter.formatFullDate(
                                    mCal.get(Calendar.DAY_OF_MONTH), mCal.get(Calendar.MONTH), recordYear) + ":"
                                    + name + ".\n" + notes
                                    + getActivity().getString(R.string.add_progress_dialog_payment)
                                    + " " + currencyFormatter.format(paid) + currencySymbol + " / "
                                    + currencyFormatter.format(cost) + currencySymbol
                                    + (progress.receipt ? "  \u2713" : "") + " "
                                    + ((progress.mMydataMark != null && !progress.mMydataMark.equals("")) ? "\u2713 myDATA" : ""));

                            // Commas are removed before parsing paid and cost, so "1,200.50" adds
                            // 1200.5. A null or unparseable value throws, and the empty catch
                            // makes it add nothing.
                            try {
                                totalPayments += Double.parseDouble(progress.paid.replace(",", ""));
                            } catch (Exception e) {
                            }
                            try {
                                totalTreatments += Double.parseDouble(progress.cost.replace(",", ""));
                            } catch (Exception e) {
                            }
                            // Expenses are parsed as stored, without removing commas, so "1,200"
                            // fails to parse and adds nothing.
                            try {
                                totalExpenses += Double.parseDouble(progress.expenses);
                            } catch (Exception e) {
                            }
                            // A copay counts only when healthplanCompleted is exactly "1". It is
                            // parsed as stored, and a null field or bad number adds nothing.
                            try {
                                if (progress.healthplanCompleted.equals("1"))
                                    totalInsurance += Double.parseDouble(progress.healthplanCopay);
                            } catch (Exception e) {
                            }
                        }

                        // The list is rebuilt before the totals are written, so the rows appear
                        // even if formatting the totals throws.
                        refreshList(); // Display list

                        // Worked example with one record: paid 100, cost 200, expenses 20, copay
                        // 30 with completed "1". That gives a total of 130, a remainder of 200 -
                        // 100 - 30 = 70 and a net profit of 130 - 20 = 110.
                        double totalSum = totalPayments + totalInsurance;

                        // Set total
                        try {
                            // "%.2f" with Locale.ENGLISH always gives a dot decimal with two
                            // places, so 130 becomes "130.00" before it reaches CurrencyFormatter,
                            // whatever the device locale.
                            totalView.setText(currencyFormatter.format(String.format(Locale.ENGLISH, "%.2f", totalSum))
                                    + currencySymbol);

                            // Set remainder
                            Double remainder = totalTreatments - totalPayments - totalInsurance;
                            // The remainder goes negative when payments plus completed insurance
                            // exceed the cost. For example, cost 100, paid 80 and insurance 30
                            // give -10.00.
                            remainderView.setText(currencyFormatter.format(String.format(Locale.ENGLISH, "%.2f", remainder))
                                    + currencySymbol);

                            // Set net profit
                            netProfitView.setText(currencyFormatter.format(String.format(Locale.ENGLISH, "%.2f",
                                    (totalSum - totalExpenses))) + currencySymbol);
                        } catch (Exception ex) {
                        }
                        // The bar is hidden only after the list and the totals are both updated.
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                            progressBar.setVisibility(View.GONE);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Shows the error unless guest mode is on or the fragment is detached,
                        // then hides the progress bar. This path does not compare load
                        // generations.
                        if (!isGuestMode() && getActivity() != null)
                            Toast.makeText(getActivity(), e.toString(),
                                    Toast.LENGTH_LONG).show();
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                            progressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Reads the stored user id, or "" if there is none. It forms part of every collection path in
     * this fragment.
     */
    private String getUserId() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultSharedPreferences.getString("userid", "");
    }

    private boolean isGuestMode() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultSharedPreferences.getBoolean("guest_mode", false);
    }

    /**
     * Stores the attaching context. onCreate and onCreateView later overwrite it with
     * getActivity().
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    /**
     * Finds the views, reads the currency symbol, starts a load of all years and then wires the
     * click listeners. The query answers asynchronously, so its callback runs after this method
     * returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
// Inflate the layout for this fragment
        View view = inflater.inflate(
                R.layout.progress_payments_fragment, container, false);
        remainderView = (TextView) view
                .findViewById(R.id.txt_remainder);
        listView = (ListView) view
                .findViewById(R.id.plan_listview);
        totalView = (TextView) view
                .findViewById(R.id.txt_total);
        netProfitView = (TextView) view
                .findViewById(R.id.txt_treatment_history_net_profit);
        emptyListView = (TextView) view
                .findViewById(R.id.empty_list);
        ImageButton selectYearBtn = (ImageButton) view.findViewById(R.id.btn_select_year);
        netProfitImage = (ImageView) view.findViewById(R.id.treatment_history_image_net_profit);
        totalImage = (ImageView) view.findViewById(R.id.treatment_history_image_total);
        remainderImage = (ImageView) view.findViewById(R.id.treatment_history_image_remainder);
        Button addProgressBtn = (Button) view.findViewById(R.id.btn_add_progress);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        context = getActivity();

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // getString throws ClassCastException when the stored "currency" value is not a string.
        // The empty catch then keeps the "" default.
        try {
            currencySymbol = defaultSharedPreferences.getString("currency", "$");
        } catch (Exception ex) {
        }

        // Year 0 means no year filter, so the first view lists every record of the patient.
        loadPayments(0);

        // Each of the three images plays the click animation and toasts its label along with the
        // current text of the matching total view.
        netProfitImage.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(
                        getActivity(), R.anim.image_click);
                view.startAnimation(fadeOutAnimation);

                Toast toast1 = Toast.makeText(getActivity(),
                        context.getString(R.string.net_profit) + ": " + netProfitView.getText().toString(), Toast.LENGTH_SHORT);
                toast1.show();
            }
        });
        totalImage.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(
                        getActivity(), R.anim.image_click);
                view.startAnimation(fadeOutAnimation);

                Toast toast1 = Toast.makeText(getActivity(),
                        context.getString(R.string.plan_total) + " " + totalView.getText().toString(), Toast.LENGTH_SHORT);
                toast1.show();

                int[] location = new int[2];
                totalView.getLocationOnScreen(location);

                int[] targetLocation = new int[2];
                remainderImage.getLocationOnScreen(targetLocation);
            }
        });
        remainderImage.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(
                        getActivity(), R.anim.image_click);
                view.startAnimation(fadeOutAnimation);

                Toast toast1 = Toast.makeText(getActivity(),
                        context.getString(R.string.plan_remainder) + " " + remainderView.getText().toString(), Toast.LENGTH_SHORT);
                toast1.show();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Taps within 2000 ms of the last accepted one are ignored. For example, a second
                // tap 1500 ms after the first opens no second dialog.
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                FragmentManager fm2 = getActivity().getSupportFragmentManager();
                AddProgressDialog addProgressDialog = new AddProgressDialog();
                Bundle args2 = new Bundle();
                // Position i reads paymentIds and progressList at the same index, which relies on
                // the lists being filled together in loadPayments.
                args2.putString("id", paymentIds.get(i)); // record id (same as progress id)
                args2.putString("patientid", progressList.get(i).patientid);
                args2.putString("name", progressList.get(i).name); // procedure name
                args2.putString("cost", progressList.get(i).cost);
                args2.putString("expenses", progressList.get(i).expenses);
                args2.putString("notes", progressList.get(i).notes);
                args2.putString("paid", progressList.get(i).paid); // amount paid
                args2.putString("healthplanDescription", progressList.get(i).healthplanDescription);
                args2.putString("healthplanCopay", progressList.get(i).healthplanCopay);
                args2.putString("healthplanCompleted", progressList.get(i).healthplanCompleted);
                args2.putInt("paymentMethod", progressList.get(i).paymentMethod);
                args2.putBoolean("receipt", progressList.get(i).receipt);
                args2.putLong("date", progressList.get(i).date);
                args2.putInt("tabNumber", 5);
                args2.putString("mark", progressList.get(i).mMydataMark);
                addProgressDialog.setArguments(args2);
                addProgressDialog.show(fm2, "dialog");
            }
        });
        addProgressBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the save-first message only when patientId is exactly an empty string.
                // Otherwise the license check runs with alerts enabled, and only if it passes does
                // the add dialog open.
                if (((PatientFolderActivity) getActivity()).patientId != null
                        && ((PatientFolderActivity) getActivity()).patientId.equals("")) {
                    Toast.makeText(getActivity(), context.getString(R.string.save_patient_first),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                LicenseChecker licenseChecker = new LicenseChecker(getActivity(), true);
                if (!licenseChecker.verifyLicense()) {
                    return;
                }
                FragmentManager fm = getActivity().getSupportFragmentManager();
                AddProgressDialogFragment addProgressDialogFragment = new AddProgressDialogFragment();
                addProgressDialogFragment.show(fm, "dialog");
            }
        });

        selectYearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((PatientFolderActivity) getActivity()).patientId != null
                        && ((PatientFolderActivity) getActivity()).patientId.equals("")) {
                    Toast.makeText(getActivity(), context.getString(R.string.save_patient_first),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                FirebaseFirestore db = FirebaseFirestore.getInstance();
                Query query = db.collection("users/" + getUserId() + "/progresspayments");

                Query getEarliestDate = query
                        .whereEqualTo("patientid", ((PatientFolderActivity) getActivity()).patientId)
                        .orderBy("date", Query.Direction.ASCENDING).limit(1);

                // Source.CACHE reads only the locally cached copy, so the earliest year comes from
                // records already on the device. The query is sorted ascending with limit 1, so
                // the single result is the oldest record.
                getEarliestDate
                        .get(Source.CACHE)
                        .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                            @Override
                            public void onSuccess(QuerySnapshot documentSnapshots) {
                                if (documentSnapshots == null) {
                                    return;
                                }
                                // Stays "0" when the query returns no document, which the check
                                // below turns into the current year.
                                String date = "0";

                                for (QueryDocumentSnapshot document : documentSnapshots) {
                                    Progress progress = document.toObject(Progress.class);
                                    date = String.valueOf(progress.date);
                                }

                                Calendar calendar = Calendar.getInstance();
                                int currentYear = calendar.get(Calendar.YEAR);

                                calendar.setTimeInMillis(Long.parseLong(date));
                                int earliestYear = calendar.get(Calendar.YEAR);

                                // No record found: offer only the current year
                                if (date.equals("0") || earliestYear == 0)
                                    earliestYear = currentYear;

                                // The array holds one slot per year from the earliest to the
                                // current year. For example, with 2019 and 2024 it has six
                                // entries, filled 2024 down to 2019; with no records it has one
                                // entry, the current year.
                                final int[] years = new int[(currentYear - earliestYear) + 1];

                                int i = 0;

                                while (currentYear >= earliestYear) {
                                    years[i] = currentYear; // Add year to years list
                                    currentYear--;
                                    i++;
                                }

                                CharSequence[] items = new String[years.length];

                                for (i = 0; i < items.length; i++) {
                                    items[i] = Integer.toString(years[i]);
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                                builder.setTitle(context.getString(R.string.select_year_dialog_title));
                                // Choosing an item parses its text back to a year and reloads the
                                // list for that year only.
                                builder.setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        loadPayments(Integer.parseInt(items[item].toString()));
                                        dialog.dismiss();
                                    }
                                });
                                Dialog dialog = builder.show();
                                try {
                                    // Looks up the platform's "titleDivider" view id and recolors
                                    // that view when the dialog has one. A missing view is
                                    // skipped, and any exception is ignored.
                                    int dividerId = context.getResources().getIdentifier("titleDivider", "id", "android");
                                    View divider = dialog.findViewById(dividerId);
                                    if (divider != null)
                                        divider.setBackgroundColor(context.getResources().getColor(R.color.dialog_background));
                                } catch (Exception ex) {
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // A failed cache read shows the error unless guest mode is on or
                                // the fragment is detached, and no year list is shown.
                                if (!isGuestMode() && getActivity() != null)
                                    Toast.makeText(getActivity(), e.toString(),
                                            Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });
        return view;
    }
}
