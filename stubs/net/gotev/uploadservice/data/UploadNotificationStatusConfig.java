/* Small replacement of the upload library's (4.x) UploadNotificationStatusConfig (that API is not served on Maven Central). */
package net.gotev.uploadservice.data;

import android.app.PendingIntent;
import android.graphics.Bitmap;

import java.util.List;

public class UploadNotificationStatusConfig {

    public final String title;
    public final String message;
    public final int iconResourceID;
    public final int iconColorInt;
    public final Bitmap largeIcon;
    public final PendingIntent clickIntent;
    public final List<UploadNotificationAction> actions;
    public final boolean clearOnAction;
    public final boolean autoClear;

    public UploadNotificationStatusConfig(String title, String message, int iconResourceID, int iconColorInt,
                                          Bitmap largeIcon, PendingIntent clickIntent,
                                          List<UploadNotificationAction> actions, boolean clearOnAction) {
        this(title, message, iconResourceID, iconColorInt, largeIcon, clickIntent, actions, clearOnAction, false);
    }

    /** autoClear removes the notification when the upload ends in this status. */
    public UploadNotificationStatusConfig(String title, String message, int iconResourceID, int iconColorInt,
                                          Bitmap largeIcon, PendingIntent clickIntent,
                                          List<UploadNotificationAction> actions, boolean clearOnAction,
                                          boolean autoClear) {
        this.title = title;
        this.message = message;
        this.iconResourceID = iconResourceID;
        this.iconColorInt = iconColorInt;
        this.largeIcon = largeIcon;
        this.clickIntent = clickIntent;
        this.actions = actions;
        this.clearOnAction = clearOnAction;
        this.autoClear = autoClear;
    }
}
