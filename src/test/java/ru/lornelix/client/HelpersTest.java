/*
 * Robolectric tests that call helper classes directly, the way their callers would. The helpers
 * are a toast service, the file upload runnable, the upload notification, MessageDialog, Bluetooth
 * device choice, BLE checks and logging. TestSupport prepares shared state before each test, and
 * tearDown stops server.InspectionServer after it. Main-looper work is run by idling the looper
 * explicitly. Background work is awaited with waitFor or Future.get.
 */
package ru.lornelix.client;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.lornelix.client.auth.UserSessionManager;
import ru.lornelix.client.log.LogModel;
import ru.lornelix.client.log.LogService;
import ru.lornelix.client.remote.fastupload.DoneHandler;
import ru.lornelix.client.remote.fastupload.FileRunnable;
import ru.lornelix.client.remote.fastupload.NotificationHelper;
import ru.lornelix.client.remote.java.JavaRemoteService;
import ru.lornelix.client.storage.StepScheme;
import ru.lornelix.client.utils.BleUtils;
import ru.lornelix.client.utils.BluetoothConnector;
import ru.lornelix.client.utils.PrefsUtils;
import ru.lornelix.client.view.FinalActivity;
import ru.lornelix.client.view.MessageDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.lornelix.client.TestSupport.waitFor;

/** Helpers no screen reaches yet, each called as its caller would. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * The Robolectric application, used as the Context for intents, files and the package manager
     * shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        server.InspectionServer.stop();
    }


    @Test
    public void toastServiceRepeatsTextUntilDestroyed() throws Exception {
        // The text extra is what the service is expected to keep showing.
        Intent intent = new Intent(app, ToastService.class).putExtra("text", "Проверка связи");
        ServiceController<ToastService> service = Robolectric.buildService(ToastService.class, intent)
                .create().startCommand(0, 1);
        // The toasts come from a background executor, so the test polls until at least two appear,
        // which shows the text repeats.
        waitFor(() -> ShadowToast.shownToastCount() >= 2);
        assertEquals("Проверка связи", ShadowToast.getTextOfLatestToast());
        // Destroying the service has to shut its executor down; the next line waits up to five
        // seconds for that.
        service.destroy();
        // The loop ends: no later toast.
        assertTrue(service.get().executor.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void fileRunnableUploadsStepFileAndReportsDone() throws Exception {
        // Session, location and address are put into preferences first, as they would be before an
        // upload.
        UserSessionManager.toHash("А123ВС77", "driver1");
        PrefsUtils.saveLatitude(55.8846);
        PrefsUtils.saveLongitude(37.5453);
        PrefsUtils.saveAddress("Москва");
        StepScheme step = new StepScheme();
        step.setOrder(2);
        step.setFileName("step_2.jpg");
        byte[] bytes = "шаг 2".getBytes(StandardCharsets.UTF_8);
        // The file goes into the external "steps" directory under the step's file name, where step
        // media are looked up.
        Files.write(new File(app.getExternalFilesDir("steps"), "step_2.jpg").toPath(), bytes);
        List<Integer> statuses = Collections.synchronizedList(new ArrayList<>());
        // Records the status only when the step passed in is this very object; any other step adds
        // null and fails the final equality check.
        DoneHandler handler = (s, status) -> statuses.add(s == step ? status : null);

        // No inspection open yet: the server refuses the file.
        Executors.newSingleThreadExecutor().submit(new FileRunnable(step, handler)).get();
        File plate = new File(app.getCacheDir(), "plate.jpg");
        Files.write(plate.toPath(), new byte[]{1, 2, 3});
        // Starting an inspection with a plate photo makes the server accept the same upload on the
        // second run.
        JavaRemoteService.getInstance().start(plate);
        // get() waits for each runnable to finish, so the statuses list holds error then complete,
        // in that order.
        Executors.newSingleThreadExecutor().submit(new FileRunnable(step, handler)).get();
        assertEquals(List.of(DoneHandler.STATUS_ERROR, DoneHandler.STATUS_COMPLETE), statuses);
    }

    @Test
    public void notificationHelperOpensFinalActivityWithCount() {
        // The count 3 must show up both in the text and as the PARAM_COUNT extra of the intent
        // that opens FinalActivity.
        Notification notification = NotificationHelper.buildNotification(app, 3);
        assertEquals(GlobalApplication.CHANNEL, notification.getChannelId());
        assertEquals("Отправка файлов", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Отправленно: 3", notification.extras.getString(Notification.EXTRA_TEXT));
        // The PendingIntent's shadow exposes the Intent it wraps.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FinalActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra(NotificationHelper.PARAM_COUNT, 0));
    }

    @Test
    public void messageDialogShowsTextAndOkCloses() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new MessageDialog().show(activity.getSupportFragmentManager(), "message");
        // show commits the fragment asynchronously; idling the main looper lets the dialog appear
        // before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is taken as the first child of the OK button's parent, so this depends on the
        // order of the dialog layout.
        assertEquals("Внимание!", ((TextView) ((android.view.ViewGroup) dialog.findViewById(R.id.okBtn).getParent())
                .getChildAt(0)).getText().toString());
        dialog.findViewById(R.id.okBtn).performClick();
        // Dismissal also goes through the looper, so it is idled again before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bluetoothConnectorOffersBondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // A bonded device with a name should be listed as the name, a newline and the address.
        shadowOf(device).setName("OBDII");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        new BluetoothConnector().connect(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.getListView();
        assertEquals("OBDII\n00:11:22:33:44:55", list.getAdapter().getItem(0));
        // Clicking the first row picks that device and should close the chooser.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bleUtilsChecksSupportAndAsksToEnable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // BLE support is switched off and then on to cover both results, including the no_ble
        // toast on refusal.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(BleUtils.ensureBLESupported(activity));
        assertEquals(app.getString(R.string.no_ble), ShadowToast.getTextOfLatestToast());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(BleUtils.ensureBLESupported(activity));

        // The adapter's enabled state is toggled to cover both answers of isBLEEnabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(BleUtils.isBLEEnabled(activity));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(BleUtils.isBLEEnabled(activity));

        // Asking to enable should start the system ACTION_REQUEST_ENABLE activity, which the
        // activity's shadow records.
        BleUtils.showBLEDialog(activity);
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
    }

    @Test
    public void logServiceWritesFileAndTellsListener() throws Exception {
        List<LogModel> heard = new ArrayList<>();
        LogService.getInstance().setLogListener(heard::add);
        GlobalApplication.log("Пульс 72");
        // The listener is cleared right after the single log call, so later logging does not reach
        // this list.
        LogService.getInstance().setLogListener(null);
        assertEquals("Пульс 72", heard.get(0).getMessage());
        // Exactly one .log file is expected, and its last entry is " : " followed by the message
        // and a newline.
        File[] logs = GlobalApplication.getExternalAppDirectory().listFiles((d, n) -> n.endsWith(".log"));
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8).endsWith(" : Пульс 72\n"));
    }
}
