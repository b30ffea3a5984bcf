// Stands in for Cloud Firestore (com.google.firebase.firestore.Source): where a read is answered
// from. The stand-in has one store, so every source reads the same data.
package com.google.firebase.firestore;

public enum Source {
    DEFAULT, SERVER, CACHE
}
