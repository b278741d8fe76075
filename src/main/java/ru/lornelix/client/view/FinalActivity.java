/*
 * Drives the last screen of an upload: four panels (progress, error, succeed, cancel), with the
 * chosen stage saved under INTERNAL_FINAL_STAGE so a recreated screen reopens on the same panel.
 * onResume starts or binds LornelixUploadService. On connection it installs a CallbackHandler that
 * turns the service's upload messages into view updates and panel switches on the main thread. The
 * first connection, while KEY_UPLOADING is still false, runs TokenTask on a background thread;
 * TokenTask fetches an access token and then posts startUpload with the stored steps. Losing the
 * network disables retry and polls until the internet returns, and the cancel dialog stops the
 * uploads and tells the server.
 */
package ru.lornelix.client.view;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.gotev.uploadservice.UploadService;

import org.json.JSONException;

import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.R;
import ru.lornelix.client.auth.Principal;
import ru.lornelix.client.auth.UserSessionManager;
import ru.lornelix.client.remote.API;
import ru.lornelix.client.remote.NetworkChangeReceiver;
import ru.lornelix.client.remote.NetworkStatusListener;
import ru.lornelix.client.remote.OfflineException;
import ru.lornelix.client.remote.RemoteException;
import ru.lornelix.client.remote.TokenRequest;
import ru.lornelix.client.remote.TokenResponse;
import ru.lornelix.client.remote.java.HttpHandler;
import ru.lornelix.client.remote.java.JavaRemoteService;
import ru.lornelix.client.storage.StepScheme;
import ru.lornelix.client.storage.TiStorage;
import ru.lornelix.client.upload.GlobalUploadObserver;
import ru.lornelix.client.upload.LornelixUploadService;
import ru.lornelix.client.upload.UploadInfo;
import ru.lornelix.client.utils.Cleaner;
import ru.lornelix.client.utils.JsonConverter;
import ru.lornelix.client.utils.PrefsUtils;
import ru.lornelix.client.utils.ViewUtils;
import ru.lornelix.client.view.dialog.CancelTiDialog;

/**
 * The two interfaces deliver network changes through updateNetworkStatus and the dialog's
 * confirmation through onCancelTi.
 */
public class FinalActivity extends AppCompatActivity implements NetworkStatusListener, CancelTiDialog.NoticeCancelTiListener {

    private static final String TAG = "TI24_ACT_END";
    public static final String INTERNAL_FINAL_STAGE = "final_stage";
    public static final String FINAL_UPLOAD = "final_upload";
    public static final String FINAL_ERROR = "final_error";
    public static final String FINAL_SUCCEED = "final_succeed";
    public static final String FINAL_CANCEL = "final_cancel";
    public static final String FINAL_OFFLINE = "final_offline";
    /**
     * Preference flag set to true once an upload has been requested; a later service connection
     * that finds it true does not fetch a new token or start the upload again.
     */
    public static final String KEY_UPLOADING = "final_uploading";
    private static final String PROGRESS = "progress";
    /**
     * True only between onServiceConnected and either onPause or onServiceDisconnected; onPause
     * checks it so that unbindService is called only on a live binding.
     */
    private boolean isBound = false;
    private Snackbar snackbar;

    private LinearLayout progressLl;
    private ProgressBar hprogressPb;
    private TextView titleTv;
    private TextView descriptionTv;
    private TextView progressTv;
    private Button cancelUploadBtn;

    private LinearLayout errorLl;
    private Button tryBtn;

    private LinearLayout succeedLl;
    private Button finishBtn;

    private LinearLayout cancelLl;
    private Button finish2Btn;

    private CancelTiDialog cancelTiDialog;

    private NetworkChangeReceiver networkChangeReceiver;
    private LornelixUploadService lornelixUploadService;

    /**
     * Holds the screen weakly so the service, which keeps this handler, does not keep a destroyed
     * activity in memory; the main looper puts every view update on the UI thread.
     */
    private static final class CallbackHandler extends Handler {
        private final WeakReference<FinalActivity> ref;

