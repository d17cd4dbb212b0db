/*
 * Receives Firebase data messages and token refreshes. A message is acted on only if its data
 * carries a "message" entry holding PushNotification JSON. Online-play invitations go to the app's
 * registered invitation callback when one exists and otherwise become an inbox notification. Every
 * other notification id becomes an inbox notification directly. Delivered notifications are also
 * reported as analytics events, and new tokens are passed to FcmHelper so they are persisted and
 * synced to the user record.
 */
package com.selrivio.sdk.firebase.fcm;

import android.util.Log;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.entity.PushNotification;
import com.selrivio.sdk.entity.User;
import com.selrivio.sdk.firebase.SDKAnalyticsCommon;
import com.selrivio.sdk.notification.NotificationUtils;
import com.selrivio.sdk.utils.SDKConstants;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Map;
import java.util.Objects;

public class SDKFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(SDKFirebaseMessagingService.class.getSimpleName(), "From: " + remoteMessage.getFrom());

        Map<String, String> data = remoteMessage.getData();
        if (data.containsKey("message")) {
            Gson gson = new Gson();
            String messageJson = data.get("message");
            PushNotification pushNotification = gson.fromJson(messageJson, PushNotification.class);
            if (pushNotification != null) {
                if (pushNotification.getNotificationId() == SDKConstants.ONLINE_PLAY_INVITATION_NOTIFICATION_ID) {
                    User user = SelriVioSDK.getInstance().getUser();
                    // The placeholder is only used as the analytics label when no user is signed
                    // in.
                    String email = "nullUser";
                    if (user != null) {
                        email = user.getEmailId();
                    }
                    // Skip invitations sent to the current user by themselves
                    if (pushNotification.getExtras() == null || user == null || !Objects.equals(pushNotification.getExtras().get("my_uid"), user.getUid())) {
                        // With a callback registered, delivery goes to it and is logged as
                        // AppOpen; without one, the invite becomes an inbox notification logged as
                        // Background.
                        if (SelriVioSDK.getInstance().invitationReceiver().getInvitationCallback() != null) {
                            SelriVioSDK.getInstance().invitationReceiver().getInvitationCallback().onInvitationReceived(pushNotification);
                            SDKAnalyticsCommon.sendCustomEvent(this, "NotificationReceived", "OnlineInviteNotification", "AppOpen", email);
                            SDKAnalyticsCommon.sendEvent(this, "NotificationReceived_app", "NotificationReceived_app", "NotificationReceived_app");
                        } else {
                            NotificationUtils.createInboxNotification(this, pushNotification);
                            SDKAnalyticsCommon.sendCustomEvent(this, "NotificationReceived", "OnlineInviteNotification", "Background", email);
                            SDKAnalyticsCommon.sendEvent(this, "NotificationReceived_back", "NotificationReceived_back", "NotificationReceived_back");
                        }
                    }
                } else {
                    // Any notification id other than the invitation id is reported and shown as a
                    // generic Firebase notification.
                    SDKAnalyticsCommon.sendCustomEvent(this, "NotificationReceived", "FirebaseNotification", "FirebaseNotification", "FirebaseNotification");
                    SDKAnalyticsCommon.sendEvent(this, "FirebaseNotification", "FirebaseNotification", "FirebaseNotification");
                    NotificationUtils.createInboxNotification(this, pushNotification);
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.e(SDKFirebaseMessagingService.class.getSimpleName(), "Refreshed token");
        // Runs the same persist-and-sync path that a refresh through FcmHelper.refreshFCMToken
        // uses.
        FcmHelper.handleFCMToken(this, token);
    }
}
