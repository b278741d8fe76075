/*
 * Drives ProfileActivity under Robolectric through its two Bluetooth screens. One screen talks to
 * a bonded OBD-II adapter over an RFCOMM socket. The other talks to a BLE band through
 * BluetoothLeService. The OBD tests queue the adapter's answers in the shadow socket's input
 * feeder before the app reads them, then read back every byte the app wrote from the socket's
 * output sink. The band test builds the GATT services the app will discover, picks the band in the
 * choice dialog and pushes heart-rate and ECG notifications straight into the app's GATT callback.
 */
package ru.lornelix.client.view.profile;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.pires.obd.commands.PersistentCommand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.lornelix.client.R;
import ru.lornelix.client.auth.UserSessionManager;
import ru.lornelix.client.utils.TaskRunner;
import ru.lornelix.client.view.profile.fit.BluetoothLeService;
import ru.lornelix.client.view.profile.fit.ble.BleResultParser;
import ru.lornelix.client.view.profile.fit.ble.TestBle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lornelix.client.TestSupport.waitFor;

/** OBD-II reader and fitness band, each opened from ProfileActivity's drawer. */
@RunWith(RobolectricTestRunner.class)
public class ObdFitTest {
    /**
     * The default adapter, enabled in setUp; bonded() registers devices on it, and the band test
     * takes its LE scanner shadow from it.
     */
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        UserSessionManager.getInstance().login("hash");
        // Every test starts with a logged-in session and an adapter reported as enabled.
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The library keeps the VIN it has read for every later VinCommand, also across tests.
        PersistentCommand.reset();
    }

    @Test
    public void obdPollsAdapterAnswersAndStopClearsThem() throws Exception {
        BluetoothDevice elm = bonded("AA:BB:CC:DD:EE:01", "OBDII");
        BluetoothSocket socket = elm.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The three answers, each ended by the '>' prompt, are queued before the app connects;
        // they answer the setup commands AT E0, AT L0 and AT SP 0 that the assertion below finds
        // first in the sent bytes.
        OutputStream answers = shadowOf(socket).getInputStreamFeeder();
        answers.write("OK\r\r>OK\r\r>OK\r\r>".getBytes());

        AppCompatActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        activity.findViewById(R.id.obdTv).performClick();
        idle();
        // Choose opens an AlertDialog of bonded devices; bonded() left only OBDII there, so row 0
        // is that adapter.
        activity.findViewById(R.id.chooseBtn).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        assertEquals("OBDII", text(activity, R.id.deviceTv));
        // Start turns enabled only once the socket connection, made off the UI thread, has
        // finished.
        waitFor(() -> activity.findViewById(R.id.startBtn).isEnabled());

        // One polling round, answered in the order sent: 09 02, 01 0D, 01 0C, 01 2F, 01 5E. Speed
        // is 0x32 = 50, RPM is (0x1A·256 + 0xF8) / 4 = 6904 / 4 = 1726, fuel level is 0x80·100/255
        // = 50.19608 and fuel rate is 0x0190/20 = 400/20 = 20.0. The VIN answer spans three
        // frames, and its 014 header counts 0x14 = 20 bytes: 49 02 01 and the 17 characters.
        answers.write(("014\r0: 49 02 01 57 50 30\r1: 5A 5A 5A 39 39 5A 54\r2: 53 33 39 32 31 32 34\r\r>"
                + "41 0D 32\r\r>41 0C 1A F8\r\r>41 2F 80\r\r>41 5E 01 90\r\r>").getBytes());
        activity.findViewById(R.id.startBtn).performClick();
        // The consumption field is filled last of the round, so the loop idles up to 200 times,
        // about 10 s, until it shows text.
        for (int i = 0; i < 200 && text(activity, R.id.consumTv).isEmpty(); i++) {
            idle();
        }
        assertEquals("WP0ZZZ99ZTS392124", text(activity, R.id.vinTv));
        assertEquals("50", text(activity, R.id.speedTv));
        assertEquals("1726", text(activity, R.id.rpmTv));
        assertEquals("50.19608", text(activity, R.id.levelFuelTv));
        assertEquals("20.0", text(activity, R.id.consumTv));
        activity.findViewById(R.id.stopBtn).performClick();
        // Closing the feeder after Stop ends the input stream, so no read stays waiting for more
        // answers.
        answers.close();

        InputStream sent = shadowOf(socket).getOutputStreamSink();
        byte[] commands = new byte[sent.available()];
        sent.read(commands);
        // Only the start is checked, because more rounds may have been sent before Stop took
        // effect.
        assertTrue(new String(commands).startsWith("AT E0\rAT L0\rAT SP 0\r09 02\r01 0D\r01 0C\r01 2F\r01 5E\r"));
        assertEquals("WP0ZZZ99ZTS392124", text(activity, R.id.vinTv));
        // Stop blanks the four live readings but keeps the VIN, and Start becomes usable again.
        assertEquals("", text(activity, R.id.speedTv) + text(activity, R.id.rpmTv)
                + text(activity, R.id.levelFuelTv) + text(activity, R.id.consumTv));
        assertTrue(activity.findViewById(R.id.startBtn).isEnabled());
    }

    @Test
    public void obdKeepsOnePollerOnItsOwnSocket() throws Exception {
        BluetoothSocket socket = bonded("AA:BB:CC:DD:EE:01", "OBDII").createRfcommSocketToServiceRecord(UUID.randomUUID());
        OutputStream answers = shadowOf(socket).getInputStreamFeeder();
        answers.write("OK\r\r>OK\r\r>OK\r\r>".getBytes());
        // Only the three setup answers are ever readable, so this test checks what is written
        // rather than what is shown.
        answers.close();
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        AppCompatActivity activity = controller.get();
        activity.findViewById(R.id.obdTv).performClick();
        idle();
        activity.findViewById(R.id.chooseBtn).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The connection is made off the UI thread; Start follows it.
        assertFalse(activity.findViewById(R.id.startBtn).isEnabled());
        waitFor(() -> activity.findViewById(R.id.startBtn).isEnabled());

        // Leaving the app and coming back keeps one poller, and Stop ends it.
        activity.findViewById(R.id.startBtn).performClick();
        // Pausing and resuming while polling must not start a second poller; the empty quiet()
        // after Stop shows nothing is left sending.
        controller.pause().resume();
        activity.findViewById(R.id.stopBtn).performClick();
        assertEquals("", quiet(sent));

        // A view created again on the same fragment sends each command once a round.
        Fragment obd = activity.getSupportFragmentManager().findFragmentById(R.id.nav_frame);
        // Detaching and attaching destroys and recreates the fragment's view while the same
        // fragment instance stays.
        activity.getSupportFragmentManager().beginTransaction().detach(obd).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(obd).commitNow();
        activity.findViewById(R.id.startBtn).performClick();
        String round = "";
        // Reads the sink every 20 ms, for up to about 2 s, until the last command of a round, 01
        // 5E, has gone out.
        for (int i = 0; i < 100 && !round.contains("01 5E"); i++) {
            Thread.sleep(20);
            round += drain(sent);
        }
        activity.findViewById(R.id.stopBtn).performClick();
        // Lets a round already in flight finish, so the count below covers every command written.
        Thread.sleep(300);
        // Splitting on the speed command gives 2 pieces when it was sent once. A second poller
        // sending it twice would give 3.
        assertEquals(2, (round + drain(sent)).split("01 0D").length);

        // Recreated while polling: the old socket is closed, the old poller stops, and a device
        // can be chosen again.
        activity.findViewById(R.id.startBtn).performClick();
        // Recreated mid-poll: the old activity's socket must be closed and its poller silent,
        // which the next three checks confirm.
        AppCompatActivity recreated = controller.recreate().get();
        idle();
        assertFalse(socket.isConnected());
        assertEquals("", quiet(sent));
        assertTrue(recreated.findViewById(R.id.chooseBtn).isEnabled());
    }

    /** What is sent between 0.3 s and 1.6 s from now, when any round in flight has ended. */
    private static String quiet(InputStream sent) throws Exception {
        // The first wait and drain throw away what a round in flight still sends. The text written
        // in the following 1.3 s is returned, so "" means no poller is still running.
        Thread.sleep(300);
        drain(sent);
        Thread.sleep(1300);
        return drain(sent);
    }

    private static String drain(InputStream sent) throws Exception {
        // available() sizes the buffer to what is already written, so the read does not block and
        // returns "" when nothing is pending.
        byte[] bytes = new byte[sent.available()];
        sent.read(bytes);
        return new String(bytes);
    }

    @Test
    public void fitBandEcgFillsPulsePressureAndIndexes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Binding to BluetoothLeService hands back the binder of a real service instance set up by
        // Robolectric, so the screen runs the service's own code.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
        BluetoothDevice band = bonded("AA:BB:CC:DD:EE:02", "Band");
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(TestBle.SYS_CMD_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic ecg = notifying(TestBle.ECG_HARACTERISTIC_UUID);
        // 0x2A37 is the standard Heart Rate Measurement characteristic and 0x180D the standard
        // Heart Rate service.
        BluetoothGattCharacteristic hr = notifying(UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"));
        // Runs when the app opens a GATT connection to the band. It adds the three services for
        // discovery and lets the ECG and heart-rate characteristics notify.
        shadowOf(band).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service(TestBle.SYS_UUID, command));
            shadowOf(gatt).addDiscoverableService(service(TestBle.ECG_UUID, ecg));
            shadowOf(gatt).addDiscoverableService(service(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), hr));
            shadowOf(gatt).allowCharacteristicNotification(ecg);
            shadowOf(gatt).allowCharacteristicNotification(hr);
        });

        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        AppCompatActivity activity = controller.get();
        activity.findViewById(R.id.fitTv).performClick();
        idle();
        // A band that advertises twice during the scan keeps one row.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(band, null, -50, 0));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(band, null, -60, 1));
        activity.findViewById(R.id.chooseBtn).performClick();
        idle();
        // The tag is looked up exactly as the app spells it.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bleChoiseDialog");
        assertEquals(1, ((RecyclerView) dialog.getDialog().findViewById(R.id.findedRv)).getAdapter().getItemCount());
        RecyclerView paired = dialog.getDialog().findViewById(R.id.pairedRv);
        // The band is picked from the paired list, where bonded() made it row 0.
        paired.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.blDeviceTv).performClick();
        idle();
        assertEquals("Band", text(activity, R.id.deviceTv));
        BluetoothGatt gatt = shadowOf(band).getBluetoothGatts().get(0);
        // The connection change is simulated by hand; until then the shadow GATT stays
        // unconnected.
        shadowOf(band).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        assertTrue(activity.findViewById(R.id.findDeviceBtn).isEnabled());
        activity.findViewById(R.id.measureBtn).performClick();
        idle();
        // Pressing Measure must write exactly the parser's start-measure bytes to the command
        // characteristic.
        assertArrayEquals(BleResultParser.startMeasure(), shadowOf(gatt).getLatestWrittenBytes());

        // The band: 125 bpm heart rate, and an ECG with a beat every 60 samples (125 per second).
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // A flags byte of 0 selects the 8-bit format, so the second byte, 125, is the heart rate.
        hr.setValue(new byte[]{0, 125});
        callback.onCharacteristicChanged(gatt, hr);
        int[] beat = {0, 0, -1, 6, 12, 3, -3, -1};
        // 110 notifications of 9 samples each make 990 samples, about 7.9 s at 125 samples a
        // second. Only the first byte of each 2-byte sample is set.
        for (int n = 0; n < 990; n += 9) {
            byte[] value = new byte[18];
            for (int j = 0; j < 9; j++) {
                int phase = (n + j) % 60;
                // Phases 0–7 follow the beat template, phases 31–44 hold 1, and every other phase
                // is 0. With 60 samples a beat at 125 a second, that is 125 beats a minute.
                value[2 * j] = (byte) (phase < beat.length ? beat[phase] : phase > 30 && phase < 45 ? 1 : 0);
            }
            ecg.setValue(value);
            callback.onCharacteristicChanged(gatt, ecg);
        }
        idle();
        // Waits up to 60 s for a task queued on the TaskRunner to run. Then it runs main-looper
        // work due within the next second, which delivers the results to the views.
        CountDownLatch done = new CountDownLatch(1);
        TaskRunner.getInstance().executeAsync(done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("125", text(activity, R.id.pulseTv));
        assertEquals("150 / 96", text(activity, R.id.pressureTv));
        assertEquals("72", text(activity, R.id.healthIndexTv));
        assertEquals("65", text(activity, R.id.fatigueTv));
        assertEquals("67", text(activity, R.id.physAndMentLoadTv));

        // Recreated while the device dialog is shown, the dialog closes instead of crashing.
        activity.findViewById(R.id.chooseBtn).performClick();
        idle();
        // Recreated while the choice dialog is shown, the dialog must be gone, not restored.
        AppCompatActivity recreated = controller.recreate().get();
        idle();
        assertNull(recreated.getSupportFragmentManager().findFragmentByTag("bleChoiseDialog"));
    }

    private BluetoothDevice bonded(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // setBondedDevices replaces the whole set, so after each call the named device is the only
        // bonded one.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // Each notifying characteristic gets a descriptor under TestBle's notify UUID, writable,
        // for the app to enable notifications on.
        characteristic.addDescriptor(new BluetoothGattDescriptor(TestBle.NOTIFY_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic characteristic) {
        // A primary service holding just the one characteristic, handed to the shadow GATT for
        // discovery.
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        return service;
    }

    private static String text(AppCompatActivity activity, int id) {
        // Assumes the view with this id is a TextView; any other view type throws
        // ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() throws InterruptedException {
        // Sleeping first gives background threads time to post their results; idle() then runs
        // every main-looper task due now.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
