package com.selrivio.sdk.entity;

/**
 * Notification details kept in a MatchRoom (Realtime Database POJO): the invitee's messaging token
 * and the PushNotification JSON that the invitation push carries as its "message" data entry.
 */
public class NotificationData {
    private String fcmToken;
    private String message;

    public NotificationData() {
    }

    public NotificationData(String fcmToken, String message) {
        this.fcmToken = fcmToken;
        this.message = message;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public String getMessage() {
        return message;
    }
}
