// Stand-in for Firebase Auth: com.google.firebase.auth.FirebaseAuth. Accounts live for the
// process: anonymous sign-in makes a new uid; a Google or Facebook credential gets the uid first
// made (or linked) for that account.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static FirebaseAuth instance;

    private final Map<String, FirebaseUser> usersByCredential = new HashMap<>();
    /**
     * This is held only in memory, whereas Firebase Auth restores the signed-in user after a
     * restart, so each new process starts signed out.
     */
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null || !currentUser.isAnonymous()) currentUser = new FirebaseUser(this, newUid());
        return success(currentUser);
    }

    /**
     * The token is never checked with Google or Facebook, so any credential signs in here.
     */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user = usersByCredential.get(credential.key());
        if (user == null) {
            user = new FirebaseUser(this, newUid());
            user.addProvider(credential);
            usersByCredential.put(credential.key(), user);
        }
        currentUser = user;
        return success(user);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    synchronized Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        FirebaseUser owner = usersByCredential.get(credential.key());
        if (owner != null && owner != user) {
            TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
            source.setException(new FirebaseAuthUserCollisionException("ERROR_CREDENTIAL_ALREADY_IN_USE",
                    "This credential is already associated with a different user account."));
            return source.getTask();
        }
        // Linking a credential this user already owns succeeds here, while Firebase fails because
        // the provider is already linked.
        if (owner == null) {
            user.addProvider(credential);
            usersByCredential.put(credential.key(), user);
        }
        return success(user);
    }

    private static Task<AuthResult> success(final FirebaseUser user) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthResult() {
            public FirebaseUser getUser() {
                return user;
            }
        });
        return source.getTask();
    }

    private static String newUid() {
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) uid.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        return uid.toString();
    }
}
