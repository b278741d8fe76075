/*
 * Shows heart signal readings from a Bluetooth LE sensor. onCreateView binds to
 * BluetoothLeService, whose reference arrives later in onServiceConnected. The choose button makes
 * sure Bluetooth is on, opens a device dialog and connects to the picked device. The measure
 * button then starts or stops measuring on the service and posts message 1 or 0 to UiHandler.
 * Incoming broadcasts are received only between onResume and onPause, and ecgMeasure filters each
 * raw sample and feeds it to AnaPara for window analysis.
 */
package ru.lornelix.client.view.profile.fit;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.R;
import ru.lornelix.client.fit.AnaPara;
import ru.lornelix.client.fit.Constants;
import ru.lornelix.client.fit.ECGFilter;
import ru.lornelix.client.fit.MeasureBroadcastReceiver;
import ru.lornelix.client.fit.UiHandler;
import ru.lornelix.client.view.ble.BleDeviceDialog;
import ru.lornelix.client.view.profile.ObdModel;
import ru.lornelix.client.view.profile.fit.ble.AllGattCharacteristics;
import ru.lornelix.client.view.profile.fit.ble.AllGattServices;

public class FitFragment extends Fragment {
    private static final String TAG = "TI24_FRAG_FIT";
    /**
     * Request code passed to startActivityForResult, so onActivityResult can tell the
     * enable-Bluetooth answer from other results.
     */
    private static final int ENABLE_BT_REQUEST = 1;
    /**
     * Bundle key for the start flag; onSaveInstanceState writes it and onCreateView reads it back
     * when the fragment is recreated.
     */
    private static final String PARAM_START = "param_start";

    /**
     * These views are public, so objects built with this fragment, such as the receiver and the
     * handler, can reach them directly.
     */
    public TextView pulseTv;
    public TextView healthIndexTv;
    public TextView pressureTv;
    public TextView fatigueTv;
    public TextView physAndMentLoadTv;
    public Button chooseBtn;
    public TextView deviceTv;
    public Button measureBtn;
    public Button findDeviceBtn;
    public TextView measureStatusTv;

    /**
     * The measure button sets this true when measuring starts and false when it stops.
     */
    public boolean measureWork = false;
    public int pulse;

    public int calibrationHeart = 70;
    public int calibrationParth1 = 120;

    /**
     * Set only when the user picks a device in the dialog; onResume reconnects only while this is
     * non-null.
     */
    private BluetoothDevice device;
    private BluetoothAdapter bluetoothAdapter;

    //Получение сигнала с БТ-датчика
    private BluetoothLeService bluetoothLeService;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * Set by formatGattSerices when a characteristic's UUID matches the one it is given;
     * readHRdata needs it set first.
     */
    private BluetoothGattCharacteristic hrCharacteristic;

    /**
     * Built with this fragment; registered in onResume and unregistered in onPause, so broadcasts
     * are handled only while the fragment is resumed.
     */
    MeasureBroadcastReceiver receiver = new MeasureBroadcastReceiver(this);
    /**
     * Becomes true once the service connects, even if its initialize call failed.
     */
    private boolean binded = false;


    private BleDeviceDialog bleDeviceDialog;
    /**
     * Only grows: each formatGattSerices call appends every characteristic it visits.
     */
    private final List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();

    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";

    private final ArrayList<ObdModel> models = new ArrayList<>();

    private boolean start = false;

    private AnaPara anaPara;

    private UiHandler handler;

    private Timer timer;

    public static FitFragment newInstance() {
        return new FitFragment();
    }


    // Пропускает сигнал через входные фильтры и добавляет образец в окно анализа
    public double ecgMeasure(int rawSample){
        GlobalApplication.log(">> ecgMeasure rawSample: " + rawSample);

        // Scales the raw reading before filtering, e.g. rawSample = 1638 gives 1638 * 3300 / 1638000 =
        // 3.3, which then enters the IIR filter as 3.3 * 64 = 211.2.
        double voltage = rawSample * 3300.0 / 1.638E06;
        // Runs the IIR filter on the scaled value, then median baseline removal, then the FIR
        // filter; the result is narrowed to float before being stored as a double.
        double filtered = (float) ECGFilter.applyFirFilter(ECGFilter.removeMedianBaseline(ECGFilter.applyIirFilter(voltage * 64.0)));

        GlobalApplication.log("ecgMeasure filtered: " + filtered);

        // The sample is added before the window is analyzed, so the analysis sees the newest
        // value; the handler is passed in so results can reach the UI.
        anaPara.addSample(filtered);

        ECGFilter.analyzeWindow(anaPara, handler);

        // Maps the filtered value around the midpoint. filtered = 0 returns maxVoltage / 2, and larger filtered
        // gives a smaller result in proportion to maxVoltage * scaleFactor.
        return Constants.maxVoltage / 2.0F - filtered * Constants.maxVoltage * Constants.scaleFactor;
    }

