/*
 * Checks the client's remote layer against the local InspectionServer. TestSupport.setUp starts
 * that server and tearDown stops it. The upload test reuses UploadResultPushTest's helpers:
 * startInspection opens an inspection, stepFile gives each step its file, and lastResult reads
 * what the server recorded. The other tests cover GlobalUploadObserver's broadcasts,
 * JsonConverter's tolerance of missing, null and malformed fields, TiResult's parcel round trip,
 * and how HttpHandler turns error answers into RemoteException.
 */
package ru.lornelix.client.remote;


import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import net.gotev.uploadservice.data.UploadFile;
import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.network.ServerResponse;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.lornelix.client.TestSupport;
import ru.lornelix.client.Car;
import ru.lornelix.client.Place;
import ru.lornelix.client.auth.UserSessionManager;
import ru.lornelix.client.remote.java.HttpHandler;
import ru.lornelix.client.remote.java.JavaRemoteService;
import ru.lornelix.client.storage.StepScheme;
import ru.lornelix.client.storage.result.TiResult;
import ru.lornelix.client.upload.GlobalUploadObserver;
import ru.lornelix.client.upload.LornelixUploadService;
import ru.lornelix.client.utils.JsonConverter;
import ru.lornelix.client.utils.PrefsUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.lornelix.client.TestSupport.waitFor;
import static ru.lornelix.client.upload.LornelixUploadService.KEY_CURR_STEP;
import static ru.lornelix.client.upload.LornelixUploadService.KEY_FINISH_STATUS;
import static ru.lornelix.client.view.UploadResultPushTest.CAR;
import static ru.lornelix.client.view.UploadResultPushTest.app;
import static ru.lornelix.client.view.UploadResultPushTest.lastResult;
import static ru.lornelix.client.view.UploadResultPushTest.startInspection;
import static ru.lornelix.client.view.UploadResultPushTest.stepFile;

/** Rules for the upload service resume/finish, observer statuses, JSON parsing, HTTP errors. */
@RunWith(RobolectricTestRunner.class)
public class RemoteRulesTest {

