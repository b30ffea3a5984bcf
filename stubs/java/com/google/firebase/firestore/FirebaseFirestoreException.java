// Stands in for Cloud Firestore (com.google.firebase.firestore.FirebaseFirestoreException): the
// failure of a Firestore call. The app reads only the message, so the code is not kept.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {

    public enum Code {
        NOT_FOUND
    }

    public FirebaseFirestoreException(String detailMessage, Code code) {
        super(detailMessage);
    }
}
