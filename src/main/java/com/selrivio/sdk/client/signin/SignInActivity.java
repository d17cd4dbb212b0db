package com.selrivio.sdk.client.signin;

import android.app.Activity;
import android.os.Bundle;

import com.selrivio.sdk.R;
import com.selrivio.sdk.client.SDKActivity;
import com.selrivio.sdk.utils.GameServiceUtils;

/**
 * The sign-in screen (UserClient.getSignInIntent): the sign-in options popup, guest option
 * included. A completed sign-in ends it with RESULT_OK; SDKActivity ends a failed or closed one
 * with 102.
 */
public class SignInActivity extends SDKActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdk);
        if (validate()) {
            if (GameServiceUtils.isPermanentLoggedIn(this)) {
                onSignInSuccess();
            } else {
                showSignInOptionPopup(true);
            }
        }
    }

    @Override
    public void onSignInSuccess() {
        setResult(Activity.RESULT_OK);
        finish();
    }
}
