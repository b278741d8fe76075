/* Small replacement of the upload library's (4.x) UploadService: registry of running uploads (not a Service here; that API is not served on Maven Central). */
package net.gotev.uploadservice;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest;

public class UploadService {

    private static final String TAG = "UPL_SERVICE";

    public static final String ACTION_CANCEL_UPLOAD = "net.gotev.uploadservice.action.cancel";
    public static final String EXTRA_UPLOAD_ID = "net.gotev.uploadservice.uploadId";

    /** Uploads started and not yet finished, by upload id. */
    public static final Map<String, MultipartUploadRequest> TASKS = new ConcurrentHashMap<>();

    public static void stopUpload(String uploadId) {
        Log.d(TAG, "stopUpload " + uploadId);
        MultipartUploadRequest task = TASKS.get(uploadId);
        if (task != null)
            task.cancel();
    }

    public static void stopAllUploads() {
        for (MultipartUploadRequest task : TASKS.values())
            task.cancel();
    }
}
