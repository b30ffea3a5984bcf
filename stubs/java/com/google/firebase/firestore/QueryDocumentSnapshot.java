// Stands in for Cloud Firestore (com.google.firebase.firestore.QueryDocumentSnapshot): a document
// found by a query of the stand-in's store; it always exists.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String path, Map<String, Object> data) {
        super(path, data);
    }
}
