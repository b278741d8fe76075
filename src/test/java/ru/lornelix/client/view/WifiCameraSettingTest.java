/*
 * Robolectric tests of WifiCameraSettingActivity, the screen that prepares external Wi-Fi cameras
 * before an inspection starts. Each test logs a car in with ProfileAndPlaceTest.loginWithPlate,
 * chooses the LAN search answers through Camera.setLan and the Wi-Fi state through shadows, starts
 * the screen and waits on its message text or on the next activity it starts. setUp grants
 * location permissions and saves the confirmed place; tearDown clears the LAN answers, logs out
 * and stops the server. The cases cover cameras found and saved, too few cameras, a failed scheme
 * request, and a scheme without external cameras, including a start that fails once and one that
 * outlives a screen rotation.
 */
package ru.lornelix.client.view;


import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ru.lornelix.client.TestSupport;
import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.R;
import ru.lornelix.client.auth.UserSessionManager;
import ru.lornelix.client.remote.java.JavaRemoteService;
import ru.lornelix.client.storage.ExtCamera;
import ru.lornelix.client.storage.ExtCameraStorage;
import ru.lornelix.client.storage.Scheme;
import ru.lornelix.client.utils.PrefsUtils;
import ru.lornelix.client.view.profile.ProfileActivity;
import ru.lornelix.client.view.ti.PreviewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lornelix.client.TestSupport.waitFor;
import static ru.lornelix.client.view.ProfileAndPlaceTest.loginWithPlate;
import static ru.lornelix.client.view.ProfileAndPlaceTest.text;

