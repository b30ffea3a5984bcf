// Stands in for Cloud Firestore (com.google.firebase.firestore.FirebaseFirestore), a document
// database server that is not served here. The stand-in is a small working document store kept in
// memory for the life of the application instance: documents are maps of Firestore values under
// slash paths ("users/<uid>/patients/<id>"). Every call changes or reads the store at once; its
// result comes through a real gms Task, whose listeners run on the main thread as the real ones do.
package com.google.firebase.firestore;

import android.app.ActivityThread;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    // One store per application instance: a new Application (each Robolectric test has its own)
    // starts with an empty store.
    private static FirebaseFirestore instance;
    private static WeakReference<Object> owner = new WeakReference<>(null);

    /** Every document, by its full path; the value is never changed in place, only replaced. */
    final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        Object application = ActivityThread.currentApplication();
        if (instance == null || owner.get() != application) {
            instance = new FirebaseFirestore();
            owner = new WeakReference<>(application);
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, path(null, collectionPath, false));
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /** Joins base and relative path and checks it names a collection (odd segment count) or a document (even). */
    static String path(String base, String relative, boolean document) {
        if (relative == null) {
            throw new NullPointerException("Provided path must not be null.");
        }
        if (relative.contains("//")) {
            throw new IllegalArgumentException("Invalid path (" + relative + "). Paths must not contain // in them.");
        }
        String joined = (base == null ? "" : base + "/") + relative.replaceAll("^/+|/+$", "");
        int segments = joined.isEmpty() ? 0 : joined.split("/").length;
        if (segments == 0 || (segments % 2 == 0) != document) {
            throw new IllegalArgumentException("Invalid " + (document ? "document" : "collection") + " reference. "
                    + (document ? "Document" : "Collection") + " references must have an " + (document ? "even" : "odd")
                    + " number of segments, but " + joined + " has " + segments);
        }
        return joined;
    }
}
