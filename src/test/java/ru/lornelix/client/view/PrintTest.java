/*
 * Tests that drive PrintActivity under Robolectric and check the exact label text it sends to a
 * printer. setUp clears TscStorage's static fields, logs in, saves the inspection result whose
 * fields fill the label, and binds PosprinterService to a real binder. The USB test registers a
 * device, edits the width, gap and font, prints, and reads what TSCUSBActivity recorded. The
 * Bluetooth tests pair a device, pick it in the device dialog or have it saved already, then read
 * the socket or wait for the failure toast. The last test destroys the activity before the print
 * service connects.
 */
package ru.lornelix.client.view;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.tscdll.TSCUSBActivity;

import net.posprinter.service.PosprinterService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import ru.lornelix.client.R;
import ru.lornelix.client.TestSupport;
import ru.lornelix.client.auth.UserSessionManager;
import ru.lornelix.client.storage.result.TiResult;
import ru.lornelix.client.storage.result.TiResultStorage;
import ru.lornelix.client.storage.tsc.PrinterType;
import ru.lornelix.client.storage.tsc.TscPrinter;
import ru.lornelix.client.storage.tsc.TscStorage;
import ru.lornelix.client.view.ble.BleDeviceDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Label settings kept, a label printed over USB (TSPL to the TSC library) and over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    /**
     * Shared tail of the label's first lines; the %s is the font number. For example,
     * String.format(LINES, 3) gives TEXT 10,50,"3",0,1,1,... The plate in it matches the car
     * number saved in setUp.
     */
    private static final String LINES = "\"Технический осмотр\"\r\nTEXT 10,50,\"%s\",0,1,1,\"Гос. номер: А123ВС77\"\r\n";

    @Before
    public void setUp() {
        // Both static fields are cleared by reflection, so no config or printer list left in
        // memory by an earlier test is seen here; the USB test relies on the default width of 60.
        ReflectionHelpers.setStaticField(TscStorage.class, "config", null);
        ReflectionHelpers.setStaticField(TscStorage.class, "printers", null);
        UserSessionManager.getInstance().login("hash");
        // The saved result supplies the printed fields: number, master name and fingerprint. The
        // fingerprint AB:CD:EF is expected on the label as ABCDEF.
        TiResult result = new TiResult();
        result.setCarNumber("А123ВС77");
        result.setMasterLastName("Иванов");
        result.setMasterFirstName("Пётр");
        result.setFingerprint("AB:CD:EF");
        result.setTimeZone("Europe/Moscow");
        TiResultStorage.saveResult(result);
        Application app = RuntimeEnvironment.getApplication();
        // Without this mapping Robolectric has no service behind the component, so PrintActivity's
        // bindService would get no binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PosprinterService.class),
                Robolectric.setupService(PosprinterService.class).onBind(null));
    }

    @Test
    public void usbPrinterPrintsLabelWithKeptSettings() {
        // The device carries TscPrinter.VENDOR_ID, the vendor id that the printer code defines.
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", TscPrinter.VENDOR_ID, 1, 0, 0, 0, "TSC", null, "1.0",
                new UsbConfiguration[0], "S1", false, false, false, false, false)
                .build(IUsbSerialReader.Stub.asInterface(new Binder()));
        // The second argument grants USB permission for the device, so no permission prompt is
        // involved.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usb, true);

        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class).setup().get();
        TextView width = activity.findViewById(R.id.widthEt);
        TextView gap = activity.findViewById(R.id.gapEt);
        assertEquals("60", width.getText().toString());
        // Focus moves onto each field before it is edited and off it afterwards, as when a user
        // types; the last move takes focus off the gap field after its edit.
        width.requestFocus();
        width.setText("58");
        gap.requestFocus();
        gap.setText("2");
        width.requestFocus();
        ((Spinner) activity.findViewById(R.id.fontsSp)).setSelection(2);
        // Sleeps, then runs the main-looper tasks that the edits and the selection posted, before
        // the print button's state is checked.
        idle();
        assertTrue(activity.findViewById(R.id.printBtn).isEnabled());
        activity.findViewById(R.id.printBtn).performClick();

        // The expected prefix shows the kept settings: SIZE 58 mm from the edited width and GAP 2
        // mm from the gap. Font position 2 prints as "3".
        String sent = TSCUSBActivity.getSent();
        assertTrue(sent, sent.startsWith("SIZE 58 mm,30 mm\r\nGAP 2 mm,0 mm\r\nCLS\r\nTEXT 10,20,\"3\",0,1,1,"
                + String.format(LINES, 3)));
        assertTrue(sent, sent.contains("TEXT 10,110,\"3\",0,1,1,\"Проверил: Иванов Пётр\"\r\n"));
        assertTrue(sent, sent.endsWith("TEXT 10,170,\"3\",0,1,1,\"ABCDEF\"\r\nPRINT 1\r\n"));
    }

    @Test
    public void bluetoothPrinterPrintsLabelOverSocket() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("BT Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ReflectionHelpers.setStaticField(TiResultStorage.class, "result", null); // reloaded, as after a restart

        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class).setup().get();
        activity.findViewById(R.id.bleConnectBtn).performClick();
        idle();
        // The dialog is looked up by its tag, spelled exactly as the activity registers it.
        BleDeviceDialog dialog = (BleDeviceDialog) activity.getSupportFragmentManager().findFragmentByTag("bleChoiseDialog");
        RecyclerView paired = dialog.getDialog().findViewById(R.id.pairedRv);
        paired.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.blDeviceTv).performClick();
        idle();
        assertEquals("BT Printer", ((Spinner) activity.findViewById(R.id.printersSp)).getSelectedItem().toString());
        activity.findViewById(R.id.printBtn).performClick();

        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Pumps the looper and copies socket bytes for at most 200 rounds, each at least 50 ms,
        // until the terminator appears. The bytes are decoded as windows-1251 because the label
        // sets CODEPAGE 1251 for its Cyrillic text.
        for (int i = 0; i < 200 && !bytes.toString("windows-1251").contains("PRINT 1,1\r\n"); i++) {
            idle();
            while (sink.available() > 0) {
                bytes.write(sink.read());
            }
        }
        shadowOf(socket).getInputStreamFeeder().close();
        String label = bytes.toString("windows-1251");
        // This label differs from the USB one: default width 60, no GAP line, a CODEPAGE command,
        // font "1", and PRINT 1,1 at the end.
        assertTrue(label, label.startsWith("SIZE 60 mm,30 mm\r\nCLS\r\nCODEPAGE 1251\r\nTEXT 10,20,\"1\",0,1,1,"
                + String.format(LINES, 1)));
        assertTrue(label, label.contains("TEXT 10,170,\"1\",0,1,1,\"ABCDEF\"\r\nPRINT 1,1\r\n"));
    }

    @Test
    public void bluetoothConnectionFailureIsToldAndTheButtonListsDevicesAgain() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        printer.createRfcommSocketToServiceRecord(UUID.randomUUID()).close(); // the printer does not answer
        TscPrinter saved = new TscPrinter();
        saved.setAddress(printer.getAddress());
        saved.setTitle("BT Printer");
        saved.setPrinterType(PrinterType.BLUETOOTH);
        // With a saved Bluetooth printer at this address, the print button targets it directly,
        // with no device dialog.
        TscStorage.savePrinter(saved);

        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.printBtn).performClick();
        // The failure toast comes only after the connection attempt ends, so the test polls for
        // it.
        TestSupport.waitFor(() -> "Подключение не удалось!".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.bleConnectBtn).performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("bleChoiseDialog"));
    }

    @Test
    public void closedBeforeThePrinterServiceConnects() {
        // The static binder is cleared so that a connection left by an earlier test does not count
        // as already connected.
        ReflectionHelpers.setStaticField(PrintActivity.class, "binder", null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, PosprinterService.class)); // its onServiceConnected never comes
        // The test passes if destroy completes while the service binding is still pending.
        Robolectric.buildActivity(PrintActivity.class).setup().destroy();
    }

    /**
     * Sleeps 50 ms so background work can post its results, then runs every due main-looper task.
     */
    private static void idle() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
