/*
 * Computes one patient's unpaid balance from that patient's progress payments. When the balance is
 * positive, it adds the patient to the remainders list and re-renders it. The sums live in
 * one-element arrays created by PatientListListener. The descriptions, amounts, patient ids and
 * grand total are shared by all patients, so each callback appends at most one row and rebuilds
 * the adapter from the whole lists. After the last patient's callback, the screen shows every
 * debtor and the sum of their balances.
 */
package com.solreren.medical;

import android.view.View;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Locale;

import model.Progress;

class PatientPaymentsListener implements OnSuccessListener<QuerySnapshot> {

    final PatientListListener patientListener;
    final double[] costTotal;
    final double[] paidTotal;
    final double[] copayTotal;
    final double[] biggestBalance;
    final double[] pendingTotal;
    final String patientid;
    final String name;

    PatientPaymentsListener(PatientListListener patientListener, double[] costTotal, double[] paidTotal, double[] copayTotal, double[] biggestBalance, double[] pendingTotal, String patientid, String name) {
        this.patientListener = patientListener;
        this.costTotal = costTotal;
        this.paidTotal = paidTotal;
        this.copayTotal = copayTotal;
        this.biggestBalance = biggestBalance;
        this.pendingTotal = pendingTotal;
        this.patientid = patientid;
        this.name = name;
    }

    @Override
    public void onSuccess(QuerySnapshot documentSnapshots) {
        if (documentSnapshots != null) {
            // Copays not yet completed are summed here; they only annotate the row and never lower
            // the balance.
            double pending = 0.0;
            for (QueryDocumentSnapshot documentSnapshot : documentSnapshots) {
                final Progress progress = documentSnapshot.toObject(Progress.class);
                String cost = progress.cost; // Cost for patient
                // "", "," and "." count as 0 because Double.parseDouble would throw on them.
                // Grouping commas are dropped, as the payment dialogs do, so "1,500" counts as
                // 1500. Any other unparseable value is skipped by the catch.
                if (cost == null || cost.equals("") || cost.equals(",") || cost.equals(".")) {
                    cost = "0";
                }
                try {
                    costTotal[0] = costTotal[0] + Double.parseDouble(cost.replace(",", ""));
                } catch (Exception e) {

                }
                String paid = progress.paid; // Paid for patient
                if (paid == null || paid.equals("") || paid.equals(",") || paid.equals(".")) {
                    paid = "0";
                }
                try {
                    paidTotal[0] = paidTotal[0] + Double.parseDouble(paid.replace(",", ""));
                } catch (Exception e) {

                }
                String copay = progress.healthplanCopay; // Insurance copay
                String insurancePaid = progress.healthplanCompleted; // Insurance completed
                if (copay == null || copay.equals("") || copay.equals(",") || copay.equals(".")) {
                    copay = "0";
                }
                try {
                    // A null completed flag throws here, and the catch leaves that copay out of
                    // both sums.
                    if (insurancePaid.equals("1")) { // Insurance paid
                        copayTotal[0] = copayTotal[0] + Double.parseDouble(copay);
                    } else {
                        pending = pending + Double.parseDouble(copay);
                    }
                } catch (Exception e) {

                }
            }
            // Example: cost 1000, paid 600 and a completed copay of 150 give a balance of 250, so
            // the patient is listed.
            biggestBalance[0] = (costTotal[0] - paidTotal[0]) - copayTotal[0]; // Cost - payments - insurance copays
            // The sum of the copays not yet completed. For example, 150 in outstanding copays shows
            // as 150.
            pendingTotal[0] = pending; // Insurance pending
            // A zero or negative balance, as with an overpayment, leaves the patient out of the
            // list and the total.
            if (biggestBalance[0] > 0.0) { // Patient has unpaid balance
                // patientIds, descriptions and dueAmounts grow together, so one index names the
                // same patient in all three. The remainders click handler relies on this to open
                // the right folder.
                patientListener.activity.patientIds.add(patientid);
                String text = name;
                if (pendingTotal[0] != 0.0) {
                    text = text + patientListener.activity.getString(R.string.insurance_pending) + ": " + patientListener.formatter.format(String.format(Locale.ENGLISH, "%.2f", pendingTotal[0])) + patientListener.activity.currency; // Append insurance pending
                }
                patientListener.descriptions.add(text);
                patientListener.dueAmounts.add(biggestBalance[0]);
                patientListener.totalDue[0] = patientListener.totalDue[0] + biggestBalance[0]; // Add this balance to the total due for all patients
            }

            // The adapter is rebuilt after every patient's query, even one that added nothing, so
            // the list and total refresh as results arrive.
            patientListener.activity.remaindersAdapter = new RemaindersArrayAdapter(patientListener.activity, patientListener.descriptions, patientListener.activity.patientIds, patientListener.dueAmounts);
            patientListener.activity.remaindersList.setAdapter(patientListener.activity.remaindersAdapter);
            patientListener.activity.remaindersText.setText(patientListener.formatter.format(String.format(Locale.ENGLISH, "%.2f", patientListener.totalDue[0])) + patientListener.activity.currency);
            // The empty text is hidden once any row exists and is not shown again here.
            if (patientListener.descriptions != null && patientListener.descriptions.size() != 0) {
                patientListener.activity.emptyListText.setVisibility(View.GONE);
            }
            if (patientListener.descriptions != null) {
                patientListener.activity.getSupportActionBar().setSubtitle(String.valueOf(patientListener.descriptions.size()) + " " + patientListener.activity.getString(R.string.records));
            }
        }
    }
}
