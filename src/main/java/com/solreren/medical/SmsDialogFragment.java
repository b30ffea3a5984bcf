/*
 * Shows an editable recipient and message, filled from the "recipient" and "message" arguments,
 * and sends the message as an SMS from the device. Send checks SEND_SMS first. If it is granted,
 * sendSms runs at once; if not, the fragment asks for it, and onRequestPermissionsResult calls
 * sendSms once it is granted, reading the fields as they are at that moment. The dialog closes
 * only when the send call returns without throwing.
 */
package com.solreren.medical;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * In-app SMS dialog: shows the recipient and the message from the arguments "recipient" and
 * "message", both editable, and sends the text from the phone itself with the platform SmsManager
 * (split into parts when it is long). Asks for SEND_SMS first when it is not granted yet.
 */
public class SmsDialogFragment extends AppCompatDialogFragment {

    /**
     * Request code that marks this fragment's own permission request; onRequestPermissionsResult
     * ignores any other code.
     */
    private static final int SEND_SMS_REQUEST = 41;
    EditText recipientField;
    EditText messageField;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sms_dialog);
        recipientField = dialog.findViewById(R.id.sms_dialog_recipient);
        messageField = dialog.findViewById(R.id.sms_dialog_message);
        Bundle args = getArguments();
        // Without arguments both fields stay empty for the user to fill in, and a missing key also
        // gives an empty string.
        if (args != null) {
            recipientField.setText(args.getString("recipient", ""));
            messageField.setText(args.getString("message", ""));
        }
        Button sendButton = dialog.findViewById(R.id.sms_dialog_send);
        sendButton.setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                sendSms();
            } else {
                // Fragment.requestPermissions sends the answer back to this fragment's
                // onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.SEND_SMS}, SEND_SMS_REQUEST);
            }
        });
        dialog.findViewById(R.id.sms_dialog_cancel).setOnClickListener(v -> dismiss());
        return dialog;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != SEND_SMS_REQUEST) return;
        // An empty grantResults, as from a cancelled request, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendSms();
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_permission) + ": SEND_SMS", Toast.LENGTH_LONG).show();
        }
    }

    void sendSms() {
        // The recipient is trimmed, so a recipient made only of spaces counts as empty. The
        // message is checked as typed.
        String recipient = recipientField.getText().toString().trim();
        String message = messageField.getText().toString();
        if (recipient.isEmpty() || message.isEmpty()) {
            Toast.makeText(getActivity(), R.string.sms_dialog_fill_in, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            SmsManager smsManager = SmsManager.getDefault();
            // divideMessage splits the text into the parts one SMS can carry, giving a single part
            // for short text. No sent or delivery intents are passed, so the toast only confirms
            // that the send call returned.
            ArrayList<String> parts = smsManager.divideMessage(message);
            smsManager.sendMultipartTextMessage(recipient, null, parts, null, null);
            Toast.makeText(getActivity(), getString(R.string.sms_dialog_sent, recipient), Toast.LENGTH_LONG).show();
            dismiss();
        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.error) + ": " + e, Toast.LENGTH_LONG).show();
        }
    }
}
