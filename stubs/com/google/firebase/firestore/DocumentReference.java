// Stand-in for Cloud Firestore: com.google.firebase.firestore.DocumentReference.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    FirebaseFirestore firestore() {
        return firestore;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return get(Source.DEFAULT);
    }

    public Task<DocumentSnapshot> get(Source source) {
        // The source is ignored; in Firestore a CACHE read fails when nothing is cached.
        return FirebaseFirestore.done(new DocumentSnapshot(this, firestore.read(path)));
    }

    /** Replaces the whole document. */
    public Task<Void> set(Object data) {
        // Stored at once; Firestore's Task completes only after the server accepts the write.
        firestore.write(path, FirebaseFirestore.toData(data));
        return FirebaseFirestore.done(null);
    }

    public Task<Void> delete() {
        firestore.delete(path);
        return FirebaseFirestore.done(null);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
