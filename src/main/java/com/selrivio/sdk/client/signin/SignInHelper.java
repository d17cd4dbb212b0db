/*
 * Signs a player into Firebase Authentication with a Google account, a Facebook access token, or
 * anonymously as a guest, then makes sure a player record exists in Firestore and keeps a JSON
 * copy of it in preferences. The Google and Facebook paths either link the credential to the
 * current anonymous user or sign in with it directly. A missing record leads to a generated player
 * name, retried until its lowercase searchKey is unused; an existing record has its profile fields
 * refreshed. Both provider paths finish in pushUserToServer, which writes the record, caches it,
 * runs the guest cleanup in onSignInSuccess and then calls the caller's SignInCallback. Guest
 * login instead numbers its player from a counter document updated in a Firestore transaction.
 */
package com.selrivio.sdk.client.signin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.R;
import com.selrivio.sdk.client.multiplayer.PlayWithFriendsCache;
import com.selrivio.sdk.dao.ScoreManagerDao;
import com.selrivio.sdk.entity.Friend;
import com.selrivio.sdk.entity.LeaderBoardData;
import com.selrivio.sdk.entity.MonthlyLeaderBoard;
import com.selrivio.sdk.entity.User;
import com.selrivio.sdk.entity.WeeklyLeaderBoard;
import com.selrivio.sdk.firebase.SDKAnalyticsCommon;
import com.selrivio.sdk.firebase.SDKRemoteDatabaseHelper;
import com.selrivio.sdk.firebase.fcm.FcmHelper;
import com.selrivio.sdk.firebase.remotecofnig.SDKRemoteConfigHelper;
import com.selrivio.sdk.utils.CustomThreadPoolExecutor;
import com.selrivio.sdk.utils.GameServiceUtils;
import com.selrivio.sdk.utils.PrefDao;
import com.selrivio.sdk.utils.SDKLoggingHelper;
import com.selrivio.sdk.utils.SDKNetworkHelper;
import com.selrivio.sdk.utils.SDKUiUtils;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Has only static methods and keeps no fields; the state it relies on lives in the SelriVioSDK
 * singleton, the PrefDao preferences, the local ScoreManagerDao store and Firestore.
 */
