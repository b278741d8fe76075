/*
 * Robolectric tests of the final upload screen, the result screen and push handling, run against
 * the in-process inspection server. Most tests begin with startInspection, which logs a car in and
 * opens an inspection, and some then write step files with stepFile. Each then drives
 * FinalActivity through openFinal, ResultActivity, or FireBaseMessagingService, and waits on view
 * state or on the stage saved in preferences. The static `sent` list and `recorder` receiver are
 * shared across tests: setUp clears the list and registers the receiver. tearDown resets the
 * service's running flag, destroys the controller in `upload`, unregisters the receiver and stops
 * the server, so no run leaks into the next.
 */
package ru.lornelix.client.view;


import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import net.gotev.uploadservice.UploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.lornelix.client.TestSupport;
import ru.lornelix.client.FireBaseMessagingService;
import ru.lornelix.client.R;
import ru.lornelix.client.TiType;
import ru.lornelix.client.auth.UserSessionManager;
import ru.lornelix.client.remote.java.JavaRemoteService;
import ru.lornelix.client.storage.StepScheme;
import ru.lornelix.client.storage.TiStorage;
import ru.lornelix.client.storage.result.TiResult;
import ru.lornelix.client.upload.GlobalUploadObserver;
import ru.lornelix.client.upload.LornelixUploadService;
import ru.lornelix.client.upload.UploadInfo;
import ru.lornelix.client.utils.NotificationUtils;
import ru.lornelix.client.utils.PrefsUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lornelix.client.TestSupport.waitFor;

/** Upload, result, push, against the in-process server replacement. */
@RunWith(RobolectricTestRunner.class)
public class UploadResultPushTest {

