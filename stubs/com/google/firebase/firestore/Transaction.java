// Stand-in for Cloud Firestore: com.google.firebase.firestore.Transaction. Reads see the store;
// writes are buffered and applied when the function returns.
package com.google.firebase.firestore;

import com.google.firebase.internal.CustomClassMapper;

import java.util.LinkedHashMap;
import java.util.Map;

public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore firestore;
    /** Document path -> new data, in write order. */
    private final Map<String, Map<String, Object>> writes = new LinkedHashMap<>();

    /** Set when an update names a missing document; the commit then fails as Firestore's does. */
    private FirebaseFirestoreException failure;

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        if (!writes.isEmpty()) {
            throw new FirebaseFirestoreException("Firestore transactions require all reads to be executed before all writes.",
                    FirebaseFirestoreException.Code.INVALID_ARGUMENT);
        }
        return new DocumentSnapshot(documentRef, firestore.read(documentRef.getPath()));
    }

    public Transaction set(DocumentReference documentRef, Object data) {
        writes.put(documentRef.getPath(), FirebaseFirestore.toData(data));
        return this;
    }

    public Transaction update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = current(documentRef.getPath());
        if (data == null) {
            failure = new FirebaseFirestoreException("No document to update: " + documentRef.getPath(),
                    FirebaseFirestoreException.Code.NOT_FOUND);
            return this;
        }
        // The field name is a literal top-level key here; Firestore reads a dotted name as a path
        // into nested maps.
        data.put(field, CustomClassMapper.serialize(value));
        // An unpaired trailing name is dropped silently; Firestore throws IllegalArgumentException
        // for an odd count.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            data.put((String) moreFieldsAndValues[i], CustomClassMapper.serialize(moreFieldsAndValues[i + 1]));
        }
        writes.put(documentRef.getPath(), data);
        return this;
    }

    private Map<String, Object> current(String path) {
        if (writes.containsKey(path)) return FirebaseFirestore.copy(writes.get(path));
        return firestore.read(path);
    }

    void commit() throws FirebaseFirestoreException {
        if (failure != null) throw failure;
        for (Map.Entry<String, Map<String, Object>> e : writes.entrySet()) firestore.write(e.getKey(), e.getValue());
    }
}
