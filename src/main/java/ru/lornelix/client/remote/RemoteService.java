/*
 * Declares the remote operations for a session. They cover fetching the car profile, scheme and
 * last result, starting with a file, uploading numbered files, ending, looking up a place by
 * coordinates and updating mileage. Every call declares IOException, JSONException,
 * RemoteException and OfflineException, so callers must handle all four.
 */
package ru.lornelix.client.remote;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

import ru.lornelix.client.Car;
import ru.lornelix.client.Place;
import ru.lornelix.client.storage.Scheme;
import ru.lornelix.client.storage.result.TiResult;

public interface RemoteService {

    /**
     * order ties the file to its step; FileRunnable passes the step's order here.
     */
    void upload(File file, int order) throws IOException, RemoteException, JSONException, OfflineException;

    Scheme getScheme() throws IOException, RemoteException, OfflineException, JSONException;

    Scheme start(File file) throws IOException, RemoteException, JSONException, OfflineException;

    RemoteResponse<?> end() throws RemoteException, OfflineException, IOException, JSONException;

    Car getProfile() throws RemoteException, OfflineException, IOException, JSONException;

    TiResult getLastResult() throws RemoteException, OfflineException, IOException, JSONException;

    Place findPlace(double lattitude, double longitude) throws RemoteException, OfflineException, IOException, JSONException;

    void updateMileage(int mileage) throws OfflineException, IOException, RemoteException, JSONException;
}
