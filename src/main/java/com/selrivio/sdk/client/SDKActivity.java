/*
 * Gates SDK screens behind sign-in and keeps the system bars hidden. Subclasses call canProceed,
 * which checks connectivity through validate and, when the user is not permanently logged in,
 * fills the fl_root frame with a popup offering Google, Facebook and, if allowed, guest login.
 * Most sign-in paths first swap a tap-absorbing loader into that same frame and then hand off to
 * SignInHelper. Success goes to the subclass's onSignInSuccess, while failure sets
 * RESULT_CODE_FAILED and finishes. Google and Facebook results return through onActivityResult.
 * Immersive mode is reapplied when focus returns and three seconds after the bars reappear.
 */
package com.selrivio.sdk.client;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.R;
import com.selrivio.sdk.client.multiplayer.invitation.select.SelectOpponentActivity;
import com.selrivio.sdk.client.signin.FBSignInHelper;
import com.selrivio.sdk.client.signin.SignInHelper;
import com.selrivio.sdk.entity.SDKTheme;
import com.selrivio.sdk.firebase.SDKAnalyticsCommon;
import com.selrivio.sdk.firebase.remotecofnig.SDKRemoteConfigHelper;
import com.selrivio.sdk.utils.GameServiceUtils;
import com.selrivio.sdk.utils.SDKConstants;
import com.selrivio.sdk.utils.SDKLoggingHelper;
import com.selrivio.sdk.utils.SDKNetworkHelper;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

/**
 * Subclasses must set a content view that holds a FrameLayout with id fl_root before any popup or
 * loader is shown, because rootView looks that frame up again on every call.
 */
