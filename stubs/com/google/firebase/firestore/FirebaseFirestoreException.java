// Stand-in for Cloud Firestore: com.google.firebase.firestore.FirebaseFirestoreException.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public enum Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, NOT_FOUND, ALREADY_EXISTS, ABORTED, UNAVAILABLE
    }

    public FirebaseFirestoreException(String detailMessage, Code code) {
        // Firestore's message omits this code prefix.
        super(code + ": " + detailMessage);
    }
}
