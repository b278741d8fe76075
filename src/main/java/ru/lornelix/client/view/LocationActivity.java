/*
 * Runs the location step before an inspection. Once PermissionBaseActivity's permission and
 * provider checks pass, geoWork asks the fused provider for updates, and a batch's first fix goes
 * to GetPlaceTask on a new single-thread executor. GetPlaceTask stores the coordinates, asks the
 * remote service for a place and OpenStreetMap for an address, then on the main thread stops
 * updates and shows the address. Confirming runs StartTask, which fetches a scheme, stores it in
 * TiStorage and opens the preview in a cleared task; rejecting reveals a field whose typed address
 * is saved before the camera settings screen opens. The place and the typed flag are shared
 * between the UI thread and those worker threads.
 */
package ru.lornelix.client.view;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.Executors;

import ru.lornelix.client.Place;
import ru.lornelix.client.R;
import ru.lornelix.client.remote.java.JavaRemoteService;
import ru.lornelix.client.storage.GeocodingApiService;
import ru.lornelix.client.storage.Scheme;
import ru.lornelix.client.storage.TiStorage;
import ru.lornelix.client.utils.MediaUtils;
import ru.lornelix.client.utils.PrefsUtils;
import ru.lornelix.client.utils.ViewUtils;
import ru.lornelix.client.view.ti.PreviewActivity;

public class LocationActivity extends PermissionBaseActivity {
    private static final String TAG = "TI24_ACT_LOC";
    /**
     * Written by GetPlaceTask on its worker thread and read on the UI thread when the camera
     * settings screen opens; it stays null until a lookup gets through both remote calls' address
     * step without throwing.
     */
    private Place place;
    /**
     * Set when the typed address is saved; lookups that end later leave it in prefs. Cleared in
     * onResume, when the user is back to choose again.
     */
    private volatile boolean addressTyped;

    /**
     * oneLl is shown while scanning and is faded out for twoLl once an address arrives; inside
     * twoLl the two "no" buttons fade between twoOneLl and twoTwoLl.
     */
    private LinearLayout oneLl, twoLl, twoOneLl, twoTwoLl; // Контейнеры для разных view
    private TextView scanLocTv, addressTv;                  // Инфо о сканировании
    private TextInputEditText addressEt;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * Handed to the next instance through onRetainCustomNonConfigurationInstance, so a start
     * already running can close the dialog on the recreated screen.
     */
    private StartTask startTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        findViewById(R.id.saveAndRunBtn).setOnClickListener((view) -> {
            // TextUtils.isEmpty treats a null Editable and zero-length text alike, so either shows
            // the dialog instead of saving an empty address.
            if (TextUtils.isEmpty(addressEt.getText())) {
                showAddressEmptyDialog();
            } else {
                // Сохраняем выбранное пользователем правильное значение и начинаем работу
                addressTyped = true;
                PrefsUtils.saveAddress(Objects.requireNonNull(addressEt.getText()).toString()); // Переопределенное значение
                // The typed address is saved before the camera screen starts the inspection, so it
                // replaces the address GetPlaceTask stored, and no lookup ending later replaces it.
                startWifiCamActivity();
            }
        });

        scanLocTv = findViewById(R.id.scanLocTv);

        oneLl = findViewById(R.id.oneLl);
        oneLl.setVisibility(View.VISIBLE);
        twoLl = findViewById(R.id.twoLl);
        twoLl.setVisibility(View.GONE);

        twoOneLl = findViewById(R.id.twoOneLl);
        twoOneLl.setVisibility(View.VISIBLE);
        twoTwoLl = findViewById(R.id.twoTwoLl);
        twoTwoLl.setVisibility(View.GONE);

        addressTv = findViewById(R.id.addressTv);

