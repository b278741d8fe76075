/*
 * Connects to an OBD adapter through a classic Bluetooth serial socket and shows vehicle readings
 * polled once a second. The user first picks a bonded device, after switching Bluetooth on if
 * needed; connectOBD then opens the socket in a background task, sends set-up commands and enables
 * Start. Start schedules a Timer that runs each prepared command in models against the socket and
 * writes its result into the matching TextView on the UI thread; Stop cancels it and clears the
 * readings. onPause cancels the timer, onResume schedules it again while start is set, and
 * onDestroy closes the socket.
 */
package ru.lornelix.client.view.profile;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.jdvpro.obd.commands.SpeedCommand;
import com.jdvpro.obd.commands.control.VinCommand;
import com.jdvpro.obd.commands.engine.RPMCommand;
import com.jdvpro.obd.commands.fuel.ConsumptionRateCommand;
import com.jdvpro.obd.commands.fuel.FuelLevelCommand;
import com.jdvpro.obd.commands.protocol.EchoOffCommand;
import com.jdvpro.obd.commands.protocol.LineFeedOffCommand;
import com.jdvpro.obd.commands.protocol.SelectProtocolCommand;
import com.jdvpro.obd.enums.ObdProtocols;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import ru.lornelix.client.R;
import ru.lornelix.client.utils.TaskRunner;

public class ObdFragment extends Fragment {
    private static final String TAG = "TI24_FRAG_OBD";
    // UUID последовательного порта (SPP)
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Request code which is returned to the app by the system activity
    private static final int ENABLE_BT_REQUEST = 1;

    // Начальное состояние
    private BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

    private String chosenDeviceName;
    /**
     * Set from the row picked in the dialog; connectOBD looks the device up by this address.
     */
    private String chosenDeviceAddress;
    /**
     * Used by connectOBD, the timer thread and onDestroy; each new connection replaces it after
     * the old socket is closed.
     */
    private BluetoothSocket btSocket;
    /**
     * Filled by initCommands in poll order; each entry pairs a command with the TextView for its
     * result.
     */
    private final ArrayList<ObdModel> models = new ArrayList<>();
    /**
     * startOBD creates a new Timer each time, because a cancelled Timer cannot schedule tasks
     * again.
     */
    private Timer timer;
    private Button chooseBtn;
    private Button startBtn;
    private Button stopBtn;
    private TextView vinTv;
    private TextView speedTv;
    private TextView rpmTv;
    private TextView levelFuelTv;
    private TextView consumTv;
    private TextView deviceTv;

    /**
     * start is kept in the saved state. onResume restarts polling only while this instance holds a
     * socket, so a recreated fragment waits until a device is chosen again.
     */
    private static final String PARAM_START = "param_start";
    private boolean start = false;

    public static ObdFragment newInstance() {
        return new ObdFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_obd, null);
        vinTv = root.findViewById(R.id.vinTv);
        speedTv = root.findViewById(R.id.speedTv);
        rpmTv = root.findViewById(R.id.rpmTv);
        levelFuelTv = root.findViewById(R.id.levelFuelTv);
        consumTv = root.findViewById(R.id.consumTv);
        deviceTv = root.findViewById(R.id.deviceTv);

        chooseBtn = root.findViewById(R.id.chooseBtn);
        chooseBtn.setOnClickListener(v -> chooseBluetoothDevice());

        startBtn = root.findViewById(R.id.startBtn);
        startBtn.setOnClickListener(v -> startOBD());
        // Будет включена после выбора блютуза
        startBtn.setEnabled(false);

        stopBtn = root.findViewById(R.id.stopBtn);
        stopBtn.setOnClickListener(v -> stopOBD());
        stopBtn.setEnabled(false);

