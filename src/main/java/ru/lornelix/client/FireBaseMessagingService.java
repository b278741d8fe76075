/*
 * Handles Firebase Cloud Messaging for inspection results. Each data push is turned into a
 * TiResult and its car number is compared with the number saved under
 * MainActivity.KEY_FIXED_NUMBER. A match while ResultActivity is running goes to that screen as a
 * local broadcast. A match otherwise becomes a notification that opens ResultActivity, and any
 * other number still gets a notification whose intent names no target. The registration token is
 * kept in a static field and saved through PrefsUtils by updateToken.
 */
package ru.lornelix.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Objects;

import ru.lornelix.client.storage.result.TiResult;
import ru.lornelix.client.utils.NotificationUtils;
import ru.lornelix.client.utils.PrefsUtils;
import ru.lornelix.client.view.MainActivity;
import ru.lornelix.client.view.ResultActivity;

public class FireBaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "TI24_FCM";
    public static final String PUSH_IN_ACTION = "group.asfort.ti24.client.light.fcm";
    public static final String TI_RESULT = "ti_result";

    private static final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy_hh-mm");

    /**
     * Last token passed to onNewToken in this process; it stays null until that callback has run.
     */
    private static String token;

    @Override
    public void onNewToken(final String token) {
        Log.d(TAG, ">>> onNewToken token: " + token);
        FireBaseMessagingService.token = token;
    }

    /**
     * Saves the FCM token through PrefsUtils. With no cached token it asks FirebaseMessaging and
     * saves on a later callback, so the save happens asynchronously and not before this method
     * returns.
     */
    public static void updateToken() {
        if (token == null) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        // On a failed fetch the error is only logged and nothing is saved.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        Log.d(TAG, "token " + token);

                        PrefsUtils.saveFcmToken(token);
                    });
        }
        else {
            // With a cached token the save is synchronous, on the caller's thread.
            PrefsUtils.saveFcmToken(token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, ">>> onMessageReceived remoteMessage: " + remoteMessage);

        // equalsIgnoreCase returns false for a null argument, so with no saved number every result
        // falls to the last branch.
        String savedNumber = PrefsUtils.getString(MainActivity.KEY_FIXED_NUMBER);
        TiResult result = createResult(remoteMessage);
        // Without a car number (or any data) the push is no inspection result: nothing to show.
        if (result.getCarNumber() == null) return;

        // The running check only matters when the numbers match; in that case the result is
        // broadcast to the open screen and no notification is posted.
        if (result.getCarNumber().equalsIgnoreCase(savedNumber)
                && ResultActivity.RUNNING.get()) {
            Log.d(TAG, " onMessageReceived sendBroadcast: " + result);
            sendBroadcast(result);
        }
        else if (result.getCarNumber().equalsIgnoreCase(savedNumber)) {
            Log.d(TAG, " onMessageReceived message with result: " + result);
            // A matching number whose screen is not running is announced with a notification that
            // opens ResultActivity with the result attached.
            buildNotification(this,
                    result,
                    "Результат тех. осмотра для " + result.getCarNumber(),
                    createMessageBody(result));
        }
        else {
            Log.d(TAG, " onMessageReceived only message: " + result);
            // A result for a different car number still produces a notification. Its intent has no
            // component or action and only carries the result extra.
            buildEmptyNotification(this,
                    result,
                    "Результат тех. осмотра для " + result.getCarNumber(),
                    createMessageBody(result));
        }
    }

    /**
     * The broadcast is local, so it only reaches receivers registered for PUSH_IN_ACTION in this
     * process. The result travels as a Parcelable under TI_RESULT.
     */
    public void sendBroadcast(TiResult result) {
        Intent intent = new Intent(PUSH_IN_ACTION);
        Bundle extras = new Bundle();
        extras.putParcelable(TI_RESULT, result);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Builds the text as car number, pass or fail phrase, mechanic name and inspection time. For
     * example, with allowed false and both master names null, the text gives the fail phrase, an
     * empty name and then the formatted time.
     */
    private String createMessageBody(TiResult result) {
        String body = " Машина с номером: " + result.getCarNumber();
        body = result.isAllowed() ?
                body.concat(" прошла тех. осмотр успешно.") :
                body.concat(" не прошла тех. осмотр!");
        // The last name is preferred, and the first name is used only when the last name is null;
        // with neither, the name is left empty.
        return body.concat("Механик: ")
                .concat(Objects.toString(result.getMasterLastName() == null ? result.getMasterFirstName() : result.getMasterLastName(), ""))
                .concat(" Время: ")
                .concat(result.formatInspectionTime());
    }

    /**
     * Reads the data map into a new TiResult, and an empty map leaves every field at its default.
     * The two times are parsed with Long.valueOf, so a non-numeric value throws
     * NumberFormatException out of onMessageReceived.
     */
    private TiResult createResult(RemoteMessage remoteMessage) {
        TiResult result = new TiResult();

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Times and time zone are set only when the key is present with non-empty text;
            // otherwise the defaults stay.
            if (notEmpty(remoteMessage, "inspectionTime")) {
                result.setInspectionTime(Long.valueOf(Objects.requireNonNull(remoteMessage.getData().get("inspectionTime"))));
            }
            if (notEmpty(remoteMessage, "resultTime")) {
                result.setResultTime(Long.valueOf(Objects.requireNonNull(remoteMessage.getData().get("resultTime"))));
            }
            if (notEmpty(remoteMessage, "timeZone")) {
                result.setTimeZone(remoteMessage.getData().get("timeZone"));
            }
            if (notEmpty(remoteMessage, "allowed")) {
                // Only "true" in any letter case gives true, and any other non-empty text gives
                // false.
                result.setAllowed(remoteMessage.getData().get("allowed").equalsIgnoreCase("true"));
            }

            // Names and car number are copied as given, so an absent key yields null.
            result.setCarNumber(remoteMessage.getData().get("carNumber"));
            result.setMasterFirstName(remoteMessage.getData().get("masterFirstName"));
            result.setMasterLastName(remoteMessage.getData().get("masterLastName"));
        }

        return result;
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its
     * extras, so the newest result is the one opened.
     */
    private void buildNotification(Context ctx, TiResult result, String title, String message) {
        Log.d(TAG, ">>> buildNotification result: " + result);
        Intent intent = NotificationUtils.buildIntentForNotification(ctx, ResultActivity.class);
        intent.putExtra(ResultActivity.KEY_RESULT, result);
        NotificationUtils.updateNotification(title, message, ctx,
                PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private void buildEmptyNotification(Context ctx, TiResult result, String title, String message) {
        Log.d(TAG, ">>> buildNotification result: " + result);
        Intent intent = new Intent();
        intent.putExtra(ResultActivity.KEY_RESULT, result);
        NotificationUtils.updateNotification(title, message, ctx,
                PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Creates or updates a high-importance channel named after the push title, then builds a
     * notification from the notification payload. It returns the notification without posting it.
     */
    private Notification sendNotification(RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, ResultActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        RemoteMessage.Notification fNotification = remoteMessage.getNotification();
        Context ctx = GlobalApplication.getAppContext();
        String channelId = ctx.getResources().getString(R.string.default_notification_channel_id);
        NotificationChannel channel = new NotificationChannel(channelId, fNotification.getTitle(), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Firebase service");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
        Notification.Builder builder = new Notification.Builder(this, channelId);

        // Define the notification settings.
        return builder.setSmallIcon(R.drawable.ic_ti24_24px)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.drawable.ti24_logo_small))
                .setContentIntent(pendingIntent)
                .setContentTitle(fNotification.getTitle())
                .setContentText(fNotification.getBody()).build();
    }

    /**
     * True only when the key exists and its value is neither null nor empty.
     */
    private static boolean notEmpty(RemoteMessage remoteMessage, String key) {
        return remoteMessage.getData().containsKey(key) && !TextUtils.isEmpty(remoteMessage.getData().get(key));
    }
}
