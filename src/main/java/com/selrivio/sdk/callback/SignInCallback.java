package com.selrivio.sdk.callback;

public interface SignInCallback {
    void onSignInSuccess();

    void onSignInFailure();
}
