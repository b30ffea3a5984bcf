/*
 * Shows a dialog for adding, renaming or deleting one drug record in Firestore under
 * users/<userid>/drugs, where the user id comes from the default shared preferences. The caller
 * passes the drug's id and name as arguments, and a null or empty id means a new drug. After a
 * write, both Done and delete call loadDrugs on the hosting DrugsActivity and then dismiss, so the
 * dialog has to be shown from that activity. The back key needs two presses to close it.
 */
package com.solreren.medical;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import model.Drug;

public class EditDrugDialog extends AppCompatDialogFragment {
    Context context;
    /**
     * Holds the "id" argument once onCreateDialog runs. Bundle.getString returns null for a
     * missing key, which is why every check here tests for both null and "".
     */
    String drugId = "";
    String drugName = "";
    EditText drugNameField;

    /**
     * Set by the first back press and never cleared, so every later back press closes the dialog
     * at once.
     */
    boolean exitWarningShown = false;

    /**
     * Reads the signed-in user's id, or "" if none is stored. It needs context, which onAttach
     * sets before onCreateDialog runs.
     */
    private String getUserId() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultSharedPreferences.getString("userid", "");
    }

    /**
     * When this returns true, Firestore write failures are not shown as toasts.
     */
    private boolean isGuestMode() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultSharedPreferences.getBoolean("guest_mode", false);
    }

    LocalDatabase dialogHelper;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogHelper = new LocalDatabase(getActivity());
        Bundle mArgs = getArguments();
        drugId = mArgs.getString("id");
        drugName = mArgs.getString("name");
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.edit_drug_dialog);
        dialog.setCancelable(true);
        // Outside touches do not cancel the dialog. Back presses go through the key listener below
        // instead.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();


        final Button doneBtn = (Button) dialog.findViewById(R.id.btn_edit_drug_done);
        ImageButton deleteBtn = (ImageButton) dialog.findViewById(R.id.btn_edit_drug_delete);
        drugNameField = (EditText) dialog.findViewById(R.id.txt_edit_drug_name);

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                // Reacts only to ACTION_DOWN, so the ACTION_UP of the same press does not count as
                // the second press.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    // On the second press the dialog closes, and returning true consumes the key.
                    // If the fragment has no activity, neither branch runs, and returning false
                    // leaves the back key to default handling.
                    if (getActivity() != null && exitWarningShown) {
                        dialog.dismiss();
                        return true;
                    } else if (getActivity() != null && !exitWarningShown) {
                        Toast toast1 = Toast.makeText(getActivity(),
                                getString(R.string.press_again_to_close),
                                Toast.LENGTH_SHORT);
                        toast1.show();
                        exitWarningShown = true;
                        return true;
                    }
                }

                return false;
            }
        });

        drugNameField.setText(drugName);

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A drug that has no id yet has nothing in Firestore to delete, so the button does
                // nothing.
                if (drugId == null || drugId.equals("")) {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                builder.setMessage(R.string.dialog_delete_drug)
                        .setCancelable(true)
                        .setPositiveButton(R.string.dialog_delete_patient_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int id) {
                                FirebaseFirestore db = FirebaseFirestore.getInstance();
                                // Removes the document whose id is drugId, then reloads the
                                // activity's drug list and closes this dialog.
                                db.collection("users/" + getUserId() + "/drugs").document(drugId).delete();
                                ((DrugsActivity) getActivity()).loadDrugs();
                                dismiss();
                            }
                        });

                builder.show();
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes false as the alert flag to the license check. If the check fails, the
                // dialog just closes and nothing is saved.
                if (!isConnected(false)) {
                    dismiss();
                    return;
                }

                String drugNameText = drugNameField.getText().toString();

                // An empty name only shows a toast and leaves the dialog open. A non-empty name
                // leads to exactly one of the add or rename branches below, because their
                // conditions on drugId are opposites.
                if (drugNameText.equals(""))
                    Toast.makeText(getActivity(), getString(R.string.empty_password),
                            Toast.LENGTH_LONG).show();
                else {

                    // document() with no argument creates a reference with a generated id. That id
                    // is copied into the Drug so the stored record carries its own id and owner.
                    if (drugId == null || drugId.equals("")) { // add new drug
                        FirebaseFirestore db = FirebaseFirestore.getInstance();
                        // replaceAll treats the line separator as a regular expression and strips
                        // every line break from the new name. This happens only when adding, and
                        // the rename branch stores the text as typed.
                        drugNameText = drugNameText.replaceAll(System.getProperty("line.separator"), "");
                        DocumentReference docRef = db.collection("users/" + getUserId() + "/drugs").document();
                        Drug drug = new Drug(drugNameText);
                        drug.id = docRef.getId();
                        drug.userId = getUserId();

                        // The write is asynchronous, and both listeners only report problems. The
                        // completion listener shows task.toString() when the task did not succeed,
                        // the failure listener shows the exception message, and guest mode
                        // silences both.
                        docRef.set(drug)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        if (!task.isSuccessful()) {
                                            if (!isGuestMode())
                                                Toast.makeText(context, task.toString(),
                                                        Toast.LENGTH_LONG).show();
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        if (!isGuestMode())
                                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                });

                    }

                    // Renaming changes only the "name" field of the existing document.
                    if (drugId != null && !drugId.equals("")) {
                        FirebaseFirestore db = FirebaseFirestore.getInstance();
                        db.collection("users/" + getUserId() + "/drugs").document(drugId).update("name", drugNameText);
                    }

                    ((DrugsActivity) getActivity()).loadDrugs();
                    dismiss();
                }
            }
        });


        return dialog;

    }

    /**
     * Builds a LicenseChecker for the current activity with the given alert flag and returns its
     * verifyLicense result.
     */
    public boolean isConnected(boolean alert) {
        LicenseChecker licenseChecker = new LicenseChecker(getActivity(), alert);
        return licenseChecker.verifyLicense();
    }

    /**
     * Stores the attaching context. getUserId, isGuestMode and the Firestore toasts all read it.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.context = activity;
    }
}
