/*
 * Lists the patients in the current user's Firestore patients collection that have a non-empty
 * recallDate2, and lets the user open a patient's folder or clear that patient's recall from a
 * popup. onCreate wires up the views and row taps, then calls loadPatients. loadPatients empties
 * five parallel lists, refills them from the query result and passes them to refreshList, which
 * builds a new adapter. Entry k of every list describes the same patient, so the lists are cleared
 * and appended together. Clearing a recall writes four field updates and reloads the list once all
 * of them finish, whether they succeed or fail.
 */
package com.solreren.medical;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;

import model.Patient;

public class RecallsActivity extends AppCompatActivity {

    /**
     * These five lists are read by position. loadPatients clears all five together and appends to
     * all five in the same branch, so they keep equal lengths and index k refers to one patient in
     * each.
     */
    ArrayList<String> names = new ArrayList<>();
    ArrayList<String> patientIds = new ArrayList<>();
    ArrayList<String> recallDatesFormatted = new ArrayList<>();
    ArrayList<String> smsStatuses = new ArrayList<>();
    ArrayList<String> recallDates = new ArrayList<>();
    Context context;
    RecallsArrayAdapter adapter;
    private ListView recallsList;
    /**
     * Holds the row index of the last tap; the popup buttons use it to look up the patient id in
     * patientIds.
     */
    Integer selectedPosition;
    TextView emptyView;

    DateFormatter dateHelper = new DateFormatter();
    private ProgressBar progressBar;


    /**
     * Called at the end of both the success and the failure path of loadPatients.
     */
    private void hideProgress() {
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the value stored under "userid", or an empty string if none is stored; every
     * Firestore path here is built as users/<id>/patients.
     */
    private String getStoredUserId() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        return sp.getString("userid", "");
    }

