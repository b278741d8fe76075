/*
 * Relays Bluetooth LE broadcasts from BluetoothLeService into the FitFragment it was built with,
 * writing that fragment's fields and views directly. Connection actions set mConnected, service
 * discovery enables the measure and find-device buttons, a heart action stores a pulse, and a
 * pressure action streams ECG samples into ecgMeasure. Actions that match none of these are
 * ignored.
 */
package ru.lornelix.client.fit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ru.lornelix.client.utils.TaskRunner;
import ru.lornelix.client.view.profile.fit.BluetoothLeService;
import ru.lornelix.client.view.profile.fit.FitFragment;

public class MeasureBroadcastReceiver extends BroadcastReceiver {

    private final static String TAG = "TI24_FIT_BR";

    private final FitFragment fitFragment;

    public MeasureBroadcastReceiver(FitFragment fitFragment) {
        this.fitFragment = fitFragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, ">> onReceive");
        // One branch at most runs per intent, chosen by comparing constant action strings. Because
        // equals is called on the constant, a null action matches nothing.
        final String action = intent.getAction();
        if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
            Log.d(TAG, " onReceive ACTION_GATT_CONNECTED");
            fitFragment.mConnected = true;
        } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
            Log.d(TAG, " onReceive ACTION_GATT_DISCONNECTED");
            fitFragment.mConnected = false;
        } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            Log.d(TAG, " onReceive ACTION_GATT_SERVICES_DISCOVERED");
            fitFragment.measureBtn.setEnabled(true);
            fitFragment.findDeviceBtn.setEnabled(true);
        } else if (BluetoothLeService.ACTION_DATA_HEART_AVAILABLE.equals(action)) {
            Log.d(TAG, " onReceive ACTION_DATA_HEART_AVAILABLE");
            final Bundle bundle = intent.getExtras();
            final String data = bundle.getString(BluetoothLeService.EXTRA_DATA);
            // The extra must be a decimal integer string, or Integer.parseInt throws
            // NumberFormatException, including on null. Negative values are stored as 0.
            final int parsed = Integer.parseInt(data);
            fitFragment.pulse = parsed > 0 ? parsed : 0;
        } else if (BluetoothLeService.ACTION_DATA_PRESSURE_AVAILABLE.equals(action)) {
            Log.d(TAG, "onReceive ACTION_DATA_PRESSURE_AVAILABLE");
            final Bundle bundle = intent.getExtras();
            final int[] arData = bundle.getIntArray(BluetoothLeService.EXTRA_DATA);

                // Samples reach ecgMeasure one at a time in array order, inside the task handed to
                // TaskRunner's executeAsync rather than directly in onReceive.
                TaskRunner.getInstance().executeAsync(() -> {
                    for (int sample : arData) {
                        fitFragment.ecgMeasure(sample);
                    }
                });
        }
    }

}