    @Override
    public void onDestroyView() {
        // A null token removes every pending message and callback, so nothing queued touches the
        // views after they are gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }


    /**
     * Needs hrCharacteristic already set and the service bound; it turns on notifications, then
     * starts measuring.
     */
    private void readHRdata() {
        bluetoothLeService.setCharacteristicNotification(hrCharacteristic, true);
        bluetoothLeService.startMeasure();
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root the view is not attached here; the fragment host attaches the returned
        // view.
        View view = inflater.inflate(R.layout.fragment_fit, null);

        pulseTv = view.findViewById(R.id.pulseTv);
        healthIndexTv = view.findViewById(R.id.healthIndexTv);
        pressureTv = view.findViewById(R.id.pressureTv);
        fatigueTv = view.findViewById(R.id.fatigueTv);
        physAndMentLoadTv = view.findViewById(R.id.physAndMentLoadTv);
        chooseBtn = view.findViewById(R.id.chooseBtn);
        chooseBtn.setOnClickListener(v -> chooseBluetoothDevice());
        deviceTv = view.findViewById(R.id.deviceTv);
        measureBtn = view.findViewById(R.id.measureBtn);
        // Stays disabled until the services-discovered branch of mGattUpdateReceiver enables it.
        measureBtn.setEnabled(false);
        measureBtn.setOnClickListener(v -> {
            // The button label doubles as the state. If it reads "start", measuring starts and
            // message 1 is sent; otherwise measuring stops and message 0 is sent.
            if(measureBtn.getText().toString().equals(getString(R.string.start_measure))){
                measureBtn.setText(getString(R.string.stop_measure));
                bluetoothLeService.startMeasure();
                measureStatusTv.setText("Измерение запущенно");
                measureWork = true;
                handler.sendEmptyMessage(1);
            }
            else{
                measureBtn.setText(getString(R.string.start_measure));
                bluetoothLeService.stopMeasure();
                measureStatusTv.setText("Измерение остановленно");
                measureWork = false;
                handler.sendEmptyMessage(0);
            }
        });
        findDeviceBtn = view.findViewById(R.id.findDeviceBtn);
        findDeviceBtn.setEnabled(false);
        findDeviceBtn.setOnClickListener(v -> bluetoothLeService.findDevice());
        measureStatusTv = view.findViewById(R.id.measureStatusTv);

        bleDeviceDialog = new BleDeviceDialog();

        // Restores the start flag saved by onSaveInstanceState; it keeps its default false when no
        // bundle exists.
        if (savedInstanceState != null && savedInstanceState.containsKey(PARAM_START)) {
            start = savedInstanceState.getBoolean(PARAM_START, false);
        }

        Intent gattServiceIntent = new Intent(getContext(), BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed. The binding is asynchronous, so
        // bluetoothLeService stays null until onServiceConnected runs.
        getContext().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // Created here because ecgMeasure needs both the handler and anaPara before any sample is
        // processed.
        handler = new UiHandler(this);

        anaPara = new AnaPara();

        return view;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the enable-Bluetooth request is handled. Approval continues to the device dialog;
        // cancel just shows a toast.
        if (requestCode == ENABLE_BT_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                continueBluetooth();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                toast("Приложению требуется включить bluetooth");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered with the actions from makeGattUpdateIntentFilter; onPause must unregister the
        // same receiver.
        requireContext().registerReceiver(receiver, makeGattUpdateIntentFilter());

        // Переподключение возможно только если устройство уже выбрано
        if (bluetoothLeService != null && device != null) {
            // Reconnects by the device's hardware address after the fragment resumes.
            final boolean result = bluetoothLeService.connect(device.getAddress());
            Log.d(TAG, "Connect request result=" + result);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        requireContext().unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with bindService in onCreateView; clearing the field makes the later null checks
        // skip calls to the service.
        requireContext().unbindService(mServiceConnection);
        bluetoothLeService = null;
    }

    //GATT Bluetooth BLE
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.d(TAG, ">> onServiceConnected");
            // The binder is cast to the service's LocalBinder to get the service instance itself.
            bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // A failed initialize is only logged and toasted; the reference is still kept.
            if (!bluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                toast("Немогу подключится к Bluetooth");
            }

            binded = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, ">> onServiceDisconnected");
            // Android calls this when the connection to the service is lost unexpectedly, not
            // after unbindService.
            bluetoothLeService = null;
            binded = false;
        }
    };

    public boolean mConnected = false;

    /**
     * Turns GATT broadcasts into UI state: connect and disconnect set mConnected, service
     * discovery enables the measure button, and heart data puts the EXTRA_DATA string in the pulse
     * text.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, ">> onReceive");
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                Log.d(TAG, " onReceive ACTION_GATT_CONNECTED");
                mConnected = true;
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                Log.d(TAG, " onReceive ACTION_GATT_DISCONNECTED");
                mConnected = false;
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Log.d(TAG, " onReceive ACTION_GATT_SERVICES_DISCOVERED");
                measureBtn.setEnabled(true);
            } else if (BluetoothLeService.ACTION_DATA_HEART_AVAILABLE.equals(action)) {
                Log.d(TAG, " onReceive ACTION_DATA_HEART_AVAILABLE");
                pulseTv.setText(intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
            }
        }
    };


    /**
     * Builds a readable listing of each service and its characteristics, using "Неизвестно" for
     * UUIDs the lookup tables lack. As side effects it appends to characteristics and sets
     * hrCharacteristic; if several characteristics match uuidHR, the last one wins.
     */
    private String formatGattSerices(List<BluetoothGattService> gattServices, UUID uuidHR) {
        StringBuilder stringBuilder = new StringBuilder();
        for(BluetoothGattService gattService : gattServices) {
            stringBuilder.append("Сервис: " + AllGattServices.lookup(gattService.getUuid().toString(), "Неизвестно"));
            stringBuilder.append(GlobalApplication.LINE_SEPARATOR);
            stringBuilder.append("UUID: " + gattService.getUuid().toString());
            stringBuilder.append(GlobalApplication.LINE_SEPARATOR);
            stringBuilder.append("Характеристики: ");
            stringBuilder.append(GlobalApplication.LINE_SEPARATOR);
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                characteristics.add(gattCharacteristic);
                if (gattCharacteristic.getUuid().equals(uuidHR)) {
                    hrCharacteristic = gattCharacteristic;
                }
                stringBuilder.append("Название: " + AllGattCharacteristics.lookup(gattCharacteristic.getUuid().toString(), "Неизвестно"));
                stringBuilder.append(GlobalApplication.LINE_SEPARATOR);
                stringBuilder.append("UUID: " + gattCharacteristic.getUuid().toString());
                stringBuilder.append(GlobalApplication.LINE_SEPARATOR);
            }
            stringBuilder.append("***** end service ***** ");
            stringBuilder.append(GlobalApplication.LINE_SEPARATOR);
            stringBuilder.append(GlobalApplication.LINE_SEPARATOR);

        }

        return stringBuilder.toString();
    }


