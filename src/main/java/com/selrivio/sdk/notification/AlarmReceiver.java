package com.selrivio.sdk.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrivio.sdk.entity.PushNotification;
import com.selrivio.sdk.firebase.remotecofnig.SDKRemoteConfigHelper;

/**
 * Fired by the alarm AlarmScheduler sets: shows the in-app notification of the extra
 * "notification_id" and schedules the one after it.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int notificationId = intent.getIntExtra("notification_id", -1);
        PushNotification pushNotification = SDKRemoteConfigHelper.inAppNotification(notificationId);
        if (pushNotification != null) {
            NotificationUtils.createInboxNotification(context, pushNotification);
        }
        AlarmScheduler.setOneTimeAlarm(context, notificationId);
    }
}
