/* Small replacement of the upload library's (4.x) context extensions (that API is not served on Maven Central). */
package net.gotev.uploadservice.extensions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import net.gotev.uploadservice.UploadService;

public class ContextExtensionsKt {

    /** A broadcast that UploadServiceConfig's receiver turns into UploadService.stopUpload(uploadId). */
    public static PendingIntent getCancelUploadIntent(Context context, String uploadId) {
        Intent intent = new Intent(UploadService.ACTION_CANCEL_UPLOAD)
                .setPackage(context.getPackageName())
                .putExtra(UploadService.EXTRA_UPLOAD_ID, uploadId);
        return PendingIntent.getBroadcast(context, uploadId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
