/*
 * Asks for an email address and sends a password reset email through Firebase Authentication. The
 * done button checks that the field is not empty and starts the asynchronous send. The completion
 * listener toasts the result and closes the dialog only on success. A key listener makes the back
 * key need two presses to close the dialog, and a tap outside never closes it. Every toast and
 * dismiss is guarded by getActivity(), so callbacks that arrive after the fragment detaches do
 * nothing.
 */
package com.solreren.medical;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

public class ChangePasswordDialog extends AppCompatDialogFragment {

    EditText emailField;
    /**
     * Set by the first back press and never reset, so once the warning toast has shown, any later
     * back press dismisses the dialog.
     */
    boolean backPressPending = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AppCompatDialog d = new AppCompatDialog(getActivity());
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.change_password);
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(false);
        d.show();

        Button changePasswordDoneButton = d.findViewById(R.id.btn_change_password_done);
        emailField = d.findViewById(R.id.txt_email);

        d.setOnKeyListener((dialog, keyCode, event) -> {
            // Only key-down events of the back key count. Returning true consumes the event, so
            // the dialog's default back handling is skipped for it.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) && getActivity() != null) {
                if (backPressPending) {
                    d.dismiss();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.press_again_to_close), Toast.LENGTH_SHORT).show();
                    backPressPending = true;
                }
                return true;
            }
            return false;
        });

        // Send password reset email button
        changePasswordDoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any non-empty text is sent without a format check. Firebase reports an unusable
                // address through a failed task.
                if (!TextUtils.isEmpty(emailField.getText().toString()) && !emailField.getText().toString().equals("")){
                    FirebaseAuth auth = FirebaseAuth.getInstance();
                    // The send runs asynchronously, and the dialog stays open until onComplete
                    // runs.
                    auth.sendPasswordResetEmail(emailField.getText().toString()).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    if(getActivity() != null) Toast.makeText(getActivity(), getString(R.string.password_recovery_email_sent), Toast.LENGTH_LONG).show();
                                    // dismissAllowingStateLoss lets the close go through even
                                    // after the activity has saved its state, where a plain
                                    // dismiss would throw.
                                    if(getActivity() != null) dismissAllowingStateLoss();
                                } else {
                                    // On failure the Firebase exception message is appended to the
                                    // generic error string, and the dialog stays open for another
                                    // try.
                                    if(getActivity() != null) Toast.makeText(getActivity(),getString(R.string.error) + " " +  task.getException().getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                } else {
                    // With an empty field nothing is sent; a hint toast asks for the email.
                    if(getActivity() != null) Toast.makeText(getActivity(), getString(R.string.hint_email), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return d;
    }

}
