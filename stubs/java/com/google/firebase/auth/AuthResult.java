// Stands in for Firebase Auth (com.google.firebase.auth.AuthResult): the result of a successful
// create-account or sign-in call.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
