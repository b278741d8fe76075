/*
 * Sends a list of step files as a chain of uploads, one file at a time, and reports each stage to
 * a Handler supplied by a bound client. An ACTION_START intent sets RUNNING and posts to a
 * background HandlerThread, where runService waits until RUNNING is cleared; stopSelf then ends
 * the service. The client binds, calls setHandler and then startUpload, which sends the first or
 * resumed step. The local broadcast receiver hears each result from GlobalUploadObserver and, on
 * success, starts the next step. The position is saved under KEY_CURR_STEP and the outcome under
 * KEY_FINISH_STATUS, and every message carries an UploadInfo with a GlobalUploadObserver status as
 * its what.
 */
package ru.lornelix.client.upload;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.gotev.uploadservice.UploadService;

import org.json.JSONException;

import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.auth.Principal;
import ru.lornelix.client.auth.UserSessionManager;
import ru.lornelix.client.remote.API;
import ru.lornelix.client.remote.NetworkChangeReceiver;
import ru.lornelix.client.remote.OfflineException;
import ru.lornelix.client.remote.RemoteException;
import ru.lornelix.client.remote.TokenRequest;
import ru.lornelix.client.remote.TokenResponse;
import ru.lornelix.client.remote.java.HttpHandler;
import ru.lornelix.client.remote.java.JavaRemoteService;
import ru.lornelix.client.storage.StepScheme;
import ru.lornelix.client.utils.JsonConverter;
import ru.lornelix.client.utils.PrefsUtils;

public class LornelixUploadService extends Service {

    /**
     * These values are saved under KEY_FINISH_STATUS.
     */
    public final static int FINISH_STATUS_SUCCEED = 0;
    public final static int FINISH_STATUS_ERROR = 1;

    public static final String ACTION_START = "ru.lornelix.client.upload.action.start";
    public static final String ACTION_STOP = "ru.lornelix.client.upload.action.stop";
    /**
     * The flag is static, so every instance, the receiver and callers share it. Clearing it ends
     * runService and so the service.
     */
    public static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    /**
     * Preference key holding the index of the step being sent; startUpload resumes from it.
     */
    public static final String KEY_CURR_STEP = "current_step";
    /**
     * Preference key for the outcome of the last run, either FINISH_STATUS_SUCCEED or
     * FINISH_STATUS_ERROR.
     */
    public static final String KEY_FINISH_STATUS = "";

    private static final String TAG = "TI24_UPL_SERV";

    private final IBinder localBinder = new LornelixUploadBinder();
    private BroadcastReceiver statusReceiver;

    private ServiceHandler serviceHandler;
    private Looper serviceLooper;
    /**
     * The client's Handler, set through setHandler, to which every report is posted.
     */
    private Handler handler;

    private List<StepScheme> steps;
    private String token;
    /**
     * Number of steps finished in this run, which is also the index of the next step to send.
     */
    private int completed = 0;

    private final boolean firstSend = true;

    @Override
    public void onCreate() {
        Log.d(TAG, ">> onCreate ");
        super.onCreate();

        // A HandlerThread keeps the wait loop in runService off the main thread.
        HandlerThread thread = new HandlerThread(getClass().getName());
        thread.start();
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
        // The receiver is registered once for the life of the service and unregistered in
        // onDestroy.
        statusReceiver = initBroadcast();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d(TAG, ">> onStartCommand " + intent);
        if (Objects.equals(intent.getAction(), LornelixUploadService.ACTION_START)) {
            // A second ACTION_START while RUNNING is set is ignored and posts no second wait loop.
            // START_NOT_STICKY keeps the system from recreating the service after it is killed.
            if (RUNNING.get()) {
                return START_NOT_STICKY;
            }
            Toast.makeText(this, "Старт сервиса", Toast.LENGTH_SHORT).show();
            LornelixUploadService.RUNNING.set(true);
            Message msg = serviceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            serviceHandler.sendMessage(msg);
        } else if (Objects.equals(intent.getAction(), LornelixUploadService.ACTION_STOP)) {
            // ACTION_STOP only clears the flag; runService notices within a second, and the
            // handler then calls stopSelf.
            LornelixUploadService.RUNNING.set(false);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, ">> onBind " + intent);
        return localBinder;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, ">> onDestroy ");
        // Clearing RUNNING lets a wait loop still running return, and quitting the looper ends the
        // HandlerThread.
        LornelixUploadService.RUNNING.set(false);
        stopForeground(true);
        serviceLooper.quit();
        Toast.makeText(this, "Сервис остановлен", Toast.LENGTH_SHORT).show();
        if(statusReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }

