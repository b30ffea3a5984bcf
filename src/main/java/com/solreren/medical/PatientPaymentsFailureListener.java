/*
 * Shows a failed progress payments query for one patient as a long toast. The other patients'
 * queries and the rows already built are left as they are.
 */
package com.solreren.medical;

import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;

class PatientPaymentsFailureListener implements OnFailureListener {

    final PatientListListener patientListener;

    PatientPaymentsFailureListener(PatientListListener patientListener) {
        this.patientListener = patientListener;
    }

    @Override
    public void onFailure(Exception e) {
        Toast.makeText(patientListener.activity, e.toString(), Toast.LENGTH_LONG).show();
    }
}
