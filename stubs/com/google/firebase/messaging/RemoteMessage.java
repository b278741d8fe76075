/* Stand-in for Firebase's RemoteMessage: a push as a Bundle; "gcm.notification.title"/"body" make the notification, other non-reserved strings the data. */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String NOTIFICATION = "gcm.notification.";
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /**
     * Any gcm.notification. key makes a notification here, while Firebase also reads title and
     * body from the short gcm.n. keys.
     */
    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith(NOTIFICATION)) {
                return new Notification(bundle.getString(NOTIFICATION + "title"), bundle.getString(NOTIFICATION + "body"));
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "RemoteMessage" + bundle;
    }

    /**
     * Only title and body are kept; Firebase's Notification also has icon, tag, click action and
     * more.
     */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
