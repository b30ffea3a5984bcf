// Stands in for Firebase Auth (com.google.firebase.auth.FirebaseAuthException): the failure of a
// sign-in call; getMessage is the text the app shows. The app reads only the message, so the error
// code (the kind of failure, as the real constructor takes it) is not kept.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage);
    }
}
