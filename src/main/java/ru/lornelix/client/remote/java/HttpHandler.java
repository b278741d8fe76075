/*
 * Static helpers for the HttpURLConnection request cycle used by the remote service: opening HTTPS
 * connections, setting JSON request headers, writing a UTF-8 body, reading a response body into a
 * string, and turning an unsuccessful status into a RemoteException. A caller opens a connection,
 * fills headers, optionally writes a body, then calls checkStatusError before reading the input
 * stream, because only 200 and 201 pass that check. Errors are reported to Crashlytics. The two
 * connection helpers return null instead of throwing when the URL or the TLS setup fails.
 */
package ru.lornelix.client.remote.java;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.remote.RemoteException;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly.
 */
public abstract class HttpHandler {

    private static final String TAG = "TI24_HTTP_HANDLER";

    /**
     * Accepts only 200 OK and 201 Created; any other status throws. A 401 maps to a fixed
     * credentials message without reading the body. Otherwise the error body is parsed as JSON
     * with message and status fields, and that status becomes the exception code: a 500 whose body
     * is {"message":"x","status":409} throws code 409.
     */
    public static void checkStatusError(HttpURLConnection conn) throws IOException, RemoteException {
        Log.i(TAG, "checkStatusError >>");
        // The first getResponseCode call sends the request if it has not been sent yet. Later
        // calls return the cached code, so the repeated calls here do not resend anything.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_CREATED && conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            Log.i(TAG, "checkStatusError  getResponseCode " + conn.getResponseCode());
            if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new RemoteException("Неверные учетные данные!", HttpURLConnection.HTTP_UNAUTHORIZED);
            }
            // getErrorStream can be null when the server sent no body, and readStream turns that
            // into an empty string.
            String result = readStream(conn.getErrorStream());
            Log.i(TAG, "getErrorStream " + result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                // This RemoteException is not a JSONException, so it passes out through the catch
                // below unchanged.
                throw new RemoteException(jsonObject.getString("message"), jsonObject.getInt("status"));
            } catch (JSONException exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
                exception.printStackTrace();
                // Not the JSON error: the status still ends in an error, with the body or the status line.
                throw new RemoteException(result.trim().isEmpty() ? conn.getResponseMessage() : result.trim(), conn.getResponseCode());
            }
        }
    }

    /**
     * Convert InputStream to string
     *
     * @param is - InputStream; null (an error answer without a body) reads as an empty string
     * @return String
     */
    public static String readStream(InputStream is) throws IOException {
        if (is == null) return "";
        StringBuilder sb = new StringBuilder();
        BufferedReader reader;
        try {
            // No charset is given, so the platform default charset decodes the bytes.
            reader = new BufferedReader(new InputStreamReader(is));
            // Every line gets a trailing '\n', so a non-empty body always ends in a newline and
            // CRLF endings become '\n'. The callers in this class trim before testing for an empty
            // body.
            for (String line; (line = reader.readLine()) != null;)
                sb.append(line).append('\n');
        } catch (IOException e1) {
            FirebaseCrashlytics.getInstance().recordException(e1);
            throw e1;
        } finally {
            // Closes the passed stream in every case, so the caller cannot read it again.
            is.close();
        }
        return sb.toString();
    }

    /**
     * Uses the same 200/201 rule as the one-argument overload, but parses the JSON error from the
     * caller's result. The error stream is read only for logging. There is no special 401 branch,
     * so a 401 also goes through the JSON path.
     */
    public static void checkStatusError(HttpURLConnection conn, String result) throws IOException, RemoteException {
        Log.i(TAG, "checkStatusError >>" + result);
        if (conn.getResponseCode() != HttpURLConnection.HTTP_CREATED && conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            Log.i(TAG, "getResponseCode " + conn.getResponseCode());
            Log.i(TAG, "getErrorStream " + readStream(conn.getErrorStream()));
            Log.i(TAG, "getresult " + result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                throw new RemoteException(jsonObject.getString("message"), jsonObject.getInt("status"));
            } catch (JSONException exception) {
                exception.printStackTrace();
                throw new RemoteException(result.trim().isEmpty() ? conn.getResponseMessage() : result.trim(), conn.getResponseCode());
            }
        }
    }

    /**
     * setDoOutput is set before getOutputStream. The text is encoded as UTF-8, which matches the
     * charset that fillRequestHeadersOauth declares. Closing the writer also closes the
     * connection's output stream, and the response can be read after that.
     */
    public static void writeToStream(HttpURLConnection connection, String text) throws IOException {
        connection.setDoOutput(true);
        Writer writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8));
        writer.write(text);
        writer.flush();
        writer.close();
    }

    /**
     * Headers for bearer-authenticated JSON calls. The token is concatenated as is, so a null
     * token becomes the literal header value "Bearer null".
     */
    public static void fillRequestHeadersOauth(HttpURLConnection connection, String accessToken) {
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
    }

    /**
     * Headers for the token request, which carries its credentials in the JSON body and has no
     * Authorization header.
     */
    public static void fillRequestHeadersToken(HttpURLConnection connection) {
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "*/*");
    }


    /**
     * Helper method to establish connection with server
     *
     * @param address - server address, where requests are send
     * @return HttpsURLConnection or null
     */
    public static HttpsURLConnection setUpHttpsConnection(String address) {
        // openConnection does not connect yet. An http address makes the cast fail with
        // ClassCastException, which is caught here and returned as null.
        try {
            URL myUrl = new URL(address);
            return (HttpsURLConnection) myUrl.openConnection();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Failed to establish SSL connection to server: " + e);
            return null;
        }
    }

    /**
     * Helper method to establish connection with server
     *
     * @param address - server address, where requests are send
     * @return HttpsURLConnection or null
     */
    public static HttpsURLConnection setUpSelfSignedHttpsConnection2(String address) {
        // Builds a TLS context that trusts only the certificate in the cert.crt asset, instead of
        // the system trust store, and attaches it to the connection.
        try {
            // Load the CA certificate from the assets
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            BufferedInputStream ca2In = new BufferedInputStream(GlobalApplication.getAppContext().getResources().getAssets().open("cert.crt"));
            Certificate ca2 = cf.generateCertificate(ca2In);
            System.out.println("ca=" + ((X509Certificate) ca2).getSubjectDN());

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) initialises an empty key store, which is needed before an entry can
            // be set.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ti24", ca2);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean the client presents no certificate. A null SecureRandom
            // selects the default source.
            sslContext.init(null, tmf.getTrustManagers(), null);
            URL myUrl = new URL(address);
            HttpsURLConnection conn = (HttpsURLConnection) myUrl.openConnection();
            // The socket factory has to be set before the connection connects, or it has no effect
            // on the handshake.
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
            return conn;

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Failed to establish SSL connection to server: " + e);
            return null;
        }
    }

}
