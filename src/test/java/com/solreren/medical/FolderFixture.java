package com.solreren.medical;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import model.Patient;

/** The patient-folder tests' steps: open a folder as the app opens it, type, save, read the store. */
final class FolderFixture {
    private FolderFixture() {
    }

    /**
     * Lets the snackbars shown time out: the app's snackbar queue (SnackbarManager) is a singleton
     * that outlives the test, and a snackbar left showing holds back the next test's first one.
     */
    static void letSnackbarsTimeOut() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    static Patient store(String uid, String id, String name, String phone1) {
        Patient patient = new Patient();
        patient.id = id;
        patient.name = name;
        patient.phone1 = phone1;
        return put(uid, patient);
    }

    static Patient put(String uid, Patient patient) {
        FirebaseFirestore.getInstance().collection("users/" + uid + "/patients").document(patient.id).set(patient);
        TestSupport.idle();
        return patient;
    }

    static PatientFolderActivity open(Intent intent) {
        PatientFolderActivity folder = Robolectric.buildActivity(PatientFolderActivity.class, intent).setup().get();
        TestSupport.idle();
        return folder;
    }

    /** Opens the patient as a tap on its row of the patients list does. */
    static PatientFolderActivity openFromList(String pid) {
        return open(listIntent(pid));
    }

    /** What a tap on the patient's row of the patients list starts. */
    static Intent listIntent(String pid) {
        PatientsActivity list = Robolectric.buildActivity(PatientsActivity.class).setup().get();
        TestSupport.idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        ListView rows = list.findViewById(R.id.patients_list);
        for (int i = 0; i < rows.getCount(); i++) {
            if (list.ids.get(i).equals(pid)) shadowOf(rows).performItemClick(i);
        }
        return shadowOf(list).getNextStartedActivity();
    }

    static void type(android.app.Activity activity, int id, String text) {
        type(activity.getWindow().getDecorView(), id, text);
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void save(PatientFolderActivity folder) {
        shadowOf(folder).clickMenuItem(R.id.action_folder_save);
        TestSupport.idle();
    }

    static List<Patient> patients(String uid) {
        Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection("users/" + uid + "/patients").get();
        TestSupport.idle();
        List<Patient> patients = new ArrayList<>();
        for (QueryDocumentSnapshot document : task.getResult()) patients.add(document.toObject(Patient.class));
        return patients;
    }

    /** Clicks the view showing this text (buttons that only have an onClick attribute). */
    static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
