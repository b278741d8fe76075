package ru.lornelix.client.storage;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.lornelix.client.GlobalApplication;

/**
 * Keeps cameras in preferences as two string sets, one of ips and one of uuids. Only ip and uuid
 * are stored.
 */
public class ExtCameraStorage {
    private static final String TAG = "TI24_WIFI_STORAGE";

    private static final String KEY_UUIDS = "uuids";
    private static final String KEY_IPS = "ips";

    private static List<ExtCamera> cameraModels;

    public static void save(ExtCamera cameraModel) {
        // Starts from every stored camera so that saving one keeps the others. Duplicate ips or
        // uuids collapse in the sets.
        Set<String> ips = new HashSet<>();
        Set<String> uuids = new HashSet<>();
        for (ExtCamera camera : load()) {
            ips.add(camera.getIp());
            uuids.add(camera.getUuid());
        }
        ips.add(cameraModel.getIp());
        uuids.add(cameraModel.getUuid());

        SharedPreferences preferences = GlobalApplication.getExtCameraPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(KEY_IPS, ips);
        editor.putStringSet(KEY_UUIDS, uuids);
        editor.apply();

        // The load() call above has already created cameraModels, so it is not null here.
        cameraModels.add(cameraModel);
    }

    public static List<ExtCamera> load() {
        // An empty cache counts as not loaded, so preferences are read again.
        if (cameraModels == null || cameraModels.isEmpty()) {
            SharedPreferences preferences = GlobalApplication.getExtCameraPreferences();
            // The sets are copied into lists so they can be read by index.
            List<String> ips = new ArrayList<>(preferences.getStringSet(KEY_IPS, new HashSet<>()));
            List<String> uuids = new ArrayList<>(preferences.getStringSet(KEY_UUIDS, new HashSet<>()));

            cameraModels = new ArrayList<>();
            for (int i = 0; i < ips.size(); i++) {
                ExtCamera camera = new ExtCamera();
                camera.setIp(ips.get(i));
                camera.setUuid(uuids.get(i));
                cameraModels.add(camera);
            }
        }
        return cameraModels;
    }
}