        public CallbackHandler(FinalActivity activity) {
            super(Looper.getMainLooper());
            ref = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UploadInfo uploadInfo = (UploadInfo) msg.obj;
            // The screen may be gone (destroyed and collected): then only its stage is saved.
            if (ref.get() == null) {
                if (msg.what == GlobalUploadObserver.STATUS_COMPLETE) PrefsUtils.save(INTERNAL_FINAL_STAGE, FINAL_SUCCEED);
                else if (msg.what == GlobalUploadObserver.STATUS_ERROR) PrefsUtils.save(INTERNAL_FINAL_STAGE, FINAL_ERROR);
                else if (msg.what == GlobalUploadObserver.STATUS_PROGRESS) PrefsUtils.save(INTERNAL_FINAL_STAGE, FINAL_UPLOAD);
                return;
            }
            // The progress views are refreshed for every message before msg.what is checked, so a
            // complete or error message also shows its final counts.
            ref.get().hprogressPb.setProgress(uploadInfo.getProgress());
            ref.get().titleTv.setText(uploadInfo.getTitle());
            ref.get().descriptionTv.setText(uploadInfo.getUploadStatus());
            // With fileId 2 and files 5, the line reads "отправлено 2 из 5 файлов".
            ref.get().progressTv.setText(String.format(Locale.getDefault(),"отправлено %d из %d файлов", uploadInfo.getFileId(), uploadInfo.getFiles()));

            if (msg.what == GlobalUploadObserver.STATUS_COMPLETE) { // success complete
                PrefsUtils.save(INTERNAL_FINAL_STAGE, FINAL_SUCCEED);
                // Replaces the count text set just above, so a finished upload shows only this
                // message.
                ref.get().progressTv.setText("Все файлы были отправленны");
                ViewUtils.toggleFade(ref.get().progressLl, ref.get().succeedLl);
            } else if (msg.what == GlobalUploadObserver.STATUS_ERROR) { // error
                PrefsUtils.save(INTERNAL_FINAL_STAGE, FINAL_ERROR);
                ViewUtils.toggleFade(ref.get().progressLl, ref.get().errorLl);
            } else if (msg.what == GlobalUploadObserver.STATUS_PROGRESS) {
                PrefsUtils.save(INTERNAL_FINAL_STAGE, FINAL_UPLOAD);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final);
        PrefsUtils.updateActivityPrefs("FinalActivity");
        networkChangeReceiver = new NetworkChangeReceiver(this);

        initProgress();
        initError();
        initSucceed();
        initCancel();

        // A missing or empty stage opens on the progress panel. A saved value that matches no case
        // leaves the layout set up by the init methods, where only the progress panel is visible.
        String internalStage = PrefsUtils.getString(INTERNAL_FINAL_STAGE);
        if (!TextUtils.isEmpty(internalStage)) {
            switch (internalStage) {
                case FINAL_UPLOAD:
                    statusProgress();
                    break;
                case FINAL_ERROR:
                    statusError();
                    break;
                case FINAL_SUCCEED:
                    statusSucceed();
                    break;
                case FINAL_CANCEL:
                    statusCancel();
                    break;
            }
        } else {
            statusProgress();
        }
    }

    private void initProgress() {
        progressLl = findViewById(R.id.progressLl);
        // Progress is the default visible panel, while the other init methods hide theirs; a stage
        // that matches no case in onCreate therefore still shows something.
        progressLl.setVisibility(View.VISIBLE);
        hprogressPb = findViewById(R.id.hprogressPb);
        titleTv = findViewById(R.id.titleTv);
        descriptionTv = findViewById(R.id.descriptionTv);
        progressTv = findViewById(R.id.progressTv);
        cancelUploadBtn = findViewById(R.id.cancelUploadBtn);
        cancelUploadBtn.setOnClickListener(view -> showCancelTiDialog());
    }


    private void initError() {
        errorLl = findViewById(R.id.errorLl);
        errorLl.setVisibility(View.GONE);

        tryBtn = findViewById(R.id.tryBtn);
        tryBtn.setOnClickListener(view -> {
            // Retry bypasses the KEY_UPLOADING check. It starts the service again (an upload error
            // ended its run) and always requests a new token, whose task then restarts the upload.
            ViewUtils.toggleFade(errorLl, progressLl);
            PrefsUtils.save(INTERNAL_FINAL_STAGE, FINAL_UPLOAD);
            startService();
            Executors.newSingleThreadExecutor().execute(new TokenTask());
        });
    }

    private void initSucceed() {
        succeedLl = findViewById(R.id.succeedLl);
        succeedLl.setVisibility(View.GONE);

        finishBtn = findViewById(R.id.finishBtn);
        // Clears all stored data through Cleaner before opening MainActivity, so the next session
        // starts without this upload's stage or flags.
        finishBtn.setOnClickListener(view -> {
            Cleaner.clearAll();
            ViewUtils.startClearScreen(this, MainActivity.class);
        });
    }

    private void initCancel() {
        cancelLl = findViewById(R.id.cancelLl);
        cancelLl.setVisibility(View.GONE);

        finish2Btn = findViewById(R.id.finish2Btn);
        finish2Btn.setOnClickListener(view -> {
            Cleaner.clearAll();
            ViewUtils.startClearScreen(this, MainActivity.class);
        });
    }

