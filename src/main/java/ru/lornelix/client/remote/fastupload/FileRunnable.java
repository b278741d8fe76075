/*
 * Uploads one step's file from the app's external "steps" directory on whichever thread runs it,
 * then tells a DoneHandler whether it completed or failed. run marks the task as running and calls
 * sendFile. sendFile checks for interruption, sends the file through the shared JavaRemoteService,
 * and reports STATUS_COMPLETE, or STATUS_ERROR after any exception. sendFile and javaUpload share
 * the running flag, so an interrupt that javaUpload notices stops the status report. upload and
 * getNotificationConfig build a background multipart request with in-progress, success, error and
 * cancel notifications.
 */
package ru.lornelix.client.remote.fastupload;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.gotev.uploadservice.data.UploadNotificationAction;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.data.UploadNotificationStatusConfig;
import net.gotev.uploadservice.extensions.ContextExtensionsKt;
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest;

import org.json.JSONException;

import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.R;
import ru.lornelix.client.remote.API;
import ru.lornelix.client.remote.OfflineException;
import ru.lornelix.client.remote.RemoteException;
import ru.lornelix.client.remote.java.JavaRemoteService;
import ru.lornelix.client.storage.StepScheme;
import ru.lornelix.client.view.FinalActivity;

public class FileRunnable implements Runnable {

    private static final String TITLE = "Отправка файлов";
    private static final String TAG = "TI24_FILE_RUNNUBLE";

    /**
     * Resolved once, in the constructor, from the step's file name. If getExternalFilesDir returns
     * null, File(null, name) treats the name as a plain relative path.
     */
    private final File file;
    private final StepScheme step;
    private final DoneHandler doneHandler;

    /**
     * Set by run, cleared by javaUpload on interrupt and by sendFile's finally. sendFile reads it
     * after javaUpload to decide whether to report.
     */
    private boolean running = false;

    public FileRunnable(StepScheme step, DoneHandler resultHandler) {
        Log.d(TAG, "***");
        this.step = step;

        File dir = GlobalApplication.getAppContext().getExternalFilesDir("steps");
        file = new File(dir, step.getFileName());
        this.doneHandler = resultHandler;
    }

    @Override
    public void run() {
        Log.d(TAG, ">>> run: " + step);
        running = true;
        sendFile(file);
    }

    private void sendFile(File file) {
        try {
            // Thread.interrupted also clears the flag. A task interrupted before it starts returns
            // without calling the DoneHandler and without reaching the error path.
            if (Thread.interrupted()) {
                Log.d(TAG, "interrupted");
                return;
            }

            javaUpload(file);
            // javaUpload clears running when an interrupt stopped it before the upload: as above,
            // no status is reported.
            if (!running) return;

            // Reached once javaUpload has sent the file.
            doneHandler.done(step, DoneHandler.STATUS_COMPLETE);

            // The earlier checks cleared the flag only if it was set. An interrupt that arrives
            // during the upload is logged here, but COMPLETE has already been reported.
            if (!Thread.interrupted())
                Log.d(TAG, "suscceed " + step);
            else
                Log.d(TAG, "interrupted");

        } catch (Exception e) {
            // Every exception, including RemoteException and OfflineException from the upload, is
            // reported as STATUS_ERROR, never as STATUS_OFFLINE.
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.w(TAG, "STATUS_ERROR ", e);

            doneHandler.done(step, DoneHandler.STATUS_ERROR);
        } finally {
            // Runs on every path, so a finished runnable ends with running false.
            running = false;
        }
    }

    private void javaUpload(File file) throws IOException, RemoteException, JSONException, OfflineException {
        // The returned preferences are discarded.
        GlobalApplication.getSharedPreferences();
        JavaRemoteService service = JavaRemoteService.getInstance();
        // A second interrupt check, made after getting the service. Clearing running here makes
        // sendFile return with no report.
        if (Thread.interrupted()) {
            Log.d(TAG, "interrupted");
            running = false;
            return;
        }

        // Any exception propagates to sendFile, which reports STATUS_ERROR.
        service.upload(file, step.getOrder());
    }

    private void upload(File file) throws FileNotFoundException, MalformedURLException {
        String uploadId = UUID.randomUUID().toString();

        GlobalApplication.getSharedPreferences();
        // Queues a multipart POST with the file under "files" and the step order as "stepOrder".
        // The library retries up to twice and deletes the file after a successful upload.
        new MultipartUploadRequest(GlobalApplication.getAppContext(), API.SCHEME + API.DOMAIN_TI + API.MEDIA)
                .addFileToUpload(file.getAbsolutePath(), "files")
                .addParameter("stepOrder", "" + step.getOrder())
                .setNotificationConfig((context, s) -> getNotificationConfig(s))
                .setMaxRetries(2)
                .setAutoDeleteFilesAfterSuccessfulUpload(true)
                .startUpload();

        // Only clears running; nothing is reported to the DoneHandler from this path.
        if (Thread.interrupted()) {
            Log.d(TAG, "interrupted");
            running = false;
        }
    }

    /**
     * Builds the in-progress, success, error and cancelled states in that order. Each one opens
     * FinalActivity when tapped.
     */
    protected UploadNotificationConfig getNotificationConfig(final String uploadId) {

        Context context = GlobalApplication.getAppContext();
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one pending intent across configs.
        PendingIntent clickIntent = PendingIntent.getActivity(context, 1,
                new Intent(context, FinalActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        // only the in-progress notification offers a cancel action
        List<UploadNotificationAction> noActions = new ArrayList<>(1);
        // The cancel action targets the id passed in by the library's callback, so tapping it
        // cancels that upload.
        List<UploadNotificationAction> actions = new ArrayList<>(1);
        actions.add(new UploadNotificationAction(
                R.drawable.ic_baseline_cancel_24,
                TITLE,
                ContextExtensionsKt.getCancelUploadIntent(context, uploadId)));

        return new UploadNotificationConfig(GlobalApplication.CHANNEL, false,
                new UploadNotificationStatusConfig(
                        TITLE, "Успешно", R.drawable.ic_baseline_cloud_upload_24, Color.BLUE,
                        null, clickIntent, actions, true, false),
                new UploadNotificationStatusConfig(TITLE, "Успешно",
                        R.drawable.ic_baseline_cloud_done_24, Color.GREEN, null, clickIntent, noActions, true, false),
                new UploadNotificationStatusConfig(TITLE, "Ошибка", R.drawable.ic_baseline_error_24,
                        Color.RED, null, clickIntent, noActions, true, false),
                new UploadNotificationStatusConfig(TITLE, "Отменен",
                        R.drawable.ic_baseline_cancel_24, Color.YELLOW, null, clickIntent, noActions, true));
    }
}
