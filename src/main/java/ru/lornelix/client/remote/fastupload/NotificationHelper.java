/*
 * Builds the notification that shows how many files have been sent. Tapping it opens FinalActivity
 * with the same count as the PARAM_COUNT extra.
 */
package ru.lornelix.client.remote.fastupload;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import ru.lornelix.client.utils.NotificationUtils;
import ru.lornelix.client.view.FinalActivity;

public class NotificationHelper {

    private static final String TITLE = "Отправка файлов";
    private static final String BODY = "Отправленно: ";

    public static final String PARAM_COUNT = "param_count";

    public static Notification buildNotification(Context context, int count) {

        Intent notificationIntent = NotificationUtils.buildIntentForNotification(context, FinalActivity.class);

        notificationIntent.putExtra(NotificationHelper.PARAM_COUNT, count);
        // Request code 0 with FLAG_UPDATE_CURRENT means a later call replaces the extras of the
        // earlier pending intent, so the activity gets the latest count. For example, count 3
        // shows "Отправленно: 3".
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return NotificationUtils.buildNotification(TITLE, BODY + count, context, pendingIntent);

    }
}
