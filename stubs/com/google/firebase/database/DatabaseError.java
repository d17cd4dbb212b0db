// Stand-in for Firebase Realtime Database: com.google.firebase.database.DatabaseError. The
// in-memory database never cancels a listener, so none is ever made here.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
