// Stands in for Cloud Firestore (com.google.firebase.firestore.Query): the documents of one
// collection that pass its filters, in its order, up to its limit. Each where/orderBy/limit call
// returns a new query; get runs it against the stand-in's store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Query {

    public enum Direction {
        ASCENDING, DESCENDING
    }

    final FirebaseFirestore firestore;
    final String path;
    private final List<Predicate<Map<String, Object>>> filters = new ArrayList<>();
    private final List<String> orderFields = new ArrayList<>();
    private final List<Direction> orderDirections = new ArrayList<>();
    private String inequalityField; // orders the results when no orderBy is given, as in the real service
    private long limit = -1;

    Query(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(firestore, path);
        query.filters.addAll(filters);
        query.orderFields.addAll(orderFields);
        query.orderDirections.addAll(orderDirections);
        query.inequalityField = inequalityField;
        query.limit = limit;
        return query;
    }

    private Query where(String field, Object value, boolean range, Predicate<Integer> test) {
        final Object wanted = Values.encode(value);
        Query query = copy();
        if (range && query.inequalityField == null) {
            query.inequalityField = field;
        }
        query.filters.add(doc -> doc.containsKey(field)
                && (!range || Values.rank(doc.get(field)) == Values.rank(wanted))
                && test.test(Values.compare(doc.get(field), wanted)));
        return query;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, value, false, c -> c == 0);
    }

    /**
     * An empty list here matches no document, while the Firestore SDK rejects an empty list for an
     * in filter with IllegalArgumentException.
     */
    public Query whereIn(String field, List<? extends Object> values) {
        final List<Object> wanted = new ArrayList<>();
        for (Object value : values) {
            wanted.add(Values.encode(value));
        }
        Query query = copy();
        query.filters.add(doc -> doc.containsKey(field)
                && wanted.stream().anyMatch(w -> Values.compare(doc.get(field), w) == 0));
        return query;
    }

    /**
     * A null value is accepted here and then matches only fields that hold null, whereas the
     * Firestore SDK throws because null supports only equality filters.
     */
    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, value, true, c -> c >= 0);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, value, true, c -> c <= 0);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        Query query = copy();
        query.orderFields.add(field);
        query.orderDirections.add(direction);
        return query;
    }

    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        }
        Query query = copy();
        query.limit = limit;
        return query;
    }

    public Task<QuerySnapshot> get() {
        return get(Source.DEFAULT);
    }

    /**
     * The source argument is ignored, so CACHE and SERVER read the same store, and no query needs
     * a composite index here, unlike the real service, which fails such queries until the index
     * exists.
     */
    public Task<QuerySnapshot> get(Source source) {
        List<String> fields = new ArrayList<>(orderFields);
        List<Direction> directions = new ArrayList<>(orderDirections);
        if (fields.isEmpty() && inequalityField != null) {
            fields.add(inequalityField);
            directions.add(Direction.ASCENDING);
        }
        List<Map.Entry<String, Map<String, Object>>> found = new ArrayList<>();
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        synchronized (firestore) {
            for (Map.Entry<String, Map<String, Object>> entry : firestore.documents.entrySet()) {
                String docPath = entry.getKey();
                Map<String, Object> data = entry.getValue();
                if (docPath.substring(0, docPath.lastIndexOf('/')).equals(path)
                        && fields.stream().allMatch(data::containsKey)
                        && filters.stream().allMatch(f -> f.test(data))) {
                    found.add(entry);
                }
            }
            // Ties are ordered by document id, reversed when the last order is descending.
            boolean lastDescending = !directions.isEmpty() && directions.get(directions.size() - 1) == Direction.DESCENDING;
            found.sort((a, b) -> {
                for (int i = 0; i < fields.size(); i++) {
                    int c = Values.compare(a.getValue().get(fields.get(i)), b.getValue().get(fields.get(i)));
                    if (c != 0) {
                        return directions.get(i) == Direction.DESCENDING ? -c : c;
                    }
                }
                return lastDescending ? b.getKey().compareTo(a.getKey()) : a.getKey().compareTo(b.getKey());
            });
            for (Map.Entry<String, Map<String, Object>> entry : found) {
                if (limit < 0 || documents.size() < limit) {
                    documents.add(new QueryDocumentSnapshot(entry.getKey(), entry.getValue()));
                }
            }
        }
        return Tasks.forResult(new QuerySnapshot(documents));
    }
}
