package ru.lornelix.client.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Для всех операций, зависящих от геолокации.
 */
public abstract class PermissionBaseActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate; subclasses must call super.onCreate before the location check runs.
     */
    protected LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    /**
     * @param requestCode  код запроса
     * @param permissions  массив разрешений
     * @param grantResults результат запроса
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 10) {
            // A denial the system will not ask about again ("don't ask again") ends the screen, as
            // Отмена does; after any other answer the check restarts, and a denial leads back to
            // requestPermission and its rationale dialog.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED
                    && grantResults[grantResults.length - 1] != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                finishAndRemoveTask();
                return;
            }
            startLocationScan(); // Все равно инициируем проверку включения геолокации. Далее действия уже в ней
        }
    }

    /*
     * ========================
     * Служебные методы
     * ========================
     */

    /**
     * Проверка на включенность геолокации
     * <p>
     * Если она включена, то вызовет геолокационную работу
     */
    void startLocationScan() {
        // Asks only when neither permission is granted; coarse alone is enough to continue.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            requestPermission();
        } else {

            // Only the GPS provider counts as enabled; network-only location still shows the
            // dialog.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                this.geoWork();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(PermissionBaseActivity.this);
                builder.setMessage("Геолокация отключена! Включите ее в нас итройках").setTitle("Внимание!");
                builder.setPositiveButton("Включить", (di, i) -> {
                    di.dismiss();
                    // Returning from settings triggers onResume, where subclasses such as
                    // LocationActivity run this check again.
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }).setNegativeButton("Отмена", (di, i) -> finishAndRemoveTask());
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * NOTE Если пользователь отказался дать разрешение или отозвал его, то мы здесь крутимся до победы,
     * пока система ещё спрашивает (отказ навсегда закрывает экран в onRequestPermissionsResult).
     */
    private void requestPermission() {
        // The rationale is checked for the coarse permission only; both are always requested
        // together under code 10, the code onRequestPermissionsResult listens for.
        if (ActivityCompat.shouldShowRequestPermissionRationale(PermissionBaseActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PermissionBaseActivity.this);
            builder.setMessage("Необходимы права доступа к геолокации!").setTitle("Внимание!");
            builder.setPositiveButton("Ок", (di, i) -> {
                di.dismiss();
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 10);
            }).setNegativeButton("Отмена", (di, i) -> finishAndRemoveTask());
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 10);
        }
    }

    /**
     * Всякие штуки, связанные с геолокацией
     */
    protected abstract void geoWork();
}
