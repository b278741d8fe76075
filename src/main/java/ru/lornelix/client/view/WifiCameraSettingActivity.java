/*
 * Guides the user through preparing an inspection in three steps, each drawn as a coloured circle:
 * fetch the inspection scheme, join the camera wifi network, then find the external cameras on the
 * LAN and store them. GetSchemeTask counts the EXT_CAMERA steps in the scheme. With none, the wifi
 * and camera steps are skipped; otherwise geoWork either goes straight on when already on the
 * target SSID or asks the system to connect and waits for a network event that lands in
 * checkSsidAndGoNext. FindCameraRunnable then searches the LAN and succeeds only when at least as
 * many cameras answer as the scheme needs. Each success screen ends with a button that runs
 * StartTask, which starts the inspection on the server and opens the preview; failures clear
 * TiStorage and go to the profile screen.
 */
package ru.lornelix.client.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.content.res.AppCompatResources;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.st_LanSearchInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.Place;
import ru.lornelix.client.R;
import ru.lornelix.client.StepType;
import ru.lornelix.client.remote.java.JavaRemoteService;
import ru.lornelix.client.storage.ExtCamera;
import ru.lornelix.client.storage.ExtCameraStorage;
import ru.lornelix.client.storage.Scheme;
import ru.lornelix.client.storage.StepScheme;
import ru.lornelix.client.storage.TiStorage;
import ru.lornelix.client.utils.MediaUtils;
import ru.lornelix.client.utils.PrefsUtils;
import ru.lornelix.client.utils.ViewUtils;
import ru.lornelix.client.view.profile.ProfileActivity;
import ru.lornelix.client.view.ti.PreviewActivity;

public class WifiCameraSettingActivity extends PermissionBaseActivity {

    /**
     * Intent extra key under which callers pass the Place parcelable; an absent extra leaves place
     * null.
     */
    public static final String KEY_PLACE = "place";

    private static final String TAG = "TI24_ACT_WIFI_CAM";

    /**
     * Place from the launching intent, or null; when present it supplies the target SSID and the
     * wifi password.
     */
    private Place place;
    /**
     * Number of EXT_CAMERA steps in the fetched scheme, and so the least number of cameras the LAN
     * search must find. It starts at 0 and is only incremented in GetSchemeTask.
     */
    private int wifiCamerasCount;

    /**
     * SSID the phone must join, compared case-insensitively with the current SSID; it falls back
     * to inspection_cam when place has no SSID.
     */
    private String targetSsid;

    private RelativeLayout step1Rl;
    private RelativeLayout step2Rl;
    private RelativeLayout step3Rl;
    private TextView messageWifiTv;
    private TextView descriptionWifiTv;
    private ProgressBar wifiPb;
    private Button actionBtn;

