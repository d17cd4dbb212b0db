// Stand-in for Cloud Firestore: com.google.firebase.firestore.Source. The in-memory store is both
// server and cache, so every source reads the same data.
package com.google.firebase.firestore;

public enum Source {
    DEFAULT, SERVER, CACHE
}
