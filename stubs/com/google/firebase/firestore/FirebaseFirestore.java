// Stand-in for Cloud Firestore: com.google.firebase.firestore.FirebaseFirestore. One in-memory
// store of documents per process, keyed by document path; results come back through Tasks.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.internal.CustomClassMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    /** Document path -> plain field map. */
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        // Empty segments are dropped and the segment count goes unchecked; Firestore throws for a
        // path with empty segments or one that names a document.
        return new CollectionReference(this, trim(collectionPath));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, trim(documentPath));
    }

    /** Runs the function against the store; its writes apply only if it returns normally. */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        // The function runs once, in the calling thread under this object's lock, and the Task is
        // already complete; Firestore runs it off the calling thread and retries it when documents
        // it read change meanwhile.
        TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        synchronized (this) {
            Transaction transaction = new Transaction(this);
            try {
                TResult result = updateFunction.apply(transaction);
                transaction.commit();
                source.setResult(result);
            } catch (Exception e) {
                source.setException(e);
            }
        }
        return source.getTask();
    }

    // ---- store operations ----

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : copy(data);
    }

    synchronized void write(String path, Map<String, Object> data) {
        documents.put(path, copy(data));
    }

    synchronized void delete(String path) {
        documents.remove(path);
    }

    /** Documents directly inside the collection at the given path, in id order. */
    synchronized List<DocumentSnapshot> list(String collectionPath) {
        List<DocumentSnapshot> out = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> e : documents.tailMap(prefix).entrySet()) {
            if (!e.getKey().startsWith(prefix)) break;
            if (e.getKey().indexOf('/', prefix.length()) >= 0) continue;
            out.add(new DocumentSnapshot(new DocumentReference(this, e.getKey()), copy(e.getValue())));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> toData(Object value) {
        Object plain = CustomClassMapper.serialize(value);
        if (!(plain instanceof Map)) throw new IllegalArgumentException("A document must be a map or an object");
        return (Map<String, Object>) plain;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copy(Map<String, Object> data) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) out.put(e.getKey(), copyValue(e.getValue()));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Object copyValue(Object v) {
        if (v instanceof Map) return copy((Map<String, Object>) v);
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<Object>) v) out.add(copyValue(item));
            return out;
        }
        return v;
    }

    static <T> Task<T> done(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    private static String trim(String path) {
        StringBuilder out = new StringBuilder();
        for (String s : path.split("/")) {
            if (s.isEmpty()) continue;
            if (out.length() > 0) out.append('/');
            out.append(s);
        }
        return out.toString();
    }
}
