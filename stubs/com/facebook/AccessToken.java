// Stand-in for the Facebook SDK: com.facebook.AccessToken. The LoginButton stand-in makes the
// token from the local Facebook account setting; the token string ("stub." + Base64 of
// {id, name, email}) lets the Firebase Auth and GraphRequest stand-ins read that account back.
package com.facebook;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final String name;
    private final String email;

    public AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
        try {
            JSONObject json = new JSONObject().put("id", userId).put("name", name).put("email", email);
            this.token = "stub." + Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    String name() {
        return name;
    }

    String email() {
        return email;
    }
}
