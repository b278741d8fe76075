/*
 * Shows a saved inspection result on screen and prints it as a label on a printer chosen in a
 * spinner, either over USB with TSCUSBActivity commands or over Bluetooth through the
 * PosprinterService binder. onCreate binds that service, fills the printer list from TscStorage
 * and wires the size, gap and font fields so each change is written back to one shared
 * PrinterConfig. attachDevice and updateUsbDevice find a USB printer by vendor id, save it and
 * rebuild the spinner; a detach receiver registered in onResume and removed in onPause runs that
 * scan again. A Bluetooth print sets beforePrintConnect, turns Bluetooth on if needed, connects to
 * the saved address and then sends the label from printByBle. Both paths draw the same six text
 * lines at the same coordinates.
 */
package ru.lornelix.client.view;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.tscdll.TSCUSBActivity;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.UiExecute;
import net.posprinter.service.PosprinterService;
import net.posprinter.utils.DataForSendToPrinterPos80;
import net.posprinter.utils.DataForSendToPrinterTSC;

import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.R;
import ru.lornelix.client.auth.UserSessionManager;
import ru.lornelix.client.storage.result.TiResult;
import ru.lornelix.client.storage.result.TiResultStorage;
import ru.lornelix.client.storage.tsc.PrinterConfig;
import ru.lornelix.client.storage.tsc.PrinterType;
import ru.lornelix.client.storage.tsc.TscPrinter;
import ru.lornelix.client.storage.tsc.TscPrinterFont;
import ru.lornelix.client.storage.tsc.TscStorage;
import ru.lornelix.client.utils.PrefsUtils;
import ru.lornelix.client.utils.StringUtils;
import ru.lornelix.client.utils.ViewUtils;
import ru.lornelix.client.view.ble.BleDeviceDialog;

public class PrintActivity extends AppCompatActivity
{
    private static final String TAG = "TI24_ACT_PRINT";
    /**
     * Request code that setBluetooth passes with the system enable-Bluetooth screen;
     * onActivityResult matches it to resume the pending connect or the device list.
     */
    private static final int ENABLE_BT_REQUEST = 1;
    /**
     * Action of the one-shot broadcast that requestPermission sends back once the user answers the
     * USB permission prompt.
     */
    private static final String ACTION_USB_PERMISSION = "ru.lornelix.client.USB_PERMISSION";
    /**
     * One USB port object reused for every print; printTscUsb opens it before the commands and
     * closes it after them.
     */
    private final TSCUSBActivity TscUSB = new TSCUSBActivity();
    /**
     * Fetched lazily in several places because attachDevice runs from onCreate, before onResume
     * first sets it.
     */
    private UsbManager mUsbManager;
    /**
     * Replaced by a new adapter each time a printer is saved, so the spinner always lists what
     * TscStorage holds.
     */
    private PrinterSpinnerAdapter adapter;
    private TextInputEditText widthEt;
    private TextInputEditText heightEt;
    private TextInputEditText gapEt;
    private Button printBtn;
    private Spinner printersSp;
    private Button bleConnectBtn;

    private BluetoothAdapter bluetoothAdapter;
    private BleDeviceDialog bleDeviceDialog;
    private BluetoothDevice blDevice;
    /**
     * Created anew on each resume and set back to null in onPause, so every registered instance is
     * unregistered exactly once.
     */
    private BroadcastReceiver deviceDetachedReceiver;
    /**
     * USB device that printTscUsb opens; set by the scan in attachDevice or from an attach intent
     * in onResume.
     */
    private UsbDevice device;
    /**
     * True from a Bluetooth print tap until printByBle runs or the connection fails. While set,
     * setBluetooth and onActivityResult connect to the selected printer instead of opening the
     * device list.
     */
    private boolean beforePrintConnect = false;

