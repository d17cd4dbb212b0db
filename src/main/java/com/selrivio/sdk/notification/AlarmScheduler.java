/*
 * Schedules one wake-up alarm for the notification that follows a given one. The remote config
 * helper picks that notification, and a broadcast intent to AlarmReceiver carries its id. The
 * alarm is set for midnight a number of days ahead, plus the notification's own time offset. Two
 * analytics events are sent before the alarm is set. Any exception is logged and swallowed, so the
 * caller gets no sign of failure.
 */
package com.selrivio.sdk.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.selrivio.sdk.entity.PushNotification;
import com.selrivio.sdk.firebase.SDKAnalyticsCommon;
import com.selrivio.sdk.firebase.remotecofnig.SDKRemoteConfigHelper;
import com.selrivio.sdk.utils.SDKLoggingHelper;

import java.util.Calendar;

public class AlarmScheduler {
    /**
     * Fixed request code. Every alarm uses it with FLAG_CANCEL_CURRENT, so a new schedule replaces
     * any pending one instead of adding a second.
     */
    private static final int NOTIFICATION_ALARM_ID = 999;

    /**
     * Moves the calendar to 00:00:00.000 of its current day, in the calendar's time zone, and
     * leaves the date unchanged.
     */
    private static void setMinimumValues(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
    }

    public static void setOneTimeAlarm(Context context, int lastScheduledNotificationId) {
        try {
            // A null result means nothing is left to schedule, and no alarm is set.
            PushNotification pushNotification = SDKRemoteConfigHelper.nextNotificationToSchedule(lastScheduledNotificationId);
            if (pushNotification != null) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                alarmIntent.putExtra("notification_id", pushNotification.getNotificationId());
                PendingIntent notifyPendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ALARM_ID, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                Calendar calendar = Calendar.getInstance();
                // Example: repeat days 2 on the 10th at 15:30 gives the 12th, which
                // setMinimumValues then turns into 00:00 of the 12th.
                calendar.add(Calendar.DAY_OF_MONTH, pushNotification.getRepeatDays());
                setMinimumValues(calendar);
                SDKAnalyticsCommon.sendCustomEvent(context, "InAppNotificationScheduled", "InAppNotificationScheduled", "InAppNotificationScheduled" + pushNotification.getNotificationId(), "InAppNotificationScheduled" + pushNotification.getNotificationId());
                SDKAnalyticsCommon.sendEvent(context, "InAppNotificationScheduled" + pushNotification.getNotificationId(), "InAppNotificationScheduled" + pushNotification.getNotificationId(), "InAppNotificationScheduled" + pushNotification.getNotificationId());
                // The notification time is added to epoch milliseconds, so it acts as a
                // millisecond offset from that midnight; for example, 36000000 fires at 10:00.
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + pushNotification.getNotificationTime(), notifyPendingIntent);
            }
        } catch (Exception e) {
            SDKLoggingHelper.logException(AlarmScheduler.class.getSimpleName(), e);
        }
    }
}