    /**
     * Each status method saves its stage first and then shows exactly its own panel, hiding the
     * other three.
     */
    private void statusProgress() {
        PrefsUtils.save(INTERNAL_FINAL_STAGE, FINAL_UPLOAD);
        progressLl.setVisibility(View.VISIBLE);
        succeedLl.setVisibility(View.GONE);
        errorLl.setVisibility(View.GONE);
        cancelLl.setVisibility(View.GONE);
    }

    private void statusError() {
        PrefsUtils.save(INTERNAL_FINAL_STAGE, FINAL_ERROR);
        errorLl.animate().cancel(); // Retry's fade-out must not hide the panel again
        progressLl.setVisibility(View.GONE);
        succeedLl.setVisibility(View.GONE);
        errorLl.setVisibility(View.VISIBLE);
        errorLl.setAlpha(1);
        cancelLl.setVisibility(View.GONE);
        // Besides retry, this is the path by which TokenTask failures and a missing service lead
        // back to a started and bound service.
        startService();
    }

    private void statusSucceed() {
        PrefsUtils.save(INTERNAL_FINAL_STAGE, FINAL_SUCCEED);
        progressLl.setVisibility(View.GONE);
        succeedLl.setVisibility(View.VISIBLE);
        errorLl.setVisibility(View.GONE);
        cancelLl.setVisibility(View.GONE);
    }

    private void statusCancel() {
        PrefsUtils.save(INTERNAL_FINAL_STAGE, FINAL_CANCEL);
        cancelLl.setVisibility(View.VISIBLE);
        progressLl.setVisibility(View.GONE);
        succeedLl.setVisibility(View.GONE);
        errorLl.setVisibility(View.GONE);
    }


