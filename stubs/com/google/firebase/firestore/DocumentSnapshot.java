// Stand-in for Cloud Firestore: com.google.firebase.firestore.DocumentSnapshot, a copy of one
// document's fields (or of its absence).
package com.google.firebase.firestore;

import com.google.firebase.internal.CustomClassMapper;

import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public Map<String, Object> getData() {
        return data == null ? null : FirebaseFirestore.copy(data);
    }

    public Object get(String field) {
        // Top-level keys only; Firestore reads a dotted name like a.b as a nested field path.
        return data == null ? null : data.get(field);
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : ((Number) v).longValue();
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : CustomClassMapper.convert(FirebaseFirestore.copy(data), valueType);
    }
}
