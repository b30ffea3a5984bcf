/*
 * Runs when the OK button is tapped on the info dialog shown for a WhatsApp Business number
 * without '+'. It starts the prepared click-to-chat intent and, in a "recalls" list, sets
 * smsStatus to "3" on the patient document named by the item's category.
 */
package com.solreren.medical;

import android.content.DialogInterface;
import android.content.Intent;

import com.google.firebase.firestore.FirebaseFirestore;

class WhatsAppBusinessConfirmListener implements DialogInterface.OnClickListener {
    final SendButtonListener listener;
    final Intent intent;

    WhatsAppBusinessConfirmListener(SendButtonListener listener, Intent intent) {
        this.listener = listener;
        this.intent = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        this.listener.adapter.activity.startActivity(intent);
        if (listener.adapter.listType.equals("recalls")) {
            //Status in Firestore ändern
            FirebaseFirestore.getInstance().collection("users/" + listener.adapter.getUserId() + "/patients").document(this.listener.adapter.messages.get(this.listener.position).category).update("smsStatus", "3");
        }
    }
}