    // Intent filter to receive Gatt related events in onPause/onResume
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_HEART_AVAILABLE);
        // The pressure action is registered too, even though mGattUpdateReceiver has no branch for
        // it.
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_PRESSURE_AVAILABLE);
        return intentFilter;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreateView can restore it after the fragment is recreated.
        outState.putBoolean(PARAM_START, start);
    }

    /**
     * Has three outcomes: no Bluetooth support gives a toast, a disabled adapter gives the system
     * enable request, and an enabled adapter goes straight to the device dialog.
     */
    private void chooseBluetoothDevice() {
        final BluetoothManager bluetoothManager =
                ContextCompat.getSystemService(requireContext(), BluetoothManager.class);

        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            // Проверьте доступность Bluetooth на устройстве и включите его, если он отключен.
            if (bluetoothAdapter == null) {
                toast("Этот девайс не поддерживает Bluetooth!");
            } else if (!bluetoothAdapter.isEnabled()) {
                final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's answer arrives in onActivityResult under ENABLE_BT_REQUEST.
                startActivityForResult(enableBtIntent, ENABLE_BT_REQUEST);
            } else {
                continueBluetooth();
            }
        } else {
            toast("Этот девайс не поддерживает Bluetooth!");
        }
    }

    /**
     * Если bluetooth включен - показать диалог выбора устройства
     */
    private void continueBluetooth() {
        // The callback gets the chosen BluetoothDevice and stores it for onResume. It connects at
        // once only if the service is already bound; otherwise the connection waits for the next
        // onResume.
        bleDeviceDialog.showForResult(getParentFragmentManager(), result -> {
            Log.d(TAG, "device choose: " + result.getName());
            deviceTv.setText(result.getName());
            device = result;
            bleDeviceDialog.dismiss();

            if (bluetoothLeService != null) {
                bluetoothLeService.connect(result.getAddress());
            }
        }, bluetoothAdapter);
    }





    private void toast(String msg) {
        // Checking isAdded keeps requireActivity and requireContext from throwing when the
        // fragment is detached; runOnUiThread lets callers off the main thread show toasts.
        if (isAdded()) {
            requireActivity().runOnUiThread(() -> Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Enables chooseBtn only while the watched text is non-empty; TextUtils.isEmpty treats null
     * and "" alike, so both disable it.
     */
    static class TextWatcherImpl implements TextWatcher {
        private final Button chooseBtn;

        public TextWatcherImpl(Button chooseBtn) {
            this.chooseBtn = chooseBtn;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            chooseBtn.setEnabled(!TextUtils.isEmpty(editable));
        }
    }



}
