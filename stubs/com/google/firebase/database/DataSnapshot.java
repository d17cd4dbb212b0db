// Stand-in for Firebase Realtime Database: com.google.firebase.database.DataSnapshot, an
// immutable copy of the value at a location.
package com.google.firebase.database;

import com.google.firebase.internal.CustomClassMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    /** null, String, Boolean, Long, Double, Map<String, Object> or List<Object> (a copy). */
    public Object getValue() {
        return FirebaseDatabase.plain(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return CustomClassMapper.convert(FirebaseDatabase.plain(value), valueType);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
        }
        return children;
    }
}
