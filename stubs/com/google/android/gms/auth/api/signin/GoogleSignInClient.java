// Stand-in for Play services auth: com.google.android.gms.auth.api.signin.GoogleSignInClient.
// The sign-in intent carries the account of the local setting (see GoogleSignIn) to
// SignInHubActivity, which returns it as the result data.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Intent getSignInIntent() {
        String name = GoogleSignIn.setting(context, GoogleSignIn.KEY_NAME, "Player");
        String email = GoogleSignIn.setting(context, GoogleSignIn.KEY_EMAIL, "player@localhost");
        return new Intent(context, SignInHubActivity.class)
                .putExtra("id", GoogleSignIn.accountId(email))
                .putExtra("name", name)
                .putExtra("email", email);
    }

    public Task<Void> signOut() {
        GoogleSignIn.forget(context);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
