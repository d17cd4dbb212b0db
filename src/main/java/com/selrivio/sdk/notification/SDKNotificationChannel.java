package com.selrivio.sdk.notification;

/**
 * Notification channels; a notification's JSON names one by its constant name (channelId).
 */
public enum SDKNotificationChannel {
    ONLINE_INVITE, DEFAULT;

    public SDKNotificationGroup notificationGroup() {
        return SDKNotificationGroup.DEFAULT;
    }
}
