/*
 * Reports a failed patient e-mail lookup by showing the exception's text in a long toast on the
 * adapter's activity, unless the stored guest-mode preference is set.
 */
package com.solreren.medical;

import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

class EmailLookupFailureListener implements OnFailureListener {
    final SendButtonListener listener;

    EmailLookupFailureListener(SendButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        if (!listener.adapter.isGuestMode()) {
            Toast.makeText(this.listener.adapter.activity, e.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
