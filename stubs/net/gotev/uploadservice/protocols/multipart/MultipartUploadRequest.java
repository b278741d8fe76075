/* Small replacement of the upload library's (4.x) MultipartUploadRequest: multipart/form-data POST over HttpURLConnection on a worker thread (that API is not served on Maven Central). */
package net.gotev.uploadservice.protocols.multipart;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;

import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.data.UploadFile;
import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.data.UploadNotificationAction;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.data.UploadNotificationStatusConfig;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.GlobalRequestObserver;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;

public class MultipartUploadRequest implements Runnable {

    private static final String TAG = "UPL_MULTIPART";

    private final Context context;
    private final String url;
    private final String uploadId = UUID.randomUUID().toString();
    private final String boundary = "----UploadBoundary" + uploadId.replace("-", "");
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<UploadFile> files = new ArrayList<>();
    private final List<String> fileParameters = new ArrayList<>();
    private final StringBuilder parameters = new StringBuilder();
    private String bearerToken;
    private BiFunction<Context, String, UploadNotificationConfig> notificationConfig;
    private UploadNotificationConfig config;
    private int maxRetries = 3;
    private boolean autoDelete;

    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;
    private long startTime;
    private long totalBytes;
    private long uploadedBytes;
    private int lastPercent;

    public MultipartUploadRequest(Context context, String url) {
        this.context = context.getApplicationContext();
        this.url = url;
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName) {
        files.add(new UploadFile(path));
        fileParameters.add(parameterName);
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(name)
                .append("\"\r\n\r\n").append(value).append("\r\n");
        return this;
    }

    public MultipartUploadRequest setBearerAuth(String token) {
        bearerToken = token;
        return this;
    }

    /** The function is called with the context and the upload id when the upload starts. */
    public MultipartUploadRequest setNotificationConfig(BiFunction<Context, String, UploadNotificationConfig> config) {
        notificationConfig = config;
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public MultipartUploadRequest setAutoDeleteFilesAfterSuccessfulUpload(boolean autoDelete) {
        this.autoDelete = autoDelete;
        return this;
    }

    /** Starts the upload on its own thread and returns its id. */
    public String startUpload() {
        UploadService.TASKS.put(uploadId, this);
        new Thread(this, "upload-" + uploadId).start();
        return uploadId;
    }

    /** Stops the upload: the open connection is closed and no retry follows. */
    public void cancel() {
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null)
            c.disconnect();
    }

    @Override
    public void run() {
        config = notificationConfig.apply(context, uploadId);
        startTime = System.currentTimeMillis();
        ServerResponse response = null;
        Throwable error = null;
        // One attempt plus maxRetries more on an IOException or a 5xx answer.
        for (int attempt = 0; attempt <= maxRetries && !cancelled; attempt++) {
            try {
                response = send();
                error = response.getCode() / 100 == 2 ? null
                        : new IOException("Server answered " + response.getCode() + ": " + response.getBodyString());
                if (response.getCode() < 500)
                    break;
            } catch (IOException e) {
                Log.w(TAG, "attempt " + attempt + " of " + uploadId, e);
                error = e;
            }
        }
        final boolean ok = response != null && error == null;
        if (!ok && cancelled)
            error = new IOException("Upload cancelled: " + uploadId);
        if (ok && autoDelete)
            for (UploadFile file : files)
                new File(file.getPath()).delete();
        UploadService.TASKS.remove(uploadId);

        final UploadInfo info = info();
        final ServerResponse finalResponse = response;
        final Throwable finalError = error;
        final UploadNotificationStatusConfig status = ok ? config.success
                : cancelled ? config.cancelled : config.error;
        mainHandler.post(() -> {
            for (RequestObserverDelegate delegate : GlobalRequestObserver.DELEGATES) {
                if (ok)
                    delegate.onSuccess(context, info, finalResponse);
                else
                    delegate.onError(context, info, finalError);
                delegate.onCompleted(context, info);
            }
            showNotification(status, -1);
        });
    }

    private UploadInfo info() {
        return new UploadInfo(uploadId, startTime, uploadedBytes, totalBytes, files);
    }

    private ServerResponse send() throws IOException {
        byte[] head = parameters.toString().getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        List<byte[]> fileHeads = new ArrayList<>();
        long total = head.length + tail.length;
        for (int i = 0; i < files.size(); i++) {
            File file = new File(files.get(i).getPath());
            String type = URLConnection.guessContentTypeFromName(file.getName());
            byte[] fileHead = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileParameters.get(i)
                    + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: "
                    + (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            fileHeads.add(fileHead);
            total += fileHead.length + file.length() + 2;
        }
        totalBytes = total;
        uploadedBytes = 0;
        lastPercent = -1;

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        connection = c;
        try {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setFixedLengthStreamingMode(total);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (bearerToken != null)
                c.setRequestProperty("Authorization", "Bearer " + bearerToken);
            try (OutputStream out = c.getOutputStream()) {
                write(out, head, head.length);
                byte[] buffer = new byte[8192];
                for (int i = 0; i < files.size(); i++) {
                    write(out, fileHeads.get(i), fileHeads.get(i).length);
                    try (InputStream in = new FileInputStream(files.get(i).getPath())) {
                        int n;
                        while ((n = in.read(buffer)) > 0)
                            write(out, buffer, n);
                    }
                    write(out, "\r\n".getBytes(StandardCharsets.UTF_8), 2);
                }
                write(out, tail, tail.length);
            }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    body.write(buffer, 0, n);
                in.close();
            }
            return new ServerResponse(code, body.toByteArray());
        } finally {
            connection = null;
            c.disconnect();
        }
    }

    /** Writes and reports progress to the delegates each time the percentage changes. */
    private void write(OutputStream out, byte[] bytes, int length) throws IOException {
        out.write(bytes, 0, length);
        uploadedBytes += length;
        final UploadInfo info = info();
        final int percent = info.getProgressPercent();
        if (percent == lastPercent)
            return;
        lastPercent = percent;
        mainHandler.post(() -> {
            for (RequestObserverDelegate delegate : GlobalRequestObserver.DELEGATES)
                delegate.onProgress(context, info);
            showNotification(config.progress, percent);
        });
    }

    /** percent >= 0 shows the progress status; -1 shows a final status, or clears it when it auto-clears. */
    private void showNotification(UploadNotificationStatusConfig status, int percent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = uploadId.hashCode();
        if (percent < 0 && status.autoClear) {
            manager.cancel(id);
            return;
        }
        Notification.Builder builder = new Notification.Builder(context, config.notificationChannelId)
                .setSmallIcon(status.iconResourceID)
                .setColor(status.iconColorInt)
                .setContentTitle(status.title)
                .setContentText(status.message)
                .setLargeIcon(status.largeIcon)
                .setContentIntent(status.clickIntent)
                .setAutoCancel(status.clearOnAction)
                .setOnlyAlertOnce(true)
                .setOngoing(percent >= 0);
        if (percent >= 0)
            builder.setProgress(100, percent, false);
        for (UploadNotificationAction action : status.actions)
            builder.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(context, action.icon), action.title, action.intent).build());
        manager.notify(id, builder.build());
    }
}
