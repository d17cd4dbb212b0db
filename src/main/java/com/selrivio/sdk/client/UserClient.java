/*
 * Wraps the signed-in player's account for the SDK. It checks for a cached Google account, runs
 * silent sign-in through SignInHelper, signs out, builds a PlayerInfo from the SDK's current User
 * plus a leaderboard score, and returns intents for the profile and sign-in screens.
 * handleSDKUpdate is the path that rewrites a stored player. It either stamps the fixed version on
 * the user, or for a name that fails its checks it hands off to updatePlayerName, which queries
 * the players collection asynchronously and retries with new generated names until one is free.
 * Each accepted user update is saved both locally through SignInHelper.saveUser and to the
 * player's remote record.
 */
package com.selrivio.sdk.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.callback.SignInCallback;
import com.selrivio.sdk.client.profile.ProfileActivity;
import com.selrivio.sdk.client.signin.SignInActivity;
import com.selrivio.sdk.client.signin.SignInHelper;
import com.selrivio.sdk.entity.LeaderBoardData;
import com.selrivio.sdk.entity.PlayerInfo;
import com.selrivio.sdk.entity.User;
import com.selrivio.sdk.firebase.SDKAnalyticsCommon;
import com.selrivio.sdk.firebase.SDKRemoteDatabaseHelper;
import com.selrivio.sdk.firebase.remotecofnig.SDKRemoteConfigHelper;
import com.selrivio.sdk.utils.GameServiceUtils;
import com.selrivio.sdk.utils.PrefDao;
import com.selrivio.sdk.utils.SDKLoggingHelper;
import com.selrivio.sdk.utils.SDKUiUtils;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;

public class UserClient implements Client {

    /**
     * Kept for the client's lifetime and used for Google account lookups, preferences, analytics
     * and the activity intents; updateServerTime uses the SDK's app context instead.
     */
    private Context context;

    public UserClient(Context context) {
        this.context = context;
    }

    /**
     * This only checks for a cached Google account and signs nothing in; a true result means
     * silentSignIn will at least start Firebase auth.
     */
    public boolean canSilentSignIn() {
        GoogleSignInAccount googleSignInAccount = GameServiceUtils.signInAccount(context);
        return googleSignInAccount != null;
    }

    /**
     * Combines the SDK's current user with the leaderboard entry for the given variant; when no
     * leaderboard data comes back, the score is reported as 0. The version field is the same
     * literal 47 that handleSDKUpdate and updatePlayerName stamp on the user.
     */
    public PlayerInfo getPlayerInfo(int variant) {
        final User currentUser = SelriVioSDK.getInstance().getUser();
        final LeaderBoardData leaderBoardData =
                SelriVioSDK.getInstance().leaderboardClient(context).leaderBoardData(true, variant);
        return new PlayerInfo.Builder().uid(currentUser.getUid())
                .playerName(currentUser.getPlayerName())
                .imgUri(currentUser.getPlayerImg())
                .score(leaderBoardData != null ? leaderBoardData.getScore() : 0)
                .playerType(currentUser.getPlayerType())
                .fcmToken(currentUser.getFcmToken())
                .sdkVersion(47)
                .build();
    }

    /**
     * Only builds the intent; the caller starts it.
     */
    public Intent getProfileEditIntent() {
        return new Intent(context, ProfileActivity.class);
    }

    /**
     * Only builds the intent; the caller starts it.
     */
    public Intent getSignInIntent() {
        return new Intent(context, SignInActivity.class);
    }

    /**
     * Runs only when a user is stored. A name counts as special when stripping non-alphanumerics
     * changes it or when it is longer than the remote-config maximum. For example, "Ann_1" becomes
     * "Ann1", so it is replaced with a generated name; "Ann1" within the limit only gets the
     * version stamp and, if it has none, a generated image.
     */
    public void handleSDKUpdate() {
        final User user = SelriVioSDK.getInstance().getUser();
        if(user == null) return;
        String replacedName = user.getPlayerName().replaceAll("[^a-zA-Z0-9]", "");
        if (!replacedName.equals(user.getPlayerName()) ||
                user.getPlayerName().length() > SDKRemoteConfigHelper.playerNameMaxLength())  {
            SDKAnalyticsCommon.sendCustomEvent(context, "SpecialPlayerNameFound",
                    "AppUpdate", "AppUpdate",
                    "SpecialPlayerNameFound_"+user.getEmailId());
            // Starts the name search with an empty tried-names list; in this branch the version is
            // stamped only once updatePlayerName finds a free name.
            updatePlayerName(user, GameServiceUtils.generatePlayerName(user.getEmailId(), new ArrayList<>()), new ArrayList<>());
        } else {
            user.setSdkVersion(47);
            if(SDKUiUtils.isEmpty(user.getPlayerImg())) {
                user.setPlayerImg(GameServiceUtils.generatePlayerImage());
            }
            // Saved locally first, then the same object is written over the player's remote record
            // keyed by uid.
            SignInHelper.saveUser(context, user);
            SDKRemoteDatabaseHelper.playerRecord(user.getUid()).set(user);
        }
    }

