/*
 * Shows a dialog with two lists of Bluetooth devices: the devices bonded to the adapter, and
 * devices found by a BLE scan lasting ten seconds. Callers must open it through showForResult,
 * which stores the adapter, its LE scanner and the chooser listener before show; onCreateView
 * depends on these and dismisses itself without them. Both lists pass a tapped device to that same
 * listener. The scan starts from onResume, results arrive through leScanCallback into the
 * found-devices list, and a main-thread handler stops the scan and hides the progress bar after
 * SCAN_PERIOD.
 */
package ru.lornelix.client.view.ble;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Objects;

import ru.lornelix.client.R;

public class BleDeviceDialog extends DialogFragment {
    private static final String TAG = "TI24_DILG_BLE_DVC";

    /**
     * Scan length in milliseconds, passed to postDelayed: 10000 ms is ten seconds.
     */
    private static final long SCAN_PERIOD = 10000;

    private ProgressBar scanPb;
    /**
     * True from startScan until the delayed stop runs; it keeps onResume from starting a second
     * scan.
     */
    private boolean scanning;
    /**
     * Bound to the main looper, so the delayed stop changes scanPb on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner bluetoothLeScanner;
    private BluetoothAdapter bluetoothAdapter;
    private BleDeviceAdapter pairedAdapter;
    private BleDeviceAdapter findedAdapter;
    /**
     * Set by showForResult and handed to both adapters in createDevicesRecyclerView, so it must be
     * set before onCreateView runs.
     */
    private BleDeviceDialog.ChooseDeviceListener listener;

    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the dialog gets its content, which is why it
        // happens here.
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        // Together with setCancelable on the fragment, back presses and outside touches do not
        // close the dialog.
        dialog.setCancelable(false);
        setStyle(STYLE_NORMAL, 0);
        setCancelable(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Recreated without showForResult, the dialog has no adapter and no listener, so it closes.
        if (bluetoothAdapter == null) {
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.bl_devices_dialog, null);
        scanPb = view.findViewById(R.id.scanPb);
        pairedAdapter = createDevicesRecyclerView(view.findViewById(R.id.pairedRv));
        // This reads bluetoothAdapter, which only showForResult sets.
        pairedAdapter.addDevices(new ArrayList<>(bluetoothAdapter.getBondedDevices()));

        findedAdapter = createDevicesRecyclerView(view.findViewById(R.id.findedRv));

        final Button cancelBleBtn = view.findViewById(R.id.cancelBleBtn);
        // An explicit cancel still closes the dialog; the non-cancelable flag only blocks back and
        // outside touches.
        cancelBleBtn.setOnClickListener(v -> getDialog().cancel());
        return view;
    }

    private BleDeviceAdapter createDevicesRecyclerView(RecyclerView rv) {
        // Each list gets a vertical layout, dividers matching that orientation and its own adapter
        // wired to listener.
        final LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(manager);
        rv.addItemDecoration(new DividerItemDecoration(getActivity(), manager.getOrientation()));
        final BleDeviceAdapter adapter = new BleDeviceAdapter();
        adapter.setChooseDeviceListener(listener);
        rv.setAdapter(adapter);
        return adapter;
    }

    public void showForResult(final FragmentManager fragmentManager, final ChooseDeviceListener listener,
                              final BluetoothAdapter bluetoothAdapter) {
        // The scanner is read here; if it is null, scanLeDevice does nothing and only the bonded
        // list is filled.
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        this.listener = listener;
        this.bluetoothAdapter = bluetoothAdapter;
        // Showing comes last so every field above is set before onCreateView reads it.
        show(fragmentManager, "bleChoiseDialog");
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a pause, a new scan starts only once the earlier scan's delayed stop has cleared
        // scanning.
        if (!scanning) {
            scanLeDevice();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // Runs after super.onStart, when the dialog has its window; the width fills the screen
            // and the height wraps the content.
            Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void scanLeDevice() {
        if (bluetoothLeScanner != null) {
            // This toggles. onResume calls it only when no scan is running, so a running scan
            // goes on until its delayed stop.
            if (!scanning) { // Остановка сканирования после истечения определенного периода.
                // The stop is posted before the scan begins, so each scan started here has a stop
                // pending SCAN_PERIOD later.
                handler.postDelayed(() -> {
                    scanning = false;
                    bluetoothLeScanner.stopScan(leScanCallback);
                    scanPb.setVisibility(View.GONE);
                }, SCAN_PERIOD);
                scanning = true;
                bluetoothLeScanner.startScan(leScanCallback);
                scanPb.setVisibility(View.VISIBLE);
            } else {
                scanning = false;
                bluetoothLeScanner.stopScan(leScanCallback);
                scanPb.setVisibility(View.GONE);
            }
        }
    }

    // Функция обратного вызова для запуска сканирования
    private final ScanCallback leScanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(final int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);
                    Log.d(TAG, ">> onScanResult: "+result);
                    // A device that is reported repeatedly keeps one row.
                    findedAdapter.add(result.getDevice());
                }
            };

    /**
     * Implemented by the caller of showForResult and called with the device tapped in either list.
     */
    public interface ChooseDeviceListener {
        void choose(BluetoothDevice device);
    }
}