    /**
     * Static and set only in onServiceConnected, so it stays null until the service binding
     * completes; connectBle and printByBle call it without a null check.
     */
    public static IMyBinder binder;
    private String printString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);

        // Binding is asynchronous: the binder field is filled later in onServiceConnected, not by
        // the time this call returns.
        Intent intent = new Intent(this, PosprinterService.class);
        bindService(intent, conn, BIND_AUTO_CREATE);

        // Read once and captured by every listener below and by the print button, so edits change
        // this single instance and each save writes the whole config.
        PrinterConfig printerConfig = TscStorage.getPrinterConfig();
        
        printersSp = findViewById(R.id.printersSp);
        // A non-empty list gives the spinner an initial selection, whose callback below enables
        // the print button.
        adapter = new PrinterSpinnerAdapter(this, android.R.layout.simple_spinner_item, TscStorage.getPrinters());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        printersSp.setAdapter(adapter);
        printersSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TscPrinter printer = adapter.getItem(position);
                if(printer != null) {
                    printBtn.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no printers saved nothing is selected and printing stays disabled.
                printBtn.setEnabled(false);
            }
        });

        widthEt = findViewById(R.id.widthEt);
        widthEt.setOnFocusChangeListener((v, hasFocus) -> {
            // The value is read only when the field loses focus with text in it; for example
            // typing 58 and tapping elsewhere stores width 58 and keeps the current height.
            if(!hasFocus && !TextUtils.isEmpty(widthEt.getText())) {
                int val = Integer.parseInt(widthEt.getText().toString());
                // Storage is written only when the number actually changed.
                if(printerConfig.getSize().getWidth() != val) {
                    // Size is immutable, so a new one is built that keeps the other dimension.
                    printerConfig.setSize(new Size(val, printerConfig.getSize().getHeight()));
                    TscStorage.savePrinterConfig(printerConfig);
                }
            }
        });
        // Filling the field does not move focus, so this does not trigger the save above.
        widthEt.setText(String.format(Locale.getDefault(), "%d", printerConfig.getSize().getWidth()));

        heightEt = findViewById(R.id.heightEt);
        heightEt.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus && !TextUtils.isEmpty(heightEt.getText())) {
                int val = Integer.parseInt(heightEt.getText().toString());
                if(printerConfig.getSize().getHeight() != val) {
                    printerConfig.setSize(new Size(printerConfig.getSize().getWidth(), val));
                    TscStorage.savePrinterConfig(printerConfig);
                }
            }
        });
        heightEt.setText(String.format(Locale.getDefault(), "%d", printerConfig.getSize().getHeight()));

        gapEt = findViewById(R.id.gapEt);
        gapEt.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus && !TextUtils.isEmpty(gapEt.getText())) {
                int val = Integer.parseInt(gapEt.getText().toString());
                if(printerConfig.getGap() != val) {
                    printerConfig.setGap(val);
                    TscStorage.savePrinterConfig(printerConfig);
                }
            }
        });
        gapEt.setText(String.format(Locale.getDefault(), "%d", printerConfig.getGap()));

        ArrayAdapter<String> fontSpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, TscPrinterFont.fonts());
        Spinner fontSp = findViewById(R.id.fontsSp);
        fontSp.setAdapter(fontSpinnerAdapter);
        // The spinner position is the font's ordinal; onItemSelected maps a position back through
        // the title at that index of fonts().
        fontSp.setSelection(printerConfig.getFont().ordinal());
        fontSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TscPrinterFont printerFont = TscPrinterFont.fromTitle(TscPrinterFont.fonts()[position]);
                if(printerConfig.getFont() != printerFont) {
                    printerConfig.setFont(printerFont);
                    TscStorage.savePrinterConfig(printerConfig);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Read once here; the screen lines and the USB label both use this object.
        TiResult tiResult = TiResultStorage.getResult();

        printBtn = findViewById(R.id.printBtn);
        // Stays disabled until the spinner reports a selected printer.
        printBtn.setEnabled(false);
        printBtn.setOnClickListener(view -> {
            print(printerConfig, tiResult);
        });

        initBle(printerConfig, tiResult);

        ((TextView) findViewById(R.id.line2Tv))
                .setText(getString(R.string.print_line2, getCarNumber(tiResult)));

        if(tiResult.getInspectionTime() == null) {
            tiResult.setInspectionTime(System.currentTimeMillis());
        }
        ((TextView) findViewById(R.id.line3Tv))
                .setText(getString(R.string.print_line3, tiResult.formatInspectionTime()));

        ((TextView) findViewById(R.id.line4Tv))
                .setText(getString(R.string.print_line4,
                        tiResult.getMasterLastName() + " " + tiResult.getMasterFirstName()));

        ((TextView) findViewById(R.id.line5Tv))
                .setText(getString(R.string.print_line5, tiResult.getFingerprint().replaceAll(":", "")));

        // Looks for a USB printer that is already plugged in when the screen opens.
        attachDevice();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The Bluetooth port opened by connectBle is closed before the service is unbound. The
        // binder is unset while the service has not connected yet.
        if(binder != null) binder.disconnectCurrentPort(new UiExecute() {
            @Override
            public void onsucess() {

            }

            @Override
            public void onfailed() {

            }
        });
        unbindService(conn);
    }
    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder=(IMyBinder) service;
            Log.d(TAG, "onServiceConnected");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
        }
    };

    private void connectBle(String bleAdrress) {
        // On success the label is sent first, then a status setting is written, and only after
        // that write succeeds does reading from the printer start; a failed read shows the
        // connection-failure toast.
        binder.connectBtPort(bleAdrress, new UiExecute() {
            @Override
            public void onsucess() {
                toast("Успешно подключились");
                printByBle();
                binder.write(DataForSendToPrinterPos80.openOrCloseAutoReturnPrintState(0x1f), new UiExecute() {
                    @Override
                    public void onsucess() {
                        binder.acceptdatafromprinter(new UiExecute() {
                            @Override
                            public void onsucess() {

                            }

                            @Override
                            public void onfailed() {
                                toast("Подключение не удалось!");
                            }
                        });
                    }

                    @Override
                    public void onfailed() {

                    }
                });
            }

            @Override
            public void onfailed() {
                // The print is not sent; the Bluetooth button lists the devices again.
                beforePrintConnect = false;
                toast("Подключение не удалось!");
            }
        });
    }

    private void initBle(PrinterConfig printerConfig, TiResult tiResult) {
        bleConnectBtn = findViewById(R.id.bleConnectBtn);
        // Without a pending print the flag is false, so this tap enables Bluetooth if needed and
        // opens the device list.
        bleConnectBtn.setOnClickListener(view -> {
            setBluetooth();
        });

        // One dialog instance is kept and reused by every showBluetoothList call.
        bleDeviceDialog = new BleDeviceDialog();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Stores the new intent so the getIntent call in onResume sees a USB attach intent
        // delivered to an already running activity.
        setIntent(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A logged-out user is sent to MainActivity and the rest of the USB setup is skipped.
        if(!UserSessionManager.getInstance().checkLogin()) {
            ViewUtils.startClearScreen(this, MainActivity.class);
            return;
        }
        if(mUsbManager==null) {
            mUsbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
        }
        IntentFilter detachedFilter = new IntentFilter();
        detachedFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Each resume registers a fresh receiver, which is also stored in deviceDetachedReceiver
        // for onPause.
        registerReceiver(createDeviceDeattachedReceiver(), detachedFilter);

        Intent intent = getIntent();
        // When the screen is opened or reopened by a USB attach intent, the device comes from its
        // extra and is saved as a printer if its vendor id matches.
        if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            Log.d(TAG, "attached onResume " + device);
            updateUsbDevice(device);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // onResume may return before registering the receiver
        if(deviceDetachedReceiver != null) {
            unregisterReceiver(deviceDetachedReceiver);
            deviceDetachedReceiver = null;
        }
    }

    private void attachDevice()
    {
        if(mUsbManager == null) {
            mUsbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
        }
        // Map of all currently connected USB devices; when it is empty the loop does nothing and
        // device stays null.
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Log.d("Detect ", deviceList.size() + " USB device(s) found");
        // Takes the first device that updateUsbDevice accepts as a TSC printer. If none matches,
        // the device field is left unset, so a detached printer is not kept.
        device = null;
        for(UsbDevice dev : deviceList.values()) {
            if(updateUsbDevice(dev)) {
                device = dev;
                break;
            }
        }
        if(device != null) {
            // Asks the user to grant access to the found printer; the answer arrives as the
            // ACTION_USB_PERMISSION broadcast.
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_ONE_SHOT);
            if(mUsbManager == null) {
                mUsbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
            }
            mUsbManager.requestPermission(device, mPermissionIntent);
        }
    }

    /**
     * Returns true for any device whose vendor id equals TscPrinter.VENDOR_ID, and shows a toast
     * each time, including on every rescan after a detach.
     */
    private boolean updateUsbDevice(UsbDevice device) {
        if(device != null) {
            if(device.getVendorId() == TscPrinter.VENDOR_ID) {
                toast("К USB подключен Tsc Printer");

                TscPrinter printer = new TscPrinter();
                // The address is the vendor id as text, so every USB TSC printer is saved under
                // the same address.
                printer.setAddress(TscPrinter.VENDOR_ID + "");
                // Falls back to the system device name when the product name is null or empty.
                printer.setTitle(TextUtils.isEmpty(device.getProductName()) ? device.getDeviceName() : device.getProductName());
                printer.setPrinterType(PrinterType.USB);
                // The spinner is rebuilt only when savePrinter returns true and the spinner
                // already exists.
                if(TscStorage.savePrinter(printer) && printersSp != null) {
                    adapter = new PrinterSpinnerAdapter(this, android.R.layout.simple_spinner_item, TscStorage.getPrinters());
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    printersSp.setAdapter(adapter);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Only BLUETOOTH printers take the connect-then-print path; every other type is printed
     * through the USB port.
     */
    private void print(PrinterConfig config, TiResult result) {
        TscPrinter tscPrinter = (TscPrinter) printersSp.getSelectedItem();
        if(tscPrinter.getPrinterType() == PrinterType.BLUETOOTH) {
            beforePrintConnect = true;
            setBluetooth();
        } else {
            printTscUsb(config, result);
        }
    }

    private void printTscUsb(PrinterConfig printerConfig, TiResult tiResult) {
        if(mUsbManager == null) {
            mUsbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
        }
        // Opens whichever device the last scan or attach intent stored.
        TscUSB.openport(mUsbManager, device);

        // For width 58 and height 40 this sends "SIZE 58 mm,40 mm"; with gap 2 the next command is
        // "GAP 2 mm,0 mm".
        String sizeCmd = "SIZE " + printerConfig.getSize().getWidth() + " mm," + printerConfig.getSize().getHeight() + " mm\r\n";
        Log.d(TAG, "command: " + sizeCmd);
        TscUSB.sendcommand(sizeCmd);

        String gapCmd = "GAP " + printerConfig.getGap() + " mm,0 mm\r\n";
        Log.d(TAG, "command: " + gapCmd);
        TscUSB.sendcommand(gapCmd);

        Log.d(TAG, "command: CLS\r\n");
        // CLS clears the image buffer, so the text lines start on an empty label before PRINT 1.
        TscUSB.sendcommand("CLS\r\n");

        finalVariant(printerConfig, tiResult);

        Log.d(TAG, "command: PRINT 1\r\n");
        TscUSB.sendcommand("PRINT 1\r\n");
        TscUSB.closeport(3000);
    }

    private void finalVariant(PrinterConfig printerConfig, TiResult tiResult) {
        // Fonts are numbered from 1, so the font with ordinal 2 is sent as "3".
        int font_num = printerConfig.getFont().ordinal() + 1;
        // Closes the font quote and adds rotation 0 and scale 1,1, so each line becomes TEXT
        // 10,20,"3",0,1,1,"text" with the y value growing by 30 per line.
        String font_name = font_num + "\",0,1,1,\"";

        GlobalApplication.getSharedPreferences();

        String l1_command = "TEXT 10,20,\"" + font_name + getString(R.string.print_line1) + "\"\r\n";
        Log.d(TAG, "command: " + l1_command);
        TscUSB.sendcommand(l1_command);

        String l2_command = "TEXT 10,50,\"" + font_name + getString(R.string.print_line2, getCarNumber(tiResult)) + "\"\r\n";
        Log.d(TAG, "command: " + l2_command);
        TscUSB.sendcommand(l2_command);

        String l3_command = "TEXT 10,80,\"" + font_name + getString(R.string.print_line3, tiResult.formatInspectionTime()) + "\"\r\n";
        Log.d(TAG, "command: " + l3_command);
        TscUSB.sendcommand(l3_command);

        String l4_command = "TEXT 10,110,\"" + font_name + getString(R.string.print_line4, tiResult.getMasterLastName() + " " + tiResult.getMasterFirstName()) + "\"\r\n";
        Log.d(TAG, "command: " + l4_command);
        TscUSB.sendcommand(l4_command);

        String l5_command = "TEXT 10,140,\"" + font_name + getString(R.string.print_line5, "") + "\"\r\n";
        Log.d(TAG, "command: " + l5_command);
        TscUSB.sendcommand(l5_command);

        // Colons are stripped, so a fingerprint like AB:CD prints as ABCD.
        String l6_command = "TEXT 10,170,\"" + font_name + tiResult.getFingerprint().replaceAll(":", "") + "\"\r\n";
        Log.d(TAG, "command: " + l6_command);
        TscUSB.sendcommand(l6_command);
    }

    /**
     * Uses the car number from the result, or the fixed number from preferences when it is null or
     * empty; the screen and both print paths call this.
     */
    private String getCarNumber(TiResult tiResult) {
        if(!TextUtils.isEmpty(tiResult.getCarNumber())) {
            return tiResult.getCarNumber();
        } else {
            return PrefsUtils.getString(MainActivity.KEY_FIXED_NUMBER);
        }
    }

    private BroadcastReceiver createDeviceDeattachedReceiver()
    {
        // Every detach triggers a full rescan, so the device field ends up null once no TSC
        // printer remains attached.
        deviceDetachedReceiver= new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.d(TAG, "deAttached onReceive: " + intent);
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
                {
                    attachDevice();
                }
            }
        };
        return deviceDetachedReceiver;
    }

    /**
     * Has three outcomes: a toast when the phone has no Bluetooth adapter, the system enable
     * request when Bluetooth is off (continued in onActivityResult), or, when it is on, either
     * connecting to the selected printer or opening the device list, depending on
     * beforePrintConnect.
     */
    public void setBluetooth() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter == null) {
            toast("Этот девайс не поддерживает Bluetooth!");
        } else if(!bluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, ENABLE_BT_REQUEST);

        } else if (bluetoothAdapter.isEnabled()){
            if(beforePrintConnect) {
                TscPrinter tscPrinter = (TscPrinter) printersSp.getSelectedItem();
                connectBle(tscPrinter.getAddress());
            } else {
                showBluetoothList();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == ENABLE_BT_REQUEST) {
            switch (resultCode) {
                // Bluetooth is now on, so the same choice as in setBluetooth is made: connect for
                // a pending print, otherwise show the list.
                case RESULT_OK:
                    if(beforePrintConnect) {
                        TscPrinter tscPrinter = (TscPrinter) printersSp.getSelectedItem();
                        connectBle(tscPrinter.getAddress());
                    } else {
                        showBluetoothList();
                    }
                    break;
                case RESULT_CANCELED:
                    toast("Приложению требуется включить bluetooth");
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showBluetoothList() {
        // The callback saves the picked device as a Bluetooth printer keyed by its address and
        // rebuilds the spinner; no connection is made until a print is started.
        bleDeviceDialog.showForResult(getSupportFragmentManager(), blDevice -> {
            Log.d(TAG, "device choose: " + blDevice.getName());
            this.blDevice = blDevice;
            bleDeviceDialog.dismiss();

            TscPrinter printer = new TscPrinter();
            printer.setAddress(blDevice.getAddress());
            printer.setTitle(blDevice.getName());
            printer.setPrinterType(PrinterType.BLUETOOTH);
            if(TscStorage.savePrinter(printer)) {
                adapter = new PrinterSpinnerAdapter(this, android.R.layout.simple_spinner_item, TscStorage.getPrinters());
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                printersSp.setAdapter(adapter);
            }
        }, bluetoothAdapter);
    }

    private void printByBle() {
        // The flag is cleared first, so later taps on the Bluetooth button open the device list
        // again.
        beforePrintConnect = false;
        toast("Печать....");
        binder.writeDataByYouself(new UiExecute() {
            @Override
            public void onsucess() {

            }

            @Override
            public void onfailed() {

            }
        }, new ProcessData() {
            @Override
            public List<byte[]> processDataBeforeSend() {
                // Config and result are read again from storage each time the bytes are built, not
                // taken from the objects captured in onCreate.
                PrinterConfig printerConfig = TscStorage.getPrinterConfig();
                TiResult tiResult = TiResultStorage.getResult();

                // The charset for encoding text and the printer code page are both set to 1251, so
                // Cyrillic captions are encoded and printed with the same table.
                DataForSendToPrinterTSC.setCharsetName("cp1251");

                // Command order is SIZE, CLS, CODEPAGE, six TEXT lines at the same coordinates as
                // the USB path, then PRINT 1.
                byte[] data1 = DataForSendToPrinterTSC.sizeBymm(printerConfig.getSize().getWidth(), printerConfig.getSize().getHeight());
                byte[] data2 = DataForSendToPrinterTSC.cls();
                byte[] data3 = DataForSendToPrinterTSC.codePage("1251");

                int fontNumber = printerConfig.getFont().ordinal() + 1;
                byte[] data4 = DataForSendToPrinterTSC.text(10,20, "" + fontNumber, 0, 1, 1, getString(R.string.print_line1));
                byte[] data5 = DataForSendToPrinterTSC.text(10,50, "" + fontNumber, 0, 1, 1, getString(R.string.print_line2, getCarNumber(tiResult)));
                byte[] data6 = DataForSendToPrinterTSC.text(10,80, "" + fontNumber, 0, 1, 1, getString(R.string.print_line3, tiResult.formatInspectionTime()));
                byte[] data7 = DataForSendToPrinterTSC.text(10,110, "" + fontNumber, 0, 1, 1, getString(R.string.print_line4, tiResult.getMasterLastName() + " " + tiResult.getMasterFirstName()));
                byte[] data8 = DataForSendToPrinterTSC.text(10,140, "" + fontNumber, 0, 1, 1, getString(R.string.print_line5, ""));
                byte[] data9 = DataForSendToPrinterTSC.text(10,170, "" + fontNumber, 0, 1, 1, tiResult.getFingerprint().replaceAll(":", ""));
                byte[] data10 = DataForSendToPrinterTSC.print(1);
                // All commands are merged into one byte array, so the list holds a single element
                // and the whole label goes out as one piece.
                byte[] allByte = StringUtils.byteMerger(data1, data2);
                allByte = StringUtils.byteMerger(allByte, data3);
                allByte = StringUtils.byteMerger(allByte, data4);
                allByte = StringUtils.byteMerger(allByte, data5);
                allByte = StringUtils.byteMerger(allByte, data6);
                allByte = StringUtils.byteMerger(allByte, data7);
                allByte = StringUtils.byteMerger(allByte, data8);
                allByte = StringUtils.byteMerger(allByte, data9);
                allByte = StringUtils.byteMerger(allByte, data10);
                List<byte[]> list = new ArrayList<>();
                list.add(allByte);

                return list;
            }
        });
    }

    private void toast(String message) {
        // Posts to the UI thread, so it can be called from the binder callbacks as well as from UI
        // code.
        runOnUiThread(() -> {
            Toast.makeText(PrintActivity.this, message, Toast.LENGTH_LONG).show();
        });
    }

}
