/*
 * Static helpers for Bluetooth Low Energy setup. They check that the device has the BLE feature,
 * showing a long toast when it doesn't, report whether an adapter exists and is on, and ask the
 * system to turn Bluetooth on.
 */
package ru.lornelix.client.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import ru.lornelix.client.R;

public class BleUtils {

    /**
     * Request code given to startActivityForResult, so the activity's result callback can tell the
     * enable-Bluetooth reply apart from its other results.
     */
    protected static final int REQUEST_ENABLE_BT = 2;

    public static boolean ensureBLESupported(Activity activity) {
        // Проверяем, что устройство поддерживает BLE
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(activity, R.string.no_ble, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    public static boolean isBLEEnabled(Activity activity) {
        final BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = bluetoothManager.getAdapter();

        // A null adapter means no Bluetooth hardware; the && short-circuits, so isEnabled is never
        // called on null.
        return adapter != null && adapter.isEnabled();
    }

    public static void showBLEDialog(Activity activity) {
        final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    }
}