        // Must come after the findViewById calls, since each model keeps the TextView it is built
        // with.
        initCommands();// Команды будем долбить регулярно, заранее подождотовим их
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(PARAM_START)) {
                start = savedInstanceState.getBoolean(PARAM_START,false);
            }
        }
        return root;
    }

    /**
     * Builds the five polled commands in display order: VIN, speed, RPM, fuel level and
     * consumption rate.
     */
    private void initCommands() {
        // A view created again on the same instance must not keep the models of the old views
        this.models.clear();
        // Получение данных об авто
        this.models.add(new ObdModel(new VinCommand(), vinTv));// Vin

        // Получение данных с авто
        this.models.add(new ObdModel(new SpeedCommand(), speedTv));// Speed
        this.models.add(new ObdModel(new RPMCommand(), rpmTv));// RPM
        this.models.add(new ObdModel(new FuelLevelCommand(), levelFuelTv));// Уровень топлива в баке
        this.models.add(new ObdModel(new ConsumptionRateCommand(), consumTv));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        // Answers the enable-Bluetooth request from chooseBluetoothDevice; other request codes are
        // ignored.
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
        // Resumes polling stopped by onPause; startOBD also sets the buttons back to the polling
        // state.
        if (start && btSocket != null) {
            startOBD();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume starts polling again while start is set
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The socket is closed only here and before a reconnect; onPause leaves it open so polling
        // can resume.
        closeSocket(btSocket);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PARAM_START, start);
    }

    private void chooseBluetoothDevice() {
        // Assigns btAdapter as it tests it; null means the device has no Bluetooth hardware.
        if ((btAdapter = BluetoothAdapter.getDefaultAdapter()) == null) {
            toast("Device doesn't support Bluetooth");
            return;
        }

        // Turn on bluetooth if it is not enabled
        if (!btAdapter.isEnabled()) {
            Intent enableAdapter = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The answer comes to onActivityResult, which goes on to the device list only on
            // RESULT_OK.
            startActivityForResult(enableAdapter, ENABLE_BT_REQUEST);
        } else {
            continueBluetooth();
        }
    }

    /**
     * Выбор из диалога, ведет к подключению к выбранному устройству
     */
    private void continueBluetooth() {
        final ArrayList<String> deviceNameList = new ArrayList<>();
        final ArrayList<String> deviceAddressList = new ArrayList<>();

        // Only bonded devices are offered; an empty set gives a toast and no dialog.
        Set<BluetoothDevice> devices = btAdapter.getBondedDevices();
        if (devices.size() > 0) {
            // Names and addresses are added in the same order, so index i in both lists refers to
            // the same device.
            for (BluetoothDevice bt : devices) {
                deviceNameList.add(bt.getName());
                deviceAddressList.add(bt.getAddress());
            }

            final String[] list = deviceNameList.toArray(new String[0]);
            final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle("Выберете OBD устройство:");
            // -1 leaves no row preselected; the dialog is dismissed on the first tap.
            builder.setSingleChoiceItems(list, -1, (dialog, which) -> {
                dialog.dismiss();
                // The checked row indexes both parallel lists, e.g. position 1 gives the second
                // name and its address.
                final int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                chosenDeviceAddress = deviceAddressList.get(position);
                chosenDeviceName = deviceNameList.get(position);

                toast("Выбрать: " + chosenDeviceName);
                deviceTv.setText(chosenDeviceName);
                // connectOBD blocks on the socket, so it runs off the UI thread. It reports errors
                // only by toast, so Start becomes enabled whatever the outcome.
                TaskRunner.getInstance().executeAsync(() -> {
                    connectOBD();
                    return true;
                }, connected -> startBtn.setEnabled(true));
            });

            AlertDialog chooseDevice = builder.create();
            chooseDevice.show();
        } else {
            toast("Нет сопряженных девайсов");
        }
    }

    /**
     * Здесь происходит подключение к выбранному устройству,
     * после подключения к сокету будет производится настройка устройства
     */
    private void connectOBD() {
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, which the
            // first catch turns into a toast.
            BluetoothDevice blDevice = btAdapter.getRemoteDevice(chosenDeviceAddress);

            final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            // Any earlier connection is closed first so it is not left open when btSocket is
            // replaced.
            closeSocket(btSocket);
            btSocket = ObdFragment.connect(blDevice);

            // The three set-up commands run once per connection, in this order, before Start is
            // enabled.
            new EchoOffCommand().run(btSocket.getInputStream(), btSocket.getOutputStream());// Отключить эхо для того чтобы в getInputStream не сыпался входящий поток
            new LineFeedOffCommand().run(btSocket.getInputStream(), btSocket.getOutputStream());// Отключить отступы
            new SelectProtocolCommand(ObdProtocols.AUTO).run(btSocket.getInputStream(), btSocket.getOutputStream());// Выбрать протокол для коммуникации

            toast("Подключились к " + " to OBD");
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "error", e);
            toast("Пожалуйста выберете Bluetooth ");
        } catch (IOException e) {
            Log.w(TAG, "error", e);
            toast("Невозможно установить соединение");
        } catch (Exception e) {
            Log.w(TAG, "error", e);
            toast(e.getMessage());
        }
    }

    private void startOBD() {
        // Start and Choose stay disabled while polling, so no second timer or reconnect begins
        // before Stop.
        startBtn.setEnabled(false);
        chooseBtn.setEnabled(false);
        stopBtn.setEnabled(true);
        // опрос всех команд по таймеру
        timer = new Timer();
        // The first round runs after 100 ms, then one every 1000 ms; at a fixed rate, late rounds
        // are run in quick succession to catch up.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // All commands run one after another on the timer's thread, so a slow reply delays
                // the rest of that round.
                for (ObdModel model : models) {
                    try {
                        Log.d(TAG, ">> run "+model);
                        model.getCommand().run(btSocket.getInputStream(), btSocket.getOutputStream());
                        // The timer thread can outlive the fragment, so results are posted only
                        // while it is attached.
                        if (isAdded()) {
                            requireActivity().runOnUiThread(() -> model.getTextView().setText(model.getCommand().getCalculatedResult()));
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "error", e);
                    }
                }
            }
        }, 100, 1000);
        // Saved in onSaveInstanceState and checked by onResume.
        start = true;
    }

    private void stopOBD() {

        // Очищаем результаты показаний
        speedTv.setText("");
        rpmTv.setText("");
        levelFuelTv.setText("");
        consumTv.setText("");

        // Stop is only enabled by startOBD, so timer has been set when this runs.
        timer.cancel();
        startBtn.setEnabled(true);
        stopBtn.setEnabled(false);
        chooseBtn.setEnabled(true);
        start = false;
    }

    /**
     * Закрытие соединения
     */
    private void closeSocket(final BluetoothSocket sock) {
        if (sock != null) {
            try {
                sock.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Tries a normal RFCOMM socket to the SPP UUID first. If creating or connecting it throws, it
     * builds a socket on channel 1 through the createRfcommSocket method found by reflection on
     * the device class and connects that. A failed fallback is rethrown as IOException, which
     * connectOBD reports with a toast.
     */
    private static BluetoothSocket connect(final BluetoothDevice dev) throws IOException {
        BluetoothSocket sock = null;
        Log.d(TAG, "Starting Bluetooth connection..");

        try {
            sock = dev.createRfcommSocketToServiceRecord(MY_UUID);
            sock.connect();
        } catch (Exception e1) {
            Log.e(TAG, "There was an error while establishing Bluetooth connection. Falling back..", e1);
            // Only a socket that was created has a remote device to reflect on.
            if (sock != null) {
                // Запасной вариант: скрытый метод createRfcommSocket через рефлексию
                final Class<?> clazz = sock.getRemoteDevice().getClass();
                final Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE};
                try {
                    final Method m = clazz.getMethod("createRfcommSocket", paramTypes);
                    final Object[] params = new Object[]{1};
                    sock = (BluetoothSocket) m.invoke(sock.getRemoteDevice(), params);
                    sock.connect();
                } catch (Exception e2) {
                    Log.e(TAG, "Couldn't fallback while establishing Bluetooth connection.", e2);
                    throw new IOException(e2.getMessage());
                }
            }
        }
        return sock;
    }

    private void toast(final String message) {
        // Can be called from any thread; it is skipped once the fragment is detached, where
        // requireActivity would throw.
        if (isAdded()) {
            requireActivity().runOnUiThread(() -> Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show());
        }
    }
}