        // Fades to twoTwoLl so the user can type the address when the found one is wrong; noTwoBtn
        // fades back.
        findViewById(R.id.noOneBtn).setOnClickListener((v) -> ViewUtils.toggleFade(twoOneLl, twoTwoLl));
        // Each tap creates a new StartTask on its own single-thread executor and keeps it in
        // startTask, so the latest one is the task retained on rotation.
        findViewById(R.id.yesOneBtn).setOnClickListener((v) ->
            // Всё хорошо, координаты заполнились нужные
            Executors.newSingleThreadExecutor().execute(startTask = new StartTask())
        );
        // A start sent before a rotation goes on and closes the spinner restored on this screen.
        startTask = (StartTask) getLastCustomNonConfigurationInstance();
        // The fragment manager restores the dialog fragment by itself, so the retained task is
        // pointed at that restored instance; otherwise it would keep the old one, which isAdded
        // reports as not added.
        if (startTask != null) startTask.progressDialog = (ProgressDialog) getSupportFragmentManager().findFragmentByTag("progressDialog");

        addressEt = findViewById(R.id.addressEt);

        findViewById(R.id.noTwoBtn).setOnClickListener((v) -> ViewUtils.toggleFade(twoTwoLl, twoOneLl));

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Updates arrive on the main looper, so the callback may touch views; each batch with a
        // location starts one lookup, and updates keep coming until a lookup's postTask stops
        // them, so more than one lookup can start.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                // An empty batch is skipped; of a non-empty one only the first location is used.
                Iterator<Location> iterator = locationResult.getLocations().iterator();
                if (iterator.hasNext()) {
                    Location location = iterator.next();
                    ViewUtils.setAnimText(scanLocTv, "Получаем адрес...");
                    Executors.newSingleThreadExecutor().execute(new GetPlaceTask(location.getLatitude(), location.getLongitude()));
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before scanning restarts, so a new lookup may again overwrite the saved address.
        addressTyped = false;
        // Rechecks permission and the GPS provider each time the screen returns, for example from
        // the location settings.
        startLocationScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Обновления снова запрашиваются в onResume
        stopLocationUpdates();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Null when no start was tapped; the new screen then gets no task.
        return startTask;
    }