    /**
     * Lets a bound client call setHandler, startUpload and cancelUpload on this instance directly.
     */
    public class LornelixUploadBinder extends Binder {
        public LornelixUploadService getService() {
            return LornelixUploadService.this;
        }
    }

    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;
            try {
                runService(intent);
            } catch (Exception e) {
                Log.e("VG2_CLN_SERV_COMM", "ERROR", e);
            }
            stopSelf();
        }
    }

    private BroadcastReceiver initBroadcast() {
        BroadcastReceiver r = new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {
                // Requires setHandler and startUpload to have run first. The title must be the
                // path of one of the current steps; otherwise findStep returns null. Once
                // cancelUpload has stopped the service, the cancelled upload is not reported.
                if (!RUNNING.get()) return;
                int status = intent.getIntExtra(GlobalUploadObserver.PARAM_STATUS, 0);
                Log.d(TAG, "PARAM_STATUS " + status);
                String title = intent.getStringExtra(GlobalUploadObserver.PARAM_TITLE);
                String desc = intent.getStringExtra(GlobalUploadObserver.PARAM_DESCRIPTION);
                StepScheme curr = findStep(title);
                // Every report carries the step title, the status text, the total number of steps
                // and the step order as its file id.
                UploadInfo info = new UploadInfo();
                info.setTitle(curr.getTitle());
                info.setUploadStatus(desc);
                info.setFiles(steps.size());
                info.setFileId(curr.getOrder()); // обновляем иконку в списке
                Message msg;
                if (status == GlobalUploadObserver.STATUS_PROGRESS) {
                    int progress = intent.getIntExtra(GlobalUploadObserver.PARAM_PROGRESS, 0);
                    info.setProgress(progress);
                    msg = handler.obtainMessage(GlobalUploadObserver.STATUS_PROGRESS, info);
                } else if (status == GlobalUploadObserver.STATUS_SUCCESS) {
                    info.setProgress(100);
                    // completed now counts this step. With 3 steps, the first success makes it 1,
                    // so steps.get(1) is sent next and 1 is saved as the resume point. The third
                    // success makes it 3, and the run ends.
                    completed++;
                    // On the last step, the saved resume point is cleared, the server is told the
                    // upload ended and success is recorded. COMPLETE is then queued behind the
                    // progress messages already sent.
                    if (completed == steps.size()) { // отправка закончена
                        completed = 0;
                        PrefsUtils.remove(KEY_CURR_STEP);
                        sendEndUpload();
                        PrefsUtils.save(KEY_FINISH_STATUS, FINISH_STATUS_SUCCEED);
                        msg = LornelixUploadService.this.handler.obtainMessage(GlobalUploadObserver.STATUS_COMPLETE, info);
                        LornelixUploadService.this.handler.sendMessage(msg);
                        LornelixUploadService.RUNNING.set(false);
                        return;
                    }
                    // A step that is not the last is reported as PROGRESS at 100 percent, not as
                    // SUCCESS.
                    msg = LornelixUploadService.this.handler.obtainMessage(GlobalUploadObserver.STATUS_PROGRESS, info);
                    try {
                        if (completed < steps.size()) { // продолжаем отправку следующего шага
                            StepScheme toUploadSs = steps.get(completed);
                            Log.d(TAG, "complete: " + completed + " toUploadSs: " + toUploadSs);
                            // The index is saved before the upload starts, so a run stopped during
                            // this step resumes at it.
                            PrefsUtils.save(KEY_CURR_STEP, completed);
                            AndroidUploadService.upload(getFilePath(toUploadSs), toUploadSs.getOrder(), token);
                        }
                    } catch (JSONException | IOException | RemoteException | OfflineException e) {
                        Log.w(TAG, "error", e);
                        // The next step did not start: as after a failed upload, sending stops.
                        PrefsUtils.save(KEY_FINISH_STATUS, FINISH_STATUS_ERROR);
                        msg = LornelixUploadService.this.handler.obtainMessage(GlobalUploadObserver.STATUS_ERROR, info);
                        LornelixUploadService.RUNNING.set(false);
                    }
                } else { // если произошла ошибка, отправку прекращаем
                    PrefsUtils.save(KEY_FINISH_STATUS, FINISH_STATUS_ERROR);
                    info.setProgress(100);
                    // The incoming status is passed on as the message code, so an error arrives at
                    // the client as STATUS_ERROR.
                    msg = LornelixUploadService.this.handler.obtainMessage(status, info);
                    // runService returns and the service stops; a retry starts it again.
                    LornelixUploadService.RUNNING.set(false);
                }
                // Every branch reaches this line except the finished run, which has already sent
                // its own message.
                LornelixUploadService.this.handler.sendMessage(msg);
            }
        };

        IntentFilter filter = new IntentFilter(GlobalUploadObserver.BROADCAST_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(r, filter);
        return r;
    }

    private void sendEndUpload() {
        // The one-thread executor keeps the network call off the calling thread, which for the
        // receiver is the main thread. Failures are logged and recorded in Crashlytics, and no
        // report reaches the client.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(() -> {
            try {
                JavaRemoteService.getInstance().end();
            } catch (RemoteException | OfflineException | IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.d(TAG, "error", e);
            }
        });
        executor.shutdown(); // its thread ends once the call is done
    }

    /**
     * Cancels the library's uploads and drops the reports still queued for the screen; clearing
     * RUNNING lets runService return. Requires setHandler to have run first.
     */
    public void cancelUpload() {
        UploadService.stopAllUploads();
        handler.removeCallbacksAndMessages(null);
        RUNNING.set(false);
    }

    /**
     * Must be called before startUpload, cancelUpload or any broadcast arrives, because all of
     * them post to this Handler.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }


    /**
     * Keeps the steps and the token for the receiver and sends a single step; each later step is
     * started by the receiver.
     */
    public void startUpload(final List<StepScheme> files, String token) {
        Log.d(TAG, ">> startUpload " + files);
        this.token = token;
        this.steps = files;
        // startUpload treats -1 as no saved value.
        int currStep = PrefsUtils.getInt(KEY_CURR_STEP);
        int currStatus = PrefsUtils.getInt(KEY_FINISH_STATUS);

        // When no step is saved and an error is recorded, no file is sent. The server is told the
        // upload ended, success is saved, and COMPLETE is reported with the file id set to the
        // step count.
        if (currStep == -1 && currStatus == FINISH_STATUS_ERROR) { // завершение предыдущей загрузки - не все отправлено
            UploadInfo info = new UploadInfo();
            info.setTitle("Завершение загрузки");
            info.setUploadStatus("");
            info.setFiles(steps.size());
            info.setFileId(steps.size());
            info.setProgress(100);
            sendEndUpload();
            PrefsUtils.save(KEY_FINISH_STATUS, FINISH_STATUS_SUCCEED);
            Message msg = handler.obtainMessage(GlobalUploadObserver.STATUS_COMPLETE, info);
            // handleMessage is called directly, so the client's code runs on this thread at once
            // instead of on the Handler's looper.
            handler.handleMessage(msg);
            LornelixUploadService.RUNNING.set(false);
            return;
        }
        // A saved step inside the list is resumed. With 5 steps, a saved 2 sends steps.get(2),
        // while a saved 7 or -1 starts over at 0.
        if (currStep != -1 && currStep < steps.size()) {
            completed = currStep;
        } else {
            completed = 0;
        }

        // The index is saved at once, so a stop before the first success resumes at this step.
        PrefsUtils.save(KEY_CURR_STEP, completed);
        try {
            StepScheme toUploadSs = steps.get(completed);
            AndroidUploadService.upload(getFilePath(toUploadSs), toUploadSs.getOrder(), token);
        } catch (JSONException | IOException | RemoteException | OfflineException e) {
            Log.w(TAG, "error", e);
            // Nothing was started: the error is saved and shown, and the service stops, as after a failed upload.
            PrefsUtils.save(KEY_FINISH_STATUS, FINISH_STATUS_ERROR);
            handler.sendMessage(handler.obtainMessage(GlobalUploadObserver.STATUS_ERROR, new UploadInfo()));
            LornelixUploadService.RUNNING.set(false);
        }
    }

    /**
     * Does no work itself: it polls RUNNING once a second, so the service ends up to a second
     * after the flag clears, and an interrupt makes it return early.
     */
    public void runService(Intent intent) throws Exception {
        Log.d(TAG, ">> runService");
        while (RUNNING.get()) {
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
        Log.d(TAG, "<< runService");
    }

    private TokenResponse getToken() throws RemoteException, JSONException, OfflineException, IOException {
        UserSessionManager usm = UserSessionManager.getInstance();
        Principal principalDb = usm.getPrincipal();
        TokenRequest request = new TokenRequest();
        request.setPassword(principalDb.getPassword());
        request.setUsername(principalDb.getLogin());
        HttpURLConnection connection = null;
        String respStr;
        try {
            connection = HttpHandler.setUpHttpsConnection(API.SCHEME + API.DOMAIN_COMPANY + API.TOKEN);
            connection.setRequestMethod("POST");
            HttpHandler.fillRequestHeadersToken(connection);

            HttpHandler.writeToStream(connection, JsonConverter.fromTokenRequest(request));
            HttpHandler.checkStatusError(connection);
            InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            respStr = HttpHandler.readStream(inputStream);
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.w(TAG, "IOException " , e);
            boolean isConnect = NetworkChangeReceiver.isConnect(GlobalApplication.getAppContext());
            if (!isConnect) {
                throw new OfflineException("Нет интернет соединения");
            }
            throw e;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        TokenResponse tokenResponse = JsonConverter.toTokenResponse(respStr);
        Log.d(TAG, "tokenResponse received");
        return tokenResponse;
    }

    private boolean isEmpty(final Collection<?> c) {
        return c == null || c.isEmpty();
    }

    /**
     * Returns the first step whose absolute path equals path, or null when none matches.
     */
    private StepScheme findStep(String path) {
        for (StepScheme ss : steps) {
            if (getFilePath(ss).equals(path)) {
                return ss;
            }
        }
        return null;
    }

    /**
     * Builds the path of the step's file in the app's external files directory under "steps". Both
     * the upload and findStep use it, so the broadcast title matches the step.
     */
    private String getFilePath(StepScheme ss) {
        Context context = GlobalApplication.getAppContext();
        File stepsDir = context.getExternalFilesDir("steps");
        File stepFile = new File(stepsDir, ss.getFileName());
        return stepFile.getAbsolutePath();
    }
}
