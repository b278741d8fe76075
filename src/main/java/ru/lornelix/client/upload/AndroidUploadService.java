/*
 * Starts one multipart upload per call through the gotev upload library and builds the
 * notification shown while it runs. upload posts a single file under the form field "files", with
 * the step's order as "stepOrder" and a bearer token for authentication. The library runs the
 * request itself and reports through its observers, so upload returns as soon as the request is
 * handed over. getNotificationConfig is called back by the library with the upload id, and ties
 * the notification's cancel button to that id.
 */
package ru.lornelix.client.upload;

import android.content.Context;
import android.graphics.Color;

import java.io.IOException;
import java.util.ArrayList;

import net.gotev.uploadservice.data.UploadNotificationAction;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.data.UploadNotificationStatusConfig;
import net.gotev.uploadservice.extensions.ContextExtensionsKt;
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest;

import org.json.JSONException;

import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.R;
import ru.lornelix.client.auth.UserSessionManager;
import ru.lornelix.client.remote.API;
import ru.lornelix.client.remote.OfflineException;
import ru.lornelix.client.remote.RemoteException;

public class AndroidUploadService {

    private static final String TITLE = "Отправка файлов";
    private static final String TAG = "TI24_SERV_UPL";

    private final UserSessionManager usm = UserSessionManager.getInstance();

    public static void upload(String fileName, int order, String token) throws IOException, JSONException, RemoteException, OfflineException {
        // The URL is the concatenation of three API constants, and the int order becomes a string,
        // so 3 is sent as "3". The library retries a failed request up to 5 times before it
        // reports an error. The local file is left on disk after a successful upload. The
        // notification lambda ignores the context it receives, and getNotificationConfig uses the
        // application context instead.
        new MultipartUploadRequest(GlobalApplication.getAppContext(), API.SCHEME + API.DOMAIN_TI + API.MEDIA)
                .addFileToUpload(fileName, "files")
                .addParameter("stepOrder", order + "")
                .setBearerAuth(token)
                .setNotificationConfig((context, uploadId) -> getNotificationConfig(uploadId))
                .setMaxRetries(5)
                .setAutoDeleteFilesAfterSuccessfulUpload(false)
                .startUpload();
    }

    /**
     * Builds one notification setup per upload, with a status config each for progress,
     * completion, error and cancellation, passed in that order together with the app's
     * notification channel. All four share the same title and icon, and only the error state uses
     * red.
     */
    protected static UploadNotificationConfig getNotificationConfig(final String uploadId) {
        Context context = GlobalApplication.getAppContext();

        // Nothing is added to this list, so the complete, error and cancel states get an empty
        // action list and show no buttons.
        ArrayList<UploadNotificationAction> actions = new ArrayList<>(1);
        // The cancel intent is built from uploadId, so the button stops only this upload.
        UploadNotificationAction actionCancel = new UploadNotificationAction(
                                                                R.drawable.ti24_logo_64,
                                                                "Отмена",
                                                                ContextExtensionsKt.getCancelUploadIntent(GlobalApplication.getAppContext(), uploadId));

        ArrayList<UploadNotificationAction> actionsNew = new ArrayList<>(1);
        actionsNew.add(actionCancel);

        // Only the progress state carries the cancel button, and its message comes from a string
        // resource, as the complete state's does.
        UploadNotificationStatusConfig progress = new UploadNotificationStatusConfig(
                TITLE,
                context.getString(R.string.upload_progress),
                R.drawable.ti24_logo_64,
                Color.parseColor("#6D849E"),
                null,
                null,
                actionsNew,
                true);
        UploadNotificationStatusConfig complete = new UploadNotificationStatusConfig(
                TITLE,
                GlobalApplication.getAppContext().getString(R.string.upload_complete),
                R.drawable.ti24_logo_64,
                Color.parseColor("#6D849E"),
                null,
                null,
                actions,
                true,
                true);
        UploadNotificationStatusConfig error = new UploadNotificationStatusConfig(
                TITLE,
                "Ошибка",
                R.drawable.ti24_logo_64,
                Color.RED,
                null,
                null,
                actions,
                true,
                true);
        UploadNotificationStatusConfig cancel = new UploadNotificationStatusConfig(
                TITLE,
                "Отменен",
                R.drawable.ti24_logo_64,
                Color.parseColor("#6D849E"),
                null,
                null,
                actions,
                true,
                true);

        return new UploadNotificationConfig(
                GlobalApplication.CHANNEL,
                false,
                progress,
                complete,
                error,
                cancel);
    }


}
