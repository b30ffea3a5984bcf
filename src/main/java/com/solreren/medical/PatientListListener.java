/*
 * Starts the per-patient balance calculation for the remainders view. loadRemainders passes the
 * activity, Firestore, the shared description and amount lists, a formatter and a one-element
 * total. For each patient document, this listener queries that patient's progress payments from
 * the cache and hands them to PatientPaymentsListener with fresh accumulators. Results are listed
 * in the order the queries complete, not in patient order.
 */
package com.solreren.medical;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.util.ArrayList;

import model.Patient;

class PatientListListener implements OnSuccessListener<QuerySnapshot> {

    final PracticeBookActivity activity;

    final FirebaseFirestore firestore;
    final ArrayList descriptions;
    final CurrencyFormatter formatter;
    final ArrayList dueAmounts;
    final double[] totalDue;

    PatientListListener(PracticeBookActivity activity, FirebaseFirestore firestore, ArrayList descriptions, CurrencyFormatter formatter, ArrayList dueAmounts, double[] totalDue) {
        this.activity = activity;
        this.firestore = firestore;
        this.descriptions = descriptions;
        this.formatter = formatter;
        this.dueAmounts = dueAmounts;
        this.totalDue = totalDue;
    }

    @Override
    public void onSuccess(QuerySnapshot documentSnapshots) {
        if (documentSnapshots != null) {
            for (QueryDocumentSnapshot documentSnapshot : documentSnapshots) {
                // Scan each patient
                final Patient patient = documentSnapshot.toObject(Patient.class);
                final String patientid = patient.id;
                // One-element arrays let the payments listener write its sums back; each patient
                // gets its own set.
                final double[] costTotal = {0.0}; // All procedures costs
                final double[] paidTotal = {0.0}; // All payments
                final double[] copayTotal = {0.0}; // Insurance copays
                final double[] biggestBalance = {0.0}; // Total amount due for a patient
                final double[] pendingTotal = {0.0}; // Insurance pending amount
                final String name = patient.name;
                // Find all procedures for a patient
                Task<QuerySnapshot> taskProgresses = firestore.collection("users/" + activity.getStoredUserId() + "/progresspayments").whereEqualTo("patientid", patientid).get(Source.CACHE);
                taskProgresses.addOnSuccessListener(new PatientPaymentsListener(this, costTotal, paidTotal, copayTotal, biggestBalance, pendingTotal, patientid, name));
                taskProgresses.addOnFailureListener(new PatientPaymentsFailureListener(this));
            }
        }
    }
}