public class SignInHelper {
    /**
     * Builds a Google-type profile for the candidate name, then checks the players collection for
     * that searchKey and calls itself with a freshly generated name while the name is taken.
     * prevPlayerNames is the same mutable list on every call and grows by one per checked name.
     * Both the profile and the name check are redone on each attempt.
     */
    private static void createNewUser(final String playerName, final List<String> prevPlayerNames, final GoogleSignInAccount signInAccount, final FirebaseUser user, final Activity activity, final SignInCallback callback) {
        // gid comes from the Google account and email, display name and photo from the Firebase
        // user; a missing photo is stored as an empty string rather than null.
        final User userProfile = new User.Builder()
                .uid(user.getUid())
                .gid(signInAccount.getId())
                .playerName(playerName)
                .sdkVersion(47)
                .searchKey(playerName.toLowerCase())
                .fcmToken(FcmHelper.fcmToken(activity))
                .userName(user.getDisplayName())
                .playerImg(GameServiceUtils.generatePlayerImage())
                .emailId(user.getEmail())
                .playerType(User.GOOGLE_PLAYER)
                .userImageUrl(user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : "")
                .build();
        // The match is on the lowercased name, so two names that differ only in letter case count
        // as the same name.
        SDKRemoteDatabaseHelper.playersTable()
                .whereEqualTo("searchKey", playerName.toLowerCase()).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            QuerySnapshot documentSnapshots = task.getResult();
                            // A null or empty result means no player has this searchKey, so the
                            // name is free.
                            if (documentSnapshots != null && !documentSnapshots.isEmpty()) {
                                // The taken name joins the list before the retry, so the size in
                                // the event label equals the attempt number: 1 for the first name
                                // checked, 2 for the second, and so on.
                                prevPlayerNames.add(playerName);
                                SDKAnalyticsCommon.sendCustomEvent(activity, "UniquePlayerIdGenerateReAttempt", "Login", "CreateNewUser", "UniquePlayerIdGenerateReAttemptGO_" + userProfile.getEmailId() + "_attempt_" + prevPlayerNames.size());
                                // With a limit of 3, names one to three each fail and leave a size
                                // of 1, 2 and 3, all within the limit, so a fourth name is tried;
                                // if that one is also taken the size is 4 and sign-in fails. A
                                // limit of N therefore allows up to N + 1 checked names.
                                if (prevPlayerNames.size() <= SDKRemoteConfigHelper.playerNameGenerateMaxAttempts()) {
                                    createNewUser(GameServiceUtils.generatePlayerName(signInAccount.getEmail(), prevPlayerNames), prevPlayerNames, signInAccount, user, activity, callback);
                                } else {
                                    SDKAnalyticsCommon.sendCustomEvent(activity, "UniquePlayerIdGenerateMaxAttempt", "Login", "CreateNewUser", "UniquePlayerIdGenerateMaxAttemptGO_" + userProfile.getEmailId());
                                    callback.onSignInFailure();
                                }
                            } else {
                                // The free name is also added so the attempt count in the success
                                // event counts this last check too.
                                prevPlayerNames.add(playerName);
                                SDKAnalyticsCommon.sendCustomEvent(activity, "UniquePlayerIdGenerated", "Login", "CreateNewUser", "UniquePlayerIdGeneratedGO_" + userProfile.getEmailId() + "_attempt_" + prevPlayerNames.size());
                                pushUserToServer(userProfile, activity, callback);
                            }
                        } else {
                            // A failed query ends sign-in at once; it does not count as a taken
                            // name and is not retried.
                            SDKLoggingHelper.logException(SignInHelper.class.getSimpleName(), task.getException());
                            SDKAnalyticsCommon.sendCustomEvent(activity, "SigninFailed", "Login", "CreateNewUser", "CreateNewUserGO_" + userProfile.getEmailId());
                            callback.onSignInFailure();
                        }
                    }

                });
    }

    /**
     * When an upgrade is requested and the current user is anonymous, the credential is attached to
     * that user and a new profile is always built. Otherwise the user signs in with the credential
     * and any existing player record is reused.
     */
    public static void firebaseAuthWithFB(final AccessToken acct, final Activity activity, final SignInCallback callback, boolean upgradeAnonymousAccount) {
        // The Facebook credential is built from the access token string alone.
        AuthCredential credential = FacebookAuthProvider.getCredential(acct.getToken());

        FirebaseUser currentUser = GameServiceUtils.firebaseUser();

        // Linking is tried only when all three hold. The recursive retry below passes false, so
        // the second call always takes the sign-in branch and the recursion is one level deep.
        if (currentUser != null && currentUser.isAnonymous() && upgradeAnonymousAccount) {
            // Linking attaches Facebook to the anonymous account and keeps its uid. A new profile
            // is then written over that uid, and onSignInSuccess later finds the cached guest with
            // the same uid and takes its same-account branch.
            SelriVioSDK.getInstance().mAuth().getCurrentUser().linkWithCredential(credential)
                    .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(final Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                FirebaseUser user = SelriVioSDK.getInstance().mAuth().getCurrentUser();
                                // Each new profile starts with a fresh empty list of tried names.
                                createNewUserFromFB(GameServiceUtils.generatePlayerName(SignInHelper.getEmail(user), new ArrayList<String>()), new ArrayList<String>(), user, activity, callback);
                            } else {
                                SDKLoggingHelper.logException(SignInHelper.class.getSimpleName(), task.getException());
                                // A collision means the Facebook credential already belongs to
                                // another Firebase account, so the helper signs in to that account
                                // directly; the anonymous guest's data is then moved in
                                // onSignInSuccess's different-account branch.
                                if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                                    SDKAnalyticsCommon.sendCustomEvent(activity, "LinkWithCredential", "Login", "LinkWithCredential_Failed", "LinkWithCredentialFB_Failed");
                                    firebaseAuthWithFB(acct, activity, callback, false);
                                } else {
                                    SDKAnalyticsCommon.sendCustomEvent(activity, "SigninFailed", "Login", "MAuth_Failed", "MAuthFB_Failed");
                                    callback.onSignInFailure();
                                }
                            }
                        }
                    });
        } else {
            // The listener is tied to the activity, so it is dropped if the activity stops before
            // the task completes.
            SelriVioSDK.getInstance().mAuth().signInWithCredential(credential)
                    .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(final Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                final FirebaseUser user = SelriVioSDK.getInstance().mAuth().getCurrentUser();
                                // Source.SERVER makes the read go to the server; without a
                                // connection the read fails and sign-in fails rather than using a
                                // cached copy.
                                SDKRemoteDatabaseHelper.playerRecord(user.getUid())
                                        .get(Source.SERVER)
                                        .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                            @Override
                                            public void onComplete(Task<DocumentSnapshot> task) {
                                                if (task.isSuccessful()) {
                                                    User userProfile = null;
                                                    DocumentSnapshot documentSnapshot = task.getResult();
                                                    // A document that does not exist, or a null result,
                                                    // leaves userProfile null, which sends the player to
                                                    // profile creation.
                                                    if (documentSnapshot != null && documentSnapshot.exists()) {
                                                        userProfile = documentSnapshot.toObject(User.class);
                                                    }

                                                    if (userProfile == null) {
                                                        createNewUserFromFB(GameServiceUtils.generatePlayerName(getEmail(user), new ArrayList<String>()), new ArrayList<String>(), user, activity, callback);
                                                    } else {
                                                        // For an existing player the name and searchKey are
                                                        // kept; the email is filled only when missing, the
                                                        // user name and photo are replaced only when the
                                                        // provider gives a non-empty value, and the player
                                                        // image is generated only when the record has none.
                                                        if (userProfile.getEmailId() == null) {
                                                            userProfile.setEmailId(getEmail(user));
                                                        }

                                                        if (!SDKUiUtils.isEmpty(getDisplayName(user))) {
                                                            userProfile.setUserName(getDisplayName(user));
                                                        }

                                                        if (!SDKUiUtils.isEmpty(getPhotoUrl(user))) {
                                                            userProfile.setUserImageUrl(getPhotoUrl(user));
                                                        }

                                                        if (SDKUiUtils.isEmpty(userProfile.getPlayerImg())) {
                                                            userProfile.setPlayerImg(GameServiceUtils.generatePlayerImage());
                                                        }
                                                        // The FCM token and SDK version are overwritten on
                                                        // every sign-in, whatever the record held.
                                                        userProfile.setFcmToken(FcmHelper.fcmToken(activity));
                                                        userProfile.setSdkVersion(47);
                                                        pushUserToServer(userProfile, activity, callback);
                                                    }
                                                } else {
                                                    // The network check and its extra event run on a
                                                    // pool thread; the SigninFailed event and the
                                                    // failure callback below do not wait for it.
                                                    CustomThreadPoolExecutor.threadPoolExecutor.execute(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (SDKNetworkHelper.isGoogleAvailable()) {
                                                                // user.getEmail() may be null here, and string
                                                                // concatenation then puts the text null into the
                                                                // label.
                                                                SDKAnalyticsCommon.sendCustomEvent(activity, "SigninFailedGoogleAvailable", "Login", "FS_UID_Fail", "FS_UID_FailFB_" + user.getEmail());
                                                            } else {
                                                                SDKAnalyticsCommon.sendCustomEvent(activity, "SigninFailedGoogleNotAvailable", "Login", "FS_UID_Fail", "FS_UID_FailFB_" + user.getEmail());
                                                            }
                                                        }
                                                    });

                                                    SDKLoggingHelper.logException(SignInHelper.class.getSimpleName(), task.getException());
                                                    SDKAnalyticsCommon.sendCustomEvent(activity, "SigninFailed", "Login", "FS_UID_Fail", "FS_UID_FailFB_" + user.getEmail());
                                                    callback.onSignInFailure();
                                                }
                                            }
                                        });
                            } else {
                                SDKLoggingHelper.logException(SignInHelper.class.getSimpleName(), task.getException());
                                // A toast is shown only when the Firebase sign-in itself fails,
                                // not when a later Firestore step fails.
                                Toast.makeText(activity, activity.getResources().getString(R.string.mauth_login_error),
                                        Toast.LENGTH_SHORT).show();
                                SDKAnalyticsCommon.sendCustomEvent(activity, "SigninFailed", "Login", "MAuth_Failed", "MAuthFB_Failed");
                                callback.onSignInFailure();
                            }
                        }
                    });
        }
    }

    /**
     * The public entry point always allows an anonymous user to be upgraded; only the collision
     * retry calls the private overload with false.
     */
    public static void firebaseAuthWithGoogle(final GoogleSignInAccount acct, final Activity activity, final SignInCallback callback) {
        firebaseAuthWithGoogle(acct, activity, callback, true);
    }

    /**
     * Facebook counterpart of createNewUser with the same name-retry loop and attempt count.
     * Profile fields come from getDisplayName, getEmail and getPhotoUrl, so the display name is
     * never null and the photo is never null. Retries generate names from user.getEmail(), while
     * the first name comes from callers that pass getEmail(user). Once a free name is found, a
     * Graph request fetches the Facebook id and name before the record is written.
     */
    private static void createNewUserFromFB(final String playerName, final List<String> prevPlayerNames, final FirebaseUser user, final Activity activity, final SignInCallback callback) {
        final User userProfile = new User.Builder()
                .uid(user.getUid())
                .playerName(playerName)
                .sdkVersion(47)
                .searchKey(playerName.toLowerCase())
                .fcmToken(FcmHelper.fcmToken(activity))
                .userName(getDisplayName(user))
                .playerImg(GameServiceUtils.generatePlayerImage())
                .emailId(getEmail(user))
                .playerType(User.FACEBOOK_PLAYER)
                .userImageUrl(getPhotoUrl(user))
                .build();
        // Same lowercase searchKey check as the Google path.
        SDKRemoteDatabaseHelper.playersTable()
                .whereEqualTo("searchKey", playerName.toLowerCase()).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            QuerySnapshot documentSnapshots = task.getResult();
                            if (documentSnapshots != null && !documentSnapshots.isEmpty()) {
                                prevPlayerNames.add(playerName);
                                SDKAnalyticsCommon.sendCustomEvent(activity, "UniquePlayerIdGenerateReAttempt", "Login", "CreateNewUser", "UniquePlayerIdGenerateReAttemptFB_" + userProfile.getEmailId() + "_attempt_" + prevPlayerNames.size());
                                if (prevPlayerNames.size() <= SDKRemoteConfigHelper.playerNameGenerateMaxAttempts()) {
                                    createNewUserFromFB(GameServiceUtils.generatePlayerName(user.getEmail(), prevPlayerNames), prevPlayerNames, user, activity, callback);
                                } else {
                                    SDKAnalyticsCommon.sendCustomEvent(activity, "UniquePlayerIdGenerateMaxAttempt", "Login", "CreateNewUser", "UniquePlayerIdGenerateMaxAttemptFB_" + userProfile.getEmailId());
                                    callback.onSignInFailure();
                                }
                            } else {
                                prevPlayerNames.add(playerName);
                                SDKAnalyticsCommon.sendCustomEvent(activity, "UniquePlayerIdGenerated", "Login", "CreateNewUser", "UniquePlayerIdGeneratedFB_" + userProfile.getEmailId() + "_attempt_" + prevPlayerNames.size());
                                // The request uses the SDK's current access token, not a token
                                // passed into this class, and its callback runs later, after this
                                // method has returned.
                                GraphRequest request = GraphRequest.newMeRequest(
                                        AccessToken.getCurrentAccessToken(),
                                        new GraphRequest.GraphJSONObjectCallback() {
                                            @Override
                                            public void onCompleted(JSONObject object, GraphResponse response) {
                                                try {
                                                    // A missing id or name field makes getString throw;
                                                    // any exception in this block ends sign-in through
                                                    // the catch below, so the record is never written
                                                    // without both values.
                                                    userProfile.setFid(object.getString("id"));
                                                    userProfile.setFbName(object.getString("name"));
                                                    // The profile is cached before the server write, so
                                                    // the local copy exists even when pushUserToServer
                                                    // then fails; on success pushUserToServer saves it
                                                    // again.
                                                    PrefDao.saveStringVal(activity, "pref_user_data", new Gson().toJson(userProfile));
                                                    pushUserToServer(userProfile, activity, callback);
                                                } catch (Exception e) {
                                                    SelriVioSDK.getInstance().getClientCallback().logException(FBSignInHelper.class.getSimpleName(), e);
                                                    SDKAnalyticsCommon.sendCustomEvent(activity, "SigninFailed", "Login", "GraphRequest", "GraphRequest_" + userProfile.getEmailId());
                                                    callback.onSignInFailure();
                                                }
                                            }
                                        });
                                // Only id and name are requested, the two fields read in the
                                // callback above.
                                Bundle parameters = new Bundle();
                                parameters.putString("fields", "id,name");
                                request.setParameters(parameters);
                                request.executeAsync();
                            }
                        } else {
                            // A failed searchKey query ends sign-in without making a Graph
                            // request.
                            SDKLoggingHelper.logException(SignInHelper.class.getSimpleName(), task.getException());
                            SDKAnalyticsCommon.sendCustomEvent(activity, "SigninFailed", "Login", "CreateNewUser", "CreateNewUserFB_" + userProfile.getEmailId());
                            callback.onSignInFailure();
                        }
                    }

                });
    }

    /**
     * The first non-null value among the provider data entries wins, then the user's own value, and "FB
     * User" when neither has one.
     */
    public static String getDisplayName(FirebaseUser user) {
        for (UserInfo profile : user.getProviderData()) {
            if (profile.getDisplayName() != null) {
                return profile.getDisplayName();
            }
        }
        if (user.getDisplayName() != null) {
            return user.getDisplayName();
        }
        // Because of this default the method never returns null, so the non-empty check on the
        // Facebook refresh path passes unless a provider gives an empty string.
        return "FB User";
    }

    /**
     * Uses the same order as getDisplayName, provider entries first and then the user's own email,
     * but returns null when neither has one, so callers may store a null emailId.
     */
    public static String getEmail(FirebaseUser user) {
        for (UserInfo profile : user.getProviderData()) {
            if (profile.getEmail() != null) {
                return profile.getEmail();
            }
        }
        if (user.getEmail() != null) {
            return user.getEmail();
        }
        return null;
    }

    /**
     * Same lookup order, with the URI turned into a string; when no photo exists it returns an
     * empty string, which the profile builder stores and SDKUiUtils.isEmpty treats as no photo.
     */
    public static String getPhotoUrl(FirebaseUser user) {
        for (UserInfo profile : user.getProviderData()) {
            if (profile.getPhotoUrl() != null) {
                return profile.getPhotoUrl().toString();
            }
        }
        if (user.getPhotoUrl() != null) {
            return user.getPhotoUrl().toString();
        }
        return "";
    }

    /**
     * Reads the cached profile for a player type from its preference key; deprecated guests,
     * current guests and all other types each have their own key. It returns null when nothing is
     * saved or when the saved profile has another type. For example, asking for a Google player
     * while a Facebook profile sits in pref_user_data gives null, because both types share that
     * key.
     */
    public static User getUser(Context context, int playerType) {
        User userProfile = null;
        String userProfileString;
        if (playerType == User.GUEST_PLAYER_DEPRECATED) {
            userProfileString = PrefDao.getStringVal(context, "pref_guest_user_data");
        } else if (playerType == User.GUEST_PLAYER) {
            userProfileString = PrefDao.getStringVal(context, "pref_guest_user_data_v2");
        } else {
            userProfileString = PrefDao.getStringVal(context, "pref_user_data");
        }
        if (userProfileString != null && !userProfileString.isEmpty()) {
            userProfile = new Gson().fromJson(userProfileString, User.class);
            // The type check is needed because one key holds more than one player type.
            if (userProfile.getPlayerType() != playerType) {
                userProfile = null;
            }
        }
        return userProfile;
    }

    /**
     * Signs in anonymously, numbers the guest through a transaction on a shared counter, writes
     * the player record and caches it. On success it calls the SDK client callback directly
     * instead of onSignInSuccess, so no guest migration or leaderboard force-sync flags happen on
     * this path.
     */
    public static void guestLogin(final Activity activity, final SignInCallback callback) {
        SelriVioSDK.getInstance().mAuth().signInAnonymously()
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            final FirebaseUser user = SelriVioSDK.getInstance().mAuth().getCurrentUser();
                            // The name guest is a placeholder that the transaction below replaces
                            // before the record is written.
                            final User userProfile = new User.Builder()
                                    .uid(user.getUid())
                                    .playerName("guest")
                                    .sdkVersion(47)
                                    .searchKey("guest".toLowerCase())
                                    .fcmToken(FcmHelper.fcmToken(activity))
                                    .playerType(User.GUEST_PLAYER)
                                    .playerImg(GameServiceUtils.generatePlayerImage())
                                    .build();
                            // Firestore may run this function more than once when the counter
                            // document is contended, so the name set on userProfile comes from the
                            // run that finally commits.
                            SDKRemoteDatabaseHelper.firestoreDbInstance().runTransaction(new Transaction.Function<Void>() {
                                @Override
                                public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                    // the last guest id is kept in a shared counter document
                                    DocumentReference guestIdReference = SDKRemoteDatabaseHelper.lastGuestId();

                                    DocumentSnapshot snapshot = transaction.get(guestIdReference);

                                    // If the counter holds gid 41, the next id is 42, the counter
                                    // becomes 42 and the player becomes guest42; if the document
                                    // does not exist it is created with 1 and the player is
                                    // guest1.
                                    long guestNextId = 1L;
                                    if (snapshot.exists()) {
                                        guestNextId = 1L + snapshot.getLong("gid");
                                        transaction.update(guestIdReference, "gid", guestNextId);
                                    } else {
                                        Map<String, Object> guestIdData = new HashMap<>();
                                        guestIdData.put("gid", 1L);
                                        transaction.set(guestIdReference, guestIdData);
                                    }

                                    // The player name, user name and searchKey all get the
                                    // numbered name; no searchKey check is made because the
                                    // counter changes inside the transaction for each guest.
                                    String name = "guest" + guestNextId;
                                    userProfile.setPlayerName(name);
                                    userProfile.setUserName(name);
                                    userProfile.setSearchKey(name.toLowerCase());
                                    return null;
                                }
                            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // The record is written only after the transaction commits; if
                                    // this write fails, the counter has still advanced and that
                                    // number is not used.
                                    SDKRemoteDatabaseHelper.playerRecord(user.getUid()).set(userProfile)
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    saveUser(activity, userProfile);
                                                    // The SDK-wide client callback is told first, then
                                                    // the caller's callback.
                                                    SelriVioSDK.getInstance().getClientCallback().onSignInSuccess();
                                                    SDKAnalyticsCommon.sendCustomEvent(activity, "SigninSuccess", "GuestLogin", "FireStore_SetUser", "FireStore_SetUser_Success_2");
                                                    callback.onSignInSuccess();
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            SDKLoggingHelper.logException(SignInHelper.class.getSimpleName(), e);
                                            SDKAnalyticsCommon.sendCustomEvent(activity, "SigninFailed", "GuestLogin", "FS_SU_Fail", "FS_SU_Fails_2");
                                            callback.onSignInFailure();
                                        }
                                    });

                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    SelriVioSDK.getInstance().getClientCallback().logException(SignInHelper.class.getSimpleName(), e);
                                    SDKAnalyticsCommon.sendCustomEvent(activity, "SigninFailed", "GuestLogin", "FS_GGI_Fail", "FS_GGI_Fail");
                                    callback.onSignInFailure();
                                }
                            });

                        } else {
                            // Reached when anonymous sign-in fails; no Firestore work has started.
                            SelriVioSDK.getInstance().getClientCallback().logException(SignInHelper.class.getSimpleName(), task.getException());
                            SDKAnalyticsCommon.sendCustomEvent(activity, "SigninFailed", "GuestLogin", "signInAnonymously", "signInAnonymously");
                            callback.onSignInFailure();
                        }
                    }
                });
    }

    /**
     * Runs after a provider profile has been written and cached. It compares the current SDK user
     * with any cached guest (current guest key first, then the deprecated one). With no guest it
     * only sets force-sync flags. With a guest of the same uid it clears the guest cache and sets
     * the flags. With a guest of another uid it moves the guest's leaderboard data and friends
     * over and deletes the guest's records. Every branch ends with the client callback.
     */
    private static void onSignInSuccess() {
        final User userProfile = SelriVioSDK.getInstance().getUser();
        User guestUser = getUser(SelriVioSDK.getInstance().getAppContext(), User.GUEST_PLAYER);
        if (guestUser == null) {
            guestUser = getUser(SelriVioSDK.getInstance().getAppContext(), User.GUEST_PLAYER_DEPRECATED);
        }
        if (guestUser != null) {
            //already logged in with this account
            if (guestUser.getUid().equals(userProfile.getUid())) {
                // Writing null clears whichever guest key this guest was read from.
                PrefDao.saveStringVal(SelriVioSDK.getInstance().getAppContext(), guestUser.getPlayerType() == User.GUEST_PLAYER ? "pref_guest_user_data_v2" : "pref_guest_user_data", null);
                // Each leaderboard id gets its own flag key, so id lb1 sets
                // pref_force_sync_leaderboard_lb1; lifetime, weekly and monthly ids all use the
                // same key prefix.
                for (String id : SelriVioSDK.getInstance().getClient().lifeTimeLeaderboardIds()) {
                    PrefDao.saveBooleanValue(SelriVioSDK.getInstance().getAppContext(), "pref_force_sync_leaderboard_" + id, true);
                }
                for (String id : SelriVioSDK.getInstance().getClient().weeklyLeaderboardIds()) {
                    PrefDao.saveBooleanValue(SelriVioSDK.getInstance().getAppContext(), "pref_force_sync_leaderboard_" + id, true);
                }
                for (String id : SelriVioSDK.getInstance().getClient().monthlyLeaderboardIds()) {
                    PrefDao.saveBooleanValue(SelriVioSDK.getInstance().getAppContext(), "pref_force_sync_leaderboard_" + id, true);
                }
            } else {
                //signed in with a different account than the guest one
                //mark the guest data for migration and remove the guest records
                for (String id : SelriVioSDK.getInstance().getClient().lifeTimeLeaderboardIds()) {
                    // Only the guest's local lifetime row is looked up; when none exists just the
                    // sync flag is set.
                    LeaderBoardData leaderBoardData = ScoreManagerDao.getLeaderBoardData(guestUser.getUid(), id);

                    if (leaderBoardData != null) {
                        //mark guest record for migration
                        leaderBoardData.setGuestRecordToMigrate(true);
                        // The flagged row is stored again locally so it can be migrated, and the
                        // guest's remote row is deleted without waiting for or checking the
                        // result.
                        ScoreManagerDao.insertLeaderBoardData(null, leaderBoardData);
                        SDKRemoteDatabaseHelper.leaderBoardRecord(leaderBoardData.getId(), leaderBoardData.getuId())
                                .delete();
                    }
                    PrefDao.saveBooleanValue(SelriVioSDK.getInstance().getAppContext(), "pref_force_sync_leaderboard_" + id, true);
                }

                for (String id : SelriVioSDK.getInstance().getClient().weeklyLeaderboardIds()) {
                    // Only the guest's most recent weekly row is flagged; its remote document is
                    // addressed by leaderboard id, guest uid, week number and year.
                    WeeklyLeaderBoard leaderBoardData = ScoreManagerDao.getRecentWeeklyLeaderBoard(guestUser.getUid(), id);

                    if (leaderBoardData != null) {
                        //mark guest record for migration
                        leaderBoardData.setGuestRecordToMigrate(true);
                        ScoreManagerDao.insertWeeklyLeaderBoard(null, leaderBoardData);
                        SDKRemoteDatabaseHelper.weeklyLeaderBoardRecord(leaderBoardData.getId(), guestUser.getUid(), leaderBoardData.getWeekNum(), leaderBoardData.getYear()).delete();
                    }
                    PrefDao.saveBooleanValue(SelriVioSDK.getInstance().getAppContext(), "pref_force_sync_leaderboard_" + id, true);
                }

                for (String id : SelriVioSDK.getInstance().getClient().monthlyLeaderboardIds()) {
                    // Monthly rows work like the weekly ones, with the month in place of the week
                    // number.
                    MonthlyLeaderBoard leaderBoardData = ScoreManagerDao.getRecentMonthlyLeaderBoard(guestUser.getUid(), id);

                    if (leaderBoardData != null) {
                        //mark guest record for migration
                        leaderBoardData.setGuestRecordToMigrate(true);
                        ScoreManagerDao.insertMonthlyLeaderBoard(null, leaderBoardData);
                        SDKRemoteDatabaseHelper.monthlyLeaderBoardRecord(leaderBoardData.getId(), guestUser.getUid(), leaderBoardData.getMonth(), leaderBoardData.getYear()).delete();
                    }
                    PrefDao.saveBooleanValue(SelriVioSDK.getInstance().getAppContext(), "pref_force_sync_leaderboard_" + id, true);
                }

                // Current guests lose their remote player record, cached profile and friends
                // cache, and their friends list is copied to the new account. Deprecated guests
                // only lose their deprecated record and cached profile; no friends are copied.
                if (guestUser.getPlayerType() == User.GUEST_PLAYER) {
                    SDKRemoteDatabaseHelper.playerRecord(guestUser.getUid()).delete();
                    PrefDao.saveStringVal(SelriVioSDK.getInstance().getAppContext(), "pref_guest_user_data_v2", null);
                    PlayWithFriendsCache.getInstance().clearCache();
                    // The friends read is asynchronous, so the copy runs after this method has
                    // returned and the client callback has fired; a failed read copies nothing and
                    // is not reported.
                    SDKRemoteDatabaseHelper.friendsListRecord(guestUser.getUid())
                            .orderBy("lastModificationTime", Query.Direction.DESCENDING)
                            .get()
                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(Task<QuerySnapshot> task) {
                                    if (task.isSuccessful()) {
                                        QuerySnapshot friendsSnapshot = task.getResult();
                                        if (friendsSnapshot != null && !friendsSnapshot.isEmpty()) {
                                            for (DocumentSnapshot document : friendsSnapshot.getDocuments()) {
                                                Friend friend = document.toObject(Friend.class);
                                                // Each friend is written under its own id in the new
                                                // user's list, so an entry that already exists there
                                                // is overwritten; the write results are not checked.
                                                if (friend != null) {
                                                    SDKRemoteDatabaseHelper.friendsListRecord(userProfile.getUid())
                                                            .document(friend.getId())
                                                            .set(friend);
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                } else {
                    SDKRemoteDatabaseHelper.deprecatedGuestPlayerRecord(guestUser.getUid()).delete();
                    PrefDao.saveStringVal(SelriVioSDK.getInstance().getAppContext(), "pref_guest_user_data", null);
                }
            }
        } else {
            // With no cached guest nothing is migrated, but every leaderboard is still flagged for
            // a forced sync.
            for (String id : SelriVioSDK.getInstance().getClient().lifeTimeLeaderboardIds()) {

                PrefDao.saveBooleanValue(SelriVioSDK.getInstance().getAppContext(), "pref_force_sync_leaderboard_" + id, true);

            }

            for (String id : SelriVioSDK.getInstance().getClient().weeklyLeaderboardIds()) {

                PrefDao.saveBooleanValue(SelriVioSDK.getInstance().getAppContext(), "pref_force_sync_leaderboard_" + id, true);

            }

            for (String id : SelriVioSDK.getInstance().getClient().monthlyLeaderboardIds()) {

                PrefDao.saveBooleanValue(SelriVioSDK.getInstance().getAppContext(), "pref_force_sync_leaderboard_" + id, true);
            }

        }
        // Called once on every branch, before pushUserToServer calls the caller's callback.
        SelriVioSDK.getInstance().getClientCallback().onSignInSuccess();
    }

    /**
     * Writes the whole profile to the player's document, replacing any earlier content. On success
     * the order is: cache locally, run onSignInSuccess (guest cleanup and the client callback),
     * send analytics, then call the caller's callback. saveUser comes before onSignInSuccess,
     * which reads the current user from SelriVioSDK.
     */
    private static void pushUserToServer(final User userProfile, final Activity activity, final SignInCallback callback) {
        SDKRemoteDatabaseHelper.playerRecord(userProfile.getUid()).set(userProfile)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        saveUser(activity, userProfile);
                        onSignInSuccess();
                        SDKAnalyticsCommon.sendCustomEvent(activity, "SigninSuccess", "Login", "FireStore_SetUser", "FireStore_SetUser_Success_" + userProfile.getPlayerType());
                        callback.onSignInSuccess();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                SDKLoggingHelper.logException(SignInHelper.class.getSimpleName(), e);
                // Type and email are joined with no separator, and a null email appears as the
                // text null.
                SDKAnalyticsCommon.sendCustomEvent(activity, "SigninFailed", "Login", "FS_SU_Fail", "FS_SU_Fail_" + userProfile.getPlayerType() + userProfile.getEmailId());
                callback.onSignInFailure();
            }
        });
    }

    /**
     * Picks the preference key the same way getUser does, so a saved profile can be read back with
     * its own type; Google and Facebook profiles share pref_user_data, so saving one replaces the
     * other.
     */
    public static void saveUser(Context appContext, User user) {
        String jsonUser = new Gson().toJson(user);
        if (user.getPlayerType() == User.GUEST_PLAYER_DEPRECATED) {
            PrefDao.saveStringVal(appContext, "pref_guest_user_data", jsonUser);
        } else if (user.getPlayerType() == User.GUEST_PLAYER) {
            PrefDao.saveStringVal(appContext, "pref_guest_user_data_v2", jsonUser);
        } else {
            PrefDao.saveStringVal(appContext, "pref_user_data", jsonUser);
        }
    }

    /**
     * Google counterpart of firebaseAuthWithFB with the same branches. The new profile keeps the
     * Google account's id as gid.
     */
    private static void firebaseAuthWithGoogle(final GoogleSignInAccount acct, final Activity activity, final SignInCallback callback, boolean upgradeAnonymousAccount) {
        // The Google credential is built from the ID token only; no access token is passed.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);

        FirebaseUser currentUser = GameServiceUtils.firebaseUser();

        if (currentUser != null && currentUser.isAnonymous() && upgradeAnonymousAccount) {
            SelriVioSDK.getInstance().mAuth().getCurrentUser().linkWithCredential(credential)
                    .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(final Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                FirebaseUser user = SelriVioSDK.getInstance().mAuth().getCurrentUser();
                                // The first name is generated from the Google account's email, not
                                // the Firebase user's.
                                createNewUser(GameServiceUtils.generatePlayerName(acct.getEmail(), new ArrayList<String>()), new ArrayList<String>(), acct, user, activity, callback);
                            } else {
                                SDKLoggingHelper.logException(SignInHelper.class.getSimpleName(), task.getException());
                                // As on the Facebook path, a collision retries once with upgrading
                                // turned off, which signs in to the existing account.
                                if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                                    SDKAnalyticsCommon.sendCustomEvent(activity, "LinkWithCredential", "Login", "LinkWithCredential_Failed", "LinkWithCredentialGo_Failed");
                                    firebaseAuthWithGoogle(acct, activity, callback, false);
                                } else {
                                    SDKAnalyticsCommon.sendCustomEvent(activity, "SigninFailed", "Login", "MAuth_Failed", "MAuthGO_Failed");
                                    callback.onSignInFailure();
                                }
                            }
                        }
                    });
        } else {
            SelriVioSDK.getInstance().mAuth().signInWithCredential(credential)
                    .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(final Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                final FirebaseUser user = SelriVioSDK.getInstance().mAuth().getCurrentUser();
                                // Same server-only read of the player record as the Facebook path;
                                // a failed read ends sign-in.
                                SDKRemoteDatabaseHelper.playerRecord(user.getUid())
                                        .get(Source.SERVER)
                                        .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                            @Override
                                            public void onComplete(Task<DocumentSnapshot> task) {
                                                if (task.isSuccessful()) {
                                                    User userProfile = null;
                                                    DocumentSnapshot documentSnapshot = task.getResult();
                                                    if (documentSnapshot != null && documentSnapshot.exists()) {
                                                        userProfile = documentSnapshot.toObject(User.class);
                                                    }

                                                    if (userProfile == null) {
                                                        createNewUser(GameServiceUtils.generatePlayerName(acct.getEmail(), new ArrayList<String>()), new ArrayList<String>(), acct, user, activity, callback);
                                                    } else {
                                                        // The refresh here reads email and display name
                                                        // straight from the Firebase user, not through the
                                                        // provider-data helpers the Facebook path uses.
                                                        if (userProfile.getEmailId() == null) {
                                                            userProfile.setEmailId(user.getEmail());
                                                        }

                                                        if (!SDKUiUtils.isEmpty(user.getDisplayName())) {
                                                            userProfile.setUserName(user.getDisplayName());
                                                        }

                                                        // Unlike the Facebook path, the photo comes only
                                                        // from the user's own photo URL, not from the provider data
                                                        // entries.
                                                        if (user.getPhotoUrl() != null) {
                                                            userProfile.setUserImageUrl(user.getPhotoUrl().toString());
                                                        }

                                                        if (SDKUiUtils.isEmpty(userProfile.getPlayerImg())) {
                                                            userProfile.setPlayerImg(GameServiceUtils.generatePlayerImage());
                                                        }
                                                        // The FCM token and SDK version are overwritten on
                                                        // every Google sign-in as well.
                                                        userProfile.setFcmToken(FcmHelper.fcmToken(activity));
                                                        userProfile.setSdkVersion(47);
                                                        pushUserToServer(userProfile, activity, callback);
                                                    }
                                                } else {
                                                    // Same off-thread network check and extra event as
                                                    // the Facebook path, with GO in the label instead of
                                                    // FB.
                                                    CustomThreadPoolExecutor.threadPoolExecutor.execute(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (SDKNetworkHelper.isGoogleAvailable()) {
                                                                SDKAnalyticsCommon.sendCustomEvent(activity, "SigninFailedGoogleAvailable", "Login", "FS_UID_Fail", "FS_UID_FailGO_" + user.getEmail());
                                                            } else {
                                                                SDKAnalyticsCommon.sendCustomEvent(activity, "SigninFailedGoogleNotAvailable", "Login", "FS_UID_Fail", "FS_UID_FailGO_" + user.getEmail());
                                                            }
                                                        }
                                                    });

                                                    SDKLoggingHelper.logException(SignInHelper.class.getSimpleName(), task.getException());
                                                    SDKAnalyticsCommon.sendCustomEvent(activity, "SigninFailed", "Login", "FS_UID_Fail", "FS_UID_FailGO_" + user.getEmail());
                                                    callback.onSignInFailure();
                                                }
                                            }
                                        });

                            } else {
                                // The toast and the MAuth failure event are only for a failed
                                // Firebase sign-in.
                                SDKLoggingHelper.logException(SignInHelper.class.getSimpleName(), task.getException());
                                Toast.makeText(activity, activity.getResources().getString(R.string.mauth_login_error),
                                        Toast.LENGTH_SHORT).show();
                                SDKAnalyticsCommon.sendCustomEvent(activity, "SigninFailed", "Login", "MAuth_Failed", "MAuthGO_Failed");
                                callback.onSignInFailure();
                            }
                        }
                    });
        }
    }

    /**
     * Each path in this class ends by calling one of these two methods once for the sign-in
     * attempt; a collision retry passes the same callback along and does not call it first.
     */
    public interface SignInCallback {
        void onSignInSuccess();

        void onSignInFailure();
    }
}
