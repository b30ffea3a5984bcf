package com.solreren.medical;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.dropbox.core.android.Auth;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.util.ArrayList;

import model.Condition;
import model.Patient;
import model.Progress;
import model.User;

/**
 * The patient folder: the seven tabs of TabsPagerAdapter for the patient of extra "pid" (none or
 * "" for a new patient). The tabs read and write the public fields below; savePatient stores them
 * as users/<uid>/patients/<pid>.
 */
public class PatientFolderActivity extends AppCompatActivity {
    public Context context;
    public String patientId = "";
    public String patientName, phone1, phone2, email, address, postcode, city, insuranceCompany,
            insuranceNumber, patientCode, generalComments, occupation, referred, icd, medicalComments,
            recallDate, recallDate2, recallNotes, diagnosis, prescription;
    public String medicalAlerts = "", gender = "", status = "", smsStatus = "0";
    public long birthdate, registrationDate;
    public ArrayList<Condition> conditions = new ArrayList<>();
    /** Read by DrugsFragment, which copies them into its own list of the patient's drugs. */
    public static ArrayList<String> drugs = new ArrayList<>();
    public boolean dropboxConnected = false;
    private static final String DROPBOX_CREDENTIAL = "dropbox_credential";
    /** A Dropbox sign-in was started; its credential is read on return. */
    private boolean dropboxLinking = false;
    ViewPager viewPager;