    /**
     * Car number used by most tests; the push test lower-cases it to check that a differently
     * cased number still counts as the logged-in car.
     */
    public static final String CAR = "А123ВС77";
    /** Names of the step files the upload observer reported as sent, in order. */
    private static final List<String> sent = new ArrayList<>();
    /**
     * Static so one instance can be registered in setUp and unregistered in tearDown by identity.
     */
    private static final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a status extra reads as 0 and is ignored unless that equals
            // STATUS_SUCCESS; only the last path segment of the title is kept, so assertions
            // compare plain names such as step_1.jpg.
            if (intent.getIntExtra(GlobalUploadObserver.PARAM_STATUS, 0) == GlobalUploadObserver.STATUS_SUCCESS)
                sent.add(new File(intent.getStringExtra(GlobalUploadObserver.PARAM_TITLE)).getName());
        }
    };
    /**
     * Set by openFinal and left null by tests that never open FinalActivity, which is why tearDown
     * checks it before destroying.
     */
    private static ServiceController<LornelixUploadService> upload;


    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // The list is static and outlives a single test, so it is emptied here before the receiver
        // starts adding to it.
        sent.clear();
        LocalBroadcastManager.getInstance(app()).registerReceiver(recorder, new IntentFilter(GlobalUploadObserver.BROADCAST_ACTION));
    }

    @After
    public void tearDown() {
        // A test can end while a run is still marked active; later tests assert the flag is false,
        // so it is reset before the service is destroyed.
        LornelixUploadService.RUNNING.set(false);
        if (upload != null) upload.destroy();
        upload = null;
        LocalBroadcastManager.getInstance(app()).unregisterReceiver(recorder);
        // Stopped here as well as inside tests that need the server gone mid-test.
        server.InspectionServer.stop();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }


    /** Logs the car in as the login screen does and opens a pre-trip inspection on the server. */
    public static List<StepScheme> startInspection(String number, String password) throws Exception {
        // The fixed number is saved before login, and the session hash is built from the same
        // number and password the server knows for that car.
        PrefsUtils.save(MainActivity.KEY_FIXED_NUMBER, number);
        UserSessionManager.getInstance().login(UserSessionManager.toHash(number, password));
        PrefsUtils.saveTiType(TiType.PRE_TRIP);
        PrefsUtils.saveLatitude(55.88);
        PrefsUtils.saveLongitude(37.54);
        PrefsUtils.saveAddress("Москва");
        // The plate photo handed to the server's start call is a three-byte file in the app's
        // pictures directory.
        File plate = new File(app().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "registration_plate.jpg");
        Files.write(plate.toPath(), new byte[]{1, 2, 3});
        // The scheme returned by start is loaded into TiStorage and saved before its steps are
        // read back for the caller.
        TiStorage.init(JavaRemoteService.getInstance().start(plate));
        TiStorage.saveScheme();
        return TiStorage.getSteps();
    }

    /** Writes a step's file: size bytes of its order. */
    public static void stepFile(StepScheme step, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Every byte holds the step's order, so files differ in content as well as size; order 2
        // with size 3002 gives 3002 bytes of value 2.
        Arrays.fill(bytes, (byte) step.getOrder());
        Files.write(new File(app().getExternalFilesDir("steps"), step.getFileName()).toPath(), bytes);
    }

    /** The server's last result, null while there is none or the call fails. */
    public static TiResult lastResult() {
        try {
            return JavaRemoteService.getInstance().getLastResult();
        } catch (Exception e) {
            return null;
        }
    }

    /** The server's fingerprint of files stored in step order. */
    private static String fingerprint(List<StepScheme> steps) throws Exception {
        // SHA-256 over all files concatenated in the given step order, so swapping two files
        // changes the result.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (StepScheme s : steps)
            md.update(Files.readAllBytes(new File(app().getExternalFilesDir("steps"), s.getFileName()).toPath()));
        StringBuilder fp = new StringBuilder();
        // Each digest byte becomes two upper-case hex digits joined by colons, e.g. bytes 0x0A,
        // 0xFF give "0A:FF"; 32 bytes give 95 characters.
        for (byte b : md.digest()) fp.append(fp.length() > 0 ? ":" : "").append(String.format("%02X", b));
        return fp.toString();
    }

    /** Android answers the start before the bind. */
    private static FinalActivity openFinal() {
        upload = Robolectric.buildService(LornelixUploadService.class).create();
        upload.get().onStartCommand(new Intent(LornelixUploadService.ACTION_START), 0, 1);
        // Registering the binder from this same service instance means the activity's bind reaches
        // the service the test controls and later destroys.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), LornelixUploadService.class), upload.get().onBind(null));
        return Robolectric.buildActivity(FinalActivity.class).setup().get();
    }

    private static boolean shown(View root, int id) {
        // A panel counts as shown only when visible and at full alpha, so one still fading in does
        // not pass a waitFor yet.
        return root.findViewById(id).getVisibility() == View.VISIBLE && root.findViewById(id).getAlpha() == 1;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void finalActivityUploadsEveryStepInOrderThenEnds() throws Exception {
        List<StepScheme> steps = startInspection(CAR, "driver1");
        // Sizes 3001, 3002, 3003 follow the step order, giving each file distinct length and
        // content for the fingerprint check.
        for (StepScheme s : steps) stepFile(s, 3000 + s.getOrder());

        View root = openFinal().getWindow().getDecorView();
        waitFor(() -> shown(root, R.id.succeedLl));

        // The recorded order proves steps were sent one after another in scheme order.
        assertEquals(Arrays.asList("step_1.jpg", "step_2.jpg", "step_3.mp4"), sent);
        assertEquals(100, ((ProgressBar) root.findViewById(R.id.hprogressPb)).getProgress());
        assertEquals("Запуск двигателя", text(root, R.id.titleTv));
        // The server's result arrives after the success panel, so it gets its own wait before its
        // fingerprint is read.
        waitFor(() -> lastResult() != null);
        assertEquals(FinalActivity.FINAL_SUCCEED, PrefsUtils.getString(FinalActivity.INTERNAL_FINAL_STAGE));
        // Equal fingerprints show the server stored every file byte for byte and in step order.
        assertEquals(fingerprint(steps), lastResult().getFingerprint());
    }

    @Test
    public void failedUploadShowsErrorPanelAndRetryGoesOnFromThatStep() throws Exception {
        List<StepScheme> steps = startInspection(CAR, "driver1");
        stepFile(steps.get(0), 2000);
        stepFile(steps.get(2), 2000); // step 2 has no file yet

        View root = openFinal().getWindow().getDecorView();
        // Step 2's file is missing, so its upload fails and the run stops there with the error
        // panel.
        waitFor(() -> shown(root, R.id.errorLl));
        assertEquals(Arrays.asList("step_1.jpg"), sent);
        assertEquals(FinalActivity.FINAL_ERROR, PrefsUtils.getString(FinalActivity.INTERNAL_FINAL_STAGE));
        // The error leaves the service stopped, so the retry must start it again.
        assertFalse(LornelixUploadService.RUNNING.get()); // the service's run ended

        // A retry refused at once shows the panel whole.
        UserSessionManager.toHash(CAR, "wrong");
        root.findViewById(R.id.tryBtn).performClick();
        // The retry starts the service again; Android hands it the start.
        List<Intent> started = shadowOf(app()).getAllStartedServices();
        // The most recent started intent is the retry's; delivering it with start id 2 lets the
        // test-controlled service run it.
        upload.get().onStartCommand(started.get(started.size() - 1), 0, 2);
        waitFor(() -> FinalActivity.FINAL_ERROR.equals(PrefsUtils.getString(FinalActivity.INTERNAL_FINAL_STAGE)));
        // A second of main-looper time lets the panel's animation finish so its alpha reaches 1
        // for shown().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(root, R.id.errorLl));

        UserSessionManager.toHash(CAR, "driver1");
        stepFile(steps.get(1), 2000);
        // With step 2's file now present, the second retry carries the run through to the end.
        root.findViewById(R.id.tryBtn).performClick();
        waitFor(() -> shown(root, R.id.succeedLl));
        // step_1.jpg appears once, so the retry resumed from step 2 instead of resending step 1.
        assertEquals(Arrays.asList("step_1.jpg", "step_2.jpg", "step_3.mp4"), sent);
    }

    @Test
    public void cancelDialogStopsTheUploadAndCancelsTheInspection() throws Exception {
        List<StepScheme> steps = startInspection(CAR, "driver1");
        // Step 1's file is a pipe nothing writes to yet: its upload stays in flight.
        File pipe = new File(app().getExternalFilesDir("steps"), steps.get(0).getFileName());
        // Opening a FIFO for reading blocks until a writer opens it, which keeps step 1's upload
        // in flight until the release thread below.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        stepFile(steps.get(1), 100);
        stepFile(steps.get(2), 100);

        FinalActivity activity = openFinal();
        View root = activity.getWindow().getDecorView();
        // Waiting for the loading description ensures the upload has started before cancel is
        // pressed.
        waitFor(() -> text(root, R.id.descriptionTv).startsWith("Загрузка"));
        root.findViewById(R.id.cancelUploadBtn).performClick();
        // Pending transactions are run so the dialog fragment can be found by its tag straight
        // away.
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("CancelTiDialog");
        // A progress report still queued for the screen when the cancel runs is dropped.
        Handler screen = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "lornelixUploadService"), "handler");
        // The fields are read by reflection, so a rename of lornelixUploadService or handler
        // breaks this step; the message is queued before the yes click so it is still pending when
        // the cancel runs.
        screen.sendMessage(screen.obtainMessage(GlobalUploadObserver.STATUS_PROGRESS, new UploadInfo()));
        dialog.requireView().findViewById(R.id.yesBtn).performClick();
        // Opening the FIFO for writing and closing it at once gives the blocked reader end of
        // file, so the stuck upload can finish; the thread is a daemon so it cannot keep the JVM
        // alive.
        Thread release = new Thread(() -> {
            try {
                new FileOutputStream(pipe).close();
            } catch (IOException ignored) {
            }
        });
        release.setDaemon(true);
        release.start();

        // The server gets the cancel; the stopped upload's error is not shown.
        Map<?, ?> open = ReflectionHelpers.getStaticField(server.InspectionServer.class, "open");
        // `open` is the server's static map of open inspections; it empties once the cancel
        // reaches the server, and TASKS empties once no upload task remains.
        waitFor(() -> UploadService.TASKS.isEmpty() && open.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Step 1 never completed and the later steps were never sent, so nothing was recorded as
        // successful.
        assertTrue(sent.isEmpty());
        assertTrue(shown(root, R.id.cancelLl));
        assertFalse(shown(root, R.id.errorLl));
        assertEquals(FinalActivity.FINAL_CANCEL, PrefsUtils.getString(FinalActivity.INTERNAL_FINAL_STAGE));
        assertFalse(LornelixUploadService.RUNNING.get());
        // A cancelled inspection leaves the server with no result.
        assertNull(lastResult());
    }

    @Test
    public void resultShowsTheVerdictWithMechanicAndCommentsAndPrints() throws Exception {
        startInspection(CAR, "driver1");
        // Ending the inspection on the server gives the result screen a verdict to load.
        JavaRemoteService.getInstance().end();

        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> shown(root, R.id.resultCl));

        assertEquals("Допущен", text(root, R.id.statusTv));
        // Expected shape of a shown date: two digits, a month word, a four-digit year and a
        // two-digit hours:minutes time.
        String date = "\\d{2} \\S+ \\d{4} \\d{2}:\\d{2}";
        assertTrue(text(root, R.id.dateStartTv).matches(date));
        assertTrue(shown(root, R.id.dateEndTv) && text(root, R.id.dateEndTv).matches(date));
        assertEquals("Петров Иван", text(root, R.id.line5Tv));
        RecyclerView comments = root.findViewById(R.id.commentsRv);
        // The server's result carries two comments.
        assertEquals(2, comments.getAdapter().getItemCount());
        // The first item is created and bound by hand so its views can be read without a layout
        // pass of the list.
        RecyclerView.ViewHolder first = comments.getAdapter().createViewHolder(comments, 0);
        comments.getAdapter().bindViewHolder(first, 0);
        assertEquals("Шины", text(first.itemView, R.id.stepTitleTv));
        assertEquals("Износ протектора в норме", text(first.itemView, R.id.text));

        Button print = root.findViewById(R.id.printBtn);
        assertTrue(print.isEnabled());
        print.performClick();
        // The print tap only starts PrintActivity; the shadow's next started activity proves it.
        assertEquals(PrintActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resultErrorRetryNoneAndPending() throws Exception {
        PrefsUtils.save(MainActivity.KEY_FIXED_NUMBER, "М456КХ99");
        UserSessionManager.getInstance().login(UserSessionManager.toHash("М456КХ99", "driver2"));
        // The server is stopped before the screen loads, so its first request fails and shows the
        // connection error.
        server.InspectionServer.stop();
        View root = Robolectric.buildActivity(ResultActivity.class).setup().get().getWindow().getDecorView();
        waitFor(() -> text(root, R.id.progressTv).equals("Ошибка подключения!"));
        assertTrue(root.findViewById(R.id.restartBtn).isEnabled());

        // Setup runs again so the restart tap reaches a server, which has no inspection for this
        // car yet.
        TestSupport.setUp();
        root.findViewById(R.id.restartBtn).performClick();
        waitFor(() -> text(root, R.id.progressTv).equals("У вас нет ни одного Тех. Осмотра"));

        // A second inspection for the same car, ended without a verdict, gives a pending result.
        startInspection("М456КХ99", "driver2");
        JavaRemoteService.getInstance().end();
        root.findViewById(R.id.restartBtn).performClick();
        waitFor(() -> shown(root, R.id.resultCl));
        assertEquals("Ожидает...", text(root, R.id.statusTv));
        // A pending result shows no mechanic line and keeps printing disabled.
        assertFalse(shown(root, R.id.line5Tv));
        assertFalse(root.findViewById(R.id.printBtn).isEnabled());
    }

    private static RemoteMessage push(String number) {
        // All values are strings, as in a push data payload; the number is what decides whether
        // the push matches the logged-in car.
        Bundle data = new Bundle();
        data.putString("carNumber", number);
        data.putString("inspectionTime", "1700000000000");
        data.putString("timeZone", "Europe/Moscow");
        data.putString("allowed", "true");
        data.putString("masterLastName", "Петров");
        return new RemoteMessage(data);
    }

    @Test
    public void pushReloadsARunningResultElseNotifies() throws Exception {
        startInspection(CAR, "driver1");
        ActivityController<ResultActivity> result = Robolectric.buildActivity(ResultActivity.class).setup();
        View root = result.get().getWindow().getDecorView();
        // The first load must finish with no inspection before end(), so only a push-triggered
        // reload can later show the verdict.
        waitFor(() -> text(root, R.id.progressTv).equals("У вас нет ни одного Тех. Осмотра"));
        JavaRemoteService.getInstance().end();

        FireBaseMessagingService fcm = Robolectric.setupService(FireBaseMessagingService.class);
        fcm.onMessageReceived(push(CAR));
        // With the screen in front, the push reloads it in place, and the new status shows the
        // verdict.
        waitFor(() -> text(root, R.id.statusTv).equals("Допущен"));

        // Once paused, the screen is no longer in front, so the next pushes raise a notification
        // instead.
        result.pause();
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // The lower-cased number still matches the logged-in car: the title keeps the pushed
        // spelling and the tap opens ResultActivity.
        fcm.onMessageReceived(push(CAR.toLowerCase()));
        Notification own = shadowOf(nm).getNotification(NotificationUtils.NOTIFICATION_ID);
        assertEquals("Результат тех. осмотра для " + CAR.toLowerCase(), own.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(own.extras.getString(Notification.EXTRA_TEXT).contains("прошла тех. осмотр успешно.Механик: Петров"));
        assertEquals(ResultActivity.class.getName(),
                shadowOf(own.contentIntent).getSavedIntent().getComponent().getClassName());

        // A push for another car gets a notification whose intent names no component.
        fcm.onMessageReceived(push("В789ОР50"));
        Notification other = shadowOf(nm).getNotification(NotificationUtils.NOTIFICATION_ID);
        assertEquals("Результат тех. осмотра для В789ОР50", other.extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(other.contentIntent).getSavedIntent().getComponent());

        // A push without a car number is no result: nothing new is shown.
        fcm.onMessageReceived(new RemoteMessage(new Bundle()));
        // The notification under the shared id is still the one from the other car's push.
        assertEquals(other, shadowOf(nm).getNotification(NotificationUtils.NOTIFICATION_ID));

        fcm.onNewToken("push-token-1");
        FireBaseMessagingService.updateToken();
        // The token passed to onNewToken is what updateToken leaves in preferences.
        assertEquals("push-token-1", PrefsUtils.getFcmToken());

        // A closed screen no longer reloads on a push (a reload would fail with the server gone).
        result.stop().destroy();
        server.InspectionServer.stop();
        // The broadcast a push sends is sent by hand; with the screen destroyed and the server
        // stopped, the old view keeps its result panel.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(FireBaseMessagingService.PUSH_IN_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(root, R.id.resultCl));
    }

    @Test
    public void finalActivityBearsALostServiceAndAGoneScreen() throws Exception {
        startInspection(CAR, "driver1");
        FinalActivity activity = openFinal();
        View root = activity.getWindow().getDecorView();
        // The activity's connection is read by reflection so the test can report a lost service
        // itself.
        ServiceConnection connection = ReflectionHelpers.getField(activity, "boundServiceConnection");
        // The service goes while the token is on its way: the error panel offers the retry.
        connection.onServiceDisconnected(null);
        // A lost service before the upload began leaves the screen on its error panel, from which
        // a retry is offered.
        waitFor(() -> shown(root, R.id.errorLl));

        // A report for a screen that is gone still saves its stage.
        Handler screen = ReflectionHelpers.getField(upload.get(), "handler");
        ((WeakReference<?>) ReflectionHelpers.getField(screen, "ref")).clear();
        // The handler's weak reference to the screen was cleared, so the completion message finds
        // no activity yet still records its stage.
        screen.sendMessage(screen.obtainMessage(GlobalUploadObserver.STATUS_COMPLETE, new UploadInfo()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FinalActivity.FINAL_SUCCEED, PrefsUtils.getString(FinalActivity.INTERNAL_FINAL_STAGE));

        // A cancel with no service bound stops the upload all the same.
        connection.onServiceDisconnected(null);
        // The cancel is called directly after a second disconnect, so it runs with no service
        // bound.
        activity.onCancelTi();
        assertFalse(LornelixUploadService.RUNNING.get());
        assertEquals(FinalActivity.FINAL_CANCEL, PrefsUtils.getString(FinalActivity.INTERNAL_FINAL_STAGE));
        Map<?, ?> open = ReflectionHelpers.getStaticField(server.InspectionServer.class, "open");
        // The server's map of open inspections empties once the cancel reaches it.
        waitFor(open::isEmpty);
    }
}
