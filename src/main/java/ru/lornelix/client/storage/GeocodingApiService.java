/*
 * Turns a latitude and longitude into a readable address through OpenStreetMap's Nominatim reverse
 * endpoint. osmGet builds the query URL and sends a GET that names the app in User-Agent. Any
 * status other than 200 becomes an IOException; otherwise the body is read by
 * HttpHandler.readStream and parsed as JSON for its display_name. The finally block disconnects
 * whether the call returns or throws.
 */
package ru.lornelix.client.storage;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lornelix.client.remote.java.HttpHandler;

/**
 * Address lookup by coordinates through OpenStreetMap's Nominatim.
 */
public class GeocodingApiService {
    private static final String TAG = "TI24_GEOCODING";
    private static final String OSM_REVERSE = "https://nominatim.openstreetmap.org/reverse?format=json";
    /**
     * Nominatim refuses requests that do not name their application.
     */
    private static final String USER_AGENT = "TI24 client";

    /**
     * Returns the "display_name" of the place nearest to lat, lon.
     */
    public static String osmGet(double lat, double lon) throws IOException, JSONException {
        // The base URL already carries the first parameter, so each added one starts with "&";
        // doubles print through String.valueOf, for example "&lat=55.8846".
        URL url = new URL(OSM_REVERSE + "&lat=" + lat + "&lon=" + lon);
        Log.d(TAG, "osmGet: " + url);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept", "application/json");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("OpenStreetMap answered " + code);
            }
            String response = HttpHandler.readStream(connection.getInputStream());
            // getString throws JSONException when the answer has no display_name.
            return new JSONObject(response).getString("display_name");
        } finally {
            connection.disconnect();
        }
    }
}
