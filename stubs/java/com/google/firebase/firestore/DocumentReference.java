// Stands in for Cloud Firestore (com.google.firebase.firestore.DocumentReference): one document of
// the stand-in's store, which may or may not exist yet.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {

    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<DocumentSnapshot> get() {
        return get(Source.DEFAULT);
    }

    public Task<DocumentSnapshot> get(Source source) {
        synchronized (firestore) {
            return Tasks.forResult(new DocumentSnapshot(path, firestore.documents.get(path)));
        }
    }

    /** Replaces the whole document with the public fields of a model object, or with a map. */
    public Task<Void> set(Object data) {
        return new WriteBatch(firestore).set(this, data).commit();
    }

    /** Changes the given fields; fails with NOT_FOUND, changing nothing, when the document does not exist. */
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> changes = Values.encodeDocument(Values.fieldsAndValues(field, value, moreFieldsAndValues));
        return new WriteBatch(firestore).add(this, changes, false).commit();
    }

    public Task<Void> delete() {
        return new WriteBatch(firestore).add(this, null, true).commit();
    }
}
