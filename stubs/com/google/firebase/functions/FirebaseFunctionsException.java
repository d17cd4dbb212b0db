// Stand-in for Firebase Functions: com.google.firebase.functions.FirebaseFunctionsException
// (what a failed call reports).
package com.google.firebase.functions;

import com.google.firebase.FirebaseException;

public class FirebaseFunctionsException extends FirebaseException {
    public enum Code {
        OK, INVALID_ARGUMENT, NOT_FOUND, INTERNAL
    }

    public FirebaseFunctionsException(String message, Code code) {
        super(code + ": " + message);
    }
}