    /**
     * Written by GetSchemeTask on a worker thread and read on the main thread after the handler
     * post; null means the fetch failed.
     */
    private Scheme scheme;
    /**
     * Start request in flight, if any; handed to the recreated activity through
     * onRetainCustomNonConfigurationInstance so its dialog can be reattached.
     */
    private StartTask startTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_setting);
        PrefsUtils.updateActivityPrefs("WifiCameraSettingActivity");

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            place = bundle.getParcelable(KEY_PLACE);
            Log.d(TAG, "place getExtras: " + place);
        }
        if (place != null && !TextUtils.isEmpty(place.getSsid())) {
            targetSsid = place.getSsid();
        } else {
            targetSsid = "inspection_cam";
        }

        step1Rl = findViewById(R.id.step1Rl);
        step2Rl = findViewById(R.id.step2Rl);
        step3Rl = findViewById(R.id.step3Rl);
        messageWifiTv = findViewById(R.id.messageWifiTv);
        descriptionWifiTv = findViewById(R.id.descriptionWifiTv);
        wifiPb = findViewById(R.id.wifiPb);
        actionBtn = findViewById(R.id.actionBtn);

        // A start sent before a rotation goes on and closes the spinner restored on this screen.
        startTask = (StartTask) getLastCustomNonConfigurationInstance();
        if (startTask != null) startTask.progressDialog = (ProgressDialog) getSupportFragmentManager().findFragmentByTag("progressDialog");

        // Every creation of this screen starts again from the scheme fetch, including after a
        // rotation.
        getSchemeStep();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return startTask;
    }

    /**
     * Step one: a filled gray circle marks the current step and empty circles the steps ahead. The
     * fetch runs on a fresh single-thread executor so the network call stays off the main thread.
     */
    private void getSchemeStep() {
        step1Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_fill_gray));
        step2Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_empty));
        step3Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_empty));
        messageWifiTv.setText("Получение схемы тех. осмотра...");
        descriptionWifiTv.setVisibility(View.GONE);
        wifiPb.setVisibility(View.VISIBLE);
        actionBtn.setVisibility(View.GONE);

        Executors.newSingleThreadExecutor().execute(new GetSchemeTask());
    }

    /**
     * Shown when the scheme has no EXT_CAMERA steps: steps two and three get green outlines
     * because they are not needed, and the button starts the inspection directly.
     */
    private void noWifiCameraStepResult() {
        step1Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_fill_green));
        step2Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_empty_green));
        step3Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_empty_green));
        messageWifiTv.setText("Схема не содержит внешних камер.");
        descriptionWifiTv.setText("Можете переходить непосредственно к тех. осмотру");
        descriptionWifiTv.setVisibility(View.VISIBLE);
        wifiPb.setVisibility(View.GONE);
        actionBtn.setText("Начать тех. осмотр");
        actionBtn.setVisibility(View.VISIBLE);
        // The task is stored in startTask before it runs, so a rotation during the request can
        // hand it over.
        actionBtn.setOnClickListener(view -> Executors.newSingleThreadExecutor().execute(startTask = new StartTask()));
    }

    private void settingWifiStep() {
        step1Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_fill_green));
        step2Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_fill_gray));
        step3Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_empty));
        messageWifiTv.setText("Получение данных wifi и подключение...");
        descriptionWifiTv.setVisibility(View.GONE);
        wifiPb.setVisibility(View.VISIBLE);
        actionBtn.setVisibility(View.GONE);

        // geoWork reads the SSID, which needs location access; on recent Android versions getSSID
        // reports <unknown ssid> without it, and that would never match targetSsid.
        startLocationScan();
    }

    @Override
    protected void geoWork() {
        Log.d(TAG, ">> geoWork");
        if (wifiIsConnected()) {
            final String currentSsid = getSsid();
            Log.d(TAG, "geoWork currentSsid: " + currentSsid + "; targetSsid: " + targetSsid);
            if (currentSsid.equalsIgnoreCase(targetSsid)) {
                settingWifiCameraStep();
                return;
            }
        }

        // From Android 10, apps cannot switch the device's wifi network through WifiManager, so
        // the user picks the network in the system panel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            descriptionWifiTv.setText("Подключитесь пожалуйста к нужной wifi сети (" + targetSsid + ")");
            descriptionWifiTv.setVisibility(View.VISIBLE);
            connectGe10();
        } else {
            connectL10();
        }
    }

    /**
     * Step three: the LAN search runs on a worker thread and reports back through
     * FindCameraRunnable's main-looper handler.
     */
    private void settingWifiCameraStep() {
        step1Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_fill_green));
        step2Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_fill_green));
        step3Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_fill_gray));
        messageWifiTv.setText("Поиск и подключение к внешним камерам");
        descriptionWifiTv.setVisibility(View.GONE);
        wifiPb.setVisibility(View.VISIBLE);
        actionBtn.setVisibility(View.GONE);

        Executors.newSingleThreadExecutor().execute(new FindCameraRunnable());
    }

    /**
     * Path for versions before Android 10. The receiver is registered first so the connectivity
     * change caused by the reconnect below is not missed; clearListeners unregisters it later.
     */
    private void connectL10() {
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        WifiConfiguration wifiConfig = new WifiConfiguration();

        // The place's credentials are used only when both SSID and password are non-empty;
        // otherwise the default network is configured.
        if (place != null && !TextUtils.isEmpty(place.getSsid()) && !TextUtils.isEmpty(place.getPassword())) {
            // WifiConfiguration expects the SSID and the passphrase wrapped in double quotes, e.g.
            // MyNet becomes "MyNet".
            wifiConfig.SSID = String.format("\"%s\"", place.getSsid());
            wifiConfig.preSharedKey = String.format("\"%s\"", place.getPassword());
        } else {
            wifiConfig.SSID = String.format("\"%s\"", "inspection_cam");
            wifiConfig.preSharedKey = String.format("\"%s\"", "<WIFI_PASSWORD>");
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        // addNetwork returns the new network id, or -1 when the configuration is rejected.
        int netId = wifiManager.addNetwork(wifiConfig);
        // Disconnects first; enableNetwork with attemptConnect true then disables the other
        // networks and selects this one, and reconnect starts the association.
        wifiManager.disconnect();
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
    }

    @NonNull
    private final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Any wifi connection triggers the check. checkSsidAndGoNext then decides whether it
            // is the target network or shows an error. The sticky state delivered on registration
            // is the network from before the switch, so it is skipped.
            if (!isInitialStickyBroadcast() && isConnect(context)) {
                checkSsidAndGoNext();
            }
        }

        // True only when the active network is connected and of wifi type, so a change on mobile
        // data does not trigger the check.
        public boolean isConnect(Context context) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo connectNetworkInfo = connManager.getActiveNetworkInfo();
            if (connectNetworkInfo != null && connectNetworkInfo.isConnected() && connectNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
            return false;
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void connectGe10() {
        final NetworkRequest networkRequest = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        final ConnectivityManager connectivityManager = getApplicationContext().getSystemService(ConnectivityManager.class);
        // One callback may be registered only once; clearListeners unregisters it.
        connectivityManager.requestNetwork(networkRequest, networkCallback);
        // Opens the system internet connectivity panel, where the user picks the network while
        // networkCallback waits for it.
        startActivity(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY));
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            // onAvailable is called on a ConnectivityManager thread, so the check moves to the UI
            // thread, where it touches views.
            runOnUiThread(() -> checkSsidAndGoNext());
        }
    };

    /**
     * Strips the surrounding quotes the platform adds to UTF-8 names: "inspection_cam" with quotes
     * becomes inspection_cam, and a name without quotes comes back unchanged.
     */
    private String getSsid() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        if (ssid.startsWith("\"")) {
            ssid = ssid.substring(1);
        }
        if (ssid.endsWith("\"")) {
            ssid = ssid.substring(0, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * True when the active default network exists and has wifi transport; a missing
     * ConnectivityManager, network or capabilities object counts as not connected.
     */
    private boolean wifiIsConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
        if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fetches the scheme once per activity instance and chooses the next step on the main thread.
     */
    private class GetSchemeTask implements Runnable {

        private final Handler handler = new Handler(Looper.getMainLooper());

        public GetSchemeTask() {
        }

        @Override
        public void run() {
            task();
            postTask();
        }

        private void task() {
            try {
                JavaRemoteService remoteService = JavaRemoteService.getInstance();
                scheme = remoteService.getScheme();
                Log.d(TAG, "get scheme: " + scheme);
            } catch (Exception e) {
                toast("Ошибка : " + e.getMessage());
                Log.e(TAG, "Exception ", e);
            }
        }

        private void postTask() {
            handler.post(() -> {
                // Without a scheme (the toast has told the error) the setup cannot go on.
                if (scheme == null) {
                    returnByError();
                    return;
                }
                // Example: a scheme with two EXT_CAMERA steps among other steps gives
                // wifiCamerasCount 2, so at least two cameras must be found later.
                for (final StepScheme stepScheme : scheme.getStepSchemes()) {
                    if (stepScheme.getStepType() == StepType.EXT_CAMERA) wifiCamerasCount++;
                }
                if (wifiCamerasCount > 0) {
                    settingWifiStep();
                } else {
                    noWifiCameraStepResult();
                }
            });
        }
    }

    /**
     * Searches the LAN for cameras with the IOTC library and stores them when enough are found;
     * the UI result is posted to the main looper.
     */
    public class FindCameraRunnable implements Runnable {

        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void run() {
            // local port in the range 10000..19999 derived from the current time
            long startCurrentTimeMillis = System.currentTimeMillis();
            // Example: when the millisecond time ends in 34567, the remainder is 4567 and the port
            // is 14567.
            int localPort = (int) ((startCurrentTimeMillis % 10000) + 10000);
            IOTCAPIs.IOTC_Initialize2(localPort);

            st_LanSearchInfo infoList[] = Camera.SearchLAN();
            Log.d(TAG, Arrays.toString(infoList));
            final List<ExtCamera> cameras = new ArrayList<>();
            for (st_LanSearchInfo info : infoList) {
                // UID and IP are byte arrays decoded with the default charset; trim also removes
                // trailing NUL padding, since it strips every character up to U+0020. Entries that
                // lack either value are dropped.
                String cameraUid = new String(info.UID).trim();
                String cameraIp = new String(info.IP).trim();
                int cameraPort = info.port;
                if (!TextUtils.isEmpty(cameraUid) && !TextUtils.isEmpty(cameraIp)) {
                    ExtCamera camera = new ExtCamera();
                    camera.setUuid(cameraUid);
                    camera.setIp(cameraIp);
                    camera.setPort(cameraPort);
                    cameras.add(camera);
                }
            }
            // Finding more cameras than needed still counts as success, and every camera found is
            // saved: with 2 required and 3 found, all 3 are stored. When too few answer, nothing
            // is saved.
            if (cameras.size() >= wifiCamerasCount) {
                for (ExtCamera camera : cameras) {
                    ExtCameraStorage.save(camera);
                }
                handler.post(this::postRunSucceed);
            } else {
                handler.post(this::postRunFailed);
            }
        }

        /**
         * Step three is marked as an error, and the only way on is back to the profile screen.
         */
        private void postRunFailed() {
            step1Rl.setBackground(AppCompatResources.getDrawable(WifiCameraSettingActivity.this, R.drawable.round_fill_green));
            step2Rl.setBackground(AppCompatResources.getDrawable(WifiCameraSettingActivity.this, R.drawable.round_fill_green));
            step3Rl.setBackground(AppCompatResources.getDrawable(WifiCameraSettingActivity.this, R.drawable.round_error));
            messageWifiTv.setText("Ошибка настройки камер");
            descriptionWifiTv.setText("Найдено камер в сети меньше чем необходимо");
            descriptionWifiTv.setVisibility(View.VISIBLE);
            wifiPb.setVisibility(View.GONE);
            actionBtn.setText("Выход");
            actionBtn.setVisibility(View.VISIBLE);
            actionBtn.setOnClickListener(view -> returnByError());
        }

        /**
         * All three steps turn green, and the button starts the inspection the same way as when no
         * cameras are needed.
         */
        private void postRunSucceed() {

            step1Rl.setBackground(AppCompatResources.getDrawable(WifiCameraSettingActivity.this, R.drawable.round_fill_green));
            step2Rl.setBackground(AppCompatResources.getDrawable(WifiCameraSettingActivity.this, R.drawable.round_fill_green));
            step3Rl.setBackground(AppCompatResources.getDrawable(WifiCameraSettingActivity.this, R.drawable.round_fill_green));
            messageWifiTv.setText("Поиск и настройка камер завершены");
            descriptionWifiTv.setText("Можете переходить к размещению камер");
            descriptionWifiTv.setVisibility(View.VISIBLE);
            wifiPb.setVisibility(View.GONE);
            actionBtn.setText("Дальше");
            actionBtn.setVisibility(View.VISIBLE);
            actionBtn.setOnClickListener(view -> Executors.newSingleThreadExecutor().execute(startTask = new StartTask()));
        }
    }

    /**
     * Callable from worker threads, because the toast is posted to the UI thread.
     */
    private void toast(String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    // called when the network changes; checks whether the target wifi network is now connected
    private void checkSsidAndGoNext() {
        // The listener is removed first so that a later network event cannot run this check again;
        // each connection attempt is judged once.
        clearListeners();
        final String currentSsid = getSsid();
        // Same case-insensitive comparison as in geoWork; on a mismatch the user can only leave
        // through returnByError.
        if (currentSsid.equalsIgnoreCase(targetSsid)) {
            settingWifiCameraStep();
        } else {
            step1Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_fill_green));
            step2Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_error));
            step3Rl.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_empty));
            messageWifiTv.setText("Ошибка подключения.");
            descriptionWifiTv.setText("Невозможно подключится к сети " + targetSsid);
            descriptionWifiTv.setVisibility(View.VISIBLE);
            wifiPb.setVisibility(View.GONE);
            actionBtn.setText("Выход");
            actionBtn.setVisibility(View.VISIBLE);
            actionBtn.setOnClickListener(view -> returnByError());
        }
    }

    /**
     * Unregisters whichever listener geoWork registered, chosen by the same API-level test.
     */
    private void clearListeners() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) GlobalApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } else {
            unregisterReceiver(networkChangeReceiver);
        }
    }

    /**
     * Starts the inspection on the server while a progress dialog is shown, then opens
     * PreviewActivity with the returned scheme.
     */
    private class StartTask implements Runnable {

        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Replaced in onCreate after a rotation by the dialog restored under the progressDialog
         * tag, so the dismiss reaches the dialog on screen.
         */
        private ProgressDialog progressDialog = new ProgressDialog();

        public StartTask() {
        }

        @Override
        public void run() {
            // preTask and postTask both post to the main looper, so the show is queued before the
            // dismiss even though task() runs between them on this thread.
            preTask();
            postTask(task());
        }

        private void preTask() {
            handler.post(() -> progressDialog.showNow(getSupportFragmentManager(), "progressDialog"));
        }

        private Scheme task() {
            Scheme simpleScheme = null;
            try {
                JavaRemoteService remoteService = JavaRemoteService.getInstance();
                // The start request carries a media file in the pictures directory named by
                // PhotoRegistrationPlateActivity.FILE_NAME. TiStorage is initialised only when
                // start returns without throwing.
                simpleScheme = remoteService.start(MediaUtils.createMediaFile(WifiCameraSettingActivity.this, PhotoRegistrationPlateActivity.FILE_NAME, Environment.DIRECTORY_PICTURES));
                TiStorage.init(simpleScheme);
                Log.d(TAG, "get scheme: " + simpleScheme);
            } catch (Exception e) {
                toast("Ошибка : " + e.getMessage());
                Log.e(TAG, "Exception ", e);
            }
            return simpleScheme;
        }

        private void postTask(final Scheme scheme) {
            handler.post(() -> {
                // After the state was saved only a dismiss that allows state loss goes through.
                if (progressDialog.isAdded()) progressDialog.dismissAllowingStateLoss();
                // A failed start has been told by a toast; the button stays for another try.
                if (scheme == null) {
                    return;
                }
                Intent previewIntent = new Intent(WifiCameraSettingActivity.this, PreviewActivity.class);
                previewIntent.putExtra("scheme", scheme);
                // NEW_TASK together with CLEAR_TASK makes the preview the root of a fresh task, so
                // Back does not return to this screen.
                previewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                previewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                previewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(previewIntent);
            });
        }
    }

    /**
     * Shared exit on failure: clears the stored inspection state in TiStorage before opening the
     * profile screen.
     */
    private void returnByError() {
        TiStorage.clear();
        ViewUtils.startClearScreen(this, ProfileActivity.class);
    }
}
