/*
 * Tests for the profile screen, its drawer, and the location screen, run against the test server
 * that TestSupport.setUp starts and tearDown stops. loginWithPlate sets up the state these screens
 * expect after login: a session hash, the pre-trip type, and a plate photo file. The profile tests
 * check the fields shown from the server's car, the drawer's fragment swap and how it is
 * remembered, the start, result and return buttons, the 20-minute session expiry, and the pre/post
 * choice across recreation. The location tests check the address lookup from a fix, refusal of an
 * empty address, the camera hand-off with the server's place, a start refused by the server during
 * recreation, a successful start that yields the scheme, and refused location permission.
 */
package ru.lornelix.client.view;


import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import ru.lornelix.client.TestSupport;
import ru.lornelix.client.Car;
import ru.lornelix.client.Place;
import ru.lornelix.client.R;
import ru.lornelix.client.TiType;
import ru.lornelix.client.auth.UserSessionManager;
import ru.lornelix.client.remote.java.JavaRemoteService;
import ru.lornelix.client.storage.Scheme;
import ru.lornelix.client.utils.PrefsUtils;
import ru.lornelix.client.utils.UtilBase64Image;
import ru.lornelix.client.view.profile.ObdFragment;
import ru.lornelix.client.view.profile.ProfileActivity;
import ru.lornelix.client.view.profile.ProfileFragment;
import ru.lornelix.client.view.profile.fit.BluetoothLeService;
import ru.lornelix.client.view.profile.fit.FitFragment;
import ru.lornelix.client.view.ti.PreviewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lornelix.client.TestSupport.waitFor;

