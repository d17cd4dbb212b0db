// Stand-in for Play services auth: com.google.android.gms.auth.api.signin.GoogleSignIn. The
// account comes from a local setting: SharedPreferences "stub_google_account", keys "name" and
// "email" (defaults "Player", "player@localhost"). The last signed-in account is kept in the same
// file until GoogleSignInClient.signOut().
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleSignIn {
    static final String PREFS = "stub_google_account";
    static final String KEY_NAME = "name";
    static final String KEY_EMAIL = "email";
    private static final String KEY_LAST = "last_signed_in";

    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        remember(context);
        return new GoogleSignInClient(context);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        remember(context);
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean(KEY_LAST, false)) return null;
        String email = prefs.getString("last_email", null);
        return new GoogleSignInAccount(accountId(email), prefs.getString("last_name", null), email);
    }

    /** Reads the account that the sign-in intent carried back as its result data. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        if (data == null || data.getStringExtra("email") == null) {
            source.setException(new Exception("12501: sign-in cancelled"));
            return source.getTask();
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra("id"),
                data.getStringExtra("name"), data.getStringExtra("email"));
        if (appContext != null) {
            prefs(appContext).edit().putBoolean(KEY_LAST, true).putString("last_name", account.getDisplayName())
                    .putString("last_email", account.getEmail()).apply();
        }
        source.setResult(account);
        return source.getTask();
    }

    static String setting(Context context, String key, String fallback) {
        return prefs(context).getString(key, fallback);
    }

    static void forget(Context context) {
        prefs(context).edit().remove(KEY_LAST).remove("last_name").remove("last_email").apply();
    }

    /** A stable numeric id for an e-mail address, as Google account ids are numeric. */
    static String accountId(String email) {
        return email == null ? null : String.valueOf(Math.abs((long) email.toLowerCase().hashCode()) + 100000000000000000L);
    }

    private static void remember(Context context) {
        if (appContext == null) appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
