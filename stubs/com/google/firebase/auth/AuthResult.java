// Stand-in for Firebase Auth: com.google.firebase.auth.AuthResult.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
