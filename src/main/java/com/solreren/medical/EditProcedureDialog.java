/*
 * Shows a dialog that creates, edits or deletes one procedure, made of name, price and expenses
 * text, stored in Firestore under users/<user id>/procedures. onCreateDialog reads id, name, price
 * and expenses from the arguments, attaches currency-formatting watchers to both amount fields
 * before filling them, and sets up the delete and done buttons. onActivityCreated then makes the
 * window transparent and full screen. Done adds a new document when id is empty and otherwise
 * updates three fields, then calls loadProcedures on the hosting ProcedureHostActivity and
 * dismisses. getUserId and isGuestMode read the context saved in onAttach, so onAttach must run
 * first.
 */
package com.solreren.medical;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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

import model.Procedure;

public class EditProcedureDialog extends AppCompatDialogFragment {

    EditText procedureInput, costInput, expensesInput;
    /**
     * Saved in onAttach; getUserId and isGuestMode read preferences through it, including from
     * save callbacks that run after dismissal.
     */
    Context context;
    String name = "";
    /**
     * A null or empty id means a new procedure; done and deleteProcedure both branch on it.
     */
    String id = "";
    String price = "";
    String expenses = "";
    /**
     * Armed by the first back press and never cleared, so each later back press closes the dialog.
     */
    boolean cancelPressed = false;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The arguments Bundle is required; a missing key gives null for that field.
        Bundle arguments = getArguments();
        id = arguments.getString("id");
        name = arguments.getString("name");
        price = arguments.getString("price");
        expenses = arguments.getString("expenses");

        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        // The feature request has to come before setContentView.
        dialog.getWindow().requestFeature(1);
        dialog.setContentView(R.layout.edit_procedure_dialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Button doneButton = (Button) dialog.findViewById(R.id.btn_edit_procedure_done);
        ImageButton deleteButton = (ImageButton) dialog.findViewById(R.id.btn_edit_procedure_delete);
        procedureInput = (EditText) dialog.findViewById(R.id.txt_edit_procedure_procedure);
        costInput = (EditText) dialog.findViewById(R.id.txt_edit_procedure_cost);
        expensesInput = (EditText) dialog.findViewById(R.id.txt_edit_procedure_expenses);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog_, int keyCode,
                                 KeyEvent event) {

                // A back key-down is consumed twice: the first shows a hint and the second
                // dismisses. Key-up events and other keys fall through as unhandled.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_BACK
                        && getActivity() != null && cancelPressed) {

                    dialog.dismiss();

                    return true;

                } else if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_BACK
                        && getActivity() != null && !cancelPressed) {

                    Toast.makeText(getActivity(),
                            getString(R.string.press_again_to_close),
                            Toast.LENGTH_SHORT).show();

                    cancelPressed = true;

                    return true;

                } else {

                    return false;
                }

            }
        });

        costInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s_) {

                // The watcher detaches itself so its own setText does not trigger it again, and it
                // reattaches at the end whatever the outcome.
                costInput.removeTextChangedListener(this);

                if (s_ != null && !s_.toString().equals("")) {

                    // A trailing "." is left as typed so decimals can still be entered.
                    if (!s_.toString().endsWith(".")) {

                        try {

                            CurrencyFormatter cf = new CurrencyFormatter();

                            int l1, l2;
                            l1 = costInput.getText().toString()
                                    .length();

                            int selectionStart = costInput
                                    .getSelectionStart();

                            costInput.setText(cf.format(s_.toString()));
                            l2 = costInput.getText().length();

                            // The cursor is shifted by the change in length caused by formatting;
                            // for example, 3 characters growing to 5 moves a cursor at 3 to 5.
                            int selectionEnd = selectionStart + (l2 - l1);

                            if (selectionEnd >= 0 && selectionEnd <= l2) {
                                costInput.setSelection(selectionEnd);
                            } else {
                                costInput.setSelection(l2 - 1);
                            }
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), e.toString(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                costInput.addTextChangedListener(this);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        expensesInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s_) {

                // Works the same way as the cost watcher, on the expenses field.
                expensesInput.removeTextChangedListener(this);

                if (s_ != null && !s_.toString().equals("")) {

                    if (!s_.toString().endsWith(".")) {

                        try {

                            CurrencyFormatter cf = new CurrencyFormatter();

                            int l1, l2;
                            l1 = expensesInput.getText().toString()
                                    .length();

                            int selectionStart = expensesInput
                                    .getSelectionStart();

                            expensesInput.setText(cf.format(s_.toString()));
                            l2 = expensesInput.getText().length();

                            int selectionEnd = selectionStart + (l2 - l1);

                            if (selectionEnd >= 0 && selectionEnd <= l2) {
                                expensesInput.setSelection(selectionEnd);
                            } else {
                                expensesInput.setSelection(l2 - 1);
                            }
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), e.toString(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                expensesInput.addTextChangedListener(this);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // The fields are filled after the watchers are attached, so the stored price and expenses
        // go through CurrencyFormatter when the dialog opens.
        procedureInput.setText(name);
        costInput.setText(price);
        expensesInput.setText(expenses);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The confirmation appears even when id is empty; deleteProcedure then only
                // dismisses.
                AlertDialog.Builder d = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                d.setMessage(R.string.dialog_delete_procedure)
                        .setCancelable(true)
                        .setPositiveButton(R.string.dialog_delete_patient_confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        final int id_) {

                                        deleteProcedure();
                                    }
                                });

                d.show();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!checkNetwork(false)) {
                    dismiss();
                    return;
                }

                // Only the name is checked. Price and expenses are saved as the raw field text,
                // including any commas, and may be empty.
                String name_ = procedureInput.getText().toString();
                String cost = costInput.getText().toString();
                String expenses_ = expensesInput.getText().toString();

                if (!name_.equals("")) {

                    if (id == null || id.equals("")) {

                        FirebaseFirestore firestoreDatabase = FirebaseFirestore.getInstance();
                        // Line separators are stripped only when creating; the update branch below
                        // writes name_ as typed.
                        name_ = name_.replaceAll(System.getProperty("line.separator"), "");

                        // A new id is made on the client so it can be stored in the procedure
                        // before set() writes it.
                        DocumentReference documentReference = firestoreDatabase.collection("users" + "/" + getUserId() + "/procedures").document();

                        Procedure procedure = new Procedure(name_, cost, expenses_);
                        procedure.id = documentReference.getId();
                        procedure.userId = getUserId();

                        // On a failed write, both the completion listener and the failure listener
                        // run, so two toasts appear unless guest mode is on.
                        documentReference.set(procedure).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {

                                if (!task.isSuccessful()) {

                                    if (!isGuestMode()) {
                                        Toast.makeText(context, task.toString(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {

                                if (!isGuestMode()) {
                                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }


                    // name, price and expenses are three separate update writes, none waiting on
                    // another.
                    if (id != null && !id.equals("")) {

                        FirebaseFirestore firestoreDatabase = FirebaseFirestore.getInstance();
                        final String userId = getUserId();

                        firestoreDatabase.collection("users" + "/" + userId + "/procedures").document(id).update("name", name_);
                        firestoreDatabase.collection("users" + "/" + userId + "/procedures").document(id).update("price", cost);
                        firestoreDatabase.collection("users" + "/" + userId + "/procedures").document(id).update("expenses", expenses_);

                    }

                    ((ProcedureHostActivity) getActivity()).loadProcedures();

                    // The reload above is requested without waiting for the writes to complete.
                    dismiss();

                } else {
                    Toast.makeText(getActivity(), getString(R.string.empty_password),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        return dialog;
    }

    // Runs the LicenseChecker; the dialog closes without saving when it fails
    public boolean checkNetwork(boolean force) {

        // force is passed straight to LicenseChecker; the done button passes false.
        LicenseChecker licenseChecker = new LicenseChecker(getActivity(), force);

        return licenseChecker.verifyLicense();
    }

    /**
     * Returns "" when no user id is stored, which puts the path segment between "users/" and
     * "/procedures" empty.
     */
    private String getUserId() {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String id_ = prefs.getString("userid", "");

        return id_;
    }

    /**
     * guest_mode defaults to false, so save errors are shown unless the flag is set.
     */
    private boolean isGuestMode() {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean guestMode = prefs.getBoolean("guest_mode", false);

        return guestMode;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A null dialog or window throws and is caught; a toast reports it and the dialog keeps
        // its default size.
        try {
            Window window = getDialog().getWindow();
            window.getAttributes();

            // Replaces the default window background with a transparent one and stretches the
            // window to fill the screen in both directions.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Cannot show this window full screen!", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The document is removed only when id is set, while dismiss() is called in both cases. The cast
     * requires getActivity() to be a ProcedureHostActivity.
     */
    public void deleteProcedure() {

        if (id != null && !id.equals("")) {

            FirebaseFirestore firestoreDatabase = FirebaseFirestore.getInstance();
            firestoreDatabase.collection("users" + "/" + getUserId() + "/procedures").document(id).delete();
            ((ProcedureHostActivity) getActivity()).loadProcedures();
        }

        dismiss();

    }
}