    /**
     * When the guest_mode flag is true, loadPatients does not show a toast for a failed query.
     */
    private boolean isGuestMode() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        return sp.getBoolean("guest_mode", false);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t);
        context = this;

        emptyView = findViewById(R.id.empty_list_recalls);
        recallsList = (ListView) findViewById(R.id.recalls_activity_list);
        progressBar = findViewById(R.id.progressBar);

        Toolbar toolbar = findViewById(R.id.my_recalls_toolbar);
        setSupportActionBar(toolbar);
        // An action bar exists only once a toolbar has been passed to setSupportActionBar, so the
        // title and up-button settings are applied inside this check.
        if (toolbar != null) {
            toolbar.setTitle(R.string.action_recalls);
            toolbar.setSubtitle(R.string.subtitle_activity_recalls);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // The query is asynchronous, so this returns at once; rows appear when the success
        // callback calls refreshList.
        loadPatients();

        recallsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Saved in a field so the button handlers created below read the row that was
                // tapped.
                selectedPosition = i;
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.recalls_popup, null);
                // The final true makes the popup focusable; together with a non-null background
                // and outside touch, this lets a tap outside the popup close it.
                final PopupWindow popup = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, true);
                popup.setOutsideTouchable(true);
                popup.setFocusable(true);
                popup.setBackgroundDrawable(new BitmapDrawable());
                popup.showAtLocation(view, Gravity.CENTER, 0, 0);

                layout.findViewById(R.id.popup_recalls_open_folder).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Intent intent = new Intent(RecallsActivity.this, PatientFolderActivity.class);
                        intent.putExtra("pid", patientIds.get(selectedPosition));
                        startActivity(intent);
                        popup.dismiss();
                        // Closing this activity means that leaving the folder screen does not
                        // return to this list.
                        finish();
                    }
                });

                layout.findViewById(R.id.popup_recalls_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        FirebaseFirestore db = FirebaseFirestore.getInstance();
                        // Four separate calls on the selected patient's document clear the recall
                        // fields and set smsStatus to "0". loadPatients() runs once all of them
                        // have finished.
                        Tasks.whenAll(
                        db.collection("users/" + getStoredUserId() + "/patients").document(patientIds.get(selectedPosition)).update("recallDate", ""),
                        db.collection("users/" + getStoredUserId() + "/patients").document(patientIds.get(selectedPosition)).update("recallNotes", ""),
                        db.collection("users/" + getStoredUserId() + "/patients").document(patientIds.get(selectedPosition)).update("recallDate2", ""),
                        db.collection("users/" + getStoredUserId() + "/patients").document(patientIds.get(selectedPosition)).update("smsStatus", "0")
                        ).addOnSuccessListener(new OnSuccessListener<Void>() {
                            // Tasks.whenAll succeeds only when all four updates succeed.
                            @Override
                            public void onSuccess(Void unused) {
                                loadPatients();
                                Toast.makeText(context, getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // Any single failed update lands here, and some of the other
                                // fields may already have been written, so the list is still
                                // reloaded to match the stored data.
                                loadPatients();
                                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                            }
                        });
                        // Runs right after the writes are started, without waiting for them to
                        // complete.
                        popup.dismiss();
                    }
                });
            }
        });
    }

    public void loadPatients() {

        // The lists are emptied before the query runs, so they hold only the new result when
        // refreshList runs.
        showProgress();
        names.clear();
        patientIds.clear();
        recallDatesFormatted.clear();
        smsStatuses.clear();
        recallDates.clear();

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Source.DEFAULT reads from the server and falls back to the local cache if the server
        // cannot be reached.
        db.collection("users/" + getStoredUserId() + "/patients").get(com.google.firebase.firestore.Source.DEFAULT).addOnSuccessListener(new OnSuccessListener<com.google.firebase.firestore.QuerySnapshot>() {
            @Override
            public void onSuccess(com.google.firebase.firestore.QuerySnapshot queryDocumentSnapshots) {
                // If the snapshot is null, refreshList is skipped, but the progress bar is still
                // hidden below.
                if (queryDocumentSnapshots != null) {
                    for (com.google.firebase.firestore.QueryDocumentSnapshot doc : queryDocumentSnapshots) {

                        Patient patient = doc.toObject(Patient.class);
                        String recallDate2 = patient.recallDate2;

                        // Only patients whose recallDate2 is set get a row; everyone else is
                        // skipped completely.
                        if (recallDate2 != null && !recallDate2.equals("")) {
                            String value = patient.name;
                            names.add(value);

                            value = patient.id;
                            patientIds.add(value);

                            value = patient.recallDate2;
                            // The raw recallDate2 is not kept; only this formatted string reaches
                            // the adapter.
                            String fValue = dateHelper.formatIsoDateLong(value, true);
                            recallDatesFormatted.add(fValue);

                            // Unknown recall intervals fall back to "5"; a missing one stays null
                            value = patient.recallDate;
                            if (value != null && !value.equals("5") && !value.equals("3") && !value.equals("1")) {
                                value = "5";
                            }
                            recallDates.add(value);

                            // A missing or empty smsStatus becomes "0", the same value the clear
                            // action writes, so both cases look alike in the row.
                            value = patient.smsStatus;
                            if (value == null || (value.equals(""))) {
                                value = "0";
                            }
                            smsStatuses.add(value);
                        }
                    }
                    // Runs once after the loop, so the adapter is rebuilt a single time per load.
                    refreshList();
                }
                hideProgress();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (!isGuestMode())
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        });
    }

    /**
     * Builds a new adapter over the same five lists on every call instead of updating the old one.
     * The empty view is shown first and hidden only when names has entries. For example, 3
     * matching patients hide the empty view and set the subtitle to "3 " followed by the records
     * string.
     */
    public void refreshList() {
        emptyView.setVisibility(View.VISIBLE);
        adapter = new RecallsArrayAdapter(this, names, patientIds, recallDatesFormatted, smsStatuses, recallDates);
        recallsList.setAdapter(adapter);
        if (names != null && names.size() != 0) {
            emptyView.setVisibility(View.GONE);
        }
        if (names != null) {
            getSupportActionBar().setSubtitle(String.valueOf(names.size()) + " " + getString(R.string.records));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.l, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }
}