    /**
     * Shown when the typed address is empty; its OK button also sends the location permission
     * request with code 10, which PermissionBaseActivity handles.
     */
    void showAddressEmptyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LocationActivity.this);
        builder.setMessage("Вы должны ввести адрес!")
                .setTitle("Внимание!");
        builder.setPositiveButton("Ок", (di, i) -> {
            di.dismiss();
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 10);
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Запуск получения обновлений координат
     */
    @Override
    protected void geoWork() {
        // The base class calls this only after permission is held and the GPS provider is on.
        fusedLocationClient.requestLocationUpdates(createLocationRequest(), locationCallback, Looper.getMainLooper());

    }

    private LocationRequest createLocationRequest() {
        // Asks for high-accuracy fixes every 10000 ms, accepts them as often as every 2000 ms and
        // lets them be batched for up to 5000 ms; no waiting for an accurate first fix.
        return new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000)
                .setWaitForAccurateLocation(false)
                .setMinUpdateIntervalMillis(2000)
                .setMaxUpdateDelayMillis(5000).build();
    }

    private void stopLocationUpdates() {
        // Paired with geoWork; called from onPause and from each finished lookup.
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    private void startWifiCamActivity() {
        Intent intent = new Intent(this, WifiCameraSettingActivity.class);
        // Without a finished lookup the camera screen gets no place extra.
        if (place != null) {
            intent.putExtra(WifiCameraSettingActivity.KEY_PLACE, place);
        }
        startActivity(intent);
    }

    /**
     * Для вызова всплывающих сообщений об ошибках
     *
     * @param message Сообщение
     */
    private void toast(String message) {
        // Worker threads call this, so the toast is posted to the UI thread.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    /**
     * Определение адреса по полученным координатам
     */
    private class GetPlaceTask implements Runnable {
        private final double lat, lon;
        /**
         * Bound to the main looper so postTask's work runs on the UI thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private Place localPlace;

        public GetPlaceTask(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
            // Saved when the task is built, on the main thread and before any network call, so the
            // coordinates are kept even if the lookup fails.
            PrefsUtils.saveLatitude(this.lat);
            PrefsUtils.saveLongitude(this.lon);
        }

        @Override
        public void run() {
            task();
            postTask();
        }

        /**
         * Основная работа по определению адреса
         */
        private void task() {
            try {
                // Starts from an empty Place so a failed remote lookup still leaves an object to
                // hold the OpenStreetMap address.
                localPlace = new Place();
                try {
                    // A failure here is only logged; the address lookup still runs.
                    localPlace = JavaRemoteService.getInstance().findPlace(this.lat, this.lon); // Место с Wi-Fi камер
                } catch (Exception e) {
                    Log.e(TAG, "Exception ", e);
                }

                // A failure here goes to the outer catch, which skips the saves below and leaves
                // place as it was.
                String place_address = GeocodingApiService.osmGet(this.lat, this.lon); // Запрос к OpenStreetMap

                // Skipped once the user has saved a typed address, so a lookup ending later does
                // not overwrite it.
                if (!addressTyped) PrefsUtils.saveAddress(place_address);
                localPlace.setAddress(place_address);
                // Published to the activity only after the address is set on it.
                place = localPlace;

                Log.d(TAG, "get place: " + place);
            } catch (Exception e) {
                toast("Ошибка : " + e.getMessage());
                Log.e(TAG, "Exception ", e);
            }
        }

        private void postTask() {
            // Runs even when task() failed; the view then shows whatever address localPlace holds.
            handler.post(() -> {
                stopLocationUpdates();
                // Вносим полученное значение в интерфейс
                addressTv.setText(localPlace.getAddress());
                // И переключаемся на следующий фрагмент окна
                ViewUtils.toggleFade(oneLl, twoLl);
            });
        }
    }

    /**
     * Основная задача по основной активности
     */
    private class StartTask implements Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Created with the task; after a rotation onCreate replaces it with the restored fragment.
         */
        private ProgressDialog progressDialog = new ProgressDialog();

        public StartTask() {
        }

        @Override
        public void run() {
            // preTask only posts the dialog, so task() may begin on the worker before the dialog
            // is shown; postTask's runnable still runs after it because the handler keeps posting
            // order.
            preTask();
            Scheme scheme = task();
            postTask(scheme);
        }

        /**
         * Просто показ фрагмента ProgressDialog
         */
        private void preTask() {
            // showNow commits at once, so isAdded is already true when postTask's later runnable
            // checks it.
            handler.post(() -> progressDialog.showNow(getSupportFragmentManager(), "progressDialog"));
        }

        /**
         * Основная работа с запросной машиной и дополнительные задачи
         *
         * @return полученная схема или null при ошибке
         */
        private Scheme task() {
            Scheme scheme = null;

            try {
                // An exception after start has returned still leaves scheme set, so postTask opens
                // the preview with it.
                scheme = JavaRemoteService.getInstance()
                        .start(MediaUtils.createMediaFile(LocationActivity.this, PhotoRegistrationPlateActivity.FILE_NAME, Environment.DIRECTORY_PICTURES));

                FirebaseCrashlytics.getInstance().log(">> task scheme: " + scheme);

                // Stored before being returned, so the preview and later screens can read the
                // scheme from TiStorage.
                TiStorage.init(scheme);
                TiStorage.saveScheme();

                Log.d(TAG, "get scheme: " + scheme);
            } catch (Exception e) {
                toast("Ошибка : " + e.getMessage());
                Log.e(TAG, "Exception ", e);
            }

            return scheme;
        }

        /**
         * Переход к предпросмотру с полученной схемой
         */
        private void postTask(Scheme scheme) {
            // Also runs when task() returned null; the error is toasted then and the screen stays.
            handler.post(() -> {
                // After the state was saved only a dismiss that allows state loss goes through.
                if (progressDialog.isAdded()) progressDialog.dismissAllowingStateLoss();
                if (scheme == null) return;
                Intent intent = new Intent(LocationActivity.this, PreviewActivity.class);
                intent.putExtra("scheme", scheme);
                // NEW_TASK with CLEAR_TASK ends this screen and all below it, so back does not
                // return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            });
        }
    }
}
