/*
 * The only group, and the one notificationGroup returns for every channel.
 */
package com.selrivio.sdk.notification;

public enum SDKNotificationGroup {
    DEFAULT
}
