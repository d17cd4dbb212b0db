// Stand-in for Firebase Auth: com.google.firebase.auth.AuthCredential. The tokens made by the
// Google and Facebook sign-in stand-ins carry the account ("stub." + Base64 of a JSON object with
// id, name, email); the credential reads them back.
package com.google.firebase.auth;

import android.util.Base64;

import org.json.JSONObject;

public class AuthCredential {
    final String provider;
    final String accountId;
    final String displayName;
    final String email;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        JSONObject account = new JSONObject();
        if (token != null && token.startsWith("stub.")) {
            try {
                account = new JSONObject(new String(Base64.decode(token.substring(5), Base64.NO_WRAP | Base64.URL_SAFE), "UTF-8"));
            } catch (Exception ignored) {
                // not a token made here: the token itself stands for the account
            }
        }
        this.accountId = account.optString("id", String.valueOf(token));
        this.displayName = account.optString("name", null);
        this.email = account.optString("email", null);
    }

    String key() {
        return provider + ":" + accountId;
    }
}
