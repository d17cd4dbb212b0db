// Stand-in for Firebase Functions: com.google.firebase.functions.FirebaseFunctions. The game's
// server functions are not rebuilt; HttpsCallableReference answers the leaderboard calls from
// the in-memory Firestore.
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static FirebaseFunctions instance;

    private FirebaseFunctions() {
    }

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) instance = new FirebaseFunctions();
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
