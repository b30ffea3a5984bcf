/*
 * Handles the result of the patient lookup that SendButtonListener starts for the e-mail method.
 * It takes an address from the matching patient documents and opens an e-mail app chooser filled
 * in from the clicked row's message item. In a "recalls" list it also sets the patient's smsStatus
 * to "3". If no usable address is found, a snackbar shows the patient name and a not-found note.
 */
package com.solreren.medical;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import model.Patient;

class EmailLookupSuccessListener implements OnSuccessListener<QuerySnapshot> {
    final SendButtonListener listener;

    EmailLookupSuccessListener(SendButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(QuerySnapshot snapshotList) {
        if (null != snapshotList) {

            String email = "";

            // Each match overwrites email, so when several patients share the name, the last
            // document wins. With no match, email stays empty and the not-found branch runs.
            for (QueryDocumentSnapshot snapshot : snapshotList) {
                Patient patient = snapshot.toObject(Patient.class);
                email = patient.email;
            }

            if (email != null && !email.equals("")) {


                Intent i = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type steers the chooser toward e-mail apps. The row's tag
                // becomes the subject and its message text the body.
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                i.putExtra(Intent.EXTRA_SUBJECT, this.listener.adapter.messages.get(this.listener.position).tag);
                i.putExtra(Intent.EXTRA_TEXT, this.listener.adapter.messages.get(this.listener.position).type);

                try {
                    this.listener.adapter.activity.startActivity(Intent.createChooser(i, "E-mail app"));
                    // The status changes as soon as the chooser opens, whether or not a mail is
                    // then sent. The update's returned task is not observed.
                    if (this.listener.adapter.listType.equals("recalls")) {
                        //Status in Firestore ändern
                        FirebaseFirestore.getInstance().collection("users/" + this.listener.adapter.getUserId() + "/patients").document(this.listener.adapter.messages.get(this.listener.position).category).update("smsStatus", "3");
                    }

                } catch (ActivityNotFoundException ex) {
                    Snackbar mySnackbar = Snackbar.make(this.listener.holder.sendButton, this.listener.adapter.activity.getString(R.string.application_not_found), Snackbar.LENGTH_LONG);
                    TextView mainTextView = (TextView) (mySnackbar.getView().findViewById(R.id.snackbar_text));
                    mainTextView.setSingleLine(false);
                    mySnackbar.show();
                }
            } else {

                Snackbar mySnackbar = Snackbar.make(this.listener.holder.sendButton, this.listener.adapter.messages.get(this.listener.position).sender + " " + this.listener.adapter.activity.getString(R.string.not_found_email), Snackbar.LENGTH_LONG);
                TextView mainTextView = (TextView) (mySnackbar.getView().findViewById(R.id.snackbar_text));
                mainTextView.setSingleLine(false);
                mySnackbar.show();

            }
        }
    }
}
