/*
 * Runs the vehicle inspection screens under Robolectric against an in-process server, which is
 * stopped after each test. One test walks a two-step photo and video inspection supplied by the
 * server's scheme into the mileage screen. Its camera results are faked by calling the listener
 * each page gave its Camera2Service, which is reached by reflection. Other tests move
 * Robolectric's clock to reach the countdown's timeout dialog, reopen an inspection at a saved
 * step, and send mileage that the server stores, or refuses for a wrong password. Each test logs
 * in first through login(), which hashes the fixed plate number with the given password.
 */
package ru.lornelix.client.view.ti;


import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import ru.lornelix.android.camera2.Camera2Service;
import ru.lornelix.android.camera2.CameraListener;
import ru.lornelix.client.TestSupport;
import ru.lornelix.client.R;
import ru.lornelix.client.TiType;
import ru.lornelix.client.auth.UserSessionManager;
import ru.lornelix.client.remote.java.JavaRemoteService;
import ru.lornelix.client.storage.Scheme;
import ru.lornelix.client.storage.SchemeConverter;
import ru.lornelix.client.storage.TiStorage;
import ru.lornelix.client.utils.PrefsUtils;
import ru.lornelix.client.view.FinalActivity;
import ru.lornelix.client.view.MainActivity;
import ru.lornelix.client.view.MileageActivity;
import ru.lornelix.client.view.TimeOutDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lornelix.client.TestSupport.waitFor;

