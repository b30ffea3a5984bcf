/*
 * Builds the diagnosis and prescription tab inside PatientFolderActivity. The two text boxes start
 * from the activity's diagnosis and prescription fields, and every change is written straight
 * back, so the activity always holds the current text. The boxes are also kept in static fields,
 * which are replaced on each onCreateView. The three buttons open dialogs on the activity's
 * fragment manager, and two of them pass patient details read from the activity as Bundle string
 * arguments.
 */
package com.solreren.medical;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

/**
 * Diagnosis and prescriptions tab of the patient folder. AddDiagnosisDialog and PrescriptionDialog
 * prepend their text to the static fields below; every edit is copied to the activity, which saves
 * it with the patient. The tab opens the diagnosis, prescription and medical certificate dialogs.
 */
public class PrescriptionsFragment extends Fragment {
    static EditText diagnosisEdit;
    static EditText prescriptionEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.prescriptions_fragment, container, false);
        // Any host other than PatientFolderActivity makes this cast throw ClassCastException. The
        // listeners below capture this reference and read its fields when they fire, not when the
        // view is built.
        final PatientFolderActivity folder = (PatientFolderActivity) getActivity();
        diagnosisEdit = view.findViewById(R.id.txt_diagnosis);
        prescriptionEdit = view.findViewById(R.id.txt_prescriptions);
        // The stored text is set before the watchers are attached, so loading it does not write
        // the same value back to the activity.
        diagnosisEdit.setText(folder.diagnosis);
        prescriptionEdit.setText(folder.prescription);
        // Each edit replaces folder.diagnosis with the whole current text. This includes text that
        // a dialog prepends through the static field.
        diagnosisEdit.addTextChangedListener(new Watcher() {
            @Override
            public void afterTextChanged(Editable s) {
                folder.diagnosis = s.toString();
            }
        });
        prescriptionEdit.addTextChangedListener(new Watcher() {
            @Override
            public void afterTextChanged(Editable s) {
                folder.prescription = s.toString();
            }
        });

        view.findViewById(R.id.btn_add_diagnosis).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AddDiagnosisDialog().show(folder.getSupportFragmentManager(), "dialog");
            }
        });
        view.findViewById(R.id.btn_new_prescription).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values are read from the activity at click time, so a dialog opened later
                // picks up later changes to the folder.
                Bundle args = new Bundle();
                args.putString("patientinfo", folder.patientName);
                args.putString("patientalerts", folder.medicalAlerts);
                args.putString("patientphone1", folder.phone1);
                args.putString("patientphone2", folder.phone2);
                args.putString("patientemail", folder.email);
                PrescriptionDialog dialog = new PrescriptionDialog();
                dialog.setArguments(args);
                dialog.show(folder.getSupportFragmentManager(), "dialog");
            }
        });
        view.findViewById(R.id.btn_medical_certificate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("name", folder.patientName);
                MedicalCertificateDialog dialog = new MedicalCertificateDialog();
                dialog.setArguments(args);
                dialog.show(folder.getSupportFragmentManager(), "dialog");
            }
        });
        return view;
    }

    /**
     * Leaves the before and during callbacks empty, so each listener above only supplies
     * afterTextChanged.
     */
    private abstract static class Watcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
