package ru.lornelix.client.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.R;

/**
 * Notifications on the app's channel GlobalApplication.CHANNEL.
 */
public class NotificationUtils {
    /**
     * One id, so a newer notification replaces the shown one.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * An intent that brings the given screen to the front from a notification.
     */
    public static Intent buildIntentForNotification(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static Notification buildNotification(String title, String body, Context context, PendingIntent pendingIntent) {
        return new Notification.Builder(context, GlobalApplication.CHANNEL)
                .setSmallIcon(R.drawable.ic_ti24_24px)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
    }

    /**
     * Builds the notification and posts it under NOTIFICATION_ID.
     */
    public static void updateNotification(String title, String body, Context context, PendingIntent pendingIntent) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, buildNotification(title, body, context, pendingIntent));
    }
}