    /**
     * Set only by the upload test; JUnit makes a new instance per test, so it is null elsewhere
     * and tearDown skips it.
     */
    private ServiceController<LornelixUploadService> upload;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        // Cleared before the service is destroyed so the next test starts with the flag down.
        LornelixUploadService.RUNNING.set(false);
        if (upload != null) upload.destroy();
        // Stopped after every test; the next setUp starts it again.
        server.InspectionServer.stop();
    }

    /**
     * Posts the car number and password to the token endpoint and returns the access token. The
     * JSON is built by concatenation, so CAR must contain no quote characters.
     */
    private static String token() throws Exception {
        HttpURLConnection c = HttpHandler.setUpHttpsConnection(API.SCHEME + API.DOMAIN_COMPANY + API.TOKEN);
        c.setRequestMethod("POST");
        HttpHandler.fillRequestHeadersToken(c);
        HttpHandler.writeToStream(c, "{\"username\":\"" + CAR + "\",\"password\":\"driver1\"}");
        return JsonConverter.toTokenResponse(HttpHandler.readStream(c.getInputStream())).getAccessToken();
    }

    @Test
    public void uploadServiceStartsOverFromAStaleStepAndOnlyEndsAfterAnEarlierError() throws Exception {
        List<StepScheme> steps = startInspection(CAR, "driver1");
        for (StepScheme s : steps) stepFile(s, 500);
        List<String> got = new ArrayList<>();
        upload = Robolectric.buildService(LornelixUploadService.class).create();
        // The handler runs on the main looper, so messages arrive only when the looper is run, as
        // waitFor does.
        upload.get().setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                ru.lornelix.client.upload.UploadInfo info = (ru.lornelix.client.upload.UploadInfo) m.obj;
                // Progress messages are dropped, leaving one final status per file to compare.
                if (!info.getUploadStatus().startsWith("Загрузка"))
                    got.add(m.what + " " + info.getFileId() + " " + info.getUploadStatus());
            }
        });

        // A saved step past the end starts over at the first step; the last one clears it.
        PrefsUtils.save(KEY_CURR_STEP, 7);
        LornelixUploadService.RUNNING.set(true); // as started
        upload.get().startUpload(steps, token());
        // Waits for all three file statuses and for the server to hold the inspection's result.
        waitFor(() -> got.size() == 3 && lastResult() != null);
        // The three steps report file ids 1 to 3. The first two report 100 and the last reports
        // 400, the step that ends the inspection.
        assertEquals(Arrays.asList("100 1 Загружено", "100 2 Загружено", "400 3 Загружено"), got);
        // -1 means no step is pending after the run finished.
        assertEquals(-1, PrefsUtils.getInt(KEY_CURR_STEP));
        assertEquals(LornelixUploadService.FINISH_STATUS_SUCCEED, PrefsUtils.getInt(KEY_FINISH_STATUS));

        // An earlier run ended in error with no step pending: nothing is sent, the inspection is ended.
        long first = lastResult().getInspectionTime();
        startInspection(CAR, "driver1");
        got.clear();
        // With the step cleared to -1 above, this is an earlier error with nothing pending.
        PrefsUtils.save(KEY_FINISH_STATUS, LornelixUploadService.FINISH_STATUS_ERROR);
        upload.get().startUpload(steps, token());
        // Checked right after the call: the one message, with an empty status, was delivered
        // before startUpload returned.
        assertEquals(Collections.singletonList("400 3 "), got);
        // Ending the inspection resets the finish status to success.
        assertEquals(LornelixUploadService.FINISH_STATUS_SUCCEED, PrefsUtils.getInt(KEY_FINISH_STATUS));
        waitFor(() -> lastResult().getInspectionTime() != first);
        // SHA-256 of no files: nothing was uploaded to the second inspection.
        assertEquals("E3:B0:C4:42", lastResult().getFingerprint().substring(0, 11));
    }

    @Test
    public void observerTurnsLibraryCallbacksIntoStatuses() {
        List<Intent> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        // LocalBroadcastManager delivers through the main looper, so the intents only arrive at
        // the idle() below. Unregistering before that would lose them.
        LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, new IntentFilter(GlobalUploadObserver.BROADCAST_ACTION));
        GlobalUploadObserver observer = new GlobalUploadObserver();
        List<UploadFile> files = Collections.singletonList(new UploadFile("/steps/step_1.jpg"));
        // 2 562 500 bytes over 1 000 s is 2 562.5 B/s, 20.5 kbit/s, shown truncated as 20. Half of
        // 5 125 000 bytes gives the 50 %.
        long start = System.currentTimeMillis() - 1_000_000;
        observer.onProgress(app(), new UploadInfo("u", start, 2_562_500, 5_125_000, files)); // 20.5 kbit/s
        // An error is an error, also after every byte was sent (the server refused the file).
        observer.onError(app(), new UploadInfo("u", start, 10, 10, files), new IOException("no answer"));
        observer.onError(app(), new UploadInfo("u", start, 5, 10, files), new IOException("cut"));
        observer.onSuccess(app(), new UploadInfo("u", start, 10, 10, files), new ServerResponse(200, new byte[0]));
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);

        List<String> seen = new ArrayList<>();
        for (Intent i : got)
            seen.add(i.getIntExtra(GlobalUploadObserver.PARAM_STATUS, 0) + " " + i.getStringExtra(GlobalUploadObserver.PARAM_TITLE)
                    + " " + i.getStringExtra(GlobalUploadObserver.PARAM_DESCRIPTION));
        // Status 100 is progress, 300 error and 200 success. The title is the file path, and only
        // progress carries speed and percent.
        assertEquals(Arrays.asList("100 /steps/step_1.jpg Загрузка  •  20 Кбит/c (50 %)",
                "300 /steps/step_1.jpg Ошибка", "300 /steps/step_1.jpg Ошибка", "200 /steps/step_1.jpg Загружено"), seen);
        assertEquals(50, got.get(0).getIntExtra(GlobalUploadObserver.PARAM_PROGRESS, 0));
    }

    @Test
    public void carTokenAndPlaceParsing() throws Exception {
        // Fields are read from inside "body", with the company title taken from the nested object.
        Car car = JsonConverter.toCar("{\"body\":{\"file\":null,\"car\":{\"company\":{\"title\":\"ООО\"},\"model\":null,\"vin\":\"V1\"}}}");
        assertEquals("ООО V1", car.getCompany() + " " + car.getVin());
        assertNull(car.getFile());
        assertNull(car.getModel());
        // Bare object; a company without a title stops parsing, earlier fields stay.
        car = JsonConverter.toCar("{\"file\":\"QUJD\",\"car\":{\"company\":{},\"vin\":\"V2\"}}");
        // The file read before the company is kept, while the vin after it is lost.
        assertEquals("QUJD", car.getFile());
        assertNull(car.getVin());

        // All four fields are needed; a token with only the access token throws JSONException.
        TokenResponse token = JsonConverter.toTokenResponse(
                "{\"body\":{\"accessToken\":\"a\",\"refreshToken\":\"r\",\"expiresIn\":300,\"refreshExpiresIn\":1800}}");
        assertEquals("a", token.getAccessToken());
        try {
            JsonConverter.toTokenResponse("{\"body\":{\"accessToken\":\"a\"}}");
            fail("a token without its other fields is refused");
        } catch (JSONException expected) {
        }

        // Empty strings and nulls keep the defaults; no body gives an empty place.
        Place place = JsonConverter.toPlace("{\"body\":{\"id\":2,\"title\":\"\",\"address\":\"Адрес\","
                + "\"latitude\":55.5,\"longitude\":null,\"ssid\":\"cam\",\"password\":\"\"}}");
        // The empty title and password become null, and the null longitude stays 0.0.
        assertEquals("2 null Адрес 55.5 0.0 cam null", place.getId() + " " + place.getTitle() + " " + place.getAddress()
                + " " + place.getLatitude() + " " + place.getLongitude() + " " + place.getSsid() + " " + place.getPassword());
        // Without a body nothing is read, so even the given id leaves the address unset.
        assertNull(JsonConverter.toPlace("{\"id\":2}").getAddress());
    }

    @Test
    public void resultAndCommentsParsing() {
        // A null body and a missing body both give no result.
        assertNull(JsonConverter.toResult("{\"body\":null}"));
        assertNull(JsonConverter.toResult("{}"));
        // The fingerprint is read from the "fingeprint" key as spelled here.
        TiResult result = JsonConverter.toResult("{\"body\":{\"inspectionTime\":1000,\"resultTime\":null,\"timeZone\":\"UTC\","
                + "\"allowed\":false,\"masterLastName\":\"Петров\",\"fingeprint\":\"AB\",\"comments\":[{\"stepTitle\":\"\",\"text\":\"t\"},{}]}}");
        assertEquals(1000L, (long) result.getInspectionTime());
        assertNull(result.getResultTime());
        assertEquals("UTC false null Петров AB", result.getTimeZone() + " " + result.isAllowed() + " "
                + result.getMasterFirstName() + " " + result.getMasterLastName() + " " + result.getFingerprint());
        // The empty comment object still counts, with a null text.
        assertEquals(2, result.getComments().size());
        assertEquals("null t", result.getComments().get(0).getStepTitle() + " " + result.getComments().get(0).getText());
        assertNull(result.getComments().get(1).getText());
        // A comment that is not an object leaves the comments unset and keeps the fields before it.
        result = JsonConverter.toResult("{\"body\":{\"masterFirstName\":\"Иван\",\"comments\":[1]}}");
        assertEquals("Иван", result.getMasterFirstName());
        assertNull(result.getComments());
    }

    @Test
    public void resultKeepsTimesThroughParcel() {
        TiResult result = JsonConverter.toResult("{\"body\":{\"inspectionTime\":1000,\"resultTime\":60000,\"timeZone\":\"Asia/Omsk\"}}");
        android.os.Parcel parcel = android.os.Parcel.obtain();
        result.writeToParcel(parcel, 0);
        // The position must go back to 0 before reading what was just written.
        parcel.setDataPosition(0);
        TiResult copy = TiResult.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(result, copy);
        // Besides equals, the formatted inspection time must match, so what formatting uses also
        // survives the parcel.
        assertEquals(result.formatInspectionTime(), copy.formatInspectionTime());
    }

    @Test
    public void httpErrorsBecomeRemoteExceptions() throws Exception {
        // 401 always reads as bad credentials, whatever the body says ("Требуется авторизация" here).
        HttpURLConnection c = HttpHandler.setUpHttpsConnection(API.SCHEME + API.DOMAIN_TI + API.RESULT);
        // The token "expired" is refused with 401.
        HttpHandler.fillRequestHeadersOauth(c, "expired");
        try {
            HttpHandler.checkStatusError(c);
            fail("401 passed");
        } catch (RemoteException e) {
            assertEquals("Неверные учетные данные! 401", e.getMessage() + " " + e.getStatus());
        }
        // Other errors carry the JSON body's message and status.
        UserSessionManager.getInstance().login(UserSessionManager.toHash(CAR, "driver1"));
        try {
            JavaRemoteService.getInstance().end();
            fail("end without an open inspection passed");
        } catch (RemoteException e) {
            assertEquals("Нет начатого осмотра 404", e.getMessage() + " " + e.getStatus());
        }
        // An error answer in plain text, or with no body, still raises what is known.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", ex -> {
            // "/text" answers 502 with a text body. Any other path answers 500, and -1 tells
            // HttpServer to send no body.
            byte[] body = ex.getRequestURI().getPath().equals("/text") ? "Bad Gateway\n".getBytes() : new byte[0];
            ex.sendResponseHeaders(body.length > 0 ? 502 : 500, body.length > 0 ? body.length : -1);
            ex.getResponseBody().write(body);
            ex.close();
        });
        plain.start();
        List<String> got = new ArrayList<>();
        try {
            // The query does not change the path, so "/empty?result" gets the same empty 500 as
            // "/empty".
            for (String path : Arrays.asList("/text", "/empty", "/empty?result")) {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + plain.getAddress().getPort() + path).openConnection();
                    // The two-argument form supplies the message used when the answer has no body.
                    if (path.endsWith("?result")) HttpHandler.checkStatusError(conn, "Сервер недоступен");
                    else HttpHandler.checkStatusError(conn);
                    fail(path + " passed");
                } catch (RemoteException e) {
                    got.add(e.getMessage() + " " + e.getStatus());
                }
            }
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            plain.stop(0);
        }
        // The plain body loses its trailing newline. An empty body falls back to the status line's
        // reason phrase, or to the supplied message.
        assertEquals(Arrays.asList("Bad Gateway 502", "Internal Server Error 500", "Сервер недоступен 500"), got);
    }
}
