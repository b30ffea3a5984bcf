/*
 * Reports a failed Firestore read from the submit listener as a long toast of the exception's
 * text, shown in that listener's activity context.
 */
package com.solreren.medical;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;

class ToastFailureListener implements OnFailureListener {
    ToastFailureListener(SubmitClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onFailure(Exception exception) {
        Context c = outer.activity.context;
        Toast.makeText(c, exception.toString(), Toast.LENGTH_LONG).show();
    }

    final SubmitClickListener outer;
}
