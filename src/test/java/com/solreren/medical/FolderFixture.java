package com.solreren.medical;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.PlayStoreAccount;
import android.preference.PreferenceManager;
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
     * The paid state: the store account owns a monthly subscription (or none), the app's
     * SubscriptionManager records the licence code from it, and the "subscribed" flag is set as
     * the subscription screen leaves it after a purchase.
     */
    static void paid(boolean paid) {
        PlayStoreAccount.clear();
        if (paid) PlayStoreAccount.addPurchase("monthly", true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("subscribed", paid).commit();
        new SubscriptionManager(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        TestSupport.idle();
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
        PatientsActivity list = Robolectric.buildActivity(PatientsActivity.class).setup().get();
        TestSupport.idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        ListView rows = list.findViewById(R.id.patients_list);
        for (int i = 0; i < rows.getCount(); i++) {
            if (list.ids.get(i).equals(pid)) shadowOf(rows).performItemClick(i);
        }
        return open(shadowOf(list).getNextStartedActivity());
    }

    static void type(android.app.Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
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