    private String getStoredUserId() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("userid", "");
    }

    private boolean isGuestMode() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("guest_mode", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_patient_folder);
        viewPager = findViewById(R.id.patient_folder_pager);
        ((TabLayout) findViewById(R.id.patient_folder_tabs)).setupWithViewPager(viewPager);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The tabs keep their lists in static fields; a folder starts from this patient's own.
        MedicalAnamnesisFragment.checkBoxes.clear();
        DrugsFragment.drugsSelected.clear();
        drugs = new ArrayList<>();
        String pid = getIntent().getStringExtra("pid");
        if (pid == null || pid.equals("")) {
            registrationDate = System.currentTimeMillis();
            setTitle(R.string.new_patient);
            reloadTabs(0);
            return;
        }
        FirebaseFirestore.getInstance().collection("users/" + getStoredUserId() + "/patients").document(pid).get(Source.DEFAULT)
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot snapshot) {
                        Patient patient = snapshot.toObject(Patient.class);
                        if (patient == null) {
                            Toast.makeText(PatientFolderActivity.this, R.string.patient_not_found, Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }
                        showPatient(snapshot.getId(), patient);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(PatientFolderActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
    }

    /** Copies the stored patient into the fields the tabs show, then builds the tabs. */
    void showPatient(String id, Patient p) {
        patientId = id;
        patientName = p.name;
        phone1 = p.phone1;
        phone2 = p.phone2;
        email = p.email;
        address = p.address;
        postcode = p.postcode;
        city = p.city;
        insuranceCompany = p.insuranceCompany;
        insuranceNumber = p.insuranceNumber;
        patientCode = p.patientCode;
        generalComments = p.generalComments;
        occupation = p.occupation;
        referred = p.referred;
        icd = p.icd;
        medicalComments = p.comments;
        recallDate = p.recallDate;
        recallDate2 = p.recallDate2;
        recallNotes = p.recallNotes;
        diagnosis = p.diagnosis;
        prescription = p.prescription;
        birthdate = p.birthdate;
        registrationDate = p.registrationDate;
        // The tabs compare these with "" and "0", so they are never null here.
        medicalAlerts = p.medicalAlerts == null ? "" : p.medicalAlerts;
        gender = p.gender == null ? "" : p.gender;
        status = p.status == null ? "" : p.status;
        smsStatus = p.smsStatus == null ? "0" : p.smsStatus;
        conditions = p.conditions == null ? new ArrayList<Condition>() : p.conditions;
        drugs = p.drugs == null ? new ArrayList<String>() : p.drugs;
        setTitle(patientName);
        reloadTabs(0);
    }

    /**
     * The licence check the dialogs run before they write; with showErrors a blocked user is told
     * why.
     */
    public boolean validateForm(boolean showErrors) {
        return new LicenseChecker(this, showErrors).verifyLicense();
    }

    /** Builds the pages anew (each tab reads the fields again) and shows the given tab. */
    public void reloadTabs(int tab) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (Fragment fragment : fm.getFragments()) {
            // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>".
            if (fragment.getTag() != null && fragment.getTag().startsWith("android:switcher:" + viewPager.getId() + ":")) {
                transaction.remove(fragment);
            }
        }
        transaction.commitNowAllowingStateLoss();
        viewPager.setAdapter(new TabsPagerAdapter(fm, this));
        viewPager.setCurrentItem(tab, false);
    }

    /** The patient as the tabs now hold it, with the checked conditions and the listed drugs. */
    Patient buildPatient() {
        if (MedicalAnamnesisFragment.checkBoxes.size() > 0) {
            conditions = new ArrayList<>();
            for (ConditionRow row : MedicalAnamnesisFragment.checkBoxes) {
                if (row.checkBox.isChecked()) conditions.add(row.condition);
            }
        }
        if (getSupportFragmentManager().getFragments().size() > 0) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DrugsFragment) drugs = new ArrayList<>(DrugsFragment.drugsSelected);
            }
        }
        Patient patient = new Patient(patientName, phone1, phone2, email, address, city, birthdate, insuranceCompany,
                insuranceNumber, medicalAlerts, gender, status, occupation, generalComments, referred, recallDate,
                recallNotes, recallDate2, smsStatus, patientCode, registrationDate, postcode, prescription, diagnosis,
                medicalComments, icd, conditions, drugs);
        patient.userId = getStoredUserId();
        return patient;
    }

    /**
     * Writes the patient; a new one gets its document id at once (stored in patientId and in the
     * patient's id field), so the tabs can use it before the write completes.
     */
    public void savePatient() {
        Patient patient = buildPatient();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference reference = patientId == null || patientId.equals("")
                ? db.collection("users/" + getStoredUserId() + "/patients").document()
                : db.collection("users/" + getStoredUserId() + "/patients").document(patientId);
        patientId = reference.getId();
        patient.id = patientId;
        if (PatientGeneralFragment.pidField != null) PatientGeneralFragment.pidField.setText(patientId);
        setTitle(patientName);
        reference.set(patient)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        Toast.makeText(context, R.string.saved, Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (!isGuestMode()) Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Prints the patient summary: every part of PatientPdfAdapter, with this patient's payments
     * and the clinic's terms and header from users/<uid>.
     */
    void printPatientPdf() {
        final Patient patient = buildPatient();
        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("users/" + getStoredUserId() + "/progresspayments").whereEqualTo("patientid", patientId)
                .orderBy("date", Query.Direction.ASCENDING).get(Source.DEFAULT)
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshots) {
                        final ArrayList<Progress> progressList = new ArrayList<>();
                        for (QueryDocumentSnapshot document : snapshots) {
                            progressList.add(document.toObject(Progress.class));
                        }
                        db.collection("users").document(getStoredUserId()).get(Source.DEFAULT)
                                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                    @Override
                                    public void onSuccess(DocumentSnapshot snapshot) {
                                        User user = snapshot.toObject(User.class);
                                        String terms = user == null || user.terms == null ? "" : user.terms;
                                        String infoprint = user == null ? "" : user.infoprint;
                                        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                                        printManager.print(patient.name + "", new PatientPdfAdapter(PatientFolderActivity.this,
                                                patientId, !terms.equals(""), true, true, true, true, true, patient,
                                                progressList, terms, infoprint, true), null);
                                    }
                                })
                                .addOnFailureListener(new FailureToast());
                    }
                })
                .addOnFailureListener(new FailureToast());
    }

    private class FailureToast implements OnFailureListener {
        @Override
        public void onFailure(Exception e) {
            if (!isGuestMode()) Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlinks Dropbox when it is linked: forgets the credential and revokes the token off the main
     * thread. When it is not, this starts the Dropbox sign-in (the photos tab's "connect" action
     * calls it in that state); onResume takes the credential it yields.
     */
    public void disconnectDropbox() {
        if (dropboxConnected) {
            dropboxConnected = false;
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove(DROPBOX_CREDENTIAL).apply();
            new Thread(DropboxClientHolder2::revokeAccess).start();
            invalidateOptionsMenu();
        } else {
            dropboxLinking = true;
            Auth.startOAuth2PKCE(this, getString(R.string.dropbox_app_key), DropboxClientHolder.getClient());
        }
    }

    /** Back from the Dropbox sign-in its credential is stored; a stored credential links Dropbox. */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (dropboxLinking) {
            dropboxLinking = false;
            DbxCredential credential = Auth.getDbxCredential();
            if (credential != null) prefs.edit().putString(DROPBOX_CREDENTIAL, DbxCredential.Writer.writeToString(credential)).apply();
        }
        String stored = prefs.getString(DROPBOX_CREDENTIAL, null);
        if (stored != null && !dropboxConnected) {
            try {
                DropboxClientHolder2.init(DbxCredential.Reader.readFully(stored));
                dropboxConnected = true;
                invalidateOptionsMenu();
            } catch (JsonReadException e) {
                prefs.edit().remove(DROPBOX_CREDENTIAL).apply();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.patient_folder, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_folder_dropbox).setTitle(dropboxConnected ? R.string.action_disconnect_dropbox : R.string.action_connect_dropbox);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_folder_save:
                if (validateForm(true)) savePatient();
                return true;
            case R.id.action_folder_pdf:
                printPatientPdf();
                return true;
            case R.id.action_folder_appointments:
                // Appointment titles hold the patient's name.
                new CalendarEventsTask(this).execute("%" + patientName + "%");
                return true;
            case R.id.action_folder_dropbox:
                disconnectDropbox();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
