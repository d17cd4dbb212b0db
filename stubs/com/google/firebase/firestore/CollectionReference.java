// Stand-in for Cloud Firestore: com.google.firebase.firestore.CollectionReference.
package com.google.firebase.firestore;

import java.util.ArrayList;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, new ArrayList<>(), new ArrayList<>());
    }

    public DocumentReference document(String documentPath) {
        // Unchecked here; Firestore throws on an invalid document path.
        return new DocumentReference(firestore, collectionPath + "/" + documentPath);
    }
}
