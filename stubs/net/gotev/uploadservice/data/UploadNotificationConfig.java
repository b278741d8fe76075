/* Small replacement of the upload library's (4.x) UploadNotificationConfig (that API is not served on Maven Central). */
package net.gotev.uploadservice.data;

public class UploadNotificationConfig {

    public final String notificationChannelId;
    public final UploadNotificationStatusConfig progress;
    public final UploadNotificationStatusConfig success;
    public final UploadNotificationStatusConfig error;
    public final UploadNotificationStatusConfig cancelled;

    /** ringToneEnabled is not used: the notification is shown silently on its channel. */
    public UploadNotificationConfig(String notificationChannelId, boolean ringToneEnabled,
                                    UploadNotificationStatusConfig progress,
                                    UploadNotificationStatusConfig success,
                                    UploadNotificationStatusConfig error,
                                    UploadNotificationStatusConfig cancelled) {
        this.notificationChannelId = notificationChannelId;
        this.progress = progress;
        this.success = success;
        this.error = error;
        this.cancelled = cancelled;
    }
}