public abstract class SDKActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Forces the first focus gain to apply immersive mode, whatever isHiding holds at that moment.
     */
    private boolean isFirstTime = true;
    /**
     * True while a delayed hideSystemUI call is posted and not yet run. It is set by the
     * visibility listener and cleared by hideSystemUI.
     */
    private boolean isHiding;

    /**
     * Created only when the popup wires the Facebook LoginButton for a user with no Facebook
     * session. It stays null otherwise, which is why onActivityResult checks it before forwarding.
     */
    public CallbackManager mFBCallbackManager;

    /**
     * Read from the client callback in onCreate. Every loader and popup colour, drawable and
     * typeface comes from it, so those views can only be built after onCreate has run.
     */
    protected SDKTheme theme;

    /**
     * An existing login of any kind, as reported by GameServiceUtils.isLoggedIn, reports success
     * at once and shows no loader. Otherwise the frame is replaced by the loader and
     * SignInHelper.guestLogin's outcome is forwarded to this activity's own success or failure
     * handling.
     */
    private void guestLogin() {
        if (GameServiceUtils.isLoggedIn(this)) {
            onSignInSuccess();
        } else {
            final ViewGroup rootView = rootView();
            final View view   =
                    getLayoutInflater().inflate(R.layout.signin_loader_view, rootView, false);
            ProgressBar progress = view.findViewById(R.id.pb_loading);
            progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(theme.getPrimaryTextColor()), PorterDuff.Mode.SRC_IN);
            // An empty listener makes the loader consume taps so they do not reach views behind it
            // while sign-in runs.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            rootView.addView(view);
            SignInHelper.guestLogin(this, new SignInHelper.SignInCallback() {
                @Override
                public void onSignInSuccess() {
                    SDKActivity.this.onSignInSuccess();
                }

                @Override
                public void onSignInFailure() {
                    SDKActivity.this.onSignInFailure();
                }
            });

        }
    }

    /**
     * Applies sticky immersive fullscreen and clears isHiding, so the next time the bars appear
     * the listener can schedule another hide.
     */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        isHiding = false;
    }

    /**
     * Reports failure to the launching activity through the result code, then closes this screen.
     */
    private void onSignInFailure() {
        setResult(SDKConstants.RESULT_CODE_FAILED);
        finish();
    }

    /**
     * Called from every successful sign-in path, including the guest path when a login already
     * exists.
     */
    public abstract void onSignInSuccess();

    /**
     * Returns true only when the device is online and the user is permanently logged in. For
     * example, a guest-only user passes validate, gets the popup with the guest option hidden, and
     * receives false. When offline, validate has already started finishing the activity.
     */
    protected boolean canProceed() {
        boolean canProceed = validate();
        if (canProceed) {
            if (!GameServiceUtils.isPermanentLoggedIn(this)) {
                showSignInOptionPopup(false);
                canProceed = false;
            }
        }
        return canProceed;
    }

    /**
     * Handles results from the Google sign-in intent started by signIn and from the Facebook
     * LoginButton flow, telling them apart by request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SDKConstants.REQUEST_CODE_SIGN_IN) {
            // Extracts the Google account from the returned intent. A failed task is logged,
            // reported to analytics and treated as sign-in failure.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (task.isSuccessful()) {
                GoogleSignInAccount account = task.getResult();
                if (account != null)
                    SignInHelper.firebaseAuthWithGoogle(account, this, new SignInHelper.SignInCallback() {
                        @Override
                        public void onSignInSuccess() {
                            SDKActivity.this.onSignInSuccess();
                        }

                        @Override
                        public void onSignInFailure() {
                            SDKActivity.this.onSignInFailure();
                        }
                    });
            } else {
                SDKLoggingHelper.logException(SDKActivity.class.getSimpleName(), task.getException());
                SDKAnalyticsCommon.sendCustomEvent(this, "SigninFailed", "Login", "getSignedInAccountFromIntent", "getSignedInAccountFromIntentGO_Failed");
                onSignInFailure();
            }
        }

        // Forwarded for every request code so the Facebook login result reaches the callback
        // registered in showSignInOptionPopup, but only once that popup has created the manager.
        if (mFBCallbackManager != null) mFBCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so this activity opens without a transition animation.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        // Loaded before any view is built, because the sign-in views colour themselves from it.
        theme = SelriVioSDK.getInstance().getClientCallback().sdkTheme();
        // hide the system bars again shortly after they become visible
        if (Build.VERSION.SDK_INT >= 19) {
            final View decorView = getWindow().getDecorView();
            // On API 19 and above, watches for the system bars reappearing, for example after a
            // swipe, so they can be hidden again.
            decorView.setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // A cleared FULLSCREEN bit means the bars are currently visible.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                // Stops repeated visibility changes from posting several delayed
                                // hides. Only one stays pending until hideSystemUI resets the
                                // flag.
                                if (!isHiding) {
                                    isHiding = true;
                                    // The bars stay visible for 3000 ms before immersive mode is
                                    // reapplied.
                                    decorView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideSystemUI();
                                        }
                                    }, 3000);
                                }
                            }
                        }
                    });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Reapplies immersive mode whenever the window regains focus, for example after the Google
     * account picker closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // After the first focus gain, hides at once only when no delayed hide is pending,
            // leaving any scheduled hide to run instead.
            if (isFirstTime || !isHiding) {
                isFirstTime = false;
                hideSystemUI();
            }
        }
    }

    /**
     * Clears the frame on every call, so each caller replaces whatever was shown before. The
     * sign-in popup gives way to a loader this way, and callers must add their own view
     * afterwards.
     */
    protected ViewGroup rootView() {
        FrameLayout rootView = findViewById(R.id.fl_root);
        rootView.removeAllViews();
        return rootView;
    }

    /**
     * Builds the sign-in popup, wires each button to its sign-in path, styles it from the theme
     * and adds it to the freshly cleared frame.
     */
    protected void showSignInOptionPopup(Boolean canShowGuestOption) {
        final ViewGroup rootView = rootView();

        final View mLoginMainview  = getLayoutInflater().inflate(R.layout.guest_login_option_popup, rootView, false);
        // The guest button and its separator appear only when the caller asks for them and remote
        // config enables guest login. canProceed always passes false.
        if(canShowGuestOption && SDKRemoteConfigHelper.guestLoginEnabled()){
            mLoginMainview.findViewById(R.id.btnGuestLogin).setVisibility(View.VISIBLE);
            mLoginMainview.findViewById(R.id.vs_bg).setVisibility(View.VISIBLE);
            mLoginMainview.findViewById(R.id.tv_vs).setVisibility(View.VISIBLE);
        } else {
            mLoginMainview.findViewById(R.id.btnGuestLogin).setVisibility(View.GONE);
            mLoginMainview.findViewById(R.id.vs_bg).setVisibility(View.GONE);
            mLoginMainview.findViewById(R.id.tv_vs).setVisibility(View.GONE);
        }

        // The Facebook row and its hints appear only when the client enables Facebook login and
        // remote config allows Facebook friends. The hint text changes to mention Facebook in that
        // case.
        if(SelriVioSDK.getInstance().getClient().isFBLoginEnabled() && SDKRemoteConfigHelper.canShowFBFriends()) {
            mLoginMainview.findViewById(R.id.btnFBLogin).setVisibility(View.VISIBLE);
            mLoginMainview.findViewById(R.id.ivUndoPointsFB).setVisibility(View.VISIBLE);
            mLoginMainview.findViewById(R.id.diamondHintFB).setVisibility(View.VISIBLE);
            mLoginMainview.findViewById(R.id.ivChangeDeviceFB).setVisibility(View.VISIBLE);
            mLoginMainview.findViewById(R.id.changeDeviceHintFB).setVisibility(View.VISIBLE);
            mLoginMainview.findViewById(R.id.fbBottomSpace).setVisibility(View.VISIBLE);
            ((TextView) mLoginMainview.findViewById(R.id.loginHint)).setText(getString(R.string.login_with_google_fb_to_continue));
        } else {
            mLoginMainview.findViewById(R.id.btnFBLogin).setVisibility(View.GONE);
            mLoginMainview.findViewById(R.id.ivUndoPointsFB).setVisibility(View.GONE);
            mLoginMainview.findViewById(R.id.diamondHintFB).setVisibility(View.GONE);
            mLoginMainview.findViewById(R.id.ivChangeDeviceFB).setVisibility(View.GONE);
            mLoginMainview.findViewById(R.id.changeDeviceHintFB).setVisibility(View.GONE);
            mLoginMainview.findViewById(R.id.fbBottomSpace).setVisibility(View.GONE);
            ((TextView) mLoginMainview.findViewById(R.id.loginHint)).setText(getString(R.string.login_with_google_to_continue));
        }

        // The empty listener makes the popup background consume taps.
        mLoginMainview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Logs the click, then signIn replaces the popup with a loader and starts the Google
        // intent.
        mLoginMainview.findViewById(R.id.btnGoogleLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SDKAnalyticsCommon.sendCustomEvent(SDKActivity.this, "LoginWithGoogleClickedPopup", "Login", "LoginWithGoogleClickedPopup", "LoginWithGoogleClickedPopup");
                SDKActivity.this.signIn();
            }
        });

        // With an existing Facebook session, the button exchanges that session's token with
        // Firebase directly, and no LoginButton callback or callback manager is set up.
        if(FBSignInHelper.isFBLoggedIn()){
            mLoginMainview.findViewById(R.id.btnFBLogin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SDKAnalyticsCommon.sendCustomEvent(SDKActivity.this, "LoginWithFBClickedPopup", "Login", "LoginWithFBClickedPopup", "LoginWithFBClickedPopup");
                    final ViewGroup vg = rootView();
                    final View loaderView = SDKActivity.this.getLayoutInflater().inflate(R.layout.signin_loader_view, vg, false);
                    ProgressBar progress = loaderView.findViewById(R.id.pb_loading);
                    progress.getIndeterminateDrawable().setColorFilter(SDKActivity.this.getResources().getColor(SDKActivity.this.theme.getPrimaryTextColor()), PorterDuff.Mode.SRC_IN);
                    loaderView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //blocker
                        }
                    });
                    vg.addView(loaderView);

                    // Routes the outcome of the stored-token exchange to the same success and
                    // failure handling as the other paths.
                    SignInHelper.firebaseAuthWithFB(FBSignInHelper.fbAccessToken(), SDKActivity.this, new SignInHelper.SignInCallback() {
                        @Override
                        public void onSignInSuccess() {
                            SDKActivity.this.onSignInSuccess();
                        }

                        @Override
                        public void onSignInFailure() {
                            SDKActivity.this.onSignInFailure();
                        }
                    }, true);

                }
            });
        }else {
            // Without a Facebook session, the click only shows the loader. The login result then
            // arrives through the callback registered below, via onActivityResult.
            mLoginMainview.findViewById(R.id.btnFBLogin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SDKAnalyticsCommon.sendCustomEvent(SDKActivity.this, "LoginWithFBClickedPopup", "Login", "LoginWithFBClickedPopup", "LoginWithFBClickedPopup");
                    final ViewGroup vg = rootView();
                    final View loaderView = SDKActivity.this.getLayoutInflater().inflate(R.layout.signin_loader_view, vg, false);
                    ProgressBar progress = loaderView.findViewById(R.id.pb_loading);
                    progress.getIndeterminateDrawable().setColorFilter(SDKActivity.this.getResources().getColor(SDKActivity.this.theme.getPrimaryTextColor()), PorterDuff.Mode.SRC_IN);
                    loaderView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //blocker
                        }
                    });
                    vg.addView(loaderView);
                }
            });
            ((LoginButton) mLoginMainview.findViewById(R.id.btnFBLogin)).setReadPermissions(Arrays.asList("email", "public_profile", "user_friends"));

        // Initialize the callback manager
            mFBCallbackManager = CallbackManager.Factory.create();

            ((LoginButton) mLoginMainview.findViewById(R.id.btnFBLogin)).registerCallback(mFBCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        // A cancelled Facebook login is logged under SelectOpponentActivity's
                        // name, counted as failure, and ends the activity.
                        @Override
                        public void onCancel() {
                            SelriVioSDK.getInstance().getClientCallback().logException(SelectOpponentActivity.class.getSimpleName(), new Exception("Facebook Login cancelled"));
                            SDKAnalyticsCommon.sendCustomEvent(SDKActivity.this, "SigninFailed", "Login", "FacebookCallbackCancel", "FacebookCallbackCancel");
                            SDKActivity.this.onSignInFailure();
                        }

                        // A Facebook error is logged and shows a short toast before failure ends
                        // the activity.
                        @Override
                        public void onError(FacebookException e) {
                            SDKAnalyticsCommon.sendCustomEvent(SDKActivity.this, "SigninFailed", "Login", "FacebookCallbackError", "FacebookCallbackError");
                            SelriVioSDK.getInstance().getClientCallback().logException(SelectOpponentActivity.class.getSimpleName(), e);
                            Toast.makeText(SDKActivity.this, getResources().getString(R.string.sdk_login_failed), Toast.LENGTH_SHORT).show();
                            SDKActivity.this.onSignInFailure();
                        }

                        // A successful Facebook login hands its access token to Firebase, which
                        // decides the final success or failure.
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            SignInHelper.firebaseAuthWithFB(loginResult.getAccessToken(), SDKActivity.this, new SignInHelper.SignInCallback() {
                                @Override
                                public void onSignInSuccess() {
                                    SDKActivity.this.onSignInSuccess();
                                }

                                @Override
                                public void onSignInFailure() {
                                    SDKActivity.this.onSignInFailure();
                                }
                            }, true);
                        }
                    });
        }

        // Logs the click and starts guest login. The button is only reachable when the guest
        // option was made visible above.
        mLoginMainview.findViewById(R.id.btnGuestLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SDKAnalyticsCommon.sendCustomEvent(SDKActivity.this, "PlayAsGuestClickedPopup", "GuestLogin", "LoginWithGoogleClickedPopup", "LoginWithGoogleClickedPopup");
                SDKActivity.this.guestLogin();
            }
        });
        // Closing the popup sets the failure result and finishes without attempting any sign-in.
        mLoginMainview.findViewById(R.id.ivGuestLoginClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SDKActivity.this.setResult(SDKConstants.RESULT_CODE_FAILED);
                SDKAnalyticsCommon.sendCustomEvent(SDKActivity.this, "GuestLoginPopupClosed", "GuestLogin", "GuestLoginPopupClosed", "GuestLoginPopupClosed");
                SDKActivity.this.finish();
            }
        });

        // Popup panels and the guest button take their drawables from the theme.
        mLoginMainview.findViewById(R.id.clGuestLogin).setBackground(getResources().getDrawable(theme.getPopupBG()));
        mLoginMainview.findViewById(R.id.bgGuestLoginView).setBackground(getResources().getDrawable(theme.getPopupFG()));
        mLoginMainview.findViewById(R.id.btnGuestLogin).setBackground(getResources().getDrawable(theme.getBtnBG()));
        ((TextView)mLoginMainview.findViewById(R.id.diamondHint)).setTextColor(getResources().getColor(theme.getPrimaryTextColor()));
        ((TextView)mLoginMainview.findViewById(R.id.changeDeviceHint)).setTextColor(getResources().getColor(theme.getPrimaryTextColor()));
        ((TextView)mLoginMainview.findViewById(R.id.loginHint)).setTextColor(getResources().getColor(theme.getPrimaryTextColor()));
        ((TextView)mLoginMainview.findViewById(R.id.diamondHint)).setTypeface(theme.getTypeface());
        ((TextView)mLoginMainview.findViewById(R.id.diamondHint)).setText("+" + SDKRemoteConfigHelper.googleLoginPoints());
        ((TextView)mLoginMainview.findViewById(R.id.changeDeviceHint)).setTypeface(theme.getTypeface());

        ((TextView)mLoginMainview.findViewById(R.id.diamondHintFB)).setTextColor(getResources().getColor(theme.getPrimaryTextColor()));
        ((TextView)mLoginMainview.findViewById(R.id.changeDeviceHintFB)).setTextColor(getResources().getColor(theme.getPrimaryTextColor()));
        ((TextView)mLoginMainview.findViewById(R.id.diamondHintFB)).setTypeface(theme.getTypeface());
        ((TextView)mLoginMainview.findViewById(R.id.diamondHintFB)).setText("+" + SDKRemoteConfigHelper.googleLoginPoints());
        ((TextView)mLoginMainview.findViewById(R.id.changeDeviceHintFB)).setTypeface(theme.getTypeface());

        ((ImageView)mLoginMainview.findViewById(R.id.ivGuestLoginClose)).setImageDrawable(getResources().getDrawable(theme.getCloseBG()));
        // INVISIBLE keeps the reward hint's space in the layout, unlike the GONE used for the
        // guest and Facebook rows.
        if(SelriVioSDK.getInstance().getClient().canShowForRewardPointsInLogin()) {
            mLoginMainview.findViewById(R.id.ivUndoPoints).setVisibility(View.VISIBLE);
            mLoginMainview.findViewById(R.id.diamondHint).setVisibility(View.VISIBLE);
        } else {
            mLoginMainview.findViewById(R.id.ivUndoPoints).setVisibility(View.INVISIBLE);
            mLoginMainview.findViewById(R.id.diamondHint).setVisibility(View.INVISIBLE);
        }

        // The cast requires vs_bg's background to be a GradientDrawable. Its stroke width comes
        // from border_05, and its stroke and fill colours come from the theme.
        GradientDrawable shape = (GradientDrawable) mLoginMainview.findViewById(R.id.vs_bg).getBackground();
        shape.setStroke(getResources().getDimensionPixelOffset(R.dimen.border_05), getResources().getColor(theme.getPrimaryTextColor()));
        shape.setColor(getResources().getColor(theme.getPrimaryColor()));
        mLoginMainview.findViewById(R.id.vs_bg).setBackground(shape);

        ((TextView)mLoginMainview.findViewById(R.id.tv_vs)).setTextColor(getResources().getColor(theme.getPrimaryTextColor()));
        // Added only after every button is wired and styled, so the popup never appears half
        // configured.
        rootView.addView(mLoginMainview);
    }

    /**
     * Replaces the frame with the tap-blocking loader, then launches the Google account picker.
     * The result returns to onActivityResult under REQUEST_CODE_SIGN_IN.
     */
    protected void signIn() {
        final ViewGroup rootView = rootView();
        final View view   =
                getLayoutInflater().inflate(R.layout.signin_loader_view, rootView, false);
        ProgressBar progress = view.findViewById(R.id.pb_loading);
        progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(theme.getPrimaryTextColor()), PorterDuff.Mode.SRC_IN);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //blocker
            }
        });
        rootView.addView(view);

        Intent signInIntent = GameServiceUtils.googleSignInClient(SDKActivity.this).getSignInIntent();
        startActivityForResult(signInIntent, SDKConstants.REQUEST_CODE_SIGN_IN);
    }

    /**
     * Logs Google Play services availability first, then checks connectivity. When offline it
     * shows a long toast, finishes the activity and returns false.
     */
    protected boolean validate() {
        GameServiceUtils.logGooglePlayServicesAvailable(this);
        boolean isInternetAvailable = SDKNetworkHelper.isConnected(this);
        if(!isInternetAvailable) {
            Toast.makeText(this, getResources().getString(R.string.no_internet_message), Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
        return true;
    }

}