    /**
     * Clears sessions in order: Google, then Firebase auth, then the stored user preference, then
     * the SDK client is notified. An exception in any step is logged and skips the steps after it.
     */
    public void signOut() {
        try {
            GameServiceUtils.googleSignInClient(context).signOut();
            SelriVioSDK.getInstance().mAuth().signOut();
            PrefDao.saveStringVal(context, "pref_user_data", null);
            SelriVioSDK.getInstance().getClientCallback().onSignOut();
        } catch (Exception exception) {
            SDKLoggingHelper.logException(SelriVioSDK.class.getSimpleName(), exception);
        }
    }

    /**
     * When no cached Google account exists this does nothing and calls neither callback, so
     * canSilentSignIn tells a caller beforehand whether any result will come.
     */
    public void silentSignIn(final Activity activity, final SignInCallback callback) {
        GoogleSignInAccount googleSignInAccount = GameServiceUtils.signInAccount(activity);
        if (googleSignInAccount != null) {
            SignInHelper.firebaseAuthWithGoogle(googleSignInAccount, activity, new SignInHelper.SignInCallback() {
                @Override
                public void onSignInFailure() {
                    if (callback != null) {
                        callback.onSignInFailure();
                    }
                }

                @Override
                public void onSignInSuccess() {
                    // On success the SDK-wide client callback is told first, then the optional
                    // caller callback; a failure reaches only the caller callback.
                    SelriVioSDK.getInstance().getClientCallback().onSignInSuccess();
                    if (callback != null) {
                        callback.onSignInSuccess();
                    }
                }
            });
        }
    }

    /**
     * Writes Firebase's server timestamp placeholder, which the database replaces with its own
     * clock in epoch milliseconds, then reads the node once and caches the value under
     * pref_server_time.
     */
    public void updateServerTime() {
        SDKRemoteDatabaseHelper.serverTimeTable().setValue(ServerValue.TIMESTAMP);
        SDKRemoteDatabaseHelper.serverTimeTable().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Log.e("SERVER TIME", "" + snapshot.getValue());
                // Only a positive value is stored; otherwise any earlier cached time is left as it
                // is.
                if ((Long) snapshot.getValue() > 0) {
                    PrefDao.saveLongVal(SelriVioSDK.getInstance().getAppContext(),
                            "pref_server_time", (long) snapshot.getValue());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }


    /**
     * Checks availability by the lowercased searchKey, so names that differ only in case count as
     * taken. prevPlayerNames grows by one for each tried name and is passed to the generator. For
     * example, if the first name is taken the list becomes [n1], the event says attempt_1 and n2
     * is tried; if n2 is free the list is [n1, n2] and the success event says attempt_2. Each
     * retry starts from the query's completion listener, not from this call.
     */
    private void updatePlayerName(final User user, String playerName, final ArrayList<String> prevPlayerNames) {
        SDKRemoteDatabaseHelper.playersTable().whereEqualTo("searchKey", playerName.toLowerCase()).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            QuerySnapshot snapshot = task.getResult();
                            if (snapshot == null || snapshot.isEmpty()) {
                                prevPlayerNames.add(playerName);
                                SDKAnalyticsCommon.sendCustomEvent(context, "SpecialPlayerNameFoundGenerated",
                                        "AppUpdate", "AppUpdate",
                                        "SpecialPlayerNameFoundGenerated_"+user.getEmailId() +"_attempt_"+prevPlayerNames.size());
                                // This username is available, so let's pick it
                                user.setSdkVersion(47);
                                // searchKey must stay the lowercased name so the query above finds
                                // this player in later checks.
                                user.setSearchKey(playerName.toLowerCase());
                                user.setPlayerName(playerName);
                                if(SDKUiUtils.isEmpty(user.getPlayerImg())) {
                                    user.setPlayerImg(GameServiceUtils.generatePlayerImage());
                                }
                                SignInHelper.saveUser(context, user);
                                SDKRemoteDatabaseHelper.playerRecord(user.getUid()).set(user);
                            } else {
                                // This username is taken, so let's make a new one
                                prevPlayerNames.add(playerName);
                                SDKAnalyticsCommon.sendCustomEvent(context, "SpecialPlayerNameFound_Regenerate",
                                        "AppUpdate", "AppUpdate",
                                        "SpecialPlayerNameFound_Regenerate_"+user.getEmailId() +"_attempt_"+prevPlayerNames.size());
                                updatePlayerName(user, GameServiceUtils.generatePlayerName(user.getEmailId(), prevPlayerNames),
                                        prevPlayerNames);
                            }
                        } else {
                            // The old sdkVersion stays, so the next start tries again.
                            SDKLoggingHelper.logException(UserClient.class.getSimpleName(), task.getException());
                        }
                    }
                });
    }

}
