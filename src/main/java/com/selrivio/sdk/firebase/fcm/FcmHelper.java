/*
 * Keeps the device's push registration token in preferences and copies it onto the signed-in
 * user's record, both locally and in the remote database. refreshFCMToken blanks the stored token,
 * asks Firebase Instance ID for the current one asynchronously, and hands the result to
 * handleFCMToken. The messaging service also calls handleFCMToken when Firebase issues a new
 * token.
 */
package com.selrivio.sdk.firebase.fcm;

import android.content.Context;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.client.signin.SignInHelper;
import com.selrivio.sdk.entity.User;
import com.selrivio.sdk.firebase.SDKRemoteDatabaseHelper;
import com.selrivio.sdk.utils.PrefDao;
import com.selrivio.sdk.utils.SDKLoggingHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class FcmHelper {
    /**
     * Returns whatever was last saved. This is the empty string while a refresh started by
     * refreshFCMToken is still pending, and it stays empty if that refresh fails.
     */
    public static String fcmToken(Context context) {
        return PrefDao.getStringVal(context, "fcm_registration_token");
    }

    static void handleFCMToken(Context context, String token) {
        try {
            // The token is stored before the user check, so it is kept even when nobody is signed
            // in. The user record is only rewritten locally and remotely when the token differs
            // from the one it already holds.
            PrefDao.saveStringVal(context, "fcm_registration_token", token);
            User user = SelriVioSDK.getInstance().getUser();
            if (user != null && token != null && !token.equals(user.getFcmToken())) {
                user.setFcmToken(token);
                SignInHelper.saveUser(context, user);
                SDKRemoteDatabaseHelper.playerRecord(user.getUid()).set(user);
            }
        } catch (Exception e) {
            SDKLoggingHelper.logException(FcmHelper.class.getSimpleName(), e);
        }
    }

    public static void refreshFCMToken(final Context context) {
        try {
            PrefDao.saveStringVal(context, "fcm_registration_token", "");
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        SDKLoggingHelper.logException(FcmHelper.class.getSimpleName(), task.getException());
                    } else {
                        String token = task.getResult().getToken();
                        handleFCMToken(context, token);
                    }
                }
            });
        } catch (Exception e) {
            SDKLoggingHelper.logException(FcmHelper.class.getSimpleName(), e);
        }
    }
}
