/*
 * Dialog fragment that creates, renames or deletes one condition stored under the signed-in user's
 * "conditions" collection in Firestore. The caller passes "id" and "name" in the fragment
 * arguments. An empty or missing id means a new condition, and any other id edits that document.
 * Done writes the change. Delete asks for confirmation before removing the document. Both then
 * make the host ConditionsActivity reload its list and dismiss the dialog. The user id comes from
 * the "userid" preference that LoginActivity caches, and the "guest_mode" preference silences
 * error toasts.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import model.Condition;

public class ConditionEditDialog extends AppCompatDialogFragment
{

    /**
     * Null or empty marks a new condition: Done then creates a document and Delete does nothing.
     */
    String conditionId = "";
    String conditionName = "";
    /**
     * Set in onAttach and used for preference reads and toasts, so those need the fragment to be
     * attached.
     */
    Context context;
    EditText nameField;
    LocalDatabase helper;
    /**
     * Set by the first back press and never reset, so after one warning the next back press closes
     * the dialog.
     */
    boolean backPressed = false;

    private String getUserId()
    {
        // Returns an empty string when no user id has been cached yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("userid", "");
    }

    private boolean isGuestMode()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when the flag has never been written.
        return prefs.getBoolean("guest_mode", false);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        helper = new LocalDatabase(getActivity());

        // Expects arguments with "id" and "name"; a fragment shown without arguments fails here.
        Bundle args = getArguments();
        conditionId = args.getString("id");
        conditionName = args.getString("name");

        final Dialog dialog = new AppCompatDialog(getActivity());
        // The window feature has to be requested before setContentView adds content, or the
        // framework rejects the request.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.edit_drug_dialog);
        dialog.setCancelable(true);
        // Back can still close the dialog, but a tap outside it cannot, so typed text is not lost
        // by accident.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Button doneButton = dialog.findViewById(R.id.btn_edit_drug_done);
        ImageButton deleteButton = dialog.findViewById(R.id.btn_edit_drug_delete);
        nameField = dialog.findViewById(R.id.txt_edit_drug_name);
        nameField.setHint(getString(R.string.hint_name));

        TextView drugNameLabel = dialog.findViewById(R.id.edit_drug_name);
        TextView dialogTitle = dialog.findViewById(R.id.edit_drug_dialog_title);

        // Reuses a shared edit layout, so the title is replaced and its separate name label is
        // hidden.
        dialogTitle.setText(getString(R.string.add_progress_dialog_title));
        drugNameLabel.setVisibility(View.GONE);

        // The first back press only warns, the second one closes the dialog
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Both branches need an attached activity; otherwise the key returns false and
                // gets default handling, which cancels the cancelable dialog.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) && (getActivity() != null) && backPressed) {
                    dialog.dismiss();
                    return true;
                } else if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) && (getActivity() != null) && !backPressed) {
                    Toast.makeText(getActivity(), getString(R.string.press_again_to_close), Toast.LENGTH_SHORT).show();
                    backPressed = true;
                    return true;
                } else {
                    return false;
                }
            }
        });

        nameField.setText(conditionName);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an existing condition can be deleted, so on a new one the button shows no
                // confirmation.
                if (conditionId != null && !conditionId.equals("")) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                dialog.setMessage(R.string.dialog_delete_progress)
                        .setCancelable(true)
                        .setPositiveButton(R.string.dialog_delete_patient_confirm,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
                                // The delete is not awaited. The host's list reload runs right
                                // after, so the host must be a ConditionsActivity or the cast
                                // throws.
                                firebaseFirestore.collection("users" + "/" + getUserId() + "/conditions").document(conditionId).delete();
                                ((ConditionsActivity) getActivity()).loadConditions();
                                dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the check fails, the dialog closes and nothing is saved.
                if (!checkConnection(false)) {
                    dismiss();
                    return;
                }

                String newName = nameField.getText().toString();

                // An empty name shows a toast, and the dialog stays open so the user can type one.
                if (!newName.equals("")) {
                    if (conditionId == null || conditionId.equals("")) {
                        FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
                        // Removes line separators only on the create path; a renamed condition
                        // keeps its text as typed.
                        newName = newName.replaceAll(System.getProperty("line.separator"), "");

                        DocumentReference documentReference =
                                firebaseFirestore.collection("users" + "/" + getUserId() + "/conditions").document();
                        Condition newCondition = new Condition(newName);
                        newCondition.id = documentReference.getId();
                        newCondition.userId = getUserId();
                        // The write is not awaited, so the list reload and dismiss below run
                        // before Firestore reports the outcome. A later failure is shown through
                        // the context saved in onAttach.
                        documentReference.set(newCondition)
                                .addOnCompleteListener(new OnCompleteListener<Void>()
                                {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        // Error toasts are suppressed in guest mode.
                                        if (!task.isSuccessful() && !isGuestMode())
                                            Toast.makeText(context, task.toString(), Toast.LENGTH_LONG).show();
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e)
                                    {
                                        if (!isGuestMode())
                                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    // An existing condition gets only its "name" field updated, leaving the other
                    // stored fields as they are.
                    if (conditionId != null && !conditionId.equals(""))
                        FirebaseFirestore
                                .getInstance()
                                .collection("users" + "/" + getUserId() + "/conditions")
                                .document(conditionId)
                                .update("name", newName);

                    ((ConditionsActivity) getActivity()).loadConditions();
                    dismiss();
                } else
                    Toast.makeText(getActivity(), getString(R.string.empty_password), Toast.LENGTH_LONG).show();
            }
        });

        return dialog;
    }

    public boolean checkConnection(boolean full_check) {
        // Delegates to LicenseChecker with the host activity and the flag; Done passes false.
        return new LicenseChecker(getActivity(), full_check).verifyLicense();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for getUserId, isGuestMode and the write-failure toasts.
        this.context = context;
    }
}
