/* Small replacement of the upload library's (4.x) UploadNotificationAction (that API is not served on Maven Central). */
package net.gotev.uploadservice.data;

import android.app.PendingIntent;

public class UploadNotificationAction {

    public final int icon;
    public final CharSequence title;
    public final PendingIntent intent;

    public UploadNotificationAction(int icon, CharSequence title, PendingIntent intent) {
        this.icon = icon;
        this.title = title;
        this.intent = intent;
    }
}
