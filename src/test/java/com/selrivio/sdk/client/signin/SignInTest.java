/*
 * Robolectric tests of the SDK's sign-in flows: guest, Google, Facebook, silent sign-in and
 * sign-out. Each test opens the sign-in screen with the user client's intent through openSignIn
 * and seeds Firestore documents or preferences where needed. It starts a flow by clicking a button
 * or calling SignInHelper or the user client, then uses idle() to let queued work finish. It
 * checks the Firebase Auth user, Firestore documents, stored preferences, GameServiceUtils login
 * flags and the activity result. The Google test runs a guest session into a Google sign-in to
 * show the guest's score moving to the existing account.
 */
package com.selrivio.sdk.client.signin;

import static com.selrivio.sdk.SdkTestSupport.LIFETIME_BOARD;
import static com.selrivio.sdk.SdkTestSupport.app;
import static com.selrivio.sdk.SdkTestSupport.click;
import static com.selrivio.sdk.SdkTestSupport.document;
import static com.selrivio.sdk.SdkTestSupport.googleAccountPicked;
import static com.selrivio.sdk.SdkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.selrivio.sdk.R;
import com.selrivio.sdk.SdkTestSupport;
import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.callback.ClientCallback;
import com.selrivio.sdk.callback.SignInCallback;
import com.selrivio.sdk.entity.Client;
import com.selrivio.sdk.entity.SDKGameResult;
import com.selrivio.sdk.entity.User;
import com.selrivio.sdk.utils.GameServiceUtils;
import com.selrivio.sdk.utils.PrefDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * JUnit runs every test inside this rule, so each test seeds and signs in on its own.
     */
    @Rule
    public final TestRule state = SdkTestSupport.cleanState();

    private ActivityController<SignInActivity> openSignIn() {
        // As DashboardActivity does: startActivityForResult(userClient.signInIntent, 9006).
        Intent intent = SelriVioSDK.getInstance().userClient(app()).getSignInIntent();
        // The controller is returned rather than the activity, and every test here calls get() on
        // it.
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class, intent).setup();
        idle();
        return controller;
    }

    @Test
    public void guestSignInTakesTheNextGuestNumberAndKeepsTheUser() throws Exception {
        // The counter is seeded at 41, so the guest sign-in should raise it to 42 and name the
        // player "guest42".
        FirebaseFirestore.getInstance().document("guest_players/last_guest_id").set(Collections.singletonMap("gid", 41L));
        SignInActivity activity = openSignIn().get();
        // Mancala hides the Facebook login; the guest option is offered.
        assertEquals(View.GONE, activity.findViewById(R.id.btnFBLogin).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnGuestLogin).getVisibility());

        click(activity, R.id.btnGuestLogin);

        // The guest button signs in an anonymous Firebase user, and its uid keys the player
        // document.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        assertEquals(42L, (long) document("guest_players/last_guest_id").get("gid"));
        assertEquals("guest42", document("players/" + uid).get("playerName"));
        // Numbered guests are stored with playerType 2. The old-guest test below uses type 1 for
        // guests made before numbering.
        assertEquals(2L, ((Number) document("players/" + uid).get("playerType")).longValue());
        // The guest profile is kept under the "_v2" preference key, separate from
        // "pref_user_data".
        assertTrue(PrefDao.getStringVal(app(), "pref_guest_user_data_v2").contains("guest42"));
        SdkTestSupport.forgetUser();
        User user = SelriVioSDK.getInstance().getUser();
        assertEquals("guest42", user.getPlayerName());
        assertTrue(GameServiceUtils.isGuestLoggedIn());
        // The screen closes with RESULT_OK after a guest sign-in.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void googleSignInTakesOverTheAccountAndMergesTheGuestScore() {
        // The Google account already plays on another device: player "Ace7" with 30 points.
        String googleUid = FirebaseAuth.getInstance().signInWithCredential(com.google.firebase.auth.GoogleAuthProvider.getCredential(
                GoogleSignIn.getSignedInAccountFromIntent(googleAccountPicked()).getResult().getIdToken(), null)).getResult().getUser().getUid();
        FirebaseFirestore.getInstance().document("players/" + googleUid).set(new User.Builder().uid(googleUid).playerName("Ace7")
                .searchKey("ace7").playerType(0).playerImg("player_icons/icon3.png").sdkVersion(47).build());
        java.util.Map<String, Object> board = new java.util.HashMap<>();
        board.put("id", LIFETIME_BOARD);
        board.put("uId", googleUid);
        board.put("score", 30L);
        board.put("wCnt", 3L);
        // Leaderboard entries are stored at player_db/leader_board/<board id>/<uid>.
        FirebaseFirestore.getInstance().document("player_db/leader_board/" + LIFETIME_BOARD + "/" + googleUid).set(board);
        // Signing out of both Firebase and Google makes the device start with no user, as on a new
        // install.
        FirebaseAuth.getInstance().signOut();
        GoogleSignIn.getClient(app(), null).signOut();

        // On this device the player first plays as a guest and wins 10 points.
        SignInActivity guestScreen = openSignIn().get();
        click(guestScreen, R.id.btnGuestLogin);
        String guestUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Submits the win under the guest uid, and idle() lets the write finish before the
        // 10-point entry is read.
        SelriVioSDK.getInstance().leaderboardClient(app()).submitScore(10, SDKGameResult.WIN);
        idle();
        assertEquals(10L, ((Number) document("player_db/leader_board/" + LIFETIME_BOARD + "/" + guestUid).get("score")).longValue());

        // Then signs in with Google from the sign-in screen.
        SignInActivity activity = openSignIn().get();
        click(activity, R.id.btnGoogleLogin);
        // The Google button starts the account picker for a result. The test takes that intent and
        // answers it with googleAccountPicked() as RESULT_OK.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, googleAccountPicked());
        idle();
        // The second idle() runs work queued while the first one ran.
        idle();

        User user = SelriVioSDK.getInstance().getUser();
        // After the merge, the SDK user is the existing Google account (uid, name "Ace7", type 0)
        // rather than the guest.
        assertEquals(googleUid, user.getUid());
        assertEquals("Ace7", user.getPlayerName());
        assertEquals(0, user.getPlayerType());
        assertTrue(GameServiceUtils.isGoogleLoggedIn(app()));
        // The guest preference, the guest player document and the guest board entry are all gone.
        // The Google entry now holds 30 + 10 = 40, both in Firestore and in
        // leaderBoardData(false).
        assertNull(PrefDao.getStringVal(app(), "pref_guest_user_data_v2"));
        assertNull(document("players/" + guestUid));
        assertNull(document("player_db/leader_board/" + LIFETIME_BOARD + "/" + guestUid));
        assertEquals(40L, ((Number) document("player_db/leader_board/" + LIFETIME_BOARD + "/" + googleUid).get("score")).longValue());
        assertEquals(40L, SelriVioSDK.getInstance().leaderboardClient(app()).leaderBoardData(false).getScore());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void anOldGuestWhoLinksGoogleIsNoLongerKeptAsAGuest() {
        // A guest from before guest numbers (type 1), still signed in anonymously, links Google.
        String uid = FirebaseAuth.getInstance().signInAnonymously().getResult().getUser().getUid();
        // The old guest is stored under the key without "_v2", as type 1.
        PrefDao.saveStringVal(app(), "pref_guest_user_data",
                new Gson().toJson(new User.Builder().uid(uid).playerName("guest7").searchKey("guest7").playerType(1).build()));
        User user = SdkTestSupport.signInWithGoogle(openSignIn().get());

        // The signed-in user keeps the anonymous uid, and the old guest preference is cleared.
        assertEquals(uid, user.getUid());
        assertNull(PrefDao.getStringVal(app(), "pref_guest_user_data"));
    }

    @Test
    public void newGoogleAccountGetsAUniqueNameFromTheEmail() {
        SignInActivity activity = openSignIn().get();
        User user = SdkTestSupport.signInWithGoogle(activity);
        assertEquals(0, user.getPlayerType());
        // The email is player@localhost, and the expected name keeps "playe" from it followed by
        // three digits. The message argument shows the actual name if the match fails.
        assertTrue(user.getPlayerName(), user.getPlayerName().matches("playe\\d{3}"));
        // searchKey is the lower-cased player name.
        assertEquals(user.getPlayerName().toLowerCase(), document("players/" + user.getUid()).get("searchKey"));
        assertEquals("player@localhost", user.getEmailId());
    }

    @Test
    public void facebookSignInStoresTheFacebookProfile() {
        AccessToken token = new AccessToken("1001", "Fay Book", "fay@localhost");
        // The token is made current before the screen opens, and it is cleared right after the
        // flow.
        AccessToken.setCurrentAccessToken(token);
        SignInActivity activity = openSignIn().get();
        final boolean[] done = new boolean[1];
        // Calls SignInHelper directly because the Facebook button is hidden for this client, as
        // the guest test checks.
        SignInHelper.firebaseAuthWithFB(token, activity, new SignInHelper.SignInCallback() {
            @Override
            public void onSignInSuccess() {
                done[0] = true;
            }

            @Override
            public void onSignInFailure() {
            }
        }, true);
        idle();
        idle();
        AccessToken.setCurrentAccessToken(null);

        assertTrue(done[0]);
        User user = SelriVioSDK.getInstance().getUser();
        // Facebook players are type 3, and fid and fbName come from the token. The name starts
        // with "fay" from the token's email.
        assertEquals(3, user.getPlayerType());
        assertEquals("1001", user.getFid());
        assertEquals("Fay Book", user.getFbName());
        assertTrue(user.getPlayerName(), user.getPlayerName().startsWith("fay"));
        assertEquals("1001", document("players/" + user.getUid()).get("fid"));
        assertTrue(GameServiceUtils.isFBLoggedIn(app()));
    }

    @Test
    public void silentSignInAndSignOut() throws Exception {
        SignInActivity activity = openSignIn().get();
        User user = SdkTestSupport.signInWithGoogle(activity);

        // A new session: Firebase has no user yet, the Google account is remembered.
        FirebaseAuth.getInstance().signOut();
        SdkTestSupport.forgetUser();
        // With no Firebase user and no in-memory user, canSilentSignIn() still answers true from
        // the remembered Google account.
        assertTrue(SelriVioSDK.getInstance().userClient(app()).canSilentSignIn());
        final boolean[] signedIn = new boolean[1];
        SelriVioSDK.getInstance().userClient(app()).silentSignIn(activity, new SignInCallback() {
            @Override
            public void onSignInSuccess() {
                signedIn[0] = true;
            }

            @Override
            public void onSignInFailure() {
            }
        });
        idle();
        assertTrue(signedIn[0]);
        // Silent sign-in restores the same Firebase uid and player name as the first sign-in.
        assertEquals(user.getUid(), FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals(user.getPlayerName(), SelriVioSDK.getInstance().getUser().getPlayerName());

        // The app's onSignOut restarts the process; here it is only recorded.
        final ClientCallback appCallback = SelriVioSDK.getInstance().getClientCallback();
        final boolean[] signedOut = new boolean[1];
        // The proxy forwards every ClientCallback call to the app's callback except onSignOut,
        // which only sets a flag.
        ClientCallback recording = (ClientCallback) Proxy.newProxyInstance(ClientCallback.class.getClassLoader(),
                new Class<?>[]{ClientCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onSignOut")) {
                        signedOut[0] = true;
                        return null;
                    }
                    return method.invoke(appCallback, args);
                });
        // initSDK is called again with the same web client id, banner unit, app and client, and
        // only the callback changes, so signOut reports to the proxy.
        SelriVioSDK.initSDK(SelriVioSDK.getInstance().getWebClientId(), SelriVioSDK.getInstance().getBannerAdUnitId(),
                recording, app(), Client.MANCALA);
        SelriVioSDK.getInstance().userClient(app()).signOut();
        idle();

        // Sign-out clears the Firebase user, the Google account and "pref_user_data", and
        // isLoggedIn then reports false.
        assertTrue(signedOut[0]);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(GoogleSignIn.getLastSignedInAccount(app()));
        assertNull(PrefDao.getStringVal(app(), "pref_user_data"));
        assertFalse(GameServiceUtils.isLoggedIn(app()));
    }
}
