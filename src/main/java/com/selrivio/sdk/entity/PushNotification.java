/*
 * Has no constructor or setters, so Gson sets the fields directly from the JSON by field name. A
 * key missing from the JSON leaves its field at 0, or at null for objects.
 */
package com.selrivio.sdk.entity;

import java.util.Map;

/**
 * A notification as JSON: from a push message's "message" data, or from the in-app notification
 * maps (remote config "notifications" / Client.inAppNotifications), read with Gson.
 */
public class PushNotification {
    private int notificationId;
    /**
     * Holds the constant name of an SDKNotificationChannel.
     */
    private String channelId;
    private String title;
    private String body;
    private String summary;
    private String path;
    private String primaryCTA;
    private int priority;
    private int repeatDays;
    private long notificationTime;
    /**
     * Gson reads a JSON object into this map with default types, so any number inside comes out as
     * a Double.
     */
    private Map<String, Object> extras;

    public int getNotificationId() {
        return notificationId;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getSummary() {
        return summary;
    }

    public String getPath() {
        return path;
    }

    public String getPrimaryCTA() {
        return primaryCTA;
    }

    public int getPriority() {
        return priority;
    }

    public int getRepeatDays() {
        return repeatDays;
    }

    public long getNotificationTime() {
        return notificationTime;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }
}
