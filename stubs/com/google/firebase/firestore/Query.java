// Stand-in for Cloud Firestore: com.google.firebase.firestore.Query over the in-memory store:
// equality filters and ordering (documents without the field are left out, as in Firestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.internal.CustomClassMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class Query {
    public enum Direction {
        ASCENDING, DESCENDING
    }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Object[]> filters;
    private final List<Object[]> orders;
    Query(FirebaseFirestore firestore, String collectionPath, List<Object[]> filters, List<Object[]> orders) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> f = new ArrayList<>(filters);
        f.add(new Object[]{field, CustomClassMapper.serialize(value)});
        return new Query(firestore, collectionPath, f, orders);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Object[]> o = new ArrayList<>(orders);
        o.add(new Object[]{field, direction});
        return new Query(firestore, collectionPath, filters, o);
    }

    public Task<QuerySnapshot> get() {
        return get(Source.DEFAULT);
    }

    public Task<QuerySnapshot> get(Source source) {
        return FirebaseFirestore.done(new QuerySnapshot(run()));
    }

    List<DocumentSnapshot> run() {
        List<DocumentSnapshot> docs = firestore.list(collectionPath);
        for (Iterator<DocumentSnapshot> it = docs.iterator(); it.hasNext(); ) {
            DocumentSnapshot doc = it.next();
            boolean keep = true;
            // With a null value, documents lacking the field also match here; Firestore matches
            // only documents whose field is stored as null.
            for (Object[] f : filters) keep &= compare(doc.get((String) f[0]), f[1]) == 0 && (doc.get((String) f[0]) != null || f[1] == null);
            for (Object[] o : orders) keep &= doc.get((String) o[0]) != null;
            if (!keep) it.remove();
        }
        boolean lastDescending = !orders.isEmpty() && orders.get(orders.size() - 1)[1] == Direction.DESCENDING;
        docs.sort((a, b) -> {
            for (Object[] o : orders) {
                int c = compare(a.get((String) o[0]), b.get((String) o[0]));
                if (c != 0) return o[1] == Direction.DESCENDING ? -c : c;
            }
            int c = a.getId().compareTo(b.getId());
            return lastDescending ? -c : c;
        });
        return docs;
    }

    /** Firestore value order: null, booleans, numbers (by value), strings, then anything else. */
    static int compare(Object a, Object b) {
        // Lists and maps fall to rank 4 and compare by their text here, where Firestore orders
        // arrays element by element and maps by key and value.
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        // Double.compare puts NaN above every number, while Firestore sorts NaN before all
        // numbers.
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return Objects.equals(a, b) ? 0 : String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        return 4;
    }
}
