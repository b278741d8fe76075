/*
 * Sends requests to two HTTPS back ends: the TI server for schemes, places, results, mileage and
 * the start, end or cancel of an inspection, and the company server for the token and the profile.
 * Each API call first posts the stored login and password to the token endpoint to get a fresh
 * access token. It then sends its own request with that bearer token, checks the status through
 * HttpHandler, and hands the JSON body to a converter. The shared helpers report IOExceptions and
 * replace them with OfflineException when the device has no network. Connections are disconnected
 * in finally blocks.
 */
package ru.lornelix.client.remote.java;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;

import ru.lornelix.client.Car;
import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.Place;
import ru.lornelix.client.TiType;
import ru.lornelix.client.auth.UserSessionManager;
import ru.lornelix.client.remote.API;
import ru.lornelix.client.remote.NetworkChangeReceiver;
import ru.lornelix.client.remote.OfflineException;
import ru.lornelix.client.remote.RemoteException;
import ru.lornelix.client.remote.RemoteResponse;
import ru.lornelix.client.remote.RemoteService;
import ru.lornelix.client.remote.TokenRequest;
import ru.lornelix.client.remote.TokenResponse;
import ru.lornelix.client.remote.UploadProgressListener;
import ru.lornelix.client.storage.Scheme;
import ru.lornelix.client.storage.SchemeConverter;
import ru.lornelix.client.storage.result.TiResult;
import ru.lornelix.client.utils.JsonConverter;
import ru.lornelix.client.utils.PrefsUtils;

/**
 * Java implementation of RemoteService
 */
public class JavaRemoteService implements RemoteService {

    private static final String TAG = "TI24_SERV_REMOTE";

    /**
     * Single shared instance, assigned by the constructor itself.
     */
    private static JavaRemoteService self;

    private final UserSessionManager usm;

    private JavaRemoteService() {
        this.usm = UserSessionManager.getInstance();
        self = this;
    }

    public static JavaRemoteService getInstance() {
        // Creates the instance lazily. Because the constructor stores itself in self, later calls
        // return the same object.
        return self == null ? new JavaRemoteService() : self;
    }

    @Override
    public Scheme getScheme() throws IOException, RemoteException, OfflineException, JSONException {
        // The boolean is appended as text, so the URL ends in "true" for a pre-trip inspection and
        // "false" otherwise.
        boolean preTrip = PrefsUtils.getTiType() == TiType.PRE_TRIP;
        String url = API.CAR_SCHEME + preTrip;
        String response = getResult(getTiSecureConnection(url));
        return SchemeConverter.toScheme(response);
    }

    @Override
    public Place findPlace(double lat, double lon) throws RemoteException, OfflineException, IOException, JSONException {
        // Coordinates are appended with Double.toString, so 55.75 and 37.61 give
        // lat=55.75&lon=37.61 directly after API.PLACE.
        String url = API.PLACE + "lat=" + lat + "&lon=" + lon;
        String response = getResult(getTiSecureConnection(url));
        return JsonConverter.toPlace(response);
    }

    @Override
    public Car getProfile() throws RemoteException, OfflineException, IOException, JSONException {
        String url = API.PROFILE;
        // Unlike the other reads, the profile comes from the company server, although it still
        // uses the token-authorized GET path.
        String response = getResult(getCompanySecureConnection(url));
        return JsonConverter.toCar(response);
    }