    /**
     * The service is both started and bound, so it keeps running after onPause unbinds; the
     * binding supplies the binder to onServiceConnected.
     */
    private void startService() {
        Log.d(TAG, ">> startService  ");
        Intent intent = new Intent(this, LornelixUploadService.class);
        intent.setAction(LornelixUploadService.ACTION_START);
        startService(intent);
        bindService(intent, boundServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onCancelTi() {
        if (cancelTiDialog != null) {
            cancelTiDialog.dismiss();
            cancelTiDialog = null;
        }
        // lornelixUploadService is null before onServiceConnected and after a disconnect: then the
        // uploads are stopped here, and no upload is started when the service connects.
        if (lornelixUploadService != null) {
            lornelixUploadService.cancelUpload();
        } else {
            UploadService.stopAllUploads();
            LornelixUploadService.RUNNING.set(false);
            PrefsUtils.save(KEY_UPLOADING, true);
        }

        // The server cancel needs the network and so runs off the main thread; its failures are
        // only logged, and the screen switches to the cancel panel without waiting for the result.
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        executorService.execute(() -> {
            try {
                JavaRemoteService.getInstance().cancel();
            } catch (RemoteException | OfflineException | IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.d(TAG, "error", e);
            }
        });
        ViewUtils.toggleFade(progressLl, cancelLl);
        PrefsUtils.save(INTERNAL_FINAL_STAGE, FINAL_CANCEL);
    }

    public void showCancelTiDialog() {
        cancelTiDialog = new CancelTiDialog();
        cancelTiDialog.show(getSupportFragmentManager(), "CancelTiDialog");
    }

    /**
     * Runs on the UI thread once polling sees the internet again. It starts the service only if
     * RUNNING is false, then hides the offline warning and re-enables retry.
     */
    private void startAfterOffline() {
        Log.d(TAG, ">> startAfterOffline   ");
        if (!LornelixUploadService.RUNNING.get()) {
            startService();
        }
        if (snackbar != null) {
            snackbar.dismiss();
        }
        tryBtn.setEnabled(true);
    }


    @Override
    public void updateNetworkStatus(boolean status) {
        Log.d(TAG, ">> updateNetworkStatus " + status);
        // Only a lost connection is handled here; a restored one is picked up by the polling timer
        // in waitInetConnection.
        if (!status) {
            snackbar = ViewUtils.displayWarnSnackBar(this, "Нет подключения к интернету!", R.id.rootCl);
            tryBtn.setEnabled(false);
            waitInetConnection();
        }
    }
    private void waitInetConnection() {
        Log.d(TAG, ">> waitInetConnection  ");
        final Timer timerObj = new Timer();
        // Checks at once and then every 3000 ms; the timer cancels itself on the first successful
        // check, so startAfterOffline runs once per timer.
        timerObj.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!NetworkChangeReceiver.isInternetAvailable()) {
                    return;
                }
                timerObj.cancel();
                runOnUiThread(() -> startAfterOffline());
            }
        }, 0, 3000);
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, ">> onResume RUNNING.get()" + LornelixUploadService.RUNNING.get());
        // Registered here and unregistered in onPause, so network changes reach this screen only
        // while it is in the foreground.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // A running service is only bound, with no ACTION_START; otherwise startService both
        // starts and binds it.
        if (LornelixUploadService.RUNNING.get()) {
            if (!isBound) {
                Intent intent = new Intent(this, LornelixUploadService.class);
                bindService(intent, boundServiceConnection, BIND_AUTO_CREATE);
            }
        } else {
            startService();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, ">> onPause  ");
        unregisterReceiver(networkChangeReceiver);
        if (isBound) {
            unbindService(boundServiceConnection);
            isBound = false;
        }
    }

    private final ServiceConnection boundServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, ">> onServiceConnected name:  " + name);
            LornelixUploadService.LornelixUploadBinder binder = (LornelixUploadService.LornelixUploadBinder) service;
            lornelixUploadService = binder.getService();
            isBound = true;
            // Each connection installs a new handler for the current screen, so progress messages
            // go to the live activity rather than to an older one.
            lornelixUploadService.setHandler(new CallbackHandler(FinalActivity.this));

            // The flag is set before the token task starts, so the binding made on every onResume
            // does not request a second upload while the first is in flight.
            if (!PrefsUtils.getBoolean(KEY_UPLOADING)) {
                PrefsUtils.save(KEY_UPLOADING, true);
                PrefsUtils.save(INTERNAL_FINAL_STAGE, FINAL_UPLOAD);
                Executors.newSingleThreadExecutor().execute(new TokenTask());
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, ">> onServiceDisconnected name:  " + name);
            isBound = false;
            lornelixUploadService = null;
        }
    };

    /**
     * Runs on a background executor. The handler on the main looper brings both the success and
     * the failure result back to the UI thread, where views and the service reference are used.
     */
    private class TokenTask implements Runnable {
        private final Handler handler;
        public TokenTask() {
            handler = new Handler(Looper.getMainLooper());
        }
        @Override
        public void run() {
            try {
                TokenResponse tokenResponse = getToken();
                postTask(tokenResponse);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.d(TAG, "error", e);
                handler.post(() -> statusError());
            }
        }
        /**
         * Posts the logged-in user's login and password as JSON to the token endpoint and checks
         * the HTTP status before reading the body. The connection is closed in finally on every
         * path.
         */
        private TokenResponse getToken() throws RemoteException, JSONException, OfflineException, IOException {
            Principal principal = UserSessionManager.getInstance().getPrincipal();
            TokenRequest tokenRequest = new TokenRequest();
            tokenRequest.setPassword(principal.getPassword());
            tokenRequest.setUsername(principal.getLogin());

            HttpURLConnection connection = null;
            String response;
            try {
                connection = HttpHandler.setUpHttpsConnection(API.SCHEME + API.DOMAIN_COMPANY + API.TOKEN);
                connection.setRequestMethod("POST");
                HttpHandler.fillRequestHeadersToken(connection);
                HttpHandler.writeToStream(connection, JsonConverter.fromTokenRequest(tokenRequest));
                HttpHandler.checkStatusError(connection);

                response = HttpHandler.readStream(new BufferedInputStream(connection.getInputStream()));
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.w(TAG, "IOException ", e);
                // An IOException becomes OfflineException only when no connection is found;
                // otherwise the original exception is rethrown unchanged.
                if (!NetworkChangeReceiver.isConnect(GlobalApplication.getAppContext())) {
                    throw new OfflineException("Нет интернет соединения");
                } else {
                    throw e;
                }
            } finally {
                if (connection != null) connection.disconnect();
            }
            // Parsing happens after the connection is closed; the body has already been read in
            // full into response.
            TokenResponse tokenResponse = JsonConverter.toTokenResponse(response);
            Log.d(TAG, "tokenResponse received");
            return tokenResponse;
        }
        private void postTask(TokenResponse tokenResponse) {
            handler.post(() -> {
                List<StepScheme> steps = TiStorage.getSteps();
                // Reads lornelixUploadService when the post runs, not when the task was created. A
                // disconnected service shows the error panel, which starts and binds it again.
                if (lornelixUploadService != null) lornelixUploadService.startUpload(steps, tokenResponse.getAccessToken());
                else statusError();
            });
        }
    }
}