/** Profile screen and drawer, place confirmation. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndPlaceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        // Logging out and stopping the server after each test keep the session and server state
        // from carrying into the next test.
        UserSessionManager.getInstance().logout();
        server.InspectionServer.stop();
    }

    /** Logs in as the app does, with the pre-trip type chosen and the plate photo taken. */
    static void loginWithPlate(Application app, String number, String password) throws Exception {
        // The session holds a hash of number and password. With the password "wrong", the server
        // later refuses the start with a credentials error.
        UserSessionManager.getInstance().login(UserSessionManager.toHash(number, password));
        PrefsUtils.saveTiType(TiType.PRE_TRIP);
        // Writes a short fixed byte sequence under the plate photo's file name in the pictures
        // directory; the return button test checks that this file is removed.
        try (FileOutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "registration_plate.jpg"))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, (byte) 0xFF, (byte) 0xD9});
        }
    }


    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idles first so pending fragment transactions are committed before the fragment in nav_frame
     * is looked up.
     */
    private static Object shownFragment(ProfileActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_frame);
    }

    @Test
    public void profileShowsCarAndDrawerSwapsRememberedFragment() throws Exception {
        loginWithPlate(app, "А123ВС77", "driver1");
        // The car's photo is decoded into FILE_CAR and then cleared from the Car before it goes
        // into the intent; the login test expects the same from MainActivity (getFile null,
        // car.jpg written).
        Car car = JavaRemoteService.getInstance().getProfile();
        UtilBase64Image.decode(car.getFile(), new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), ProfileFragment.FILE_CAR).getPath());
        car.setFile(null);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(app, ProfileActivity.class).putExtra(ProfileFragment.KEY_CAR, car)).setup().get();

        assertTrue(shownFragment(activity) instanceof ProfileFragment);
        // All expected values come from the test server's profile for this login.
        assertEquals("ООО «Автопарк Север»", text(activity, R.id.addressEt));
        assertEquals("X96A21R32M2000001", text(activity, R.id.vinTi));
        assertEquals("ГАЗ ГАЗель Next", text(activity, R.id.modelTi));
        assertEquals("А123ВС77", text(activity, R.id.numberTi));
        ImageView photoIv = activity.findViewById(R.id.photoIv);
        assertEquals(View.VISIBLE, photoIv.getVisibility());
        assertNotNull(photoIv.getDrawable());

        // FitFragment binds BluetoothLeService, so the component is mapped to a real binder before
        // the drawer item is clicked.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
        activity.findViewById(R.id.fitTv).performClick();
        assertTrue(shownFragment(activity) instanceof FitFragment);
        activity.findViewById(R.id.obdTv).performClick();
        assertTrue(shownFragment(activity) instanceof ObdFragment);
        assertEquals("OBD II", activity.getSupportActionBar().getTitle().toString());
        // The drawer's last choice is shown again when the screen is opened anew.
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertTrue(shownFragment(again) instanceof ObdFragment);
    }

    @Test
    @Config(instrumentedPackages = "ru.lornelix.client.auth") // its clock is Robolectric's then
    public void profileButtonsAndSessionExpiry() throws Exception {
        loginWithPlate(app, "А123ВС77", "driver1");
        File carPhoto = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), ProfileFragment.FILE_CAR);
        // createNewFile returning true proves the photo did not exist before; the return button
        // must delete it.
        assertTrue(carPhoto.createNewFile());
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Start shows the pre/post choice under the tag progressDialog. Choosing post-trip stores
        // POST_TRIP and opens LocationActivity.
        activity.findViewById(R.id.startBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prePost = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("progressDialog");
        prePost.getDialog().findViewById(R.id.postTiBtn).performClick();
        assertEquals(TiType.POST_TRIP, PrefsUtils.getTiType());
        assertEquals(LocationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.resultBtn).performClick();
        assertEquals(ResultActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Return deletes the car photo and the plate photo, clears the stored screen name to "",
        // and opens MainActivity.
        activity.findViewById(R.id.returnBtn).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(carPhoto.exists());
        assertFalse(new File(carPhoto.getParentFile(), "registration_plate.jpg").exists());
        assertEquals("", PrefsUtils.getActivityPrefs());

        // A session past its 20 minutes sends the profile back to the login screen.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1201));
        // 1201 s is one second past 20 × 60 = 1200 s, so the new activity finds the session
        // expired, starts MainActivity and finishes itself.
        ProfileActivity expired = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
        assertTrue(expired.isFinishing());
    }

    @Test
    public void prePostChoiceSurvivesRecreation() throws Exception {
        loginWithPlate(app, "А123ВС77", "driver1");
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        controller.get().findViewById(R.id.startBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys the activity and builds a new one; the choice dialog is found again in
        // the new fragment manager, and its button still acts on the new activity.
        ProfileActivity activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prePost = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("progressDialog");
        prePost.getDialog().findViewById(R.id.postTiBtn).performClick();
        assertEquals(TiType.POST_TRIP, PrefsUtils.getTiType());
        assertEquals(LocationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locationFixGivesAddressAndYesStartsInspection() throws Exception {
        loginWithPlate(app, "А123ВС77", "driver1");
        // Both location permissions are granted, so the screen goes straight to listening for
        // fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<LocationActivity> controller = Robolectric.buildActivity(LocationActivity.class).setup();
        LocationActivity activity = controller.get();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.884);
        fix.setLongitude(37.546);
        // The fix carries the current wall-clock time and elapsed-realtime time, as a live fix
        // would.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The address comes from an asynchronous lookup, so the test polls; the twoLl block is
        // shown once it arrives.
        waitFor(() -> text(activity, R.id.addressTv).equals("Москва, Дмитровское шоссе, 100"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.twoLl).getVisibility());

        // "No", then an empty typed address: refused by a dialog, nothing starts.
        activity.findViewById(R.id.noOneBtn).performClick();
        activity.findViewById(R.id.saveAndRunBtn).performClick();
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing());
        assertEquals("Вы должны ввести адрес!", ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        // No activity starts when the address is empty.
        assertNull(shadowOf(activity).getNextStartedActivity());
        refusal.dismiss();

        // A typed address opens only the camera screen, with the server's place; a lookup that
        // ends later (here one of the updates asked for again on resume) leaves it in place.
        controller.pause().resume();
        ((TextView) activity.findViewById(R.id.addressEt)).setText("Москва, Дмитровское ш., 100");
        // The typed address is saved. The camera screen gets the Place the server returned, with
        // the ssid the test expects.
        activity.findViewById(R.id.saveAndRunBtn).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(WifiCameraSettingActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("ti_cam_north", camera.<Place>getParcelableExtra("place").getSsid());
        // A later fix at another point updates the displayed address, but the saved address stays
        // the typed one.
        fix.setLatitude(55.5815);
        fix.setLongitude(37.5953);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        waitFor(() -> text(activity, R.id.addressTv).equals("Москва, Варшавское шоссе, 170"));
        assertEquals("Москва, Дмитровское ш., 100", PrefsUtils.getAddress());

        activity.findViewById(R.id.noTwoBtn).performClick();
        // A start the server refuses shows its message and stays on this screen, turned while it
        // waited.
        loginWithPlate(app, "А123ВС77", "wrong");
        // Runs the tasks posted by the re-login before the start button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.yesOneBtn).performClick();
        // Only the first posted task runs, showing the spinner, so the request is still pending
        // when the activity is recreated next.
        TestSupport.runFirstPosted(); // the spinner
        LocationActivity turned = controller.recreate().get();
        // Both conditions must hold on the recreated activity: the server's error toast is shown
        // and the progress dialog is gone.
        waitFor(() -> "Ошибка : Неверные учетные данные!".equals(ShadowToast.getTextOfLatestToast())
                && turned.getSupportFragmentManager().findFragmentByTag("progressDialog") == null);
        assertNull(shadowOf(turned).getNextStartedActivity());
        // Logging in again with the correct password lets the same recreated screen start the
        // inspection.
        loginWithPlate(app, "А123ВС77", "driver1");
        turned.findViewById(R.id.yesOneBtn).performClick();
        waitFor(() -> shadowOf(turned).peekNextStartedActivity() != null);
        Intent next = shadowOf(turned).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
        // A second get returning null shows that exactly one activity was started.
        assertNull(shadowOf(turned).getNextStartedActivity());
        Scheme scheme = next.getParcelableExtra("scheme");
        // The scheme from the server has three steps, and the first step has the expected title.
        assertEquals(3, scheme.getStepSchemes().size());
        assertEquals("Передняя часть", scheme.getStepSchemes().get(0).getTitle());
        // The server holds the opened inspection: cancelling it would fail otherwise.
        JavaRemoteService.getInstance().cancel();
    }

    @Test
    public void locationRefusedForGoodEndsScreen() {
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        // The screen asks for location permissions with request code 10 as soon as it is set up.
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Both permissions refused under that code end the screen.
        activity.onRequestPermissionsResult(10, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }
}