    @Override
    public void updateMileage(int mileage) throws OfflineException, IOException, RemoteException, JSONException {
        HttpURLConnection connection = null;
        try {
            // The token is fetched before the connection is opened. If the token request fails,
            // connection is still null and the finally block has nothing to disconnect.
            TokenResponse tokenResponse = getToken();
            String url = API.MILEAGE + mileage;
            connection = getTiSecureConnection(url);
            connection.setRequestMethod("POST");
            HttpHandler.fillRequestHeadersOauth(connection, tokenResponse.getAccessToken());
            // No body is written or read: the status check sends the POST and alone decides
            // success.
            HttpHandler.checkStatusError(connection);
        } catch (RemoteException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.w(TAG, "IOException ", e);
            // Only RemoteException is caught here. It becomes OfflineException when the device is
            // offline and is rethrown otherwise. IOExceptions propagate unchanged.
            if (!NetworkChangeReceiver.isConnect(GlobalApplication.getAppContext())) {
                throw new OfflineException("Нет интернет соединения");
            } else {
                throw e;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public TiResult getLastResult() throws RemoteException, OfflineException, IOException, JSONException {
        String url = API.RESULT;
        String response = getResult(getTiSecureConnection(url));
        return JsonConverter.toResult(response);
    }


    /**
     * Shared GET path. The caller opens the connection, and this method fetches a token, sets
     * headers, checks the status and returns the body. It also disconnects conn, so the connection
     * cannot be used after the call.
     */
    private String getResult(HttpURLConnection conn) throws RemoteException, OfflineException, IOException, JSONException {
        try {
            TokenResponse tokenResponse = getToken();
            // The method must be set before checkStatusError, because its first getResponseCode
            // sends the request.
            conn.setRequestMethod("GET");
            HttpHandler.fillRequestHeadersOauth(conn, tokenResponse.getAccessToken());
            HttpHandler.checkStatusError(conn);
            // Reached only for 200 or 201. readStream closes the input stream before disconnect
            // runs in finally.
            return HttpHandler.readStream(new BufferedInputStream(conn.getInputStream()));
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.w(TAG, "IOException ", e);
            if (!NetworkChangeReceiver.isConnect(GlobalApplication.getAppContext())) {
                throw new OfflineException("Нет интернет соединения");
            } else {
                throw e;
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Начать ТО. Отправка первого фото
     * Получить первый шаг
     *
     * @param file    изображение
     * @return схема ТО (1 шаг)
     */
    public Scheme start(File file, UploadProgressListener progressListener) throws IOException, RemoteException, JSONException, OfflineException {
        // The token is obtained before the multipart request is built, because MultipartUtility
        // takes it in its constructor.
        final TokenResponse tokenResponse = getToken();

        // The URL is built directly from the scheme, the TI domain and the start path, without
        // going through getTiSecureConnection.
        MultipartUtility multipart = new MultipartUtility(API.SCHEME + API.DOMAIN_TI + API.START,
                "UTF-8", tokenResponse.getAccessToken());

        boolean preTrip = PrefsUtils.getTiType() == TiType.PRE_TRIP;

        multipart.addFormField("zoneId",  TimeZone.getDefault().getID());// Time Zone
        // Coordinates and the pre-trip flag are sent as their string forms through concatenation
        // with an empty string.
        multipart.addFormField("longitude",  PrefsUtils.getLongitude() + "");
        multipart.addFormField("latitude",  PrefsUtils.getLatitude() + "");
        multipart.addFormField("address",  PrefsUtils.getAddress());
        multipart.addFormField("recognizedText",  PrefsUtils.getRecognitionNumber());
        multipart.addFormField("preTrip",  preTrip + "");
        multipart.addFormField("token",  PrefsUtils.getFcmToken());

        // progressListener may be null, which is what the one-argument start passes.
        multipart.addFilePart("file", progressListener, file);

        // The string returned by finish is converted into the scheme that holds the first step.
        String response = multipart.finish();
        return SchemeConverter.toScheme(response);
    }

    @Override
    public Scheme start(File file) throws IOException, RemoteException, JSONException, OfflineException {
        // Delegates to the two-argument version without a progress listener.
        return start(file, null);
    }

    @Override
    @Deprecated
    public void upload(File file, int order) throws IOException, RemoteException, JSONException, OfflineException {
        Log.d(TAG, "file: " + file + "; order: " + order);
        final TokenResponse tokenResponse = getToken();

        MultipartUtility multipart = new MultipartUtility(API.SCHEME + API.DOMAIN_TI + API.MEDIA,
                "UTF-8", tokenResponse.getAccessToken());

        // stepOrder tells the server which step the uploaded file belongs to.
        multipart.addFormField("stepOrder",  order + "");
        multipart.addFilePart("files", file);

        // The response body returned by finish is ignored.
        multipart.finish();
    }

    @Override
    public RemoteResponse<?> end() throws RemoteException, OfflineException, IOException {
        return post(API.TI_END);
    }

    public RemoteResponse<?> cancel() throws RemoteException, OfflineException, IOException {
        return post(API.TI_CANCEL);
    }

    /**
     * Returns null both on success and after a swallowed JSONException, so a failure reaches the
     * caller only as an exception.
     */
    private RemoteResponse<?> post(String url) throws RemoteException, OfflineException, IOException {
        HttpURLConnection connection = null;
        try {
            TokenResponse tokenResponse = getToken();
            connection = getTiSecureConnection(url);
            connection.setRequestMethod("POST");
            HttpHandler.fillRequestHeadersOauth(connection, tokenResponse.getAccessToken());
            HttpHandler.checkStatusError(connection);
            return null;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.w(TAG, "IOException ", e);
            if (!NetworkChangeReceiver.isConnect(GlobalApplication.getAppContext())) {
                throw new OfflineException("Нет интернет соединения");
            } else {
                throw e;
            }
        } catch (JSONException e) {
            // Here a JSONException can only come from getToken's JSON conversion, because
            // checkStatusError handles its own JSON errors.
            Log.w(TAG, "json exception ", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The credentials are read from the session principal on every call. No token is cached, so
     * every API call costs one extra token round trip.
     */
    private TokenResponse getToken() throws RemoteException, JSONException, OfflineException, IOException {
        TokenRequest tokenRequest = new TokenRequest();
        tokenRequest.setPassword(usm.getPrincipal().getPassword());
        tokenRequest.setUsername(usm.getPrincipal().getLogin());

        HttpURLConnection connection = null;
        try {
            connection = getCompanySecureConnection(API.TOKEN);
            connection.setRequestMethod("POST");
            HttpHandler.fillRequestHeadersToken(connection);
            // The body must be written before checkStatusError, because reading the status commits
            // the request.
            HttpHandler.writeToStream(connection, JsonConverter.fromTokenRequest(tokenRequest));

            // A 401 here means the stored login or password was rejected, and it surfaces as the
            // fixed credentials message.
            HttpHandler.checkStatusError(connection);
            String response = HttpHandler.readStream(new BufferedInputStream(connection.getInputStream()));
            TokenResponse tokenResponse = JsonConverter.toTokenResponse(response);
            Log.d(TAG, "tokenResponse received");

            return tokenResponse;
        }  catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.w(TAG, "IOException ", e);
            if (!NetworkChangeReceiver.isConnect(GlobalApplication.getAppContext())) {
                throw new OfflineException("Нет интернет соединения");
            } else {
                throw e;
            }
        }finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

    }

    private HttpURLConnection getConnection(String url) throws IOException {
        URL myUrl = new URL(url);
        return (HttpURLConnection) myUrl.openConnection();
    }

    /**
     * SSL connection for communication with TI24 server
     *
     * @return HttpsURLConnection or null
     */
    private HttpsURLConnection getTiSecureConnection(String url) {
        Log.d(TAG, "getTiSecureConnection: " + url);
        String baseUrl = API.SCHEME + API.DOMAIN_TI;
        // Prefixes the path with the scheme and the TI domain. A failed setup yields null.
        return HttpHandler.setUpHttpsConnection(baseUrl + url);
    }

    /**
     * SSL connection for communication with the company server
     *
     * @return HttpsURLConnection or null
     */
    private HttpsURLConnection getCompanySecureConnection(String url) {
        Log.d(TAG, "getCompanySecureConnection: " + url);
        String baseUrl = API.SCHEME + API.DOMAIN_COMPANY;
        // Same as getTiSecureConnection, but prefixes the path with the company domain.
        return HttpHandler.setUpHttpsConnection(baseUrl + url);
    }
}