/** Inspection steps and mileage, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class InspectionTest {
    /**
     * The plate number hashed into every login; the mileage test expects the server to have
     * recorded it as the user's number.
     */
    private static final String NUMBER = "А123ВС77";

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        // Stopping the server after each test keeps one test's state from reaching the next.
        server.InspectionServer.stop();
    }

    private static void login(String password) {
        // "driver1" is the password the server accepts; "wrong" makes it refuse, as the last test
        // checks.
        UserSessionManager.getInstance().login(UserSessionManager.toHash(NUMBER, password));
    }


    private static <T extends PageFragment> T page(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Fragments of the right type that are not resumed are skipped. The first resumed one
            // is returned; if there is none, the test fails.
            if (type.isInstance(f) && f.isResumed()) return type.cast(f);
        }
        throw new AssertionError("no resumed " + type.getSimpleName());
    }

    /** The listener the page gave its camera service, which the camera calls when a shot is saved. */
    private static CameraListener cameraOf(PageFragment page, String field) throws Exception {
        // getDeclaredField looks only at the page's own class, not its superclasses. A renamed
        // field in the page or in Camera2Service fails with NoSuchFieldException.
        Field service = page.getClass().getDeclaredField(field);
        service.setAccessible(true);
        Field listener = Camera2Service.class.getDeclaredField("cameraListener");
        listener.setAccessible(true);
        return (CameraListener) listener.get(service.get(page));
    }

    private static Bitmap frame() {
        // A 64×48 bitmap whose pixels are all zero; it is the same size as the metadata given for
        // the fake video.
        return Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void photoThenVideoStepOpenMileage() throws Exception {
        login("driver1");
        // Trip type, position and address are stored before the server is asked for a scheme.
        PrefsUtils.saveTiType(TiType.POST_TRIP);
        PrefsUtils.saveLatitude(55.88);
        PrefsUtils.saveLongitude(37.55);
        PrefsUtils.saveAddress("Москва, Дмитровское шоссе, 100");
        File plate = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "registration_plate.jpg");
        try (FileOutputStream out = new FileOutputStream(plate)) {
            frame().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The plate photo goes to the server, which answers with a scheme of two steps, a photo
        // then a video, as the step line shows.
        Scheme scheme = JavaRemoteService.getInstance().start(plate);
        TiStorage.init(scheme);
        TiStorage.saveScheme();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class).putExtra("scheme", scheme);
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        TextView stepTv = activity.findViewById(R.id.stepTv);
        assertEquals("Шаг 1 из 2", stepTv.getText().toString());
        File steps = activity.getExternalFilesDir("steps");

        PhotoPageFragment photo = page(activity, PhotoPageFragment.class);
        photo.requireView().findViewById(R.id.takeVidBtn).performClick();
        photo.requireView().findViewById(R.id.shootIb).performClick();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame().compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Hands the page JPEG bytes as if the camera had just saved a shot; idling the main looper
        // then shows the Done button.
        cameraOf(photo, "camera2PhotoService").onMediaSave(jpeg.toByteArray());
        shadowOf(Looper.getMainLooper()).idle();
        View done = photo.requireView().findViewById(R.id.doneIb);
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        // Done moves on off the UI thread, so the test waits for the step line; by then step 1's
        // photo and thumbnail are on disk.
        waitFor(() -> "Шаг 2 из 2".equals(stepTv.getText().toString()));
        assertTrue(new File(steps, "step_1.jpg").length() > 0);
        assertTrue(new File(steps, "step_1small.jpg").length() > 0);

        VideoPageFragment video = page(activity, VideoPageFragment.class);
        video.requireView().findViewById(R.id.takeVidBtn).performClick();
        video.requireView().findViewById(R.id.shootIb).performClick();
        File mp4 = new File(steps, "step_2.mp4");
        try (FileOutputStream out = new FileOutputStream(mp4)) {
            // A few bytes that open an MP4 file, enough for the file to exist before the retriever
            // is consulted.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // No video decoder under Robolectric: the retriever is told what the recording holds.
        ShadowMediaMetadataRetriever.addMetadata(mp4.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(mp4.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(mp4.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The frame is given at 1,000,000 µs, which is 1 s, halfway through the stated 2000 ms.
        ShadowMediaMetadataRetriever.addFrame(mp4.getAbsolutePath(), 1_000_000L, frame());
        // For a video the listener gets null, so the page reads the recording from step_2.mp4
        // itself.
        cameraOf(video, "camera2VideoService").onMediaSave(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, video.requireView().findViewById(R.id.videoView).getVisibility());
        video.requireView().findViewById(R.id.doneIb).performClick();
        // Done on the last step saves step 2's thumbnail and starts MileageActivity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(new File(steps, "step_2small.jpg").length() > 0);
        assertEquals(MileageActivity.class.getName(), shadowOf(activity).peekNextStartedActivity().getComponent().getClassName());
    }

    /** A started inspection of one 30 s photo step in 60 s. */
    private static ActivityController<PreviewActivity> oneStepPreview() {
        login("driver1");
        // The whole inspection has 60 s and its single photo step 30 s.
        Scheme scheme = SchemeConverter.toScheme("{\"body\":{\"time\":60,\"stepSchemas\":[{\"order\":1,"
                + "\"title\":\"Шины\",\"hint\":\"{Колесо}\",\"stepType\":\"PHOTO\",\"time\":30}]}}");
        TiStorage.init(scheme);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class).putExtra("scheme", scheme);
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup();
    }

    /** The screen's clock is Robolectric's here (its package instrumented), so time can be moved on. */
    @Test
    @Config(instrumentedPackages = "ru.lornelix.client.view.ti")
    public void countdownEndShowsTimeOutDialog() {
        PreviewActivity activity = oneStepPreview().get();
        // 50 of the 60 s have passed, so 0:10 is left and no dialog is shown yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals("0:10", ((TextView) activity.findViewById(R.id.timerTv)).getText().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("timeout_dialog"));
        // Nine more seconds, 59 in all, and the timeout dialog has to be present, or the next
        // lines fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        Fragment timeout = activity.getSupportFragmentManager().findFragmentByTag("timeout_dialog");
        // The car data is cleared: start over from the login.
        timeout.requireView().findViewById(R.id.okBtn).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Rotated mid-run, the restored page speaks; then the time runs out away: the dialog waits for the return. */
    @Test
    @Config(instrumentedPackages = "ru.lornelix.client.view.ti")
    public void countdownWaitsForReturnAfterRotation() {
        ActivityController<PreviewActivity> controller = oneStepPreview();
        controller.recreate();
        ((AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        page(controller.get(), PhotoPageFragment.class).requireView().findViewById(R.id.takeVidBtn).performClick();
        // The hint "{Колесо}" is spoken without its braces.
        assertEquals("Колесо", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        controller.pause().saveInstanceState(new Bundle()).stop();
        // 70 s pass while the activity is stopped, past the 60 s limit, yet no dialog is added
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("timeout_dialog"));
        // Only after restart and resume, once pending main-looper work runs, does the timeout
        // dialog appear.
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("timeout_dialog") instanceof TimeOutDialog);
    }

    /** Reopened after step 2 was reached: the pager, title and step line show step 2, not step 1 or 3. */
    @Test
    public void reopenShowsLastReachedStep() {
        login("driver1");
        Scheme scheme = SchemeConverter.toScheme("{\"body\":{\"time\":600,\"stepSchemas\":["
                + "{\"order\":1,\"title\":\"Капот\",\"hint\":\"{Капот}\",\"stepType\":\"PHOTO\",\"time\":30},"
                + "{\"order\":2,\"title\":\"Шины\",\"hint\":\"{Шины}\",\"stepType\":\"PHOTO\",\"time\":30},"
                + "{\"order\":3,\"title\":\"Салон\",\"hint\":\"{Салон}\",\"stepType\":\"PHOTO\",\"time\":30}]}}");
        TiStorage.init(scheme);
        // The saved last order is 2. The pager counts from 0, so it must open at item 1, with step
        // 2's title and step line.
        PrefsUtils.updateLastOrder(2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class).putExtra("scheme", scheme);
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        assertEquals(1, ((StepViewPager) activity.findViewById(R.id.cameraVp)).getCurrentItem());
        assertEquals("Шины", ((TextView) activity.findViewById(R.id.titleTv)).getText().toString());
        assertEquals("Шаг 2 из 3", ((TextView) activity.findViewById(R.id.stepTv)).getText().toString());
        // A thumbnail tapped after the strip changed, before its next layout, is let go.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView strip = activity.findViewById(R.id.stepsRv);
        View thumb = strip.getChildAt(0).findViewById(R.id.fotoIv);
        // The thumbnail is clicked after its adapter changed but before any new layout; the pager
        // must stay on item 1.
        strip.getAdapter().notifyDataSetChanged();
        thumb.performClick();
        assertEquals(1, ((StepViewPager) activity.findViewById(R.id.cameraVp)).getCurrentItem());
    }

    private static MileageActivity mileage(String text) {
        MileageActivity activity = Robolectric.buildActivity(MileageActivity.class).setup().get();
        ((TextInputEditText) activity.findViewById(R.id.mileageTi)).setText(text);
        return activity;
    }

    @Test
    public void mileageReachesServerThenFinal() throws Exception {
        login("driver1");
        MileageActivity activity = mileage("12a");
        Button next = activity.findViewById(R.id.nextBtn);
        // "12a" and "" keep Next disabled; only "123456", all digits, enables it.
        assertFalse(next.isEnabled());
        ((TextInputEditText) activity.findViewById(R.id.mileageTi)).setText("");
        assertFalse(next.isEnabled());
        ((TextInputEditText) activity.findViewById(R.id.mileageTi)).setText("123456");
        assertTrue(next.isEnabled());
        next.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The server's static "data" field is read by reflection: the first user must carry the
        // plate number and the mileage sent.
        Field data = server.InspectionServer.class.getDeclaredField("data");
        data.setAccessible(true);
        JSONArray users = ((JSONObject) data.get(null)).getJSONArray("users");
        assertEquals(NUMBER, users.getJSONObject(0).getString("number"));
        assertEquals(123456, users.getJSONObject(0).getJSONObject("car").getInt("mileage"));
        assertEquals(FinalActivity.class.getName(), shadowOf(activity).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mileageSentWhileScreenTurnsStillOpensFinal() throws Exception {
        login("driver1");
        ActivityController<MileageActivity> controller = Robolectric.buildActivity(MileageActivity.class).setup();
        MileageActivity activity = controller.get();
        ((TextInputEditText) activity.findViewById(R.id.mileageTi)).setText("4000");
        activity.findViewById(R.id.nextBtn).performClick();
        // Recreated while the request is in flight, the new screen itself must finish with no
        // progress dialog left and must have started FinalActivity.
        MileageActivity turned = controller.recreate().get(); // the screen turns while the mileage is on its way
        waitFor(turned::isFinishing); // the turned screen itself goes on, whether or not the old one is collected
        assertNull(turned.getSupportFragmentManager().findFragmentByTag("progressDialog"));
        assertEquals(FinalActivity.class.getName(), shadowOf(turned).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mileageRefusedByServerToasts() throws Exception {
        login("wrong");
        ActivityController<MileageActivity> controller = Robolectric.buildActivity(MileageActivity.class).setup();
        ((TextInputEditText) controller.get().findViewById(R.id.mileageTi)).setText("700");
        controller.get().findViewById(R.id.nextBtn).performClick();
        // Recreated while the refusal is on its way, the new screen must show the server's error
        // as a toast, drop the progress dialog and start nothing.
        MileageActivity activity = controller.recreate().get(); // the screen turns while the update is refused
        waitFor(() -> ShadowToast.getLatestToast() != null
                && activity.getSupportFragmentManager().findFragmentByTag("progressDialog") == null);
        assertEquals("Ошибка : Неверные учетные данные!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }
}
