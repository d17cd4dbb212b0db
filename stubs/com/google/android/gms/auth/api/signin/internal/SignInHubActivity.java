// Stand-in for Play services auth: com.google.android.gms.auth.api.signin.internal.SignInHubActivity,
// the screen behind GoogleSignInClient.getSignInIntent(). It shows nothing: it hands back the
// account that the intent carries (from the local setting) as a successful result.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
