// Stand-in for Firebase common: com.google.firebase.FirebaseException, the base of Firebase's
// checked exceptions.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
