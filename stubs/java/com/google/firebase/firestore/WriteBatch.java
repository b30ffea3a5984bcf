// Stands in for Cloud Firestore (com.google.firebase.firestore.WriteBatch): writes to the stand-in's
// store that commit applies all together, or none of them when an update finds no document.
// DocumentReference's own writes go through a batch of one.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WriteBatch {

    private final FirebaseFirestore firestore;
    private final List<DocumentReference> targets = new ArrayList<>();
    private final List<Map<String, Object>> changes = new ArrayList<>(); // fields to write, or null to delete
    private final List<Boolean> replaces = new ArrayList<>(); // set replaces a document, update changes one
    private boolean committed;

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    WriteBatch add(DocumentReference document, Map<String, Object> fields, boolean replace) {
        if (committed) {
            throw new IllegalStateException("A write batch can no longer be used after commit() has been called.");
        }
        targets.add(document);
        changes.add(fields);
        replaces.add(replace);
        return this;
    }

    public WriteBatch set(DocumentReference documentRef, Object data) {
        return add(documentRef, Values.encodeDocument(data), true);
    }

    public Task<Void> commit() {
        // A second commit is not refused here and applies the writes again, whereas the Firestore
        // SDK throws IllegalStateException.
        committed = true;
        synchronized (firestore) {
            TreeMap<String, Map<String, Object>> result = new TreeMap<>(firestore.documents);
            for (int i = 0; i < targets.size(); i++) {
                String path = targets.get(i).path;
                Map<String, Object> fields = changes.get(i);
                if (fields == null) {
                    result.remove(path);
                    continue;
                }
                Map<String, Object> old = result.get(path);
                if (!replaces.get(i) && old == null) {
                    return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path,
                            FirebaseFirestoreException.Code.NOT_FOUND));
                }
                Map<String, Object> document = new LinkedHashMap<>();
                if (!replaces.get(i)) {
                    document.putAll(old);
                }
                // In an update, a dotted name such as a.b stays one literal key here, whereas a
                // Firestore update writes the nested field b of map a.
                document.putAll(fields);
                result.put(path, document);
            }
            firestore.documents.clear();
            firestore.documents.putAll(result);
        }
        return Tasks.forResult(null);
    }
}
