/*
 * Holds one GATT connection to a Bluetooth LE band for clients that bind through LocalBinder, and
 * reports events as broadcast Intents rather than direct callbacks. A client calls initialize and
 * then connect with the band's address. gattCallback then announces the connection and starts
 * service discovery. After discovery it enables ECG notifications and then, once that descriptor
 * write is answered, standard heart rate notifications. Commands go to TestBle's command
 * characteristic. All methods share bluetoothGatt, which is closed in onUnbind.
 */
package ru.lornelix.client.view.profile.fit;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

import ru.lornelix.client.view.profile.fit.ble.BleResultParser;
import ru.lornelix.client.view.profile.fit.ble.TestBle;

/**
 * Bound service holding the GATT connection to the fitness band; reports events as broadcasts.
 */
public class BluetoothLeService extends Service {

    private static final String TAG = "TI24_BLE_SERV";

    /**
     * Receivers filter on these constants; the discovered action uses a different prefix from the
     * others, so its name cannot be rebuilt from the pattern of the rest.
     */
    public static final String ACTION_GATT_CONNECTED = "ru.lornelix.client.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "ru.lornelix.client.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "ru.lornelix.client.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_HEART_AVAILABLE = "ru.lornelix.client.ACTION_DATA_HEART_AVAILABLE";
    public static final String ACTION_DATA_PRESSURE_AVAILABLE = "ru.lornelix.client.ACTION_DATA_PRESSURE_AVAILABLE";
    /**
     * Key under which both data broadcasts carry their value.
     */
    public static final String EXTRA_DATA = "ru.lornelix.client.EXTRA_DATA";

    private static final UUID HEART_RATE_MEASUREMENT_UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    /**
     * LocalBinder hands out this service object itself, so only clients in the same process can
     * use it.
     */
    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Null before the first connect and after onUnbind. setCharacteristicNotification,
     * writeCommand and findCharacteristic use it without a null check, so they need a connect
     * first.
     */
    private BluetoothGatt bluetoothGatt;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (bluetoothGatt != null) {
            // After close the client cannot be reused. Setting it to null makes the next connect
            // build a new one.
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        return super.onUnbind(intent);
    }

    /**
     * Must run before connect. false means there is no adapter, and connect then always returns
     * false.
     */
    public boolean initialize() {
        final BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        return bluetoothAdapter != null;
    }

    /** Returns whether the connection request went out. */
    public boolean connect(final String address) {
        Log.d(TAG, ">> connect " + address);
        if (bluetoothAdapter == null) {
            return false;
        }
        // The same band again: reconnect over the existing GATT client.
        if (bluetoothGatt != null && address.equals(bluetoothGatt.getDevice().getAddress())) {
            // BluetoothGatt.connect only reports whether the reconnect was started; the result
            // arrives in gattCallback.
            return bluetoothGatt.connect();
        }
        if (bluetoothGatt != null) {
            // A different address closes the old client before it is replaced, so at most one
            // connection is held.
            bluetoothGatt.close();
        }
        // autoConnect false asks for a direct attempt, and gattCallback receives every event for
        // the new client. getRemoteDevice throws on a malformed address.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return bluetoothGatt != null;
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // The local flag alone does not make the band send values; the band needs its notify
        // descriptor written. When the descriptor is absent, only the local flag changes.
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(TestBle.NOTIFY_DESCRIPTOR_UUID);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The answer arrives in onDescriptorWrite, which chains the heart rate step after the
            // ECG one.
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void startMeasure() {
        writeCommand(BleResultParser.startMeasure());
    }

    public void stopMeasure() {
        writeCommand(BleResultParser.stopMeasure());
    }

    public void findDevice() {
        writeCommand(BleResultParser.buildInitCommand());
    }

    private void writeCommand(byte[] command) {
        // Every command goes to the SYS_CMD_UUID characteristic of the SYS_UUID service. If the
        // band lacks that service, the command is dropped with a warning.
        final BluetoothGattService service = bluetoothGatt.getService(TestBle.SYS_UUID);
        if (service == null) {
            Log.w(TAG, "no command service on the band");
            return;
        }
        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(TestBle.SYS_CMD_UUID);
        characteristic.setValue(command);
        // Logs whether the write was queued. Any reply from the band is not read here.
        Log.d(TAG, "write command: " + bluetoothGatt.writeCharacteristic(characteristic));
    }

    private BluetoothGattCharacteristic findCharacteristic(UUID uuid) {
        // The first service that holds the UUID wins. The result is null before discovery or when
        // no service has it.
        for (BluetoothGattService service : bluetoothGatt.getServices()) {
            final BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    private void enableHeartRate() {
        final BluetoothGattCharacteristic characteristic = findCharacteristic(HEART_RATE_MEASUREMENT_UUID);
        if (characteristic != null) {
            setCharacteristicNotification(characteristic, true);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange status=" + status + " state=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                // Discovery starts only after a connection, and onServicesDiscovered continues the
                // setup.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered status=" + status);
            // When discovery fails, nothing is broadcast and no notifications are enabled.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            // One descriptor write at a time: the heart rate one follows the ECG one's answer.
            final BluetoothGattCharacteristic ecg = findCharacteristic(TestBle.ECG_HARACTERISTIC_UUID);
            if (ecg != null) {
                setCharacteristicNotification(ecg, true);
            } else {
                enableHeartRate();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only the answer to the ECG descriptor write triggers heart rate. The heart rate
            // descriptor's own answer falls through, so the chain ends after two writes.
            if (TestBle.ECG_HARACTERISTIC_UUID.equals(descriptor.getCharacteristic().getUuid())) {
                enableHeartRate();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final UUID uuid = characteristic.getUuid();
            if (TestBle.ECG_HARACTERISTIC_UUID.equals(uuid)) {
                // ECG notifications are broadcast as ACTION_DATA_PRESSURE_AVAILABLE, carrying
                // whatever BleResultParser.parseHr returns.
                sendBroadcast(new Intent(ACTION_DATA_PRESSURE_AVAILABLE)
                        .putExtra(EXTRA_DATA, BleResultParser.parseHr(characteristic)));
            } else if (HEART_RATE_MEASUREMENT_UUID.equals(uuid)) {
                // Flags bit 0 tells an 8-bit from a 16-bit beats-per-minute value.
                final int format = (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) & 1) != 0
                        ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8;
                // The value starts at offset 1, after the flags byte. Flags 0x00 followed by 0x48
                // reads 72 as UINT8. Flags 0x01 followed by 0x2C 0x01 reads the little-endian
                // UINT16 300.
                final int heartRate = characteristic.getIntValue(format, 1);
                // Heart rate travels as a decimal string, so receivers parse it back if they need
                // a number.
                sendBroadcast(new Intent(ACTION_DATA_HEART_AVAILABLE).putExtra(EXTRA_DATA, String.valueOf(heartRate)));
            }
        }
    };
}
