/*
 * Tests for the splash routing, the plate photo screen, and the login form, run against the test
 * server and a text recognizer whose output the tests set. routeFromSplash builds the splash and
 * reports where it went, either a started activity or the timeout dialog; the routing test varies
 * the session, the stored screen name and the inspection start time. The plate tests reach into
 * the camera service to check it is released and taken again, feed it JPEG bytes, and check the
 * permission requests. fillLoginForm drives MainActivity from the plate shot through recognition
 * and the connectivity check, and the login tests use it for a success and a refusal.
 */
package ru.lornelix.client.view;


import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;

import com.google.mlkit.vision.text.TextRecognition;

import ru.lornelix.android.camera2.Camera2Service;
import ru.lornelix.client.TestSupport;
import ru.lornelix.client.Car;
import ru.lornelix.client.R;
import ru.lornelix.client.auth.UserSessionManager;
import ru.lornelix.client.utils.PrefsUtils;
import ru.lornelix.client.view.profile.ProfileActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lornelix.client.TestSupport.waitFor;

/** Splash routing, plate photo, login. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // Each test starts logged out, so the splash routes to MainActivity until a test logs in.
        UserSessionManager.getInstance().logout();
        // Camera and audio are granted so the plate screen opens its camera directly; the
        // permission test denies them itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        server.InspectionServer.stop();
        // Clears the lines the recognizer returns, so one test's plate text is not recognized in
        // the next.
        TextRecognition.setLines(Collections.emptyList());
    }


    /**
     * Waits until the splash either starts an activity or shows the timeout dialog. It returns the
     * started class name, or the literal "timeout_dialog" after checking that the dialog is a
     * TimeOutDialog.
     */
    private static String routeFromSplash() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null
                || splash.getSupportFragmentManager().findFragmentByTag("timeout_dialog") != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next != null) return next.getComponent().getClassName();
        assertTrue(splash.getSupportFragmentManager().findFragmentByTag("timeout_dialog") instanceof TimeOutDialog);
        return "timeout_dialog";
    }

    @Test
    public void splashRoutesByStoredScreenAndSession() throws Exception {
        assertEquals(MainActivity.class.getName(), routeFromSplash());

        // With a session and the stored screen name ResultActivity, the splash goes there instead
        // of to login.
        UserSessionManager.getInstance().login("hash");
        PrefsUtils.updateActivityPrefs("ResultActivity");
        assertEquals(ResultActivity.class.getName(), routeFromSplash());

        PrefsUtils.updateActivityPrefs("PreviewActivity");
        // The start time is set 6 × 60 × 1000 = 360000 ms ago, which makes the splash show the
        // timeout dialog and clear the stored screen name.
        PrefsUtils.newStartTIdate(System.currentTimeMillis() - 6 * 60 * 1000);
        assertEquals("timeout_dialog", routeFromSplash());
        assertEquals("", PrefsUtils.getActivityPrefs());

        // Sent to the background during the hold: nothing is shown then, the route runs again on return.
        PrefsUtils.updateActivityPrefs("PreviewActivity");
        // The splash is stopped right after setup. The 3500 ms sleep outlasts its hold; because
        // the stored name is unchanged, the timeout branch did not run in the background. Restart
        // and resume then run the route again.
        ActivityController<SplashActivity> held = Robolectric.buildActivity(SplashActivity.class).setup().pause().stop();
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PreviewActivity", PrefsUtils.getActivityPrefs());
        held.restart().resume();
        waitFor(() -> held.get().getSupportFragmentManager().findFragmentByTag("timeout_dialog") != null);
    }

    private static byte[] jpeg(int width, int height) {
        // Fills a bitmap with a solid colour and compresses it at quality 90, producing a real
        // JPEG of the given size.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static File platePhoto(Context context) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "registration_plate.jpg");
    }

    @Test
    public void platePhotoDoneReturnsFileName() throws Exception {
        ActivityController<PhotoRegistrationPlateActivity> plate = Robolectric.buildActivity(PhotoRegistrationPlateActivity.class).setup();
        PhotoRegistrationPlateActivity page = plate.get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.texture).getVisibility());
        // The camera is let go while the screen is away and taken again on return.
        Field service = PhotoRegistrationPlateActivity.class.getDeclaredField("camera2PhotoService");
        service.setAccessible(true);
        Field started = Camera2Service.class.getDeclaredField("started");
        started.setAccessible(true);
        plate.pause();
        assertFalse(started.getBoolean(service.get(page)));
        plate.resume();
        assertTrue(started.getBoolean(service.get(page)));
        page.findViewById(R.id.shootIb).performClick();
        // Hands onMediaSave 640×480 JPEG bytes as the camera's save callback would; after idling,
        // the photo and done button replace the preview.
        page.onMediaSave(jpeg(640, 480));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.photoIv).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.doneIb).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.texture).getVisibility());

        // Done writes the file and finishes with RESULT_OK and the file name. Decoding only the
        // bounds (inJustDecodeBounds) shows the saved image kept its 640×480 size.
        page.findViewById(R.id.doneIb).performClick();
        waitFor(page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("registration_plate.jpg", shadowOf(page).getResultIntent().getStringExtra("file_name"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(platePhoto(page).getAbsolutePath(), size);
        assertEquals(640, size.outWidth);
        assertEquals(480, size.outHeight);
    }

    /** The permissions in the system prompt the activity opened. */
    private static String[] asked(Activity activity) {
        // Robolectric records a permission request as an activity started for result; this extra
        // holds the requested permission names, in order.
        return shadowOf(activity).getNextStartedActivityForResult().intent
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
    }

    /** Camera and audio missing: one request asks both; audio refused once: the rationale's OK asks audio. */
    @Test
    public void platePermissionsAskedTogetherThenTheRefusedOne() {
        Application app = RuntimeEnvironment.getApplication();
        // With both permissions denied, a single request asks for camera and audio together, in
        // that order.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PhotoRegistrationPlateActivity page = Robolectric.buildActivity(PhotoRegistrationPlateActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked(page));

        // Now camera is granted and audio is marked as needing a rationale, so a new screen shows
        // the rationale dialog under the tag DIALOG. Its OK button requests audio alone.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        page = Robolectric.buildActivity(PhotoRegistrationPlateActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment rationale = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("DIALOG");
        ((AlertDialog) rationale.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked(page));
    }

    private static void setOnline(Activity activity, boolean online) {
        // Going offline clears the active network. Online keeps Robolectric's default connected
        // network. Either way the connectivity broadcast is sent and the looper idled, so
        // MainActivity's login button and warning react to the change.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shoots the plate (result from the plate screen), recognizes it and fills the password. */
    private static MainActivity fillLoginForm(String password) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.photoBtn).performClick();
        // The photo button starts the plate screen. The test writes a 320×240 JPEG itself and
        // returns that screen's result with receiveResult.
        Intent shoot = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoRegistrationPlateActivity.class.getName(), shoot.getComponent().getClassName());
        try (FileOutputStream out = new FileOutputStream(platePhoto(main))) {
            out.write(jpeg(320, 240));
        }
        // The recognizer returns the plate with spaces; the number field must show it without
        // them.
        TextRecognition.setLines(Collections.singletonList("A 123 BC 77"));
        shadowOf(main).receiveResult(shoot, Activity.RESULT_OK,
                new Intent().putExtra("file_name", "registration_plate.jpg"));
        TextView number = main.findViewById(R.id.numberEt);
        // Recognition runs asynchronously, so the test polls until the number field is shown.
        waitFor(() -> number.isShown());
        assertEquals("А123ВС77", number.getText().toString());
        number.setText("А 123 ВС-77"); // typed: only letters and digits stay
        assertEquals("А123ВС77", number.getText().toString());
        ((TextView) main.findViewById(R.id.passwordEt)).setText(password);
        // Login stays disabled with a full form until a connectivity broadcast reports the device
        // online.
        assertFalse(main.findViewById(R.id.loginBtn).isEnabled());
        setOnline(main, true);
        assertTrue(main.findViewById(R.id.loginBtn).isEnabled());
        return main;
    }

    @Test
    public void loginOpensProfileWithServerCar() throws Exception {
        MainActivity main = fillLoginForm("driver1");
        main.findViewById(R.id.loginBtn).performClick();
        // Login runs off the main thread, so the test polls for the started activity before
        // reading it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        Car car = next.getParcelableExtra("car");
        assertEquals("ГАЗ ГАЗель Next", car.getModel());
        assertEquals("X96A21R32M2000001", car.getVin());
        assertEquals("ООО «Автопарк Север»", car.getCompany());
        // The server's car photo is not kept in the Car; it is written to car.jpg instead, and
        // must decode as an image.
        assertNull(car.getFile());
        File photo = new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "car.jpg");
        assertNotNull(BitmapFactory.decodeFile(photo.getAbsolutePath()));
    }

    @Test
    public void wrongPasswordShowsRefusalAndReenablesForm() throws Exception {
        MainActivity main = fillLoginForm("wrong");
        main.findViewById(R.id.loginBtn).performClick();
        // The button is disabled as soon as login starts, and enabled again once the refusal
        // arrives.
        assertFalse(main.findViewById(R.id.loginBtn).isEnabled());
        TextView message = main.findViewById(R.id.messageTv);
        // getText returns a CharSequence, so contentEquals compares it with the expected message.
        waitFor(() -> "Неверные учетные данные!".contentEquals(message.getText()));
        assertEquals("Неверные учетные данные!", message.getText().toString());
        assertEquals("Неверные учетные данные!", ShadowToast.getTextOfLatestToast());
        assertTrue(main.findViewById(R.id.loginBtn).isEnabled());
        assertTrue(main.findViewById(R.id.numberEt).isEnabled());
        assertTrue(main.findViewById(R.id.photoBtn).isEnabled());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void phoneInstructionAndOfflineWarning() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView phone = main.findViewById(R.id.phoneTv);
        phone.performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        // The phone view opens the dialer with a tel: URI holding exactly the number displayed.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals(phone.getText().toString(), dial.getData().getSchemeSpecificPart());

        main.findViewById(R.id.instructionBtn).performClick();
        assertEquals(InstructionActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        setOnline(main, false); // offline from the start
        // After the offline broadcast, the warning is visible and carries the no-connection text.
        TextView warn = main.findViewById(R.id.warnTv);
        assertEquals("Нет подключения к интернету!", warn.getText().toString());
        assertTrue(warn.isShown());
    }
}
