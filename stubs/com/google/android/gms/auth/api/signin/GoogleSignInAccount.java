// Stand-in for Play services auth: com.google.android.gms.auth.api.signin.GoogleSignInAccount.
// The id token is made here ("stub." + Base64 of {id, name, email}) so that the Firebase Auth
// stand-in can read the account back from a GoogleAuthProvider credential.
package com.google.android.gms.auth.api.signin;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    private final String email;

    GoogleSignInAccount(String id, String displayName, String email) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        try {
            JSONObject json = new JSONObject().put("id", id).put("name", displayName).put("email", email);
            return "stub." + Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