/** The Wi-Fi camera setup before an inspection. */
@RunWith(RobolectricTestRunner.class)
public class WifiCameraSettingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by joinCameraWifi and the assertions on registered network callbacks.
     */
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // Location permissions are granted since the screen reads Wi-Fi details, which Android
        // guards behind location access.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The place LocationActivity confirmed before this screen.
        PrefsUtils.saveLatitude(55.5815);
        PrefsUtils.saveLongitude(37.5953);
        PrefsUtils.saveAddress("Москва, Варшавское шоссе, 170");
    }

    @After
    public void tearDown() {
        // Called with no cameras so a later test starts with an empty LAN search unless it sets
        // its own answers.
        Camera.setLan();
        UserSessionManager.getInstance().logout();
        server.InspectionServer.stop();
    }

    private static st_LanSearchInfo camera(String uid, String ip) {
        st_LanSearchInfo info = new st_LanSearchInfo();
        info.UID = Arrays.copyOf(uid.getBytes(), 20); // NUL-padded, as the LAN search answers
        info.IP = Arrays.copyOf(ip.getBytes(), 16);
        // Every camera answers on the same port; only UID and IP differ.
        info.port = 32108;
        return info;
    }

    /** The phone joins the cameras' network (the app's default name, as no place names one). */
    private void joinCameraWifi() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("inspection_cam");
        // Both the Wi-Fi connection info and the active network's Wi-Fi transport are set, so
        // either kind of check sees the camera network.
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(),
                new NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build());
    }

    private static void assertPreviewWith(WifiCameraSettingActivity activity, int steps) throws Exception {
        // The next activity starts asynchronously, so the check waits for it before taking it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
        // The step count tells which scheme was passed on: 2 in the external-camera case, 3 in the
        // one without.
        assertEquals(steps, next.<Scheme>getParcelableExtra("scheme").getStepSchemes().size());
        JavaRemoteService.getInstance().cancel(); // fails unless the server opened the inspection
    }

    @Test
    public void extCameraSchemeJoinsWifiSavesCamerasAndStarts() throws Exception {
        loginWithPlate(app, "М456КХ99", "driver2");
        // Two cameras answer the LAN search; the too-few test sets none.
        Camera.setLan(camera("CAM-UID-0001", "127.0.0.10"), camera("CAM-UID-0002", "127.0.0.11"));
        WifiCameraSettingActivity activity = Robolectric.buildActivity(WifiCameraSettingActivity.class).setup().get();

        // Not on the cameras' network yet: the system Wi-Fi panel is opened for the user.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, shadowOf(activity).getNextStartedActivity().getAction());
        // Until the phone joins the network, the screen shows its connecting message.
        assertEquals("Получение данных wifi и подключение...", text(activity, R.id.messageWifiTv));
        joinCameraWifi();
        // Android calls back on its connectivity thread, not the main one.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        Thread thread = new Thread(() -> callback.onAvailable(connectivity.getActiveNetwork()));
        thread.start();
        // Joining makes sure the callback has returned before the test waits on the screen.
        thread.join();

        waitFor(() -> text(activity, R.id.messageWifiTv).equals("Поиск и настройка камер завершены"));
        // The screen unregisters its network callback once setup is done.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        Set<String> ips = GlobalApplication.getExtCameraPreferences().getStringSet("ips", null);
        // Both found IPs are saved in the camera preferences, compared as a set since order is not
        // kept.
        assertEquals(new HashSet<>(Arrays.asList("127.0.0.10", "127.0.0.11")), ips);
        ReflectionHelpers.setStaticField(ExtCameraStorage.class, "cameraModels", null); // reloaded, as after a restart
        for (ExtCamera camera : ExtCameraStorage.load())
            assertEquals(camera.getIp(), camera.getIp().endsWith(".10") ? "CAM-UID-0001" : "CAM-UID-0002", camera.getUuid());

        assertEquals("Дальше", text(activity, R.id.actionBtn));
        activity.findViewById(R.id.actionBtn).performClick();
        // The scheme has two steps; the cancel then confirms the server opened the inspection.
        assertPreviewWith(activity, 2);
    }

    @Test
    public void tooFewCamerasShowsFailureAndLeaves() throws Exception {
        loginWithPlate(app, "М456КХ99", "driver2");
        // The phone is already on the camera Wi-Fi before the screen opens, and no LAN answers are
        // set.
        joinCameraWifi();
        WifiCameraSettingActivity activity = Robolectric.buildActivity(WifiCameraSettingActivity.class).setup().get();

        waitFor(() -> text(activity, R.id.messageWifiTv).equals("Ошибка настройки камер"));
        assertEquals("Найдено камер в сети меньше чем необходимо", text(activity, R.id.descriptionWifiTv));
        // A failed setup saves no camera preferences at all.
        assertTrue(GlobalApplication.getExtCameraPreferences().getAll().isEmpty());
        activity.findViewById(R.id.actionBtn).performClick();
        // The action button leads back to the profile screen.
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void schemeRequestFailureLeavesForTheProfile() throws Exception {
        loginWithPlate(app, "А123ВС77", "driver1");
        // With the server stopped, the scheme request fails.
        server.InspectionServer.stop();
        WifiCameraSettingActivity activity = Robolectric.buildActivity(WifiCameraSettingActivity.class).setup().get();

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The screen leaves for the profile and tells the failure in a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка"));
    }

    @Test
    public void schemeWithoutExtCameraOffersStartAtOnce() throws Exception {
        loginWithPlate(app, "А123ВС77", "driver1");
        ActivityController<WifiCameraSettingActivity> controller = Robolectric.buildActivity(WifiCameraSettingActivity.class).setup();
        WifiCameraSettingActivity activity = controller.get();

        waitFor(() -> text(activity, R.id.messageWifiTv).equals("Схема не содержит внешних камер."));
        // With no external cameras there is nothing to set up, so the button offers the start at
        // once.
        assertEquals("Начать тех. осмотр", text(activity, R.id.actionBtn));
        // A failed start is told and the screen stays for another tap.
        server.InspectionServer.stop();
        activity.findViewById(R.id.actionBtn).performClick();
        // The failed start is finished once its toast is shown and the progress dialog has been
        // removed.
        waitFor(() -> ShadowToast.getLatestToast() != null
                && activity.getSupportFragmentManager().findFragmentByTag("progressDialog") == null);
        // No activity was started, so the screen stays for another tap.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        TestSupport.setUp();
        // The main looper is idled so work left from the failed attempt runs before the second
        // tap.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.actionBtn).performClick();
        TestSupport.runFirstPosted(); // the spinner
        WifiCameraSettingActivity turned = controller.recreate().get(); // the screen turns while the start is on its way
        // The start that began before the rotation still reaches the preview on the recreated
        // screen, with all three steps.
        assertPreviewWith(turned, 3);
        // The recreated screen also drops its progress dialog once the start is done.
        waitFor(() -> turned.getSupportFragmentManager().findFragmentByTag("progressDialog") == null);
    }
}
