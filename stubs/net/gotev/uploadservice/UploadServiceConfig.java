/* Small replacement of the upload library's (4.x) UploadServiceConfig (that API is not served on Maven Central). */
package net.gotev.uploadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class UploadServiceConfig {

    public static Context context;
    public static String defaultNotificationChannel;

    /** Keeps the context and channel and listens for cancel broadcasts; debug is not used. */
    public static void initialize(Context context, String defaultNotificationChannel, boolean debug) {
        UploadServiceConfig.context = context.getApplicationContext();
        UploadServiceConfig.defaultNotificationChannel = defaultNotificationChannel;
        UploadServiceConfig.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                UploadService.stopUpload(intent.getStringExtra(UploadService.EXTRA_UPLOAD_ID));
            }
        }, new IntentFilter(UploadService.ACTION_CANCEL_UPLOAD));
    }
}
