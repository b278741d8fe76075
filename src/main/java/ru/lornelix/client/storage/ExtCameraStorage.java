package ru.lornelix.client.storage;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.lornelix.client.GlobalApplication;

/**
 * Keeps cameras in preferences as a string set of ips, with each camera's uuid stored under its
 * ip. Only ip and uuid are stored.
 */
public class ExtCameraStorage {
    private static final String TAG = "TI24_WIFI_STORAGE";

    private static final String KEY_UUIDS = "uuids";
    private static final String KEY_IPS = "ips";

    private static List<ExtCamera> cameraModels;

    public static void save(ExtCamera cameraModel) {
        // Starts from every stored camera so that saving one keeps the others. Duplicate ips
        // collapse in the set.
        Set<String> ips = new HashSet<>();
        for (ExtCamera camera : load()) {
            ips.add(camera.getIp());
        }
        ips.add(cameraModel.getIp());

        SharedPreferences preferences = GlobalApplication.getExtCameraPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(KEY_IPS, ips);
        editor.putString(KEY_UUIDS + "." + cameraModel.getIp(), cameraModel.getUuid());
        editor.apply();

        // The load() call above has already created cameraModels, so it is not null here.
        cameraModels.add(cameraModel);
    }

    public static List<ExtCamera> load() {
        // An empty cache counts as not loaded, so preferences are read again.
        if (cameraModels == null || cameraModels.isEmpty()) {
            SharedPreferences preferences = GlobalApplication.getExtCameraPreferences();
            // The set is copied into a list so it can be read by index.
            List<String> ips = new ArrayList<>(preferences.getStringSet(KEY_IPS, new HashSet<>()));

            cameraModels = new ArrayList<>();
            for (int i = 0; i < ips.size(); i++) {
                ExtCamera camera = new ExtCamera();
                camera.setIp(ips.get(i));
                camera.setUuid(preferences.getString(KEY_UUIDS + "." + ips.get(i), null));
                cameraModels.add(camera);
            }
        }
        return cameraModels;
    }
}
