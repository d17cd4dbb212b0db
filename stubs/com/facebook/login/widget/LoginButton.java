// Stand-in for the Facebook SDK: com.facebook.login.widget.LoginButton. A plain button: a click
// signs in with the local Facebook account setting (SharedPreferences "stub_facebook_account",
// keys "name" and "email"; defaults "Player", "player@localhost"), makes it the current access
// token and completes the registered callback on the main thread.
package com.facebook.login.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Read permissions are stored but never used, so the token holds the email whether or not it was
 * asked for. The CallbackManager is ignored, and only onSuccess is ever called. The user id is the
 * lowercased email's hash made nonnegative, plus 10000000000, so the same email always gets the
 * same id.
 */
public class LoginButton extends Button {
    private List<String> permissions = new ArrayList<>();
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText() == null || getText().length() == 0) setText("Log in with Facebook");
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getText() == null || getText().length() == 0) setText("Log in with Facebook");
    }

    public void setReadPermissions(List<String> permissions) {
        this.permissions = new ArrayList<>(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        if (callback != null) {
            SharedPreferences setting = getContext().getSharedPreferences("stub_facebook_account", Context.MODE_PRIVATE);
            String name = setting.getString("name", "Player");
            String email = setting.getString("email", "player@localhost");
            String userId = String.valueOf(Math.abs((long) email.toLowerCase().hashCode()) + 10000000000L);
            AccessToken token = new AccessToken(userId, name, email);
            AccessToken.setCurrentAccessToken(token);
            final FacebookCallback<LoginResult> target = callback;
            final LoginResult result = new LoginResult(token);
            new Handler(Looper.getMainLooper()).post(() -> target.onSuccess(result));
        }
        return super.performClick();
    }
}
