package com.selrivio.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.selrivio.sdk.client.signin.SignInHelper;
import com.selrivio.sdk.dao.SDKDatabaseHelper;
import com.selrivio.sdk.entity.User;
import com.selrivio.sdk.firebase.remotecofnig.SDKRemoteConfigHelper;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Shared steps of the SDK tests. Robolectric keeps static fields between tests, so the SDK's cached
 * user and database and the stand-ins' accounts and documents are dropped before each test; the
 * app's Application has already run initSDK for this test.
 */
public final class SdkTestSupport {
    public static final String LIFETIME_BOARD = "CgkI746m_ZoMEAIQAQ";

    private SdkTestSupport() {
    }

    /** Clean SDK and stand-in state before each test, and none left behind for the next test class. */
    public static TestRule cleanState() {
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                resetState();
            }

            @Override
            protected void after() {
                try {
                    resetState();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    public static void resetState() throws Exception {
        setStatic(SDKDatabaseHelper.class, "instance", null);
        setStatic(FirebaseAuth.class, "instance", null);
        setStatic(FirebaseFirestore.class, "instance", null);
        setStatic(GoogleSignIn.class, "appContext", null);
        setStatic(SDKRemoteConfigHelper.class, "mFirebaseRemoteConfig", null);
        forgetUser();
        forgetAuth();
    }

    /** Drops the SDK's cached user, as a new process would. */
    public static void forgetUser() throws Exception {
        Field user = SelriVioSDK.class.getDeclaredField("user");
        user.setAccessible(true);
        user.set(SelriVioSDK.getInstance(), null);
    }

    private static void forgetAuth() throws Exception {
        Field auth = SelriVioSDK.class.getDeclaredField("mAuth");
        auth.setAccessible(true);
        auth.set(SelriVioSDK.getInstance(), null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Google account picker's answer to the sign-in intent (the stand-in's local account). */
    public static Intent googleAccountPicked() {
        return GoogleSignIn.getClient(app(), GoogleSignInOptions.DEFAULT_SIGN_IN).getSignInIntent();
    }

    /** Signs in with the local Google account through SignInHelper, as SDKActivity does after the picker. */
    public static User signInWithGoogle(Activity activity) {
        SignInHelper.firebaseAuthWithGoogle(GoogleSignIn.getSignedInAccountFromIntent(googleAccountPicked()).getResult(),
                activity, new SignInHelper.SignInCallback() {
                    @Override
                    public void onSignInSuccess() {
                    }

                    @Override
                    public void onSignInFailure() {
                        throw new AssertionError("Google sign-in failed");
                    }
                });
        idle();
        return SelriVioSDK.getInstance().getUser();
    }

    public static Map<String, Object> document(String path) {
        return FirebaseFirestore.getInstance().document(path).get().getResult().getData();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        view.performClick();
        idle();
    }

    /** Lays out a list so that its rows exist. */
    public static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }
}
