// Stands in for Cloud Firestore (com.google.firebase.firestore.DocumentSnapshot): a copy of one
// document of the stand-in's store as it was when read; later writes do not change it.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final String path;
    private final Map<String, Object> data; // null when the document does not exist

    @SuppressWarnings("unchecked")
    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = (Map<String, Object>) Values.copy(data);
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The document mapped onto a new object of the class through its public fields; null when it does not exist. */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : valueType.cast(Values.decode(data, valueType, getId()));
    }
}
