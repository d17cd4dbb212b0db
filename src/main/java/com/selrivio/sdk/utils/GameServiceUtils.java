/*
 * Static helpers for the player's sign-in state and profile defaults. The login checks combine
 * three sources: the last Google Sign-In account, the current Firebase user from the SDK's auth
 * instance, and the user stored by SignInHelper or the SDK singleton with its player type.
 * isLoggedIn and isPermanentLoggedIn are OR combinations of the specific checks. The class also
 * builds a Google sign-in client, reports Play Services problems as analytics events, and
 * generates player names and icon paths.
 */
package com.selrivio.sdk.utils;

import android.app.Activity;
import android.content.Context;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.client.signin.SignInHelper;
import com.selrivio.sdk.entity.User;
import com.selrivio.sdk.firebase.SDKAnalyticsCommon;
import com.selrivio.sdk.firebase.remotecofnig.SDKRemoteConfigHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.FirebaseUser;

import java.util.List;
import java.util.Random;

public class GameServiceUtils {

    public static boolean isLoggedIn(Context context) {
        // Checks run in order and stop at the first true one; the guest check comes last.
        return isGoogleLoggedIn(context) || isFBLoggedIn(context) || isGuestLoggedIn();
    }

    public static boolean isGoogleLoggedIn(Context context) {
        // All three must hold: a Google account, a Firebase user, and a stored GOOGLE_PLAYER user.
        return signInAccount(context) != null && firebaseUser() != null && SignInHelper.getUser(context, User.GOOGLE_PLAYER) != null;
    }

    public static boolean isFBLoggedIn(Context context) {
        // No Google account is needed here, only a Firebase user plus a stored FACEBOOK_PLAYER
        // user.
        return firebaseUser() != null && SignInHelper.getUser(context, User.FACEBOOK_PLAYER) != null;
    }

    /**
     * With a Firebase user present, isAnonymous() must also be true for the type 2 check.
     */
    public static boolean isGuestLoggedIn() {
        FirebaseUser firebaseUser = firebaseUser();
        // Player type 1 is the deprecated guest, 2 the anonymous Firebase guest
        if (firebaseUser == null)
            return SelriVioSDK.getInstance().getUser() != null && SelriVioSDK.getInstance().getUser().getPlayerType() == User.GUEST_PLAYER_DEPRECATED;
        else
            return SelriVioSDK.getInstance().getUser() != null && firebaseUser.isAnonymous() && SelriVioSDK.getInstance().getUser().getPlayerType() == User.GUEST_PLAYER;
    }

    public static boolean isPermanentLoggedIn(Context context) {
        return isGoogleLoggedIn(context) || isFBLoggedIn(context);
    }

    public static boolean isDeprecatedGuestLoggedIn() {
        return SelriVioSDK.getInstance().getUser() != null && SelriVioSDK.getInstance().getUser().getPlayerType() == User.GUEST_PLAYER_DEPRECATED;
    }

    public static GoogleSignInClient googleSignInClient(Context context) {
        // The ID token is requested only when the web client id is non-empty; otherwise the
        // signed-in account carries no ID token.
        if (SelriVioSDK.getInstance().getWebClientId() != null && !SelriVioSDK.getInstance().getWebClientId().isEmpty()) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(SelriVioSDK.getInstance().getWebClientId())
                    .requestEmail()
                    .requestProfile()
                    .build();
            return GoogleSignIn.getClient(context, gso);
        } else {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestProfile()
                    .build();
            return GoogleSignIn.getClient(context, gso);
        }

    }

    /**
     * Returns null both when the SDK's auth instance is null and when no user is signed in.
     */
    public static FirebaseUser firebaseUser() {
        if (SelriVioSDK.getInstance().mAuth() != null)
            return SelriVioSDK.getInstance().mAuth().getCurrentUser();
        else
            return null;
    }


    public static GoogleSignInAccount signInAccount(Context context) {
        return GoogleSignIn.getLastSignedInAccount(context);
    }

    /**
     * imagePos is zero-based, so 0 gives "player_icons/icon1.png".
     */
    public static String getPlayerImage(int imagePos) {
        return "player_icons/icon" + (imagePos + 1) + ".png";
    }

    public static void logGooglePlayServicesAvailable(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        // 0 is ConnectionResult.SUCCESS, so only failures are reported, split by whether the user
        // can resolve them.
        if (resultCode != 0) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                SDKAnalyticsCommon.sendEvent(activity, "isUserResolvableError", "isUserResolvableError", "isUserResolvableError_" + resultCode);
            } else {
                SDKAnalyticsCommon.sendEvent(activity, "UserUnResolvableError", "UserUnResolvableError", "UserUnResolvableError_" + resultCode);
            }
        }
    }

    public static String generatePlayerName(String name, List<String> existingNames) {
        int nameMinLength = SDKRemoteConfigHelper.playerNameMinLength();
        int nameMaxLength = SDKRemoteConfigHelper.playerNameMaxLength();
        if (name == null) {
            // A null name becomes "P@g", whose part before '@' is "P".
            name = "P@g";
        }
        String playerName = "";
        if (name.indexOf("@") != -1) {
            playerName = name.substring(0, name.indexOf("@"))
                    .replaceAll("[^a-zA-Z0-9]", "");
        } else {
            playerName = name.replaceAll("[^a-zA-Z0-9]", "");
        }
        if (playerName.length() > nameMaxLength) {
            playerName = playerName.substring(0, nameMaxLength);
        } else if (playerName.length() < nameMinLength) {
            // Pads short names with random digits; for example, "P" with min 6 becomes "P" plus
            // five digits.
            for (int i = playerName.length(); i < nameMinLength; i++) {
                playerName += new Random().nextInt(10);
            }
        }
        if (existingNames.size() == 0) {
            String leadingName;
            // From min+2 characters up, the last three are replaced by a three-digit number,
            // keeping the length; for example, 10 characters become 7 plus 3 digits.
            if (playerName.length() >= nameMinLength + 2)
                leadingName = playerName.substring(0, playerName.length() - 3);
            else
                leadingName = playerName.substring(0, nameMinLength);
            return leadingName + (new Random().nextInt(900) + 100);
        } else {
            int number = 0;
            String leadingName;
            // From min+3 up, the last four characters are replaced by four digits. The loop ends
            // only once a number not in existingNames is drawn.
            if (playerName.length() >= nameMinLength + 3)
                leadingName = playerName.substring(0, playerName.length() - 4);
            else
                leadingName = playerName.substring(0, nameMinLength);
            while (true) {
                // nextInt(9000) gives 0–8999, so the sum is always four digits, 1000–9999.
                number = new Random().nextInt(9000);
                number = number + 1000;
                if (!existingNames.contains(leadingName + number)) {
                    return leadingName + number;
                }
            }
        }
    }

    public static String generatePlayerImage() {
        // nextInt(24) + 1 gives icon1 to icon24.
        return "player_icons/icon" + (new Random().nextInt(24) + 1) + ".png";
    }

}
