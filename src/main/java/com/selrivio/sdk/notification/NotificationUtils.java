/*
 * Builds and posts one notification from a PushNotification. Its extras are copied into a Bundle
 * by type, and the client callback turns the notification and bundle into a deeplink whose
 * PendingIntent runs on tap. On Oreo and later, the Client names the channel and its group from
 * the notification's channel id, and both are created before the builder uses that id. Texts,
 * icons, priority, default sound and an optional action button are then set, and the result is
 * posted under a fixed id. Failures are logged and dropped.
 */
package com.selrivio.sdk.notification;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.R;
import com.selrivio.sdk.entity.Client;
import com.selrivio.sdk.entity.PushNotification;
import com.selrivio.sdk.utils.SDKLoggingHelper;
import com.selrivio.sdk.utils.SDKUiUtils;

public class NotificationUtils {

    /**
     * Serves as both the PendingIntent request code and the notification id. Each post therefore
     * replaces the notification this method showed before, and FLAG_UPDATE_CURRENT refreshes the
     * extras of the same PendingIntent.
     */
    public static int NOTIFICATION_REQUEST_CODE = 999;


    public static void createInboxNotification(Context context, PushNotification pushNotification) {
        try {
            Client client = SelriVioSDK.getInstance().getClient();
            Bundle args = new Bundle();
            // Only String, Integer, Long, Double and Float values are copied; values of any other
            // type, such as Boolean, are dropped without notice.
            if (pushNotification.getExtras() != null) {
                for (String key : pushNotification.getExtras().keySet()) {
                    Object value = pushNotification.getExtras().get(key);
                    if (value instanceof String) {
                        args.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        args.putInt(key, (Integer) value);
                    } else if (value instanceof Long) {
                        args.putLong(key, (Long) value);
                    } else if (value instanceof Double) {
                        args.putDouble(key, (Double) value);
                    } else if (value instanceof Float) {
                        args.putFloat(key, (Float) value);
                    }
                }
            }

            // Needs the SDK's client callback to be set; if it is null, the exception is caught
            // below and no notification appears.
            PendingIntent pendingIntent = SelriVioSDK.getInstance().getClientCallback().parseDeeplink(pushNotification, args).getPendingIntent(NOTIFICATION_REQUEST_CODE, PendingIntent.FLAG_UPDATE_CURRENT);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // valueOf needs an exact, case-sensitive match with an enum constant name. An unknown
            // or null channel id throws, the catch logs it, and nothing is shown.
            SDKNotificationChannel sdkChannel = SDKNotificationChannel.valueOf(pushNotification.getChannelId());
            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // On Oreo, creating a channel whose id already exists only updates its name and
                // description, so calling this on every post is harmless.
                NotificationChannel channel = new NotificationChannel(client.notificationChannelId(sdkChannel),
                        client.notificationChannelName(sdkChannel),
                        NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(client.notificationChannelDescription(sdkChannel));
                channel.setGroup(client.notificationGroupId(sdkChannel.notificationGroup()));
                NotificationChannelGroup group = new NotificationChannelGroup(client.notificationGroupId(sdkChannel.notificationGroup()),
                        client.notificationGroupName(sdkChannel.notificationGroup()));
                // The group is registered before the channel, so the group id set on the channel
                // names a group that already exists.
                notificationManager.createNotificationChannelGroup(group);
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(pushNotification.getTitle());
            bigTextStyle.bigText(pushNotification.getBody());
            bigTextStyle.setSummaryText(pushNotification.getSummary());


            // The channel id must match the one created above; before Oreo it is ignored.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, client.notificationChannelId(sdkChannel));
            // decodeResource returns null for resources that are not bitmaps, such as vector
            // drawables, and then no large icon is shown.
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), SelriVioSDK.getInstance().getClientCallback().notificationIconId(pushNotification.getPath())));
            builder.setColor(context.getResources().getColor(R.color.light_grey));
            builder.setContentTitle(pushNotification.getTitle());
            builder.setContentText(pushNotification.getBody());
            builder.setSubText(pushNotification.getSummary());
            builder.setAutoCancel(true);
            builder.setPriority(pushNotification.getPriority());
            builder.setSound(defaultSoundUri);
            builder.setStyle(bigTextStyle);
            builder.setContentIntent(pendingIntent);
            // The small icon is set only from API 21 onward; below that, this method sets none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(SelriVioSDK.getInstance().getClientCallback().notificationSmallIconId(pushNotification.getPath()));
            }
            // The action button reuses the same PendingIntent, so the button and a tap on the body
            // open the same deeplink.
            if (!SDKUiUtils.isEmpty(pushNotification.getPrimaryCTA())) {
                builder.addAction(R.drawable.icn_play_notification, pushNotification.getPrimaryCTA(), pendingIntent);
            }
            notificationManager.notify(NOTIFICATION_REQUEST_CODE, builder.build());
        } catch (Exception e) {
            SDKLoggingHelper.logException(NotificationUtils.class.getSimpleName(), e);
        }
    }


}
